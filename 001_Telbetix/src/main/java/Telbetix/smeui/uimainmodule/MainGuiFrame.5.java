package Telbetix.smeui.uimainmodule;
import Telbetix.smec_s.net.AbstractNetServer;
import Telbetix.smec_s.net.as400.AS400NetServer;
import Telbetix.smec_s.utility.ExtendedOptionPane;
import Telbetix.smec_s.utility.LogManager;
import Telbetix.smec_s.utility.TelbetixIconUtility;
import Telbetix.smec_s.utility.TelbetixUtility;
import Telbetix.smec_s.utility.StringUtility;
import Telbetix.smec_s.utility.autoclosingwindow.AutoCloseInterface;
import Telbetix.smec_s.utility.lang.LangManager;
import Telbetix.smeui.uibasemodule.UIBaseModule;
import Telbetix.smeui.uicart.UICart;
import Telbetix.smeui.uicommand.UILoocupMenuBar;
import Telbetix.smeui.uicommand.UIPreferredPanel;
import Telbetix.smeui.uicommon.XmlDebug;
import Telbetix.smeui.uimainmodule.events.ComEvent;
import Telbetix.smeui.uimainmodule.events.FunctionToGuiEventDecoder;
import Telbetix.smeui.uimainmodule.events.GenericGuiEvent;
import Telbetix.smeui.uimainmodule.events.GuiEventFinishedListener;
import Telbetix.smeui.uimainmodule.events.GuiEventListener;
import Telbetix.smeui.uimainmodule.events.TreeEvent;
import Telbetix.smeui.uimainmodule.session.LoocupSession;
import Telbetix.smeui.uimainmodule.session.SessionManager;
import Telbetix.smeui.uimainmodule.variables.UIVariable;
import Telbetix.smeui.uimainmodule.variables.UIVariableManager;
import Telbetix.smeui.uiobjectselection.UITelbetixObjectSearch;
import Telbetix.smeui.uiprogramcall.UIProgramCallListener;
import Telbetix.smeui.uitree.UITreeModule;
import Telbetix.smeui.uiutilities.TelbetixImageUtility;
import java.awt.event.WindowFocusListener;
import java.io.File;
import java.util.Iterator;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class MainGuiFrame extends JFrame implements GuiEventListener
                                                              , UIProgramCallListener
                                                              , GuiEventFinishedListener
                                                              , WindowFocusListener
                                                              , AutoCloseInterface  {



    private static LoocupConnectionManager iLoocupConnectionManager;

    public static int[][] AUTH_MASK_MNUBAR = (int[][]) null;
    public static int[][] AUTH_MASK_POPUP = (int[][]) null;
    public static int[][] AUTH_MASK_BUTBAR = (int[][]) null;
    public static boolean AUTH_UPFUN = true;
    public static boolean AUTH_CMDLINE = true;
    public static String SMEUICLT_VERSION = null;
    public static String SMETRAY_VERSION = null;
    public static boolean WITH_CONSOLE = MainApplication.DEBUG;
    public static boolean LOOCUP_INITIALIZED = false;
    public static boolean LOOCUP_STARTED = false;
    AbstractModulePanel iActivePanel = null;
    UIPreferredPanel iPreferredPane = null;

  /**
   * Reads the first menu for the environment, applies authorizations, variables and
   * paths from its setup, then opens the initial function.
   */
  private void loadFirstMenuForEnvironment() {
	  //Impostare il men¨ principale//
    	 
    	String vXml = SessionManager.getInstance().getTransaction().readFirstMenuForEnvironment();
    	Element vProgSetupEl = null;
    	
    	Document vXmlAsDoc = null;
    	// If parsing fails, the error is logged, shown in a dialog and the raw XML opened in the
    	// debug viewer, but execution continues with a null document; the second try block then
    	// has to cope with that.
    	try {
    		vXmlAsDoc = DocumentHelper.parseText(vXml);
    	} catch (Exception exc) {
    		LogManager.error("Error reading first menu for environment:",exc);
    		LogManager.error("XML first menu is not valid:\r\n\r\n" + (vXml==null?"NULLO":vXml));
    		
    		if (exc.getMessage()!=null && exc.getMessage().length()>0) {
        		ExtendedOptionPane.showErrorDialog(this,"Invalid XML",exc.getMessage());
    		}
    		else {
        		ExtendedOptionPane.showErrorDialog(this,"Invalid XML","Error reading first menu for environment");
    		}
    		
    		new XmlDebug().showXml(vXml);
    	}
    	
    	try {
    		
    		LogManager.logStartup("TIM","SETAUT", "Settate autorizzazioni", "");
        	// The setup element is only replaced when parsing succeeded.
        	if (vXmlAsDoc!=null)
          	  setMainSetupElement(vXmlAsDoc.getRootElement().element("Setup"));

    		//Impostare i men¨ ed i parametri di setup //
    		
      		String vValuesMnuBar = "1111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111";
      		String vValuesButBar = "1111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111";
      		String vValuesPopup = "1111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111";
      		String vValuesUpFun = "SI";
      		String vValuesCmdLine = "SI";
    		        	
        	if (getMainSetupElement()!=null) {
        		
		    	vProgSetupEl = getMainSetupElement().element("Program");
		    	if (vProgSetupEl!=null)  {
		    		
	           	    // The Variables node is looked up by absolute path from the document root, not
	           	    // relative to vProgSetupEl.
	           	    Element vVariablesElem = (Element)vXmlAsDoc.getRootElement().selectSingleNode("Setup/Program/BAS/Variables");
        	    	UIVariableManager.setVariableList(vVariablesElem);
        	    	
            		LogManager.logStartup("TIM","SETVAR", "Settate variabili", "");

            		UIVariableManager.setVarValue("LO.CLIBAS",MainGuiFrame_AboutBox.getJavaModuleVersion());

           			if (SMEUICLT_VERSION!=null)
    	         	   UIVariableManager.setVarValue("LO.CLIEMU",SMEUICLT_VERSION);
            			
    	       	    	if (SMETRAY_VERSION!=null)
             		   UIVariableManager.setVarValue("LO.CLISCH",SMETRAY_VERSION);    	       	    		
    	       	    	
    	       	   if (!MainApplication.SERVER && !MainApplication.START_APP_SERVER)
    	       	   {
                	   if (MainApplication.BATCH)
    	    	    	   UIVariableManager.addVar(new UIVariable("*LOOCUP_MODE","Modo esecuzione loocup","LOBCH", UIVariable.ORIG_LOC));
    	    	       else if (MainApplication.CLIENT)
    	    	    	   UIVariableManager.addVar(new UIVariable("*LOOCUP_MODE","Modo esecuzione loocup","LOCLI", UIVariable.ORIG_LOC));
    	    	       else if (MainApplication.SERVICE)
    	    	    	   UIVariableManager.addVar(new UIVariable("*LOOCUP_MODE","Modo esecuzione loocup","LOSVC", UIVariable.ORIG_LOC));
    	    	       else
    	    	    	   UIVariableManager.addVar(new UIVariable("*LOOCUP_MODE","Modo esecuzione loocup","LOSTD", UIVariable.ORIG_LOC));
    	       	   }
    	       	   else
    	       	   {
    	       		   UIVariableManager.addVar(new UIVariable("*LOOCUP_MODE","Modo esecuzione loocup","LOSER", UIVariable.ORIG_LOC));
    	       	   }

            		LogManager.logStartup("TIM","SETVARVER", "Settate variabili versione", "");
            		
          	   		LangManager.loadMessagesFromXML((Element)vXmlAsDoc.getRootElement().selectSingleNode("Setup/Program/BAS"));
            		
          	   		LogManager.logStartup("TIM","SETLAN", "Settate variabili lingua", "");

        	    	Element vProgramPopupElem = (Element)vXmlAsDoc.getRootElement().selectSingleNode("Setup/Program/BAS/UIPopup");
            		UILoocupMenuBar.setApplicationMenu(vProgramPopupElem);
            		
            		LogManager.logStartup("TIM","SETMNU", "Settato menu", "");
            		
            		    		
           		    Element vProgSetupBasEl = vProgSetupEl.element("BAS");
      		        if (vProgSetupBasEl!=null)    {
      		        	
      		        	// Both spellings of the container element are accepted; the misspelled one
      		        	// is tried first and wins if both exist.
      		        	Element vAutsEl = vProgSetupBasEl.element("Autorizations");
      		        	if (vAutsEl==null)
      		        	  vAutsEl = vProgSetupBasEl.element("Authorizations");

      		        	if (vAutsEl!=null)  {
        		        	Iterator iter = vAutsEl.elementIterator("Autorization");
        		        	// Children spelled "Authorization" are only read when no
        		        	// "Autorization" child exists, so the two spellings are never mixed.
        		        	if (!iter.hasNext())
		        		       iter = vAutsEl.elementIterator("Authorization");

        		        	// Class names match case-insensitively, with or without the dot; a
        		        	// later element of the same class overwrites an earlier one.
        		        	while (iter.hasNext()) {
        		        		Element vEl = (Element) iter.next();
        		        		if ("MNUBAR".equalsIgnoreCase(vEl.attributeValue("Class","")) || "MNU.BAR".equalsIgnoreCase(vEl.attributeValue("Class",""))) {
        		        			vValuesMnuBar = vEl.attributeValue("Value","1111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111");
        		        		}
        		        		else if ("BUTBAR".equalsIgnoreCase(vEl.attributeValue("Class","")) || "BUT.BAR".equalsIgnoreCase(vEl.attributeValue("Class",""))) {
        		        			vValuesButBar = vEl.attributeValue("Value","1111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111");
        		        		}
          		        		else if ("POPBAR".equalsIgnoreCase(vEl.attributeValue("Class","")) || "POP.BAR".equalsIgnoreCase(vEl.attributeValue("Class",""))) {
        		        			vValuesPopup = vEl.attributeValue("Value","1111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111");
        		        		}
        		        		else if ("UPFUN".equalsIgnoreCase(vEl.attributeValue("Class",""))) {
        		        			vValuesUpFun = vEl.attributeValue("Value","SI");
        		        		}
        		        		else if ("CMDLINE".equalsIgnoreCase(vEl.attributeValue("Class",""))) {
        		        			vValuesCmdLine = vEl.attributeValue("Value","SI");
        		        		}
        		        	}
      		        	}
           	        }
      		        LogManager.logStartup("TIM","SETAUT", "Settate autorizzazioni", "");
             
		    	}
        	} else {
        		LogManager.logSYSOUT("MainGuiFrame: Setup element not find");
        	}

    	    AUTH_MASK_MNUBAR   =   getAuthMatrixFromString(vValuesMnuBar);
    	    AUTH_MASK_BUTBAR   =   getAuthMatrixFromString(vValuesButBar);
    	    AUTH_MASK_POPUP    =   getAuthMatrixFromString(vValuesPopup);
    	    // Any value other than "SI" (ignoring case) turns the permission off; a missing Value
    	    // attribute counts as "SI".
    	    AUTH_UPFUN         =    "SI".equalsIgnoreCase(vValuesUpFun);
    	    AUTH_CMDLINE       =    "SI".equalsIgnoreCase(vValuesCmdLine);
 
    	    LogManager.logStartup("TIM","SETEND", "Fine elaborazione setup", "");
    	    
   		    // Any exception from here on, including a null document after a failed parse, jumps to
   		    // the catch at the end; the remaining initialization steps are skipped, but the title,
   		    // alias reset and LOOCUP_STARTED still run.
   		    Element vIcoPathElem = (Element)vXmlAsDoc.getRootElement().selectSingleNode("Setup/Program/BAS/Paths/Path[@Cod=\"ICO\"]");
    	    if (vIcoPathElem!=null)
    	    	TelbetixIconUtility.initIconPath(vIcoPathElem.attributeValue("Value"));
    	    else
    	    	TelbetixIconUtility.initIconPath(null);
            LogManager.logStartup("TIM","INIICO", "Inizializzato ICO path", "");
    	    
            TelbetixImageUtility.initImagePath();
            LogManager.logStartup("TIM","INIIMG", "Inizializzato IMG path", "");

            // A defined *SEAMODE variable takes precedence over the Setup SearchMode element. The
            // variable maps BASE to 0, 5250 to 2, SCH to 3 and anything else to 1.
            String vSearchMode=UIVariableManager.getVarValue("*SEAMODE");
            if(StringUtility.isNotEmptyString(vSearchMode)) {
            	if(vSearchMode.equalsIgnoreCase("BASE")) {
            		UITelbetixObjectSearch.SEARCH_MODE=0;
            	}
            	else if(vSearchMode.equalsIgnoreCase("5250")) {
            		UITelbetixObjectSearch.SEARCH_MODE=2;
            	}
            	else if(vSearchMode.equalsIgnoreCase("SCH")) {
            		UITelbetixObjectSearch.SEARCH_MODE=3;
            	}
            	else UITelbetixObjectSearch.SEARCH_MODE=1;
            }
            else {
            	Element vSearchModeElem = (Element)vXmlAsDoc.getRootElement().selectSingleNode("Setup/Program/BAS/SearchMode");
    	    	String vTipoRicerca="";
            	// The element path knows only BASE and 5250; anything else, including SCH, or a
            	// missing element, gives mode 1.
            	if(vSearchModeElem!=null) {
            		if(vSearchModeElem.getText().equalsIgnoreCase("BASE")) {
            			vSearchMode="BASE";
            			UITelbetixObjectSearch.SEARCH_MODE=0;
            		}
            		else if(vSearchModeElem.getText().equalsIgnoreCase("5250")) {
            			vSearchMode="5250";
            			UITelbetixObjectSearch.SEARCH_MODE=2;
            		}
            		else {
            			vSearchMode="ADVANCED";
            			UITelbetixObjectSearch.SEARCH_MODE=1;
            		}
            	}
            	else {
            		vSearchMode="ADVANCED";
        			UITelbetixObjectSearch.SEARCH_MODE=1;
            	}
            	UIVariableManager.addVar(new UIVariable("*SEAMODE","Tipo ricerca oggetti",vTipoRicerca, UIVariable.ORIG_LOC));
            }
            LogManager.logStartup("TIM","INISEA", "Inizializzato modalità ricerca", "");
           
      		String vHintDialog = UIVariableManager.getVarValue("*HINT_DIALOG");
      		// The hint dialog is switched off only when the variable is defined and is empty or
      		// "0"; an undefined variable leaves its state unchanged.
      		if (vHintDialog!=null && ("".equals(vHintDialog) || "0".equals(vHintDialog)) )
      			UIHintDialog.setVisualizableState(false);
            LogManager.logStartup("TIM","INIHINT", "Inizializzata hint dialog", "");
                 
      		String vConsoleVar = UIVariableManager.getVarValue("*CONSOLE");
      		// This can only switch the console on; when *CONSOLE is not "1", the value from
      		// MainApplication.DEBUG is kept.
      		if (StringUtility.isNotEmpty(vConsoleVar) && "1".equals(vConsoleVar))
      			WITH_CONSOLE=true;
      			   		        	
      		String vDecMethodVar = UIVariableManager.getVarValue("DEC_METHOD");
      		// DEC_METHOD "FUN" (any case) selects method 2; anything else, including an undefined
      		// variable, selects 1.
      		if (StringUtility.isNotEmpty(vDecMethodVar) && "FUN".equalsIgnoreCase(vDecMethodVar))
      			TelbetixUtility.setDecMethod(2);
      		else
      			TelbetixUtility.setDecMethod(1);
            
     		UIVariableManager.addVar(new UIVariable("*ENCODING","Encoding XML",MainApplication.ENCODING, UIVariable.ORIG_LOC));
     		
     		String vCcsid = "";
     		
     		// A CCSID of -1 means "take it from the connection"; the cast is only reached when an
     		// AS400 connection exists. Without one, "-1" is stored as is.
     		if (MainApplication.CCSID==-1 && AbstractNetServer.getInstance().isAS400Connected()) {      			
     			vCcsid=""+ ((AS400NetServer)AbstractNetServer.getInstance()).getAS400(getCodiceConnessione()).getCcsid();
     		}
     		else {
     			vCcsid=""+MainApplication.CCSID;
     		}

     		UIVariableManager.addVar(new UIVariable("*CCSID","CCSID connessione AS400",vCcsid, UIVariable.ORIG_LOC));
     		
     		UIVariableManager.addVar(new UIVariable("*CPWIN","Codepage windows",EncodingManager.CPWIN, UIVariable.ORIG_LOC));
     		UIVariableManager.addVar(new UIVariable("*CPXML","Codepage xml windows",EncodingManager.CPXML, UIVariable.ORIG_LOC));
     		UIVariableManager.addVar(new UIVariable("*CHARSET","Charset windows",EncodingManager.CHARSET, UIVariable.ORIG_LOC));

     		//CODICE CODIFICA DA PASSARE ALLO CHANGE TO AS400
     		UIVariableManager.addVar(new UIVariable("*ENC_CODE","Passed encoding code",MainApplication.ENC_CODE, UIVariable.ORIG_LOC));

     		// External servers are started only after the encoding and codepage variables above
     		// have been registered.
     		startExternalServers(vProgSetupEl);

            LogManager.logStartup("TIM","INICCS", "Inizializzato CCSID e ENCODING", "");
     		
        	String vReuseSessVar = UIVariableManager.getVarValue("*REUSE_SESS");
     		if (StringUtility.isNotEmpty(vReuseSessVar) && "0".equals(vReuseSessVar))
     			SessionManager.getInstance().getTransaction().getUi5250SessionManager().setReuseSess(false);

           LogManager.logStartup("TIM","VAREND", "Fine inizializzazioni variabili", "");
     		
	        	 //Creo la cartella connessioni//
	    	
             iLoocupConnectionManager = new LoocupConnectionManager();
    	     // This builds the connections folder.
    	     iLoocupConnectionManager.initialize();
    	     
    	     LogManager.logStartup("TIM","INICONN", "Creata cartella connessioni", "");
    	     

    	     // Set before the cart, the preferred panel and the start function, so it stays true
    	     // even if one of those later steps throws.
    	     LOOCUP_INITIALIZED = true;
    	     
    	     UICart.initialize();
    	     LogManager.logStartup("TIM","CARTINI", "Inizializzato carrello", "");
    	     
    	     
    	     if (iActivePanel != null) {
    	      		// Cleared first so that a failing initialization leaves no stale reference to
    	      		// the previous preferred panel.
    	      		iPreferredPane = null;
    	      		iActivePanel.initializePreferredPanel();
    	      		iPreferredPane = iActivePanel.getPreferredPanel();

        	     LogManager.logStartup("TIM","PREFINI", "Inizializzato Pannello Preferiti", "");
    	     }
    	     
    	     
    	     //Eseguo la funzione di inizio//
    	     
          	 String vFunzioneStart = UIVariableManager.getVarValue("*SFUNCTION");

          	 // A data file given at startup replaces any *SFUNCTION value with an XML.RUN call on
          	 // that file.
          	 if (!StringUtility.isEmptyString(MainApplication.INIT_DATA_FILE))
          		 vFunzioneStart = "F(INT;JA_00_00;XML.RUN) 1(J1;PATHFILE;" + MainApplication.INIT_DATA_FILE + ")";
        	     
        	 // The SFunction element is only consulted when no start function was found; when
        	 // used, it is also registered as *SFUNCTION.
        	 if (StringUtility.isEmptyString(vFunzioneStart)) {
        		Element vSFunctionElem = (Element)vXmlAsDoc.getRootElement().selectSingleNode("Setup/Program/BAS/SFunction");
        		if (vSFunctionElem!=null && StringUtility.isNotEmptyString(vSFunctionElem.getStringValue())) {
        			vFunzioneStart=vSFunctionElem.getStringValue();
	          		UIVariableManager.addVar(new UIVariable("*SFUNCTION","Funzione iniziale",vFunzioneStart, UIVariable.ORIG_LOC));
        		}
        	}

          	 // The title is built here, before the first function runs, and again after the whole
          	 // sequence.
          	 buildAndSetTitle();
          	 
             LogManager.logStartup("TIM","INIFUN", "Determinata funzione iniziale", "");

          	 
          	 
         	 GenericGuiEvent vFirstModuleEvt=null;
    	     if (StringUtility.isNotEmptyString(vFunzioneStart)) {
    	    	 
    	    	 
    	    	 File batFile = new File("aggiornaTelbetixGO.bat");
    	         File updateInfoFile = new File("update.info");
    	         // The update batch is opened only when it exists and update.info does not. Its
    	         // event is dispatched synchronously, and then the normal start function is
    	         // decoded anyway.
    	         if (batFile.exists() && !updateInfoFile.exists()) {

        	    	 vFirstModuleEvt =  new FunctionToGuiEventDecoder(this).getGuiEvent("F(INT;JA_00_05;OPN) 1(J1;PATHFILE;aggiornaTelbetixGO.bat)");
    	             this.guiActionRequested(vFirstModuleEvt);
    	    		 
    	    	 }
    	    	 
    	    	 
        	     vFirstModuleEvt =  new FunctionToGuiEventDecoder(this).getGuiEvent(vFunzioneStart);
    	     }
    	     else {
    	    	 // With no start function, a root Service element supplies the function from its
    	    	 // Funzione attribute; otherwise the tree menu is built from this menu XML. Both
    	    	 // cases set *BASEMNU to 1.
    	    	 Element vServiceElem = (Element)vXmlAsDoc.getRootElement().selectSingleNode("Service");
    	    	 if (vServiceElem==null) {
    	    		 
        	    	 vFunzioneStart = "F(TRE;*MNU;)";
    	    		 vFirstModuleEvt =  new FunctionToGuiEventDecoder(this).getGuiEvent(vFunzioneStart);
                     vFirstModuleEvt.setStaticXML(vXmlAsDoc);
    	    	 }
    	    	 else {
    	    		 
        	    	 vFunzioneStart = vServiceElem.attributeValue("Funzione");
    	    		 vFirstModuleEvt =  new FunctionToGuiEventDecoder(this).getGuiEvent(vFunzioneStart);
                    vFirstModuleEvt.setStaticXML(vXmlAsDoc);
    	    	 }
    		     UIVariableManager.setVarValue("*BASEMNU","1");
    	     }
    	     
    	     // In console mode, the base module is shown first and the start event is deferred
    	     // with invokeLater, so it runs after the panel is displayed.
    	     if (WITH_CONSOLE) {
           	 	 UIFunInputStructure vInputStr = SessionManager.getInstance().getTransaction().getFunInputFirstMenu();
      		     UIBaseModule vBaseModule = new UIBaseModule(this,vInputStr,vXmlAsDoc, vFirstModuleEvt);
   	        	 vBaseModule.setGuiEvent(new ComEvent(this,vInputStr,false, vXmlAsDoc));
    	    	 
    	         this.showPanel(vBaseModule,true);
    		     final GenericGuiEvent vFinalFirstModuleEvt = vFirstModuleEvt;

    		     LoocupSession ls = SessionManager.getInstance().getTransaction();
    			 // The connection code is captured now because the transaction is not assumed to
    			 // be open on the event thread. The runnable opens a transaction for it around the
    			 // dispatch and closes it afterwards.
    			 final String vFinCodConn = ls!=null?ls.getCodiceConnessione():null;
    			 
    			 SwingUtilities.invokeLater(new Runnable()
	    				{	
	    				   public void run()
	    				   {
	    					   if (vFinCodConn!=null)
	    						   SessionManager.getInstance().openTransaction(vFinCodConn);
	    					   
	    					   guiActionRequested(vFinalFirstModuleEvt);
	    					   
	    					   if (vFinCodConn!=null)
    							   SessionManager.getInstance().closeTransaction();	    				   
	    				   }
	    				} ); 

    	     }
    	     else if (vFunzioneStart.startsWith("F(TRE")) {
                // A tree start function opens a tree panel directly instead of going through
                // guiActionRequested.
                UIFunInputStructure vStartIS = vFirstModuleEvt.getFunInputStructure();
        		if (vStartIS!=null) {
	                 UITreeModule vTreePanel = new UITreeModule(this, vStartIS);
	                 vTreePanel.setGuiEvent(new TreeEvent(this,vStartIS,false, vFirstModuleEvt.getXMLAsDocument()));
	                 
	                 this.showPanel(vTreePanel,true);
        		}
        		
	            LogManager.logStartup("TIM","STRTRE", "Avviato menu iniziale ad albero", "",vStartIS.toString(false));
    	     }
    	     else {
    		    final GenericGuiEvent vFinalFirstModuleEvt = vFirstModuleEvt;
    	    	 // In batch mode, a non-tree start function is decoded but not dispatched.
    	    	 if (!MainApplication.BATCH)
    	    	 {
    	    		 // With test_FF fixed to true, the event is dispatched synchronously on the
    	    		 // current thread.
    	    		 boolean test_FF = true;
    	    		 if (test_FF)
    	    			 guiActionRequested(vFinalFirstModuleEvt);
    	    		 else
    	    		 {
	     		    SwingUtilities.invokeLater(new Runnable()
	    				{	
	    				   public void run()
	    				   {
	    					   guiActionRequested(vFinalFirstModuleEvt);
				
					  	        if (LogManager.DBG_STARTUP)
					                LogManager.logStartup("TIM","STREXB", "Avviata scheda iniziale", "",vFinalFirstModuleEvt.getFunInputStructure().toString(false));
	    				   }
	    				} ); 
    	    		 }
    	    	 }
    	     }
        	
    	} catch (Exception exc) {
    		LogManager.error("Errore nell'inizializzazione di loocup", exc );
    	}
    	// This runs whether or not initialization failed, so the title always reflects the final
    	// state.
    	buildAndSetTitle();
    	
    	UIShortPathPanel.resetAliasList();

        LogManager.logStartup("TIM","RESALI", "Reset Alias List", "");   

  	    // This is set even when initialization ended in the catch above.
  	    LOOCUP_STARTED = true;
    	
    }
}
