package Telbetix.smeui.uimainmodule;

import Telbetix.smec_s.businnesObj.oggetti.Oggetto;
import Telbetix.smec_s.net.AbstractNetServer;
import Telbetix.smec_s.utility.ExtendedOptionPane;
import Telbetix.smec_s.utility.FrameUtilites;
import Telbetix.smec_s.utility.LogManager;
import Telbetix.smec_s.utility.StringUtility;
import Telbetix.smec_s.utility.SystemUtils;
import Telbetix.smec_s.utility.autoclosingwindow.AutoCloseInterface;
import Telbetix.smec_s.utility.lang.LangManager;
import Telbetix.smeui.uicommand.UIButtonPanel;
import Telbetix.smeui.uicommand.UIHeaderPanel;
import Telbetix.smeui.uicommand.UILoocupMenuBar;
import Telbetix.smeui.uicommand.UIPreferredPanel;
import Telbetix.smeui.uicommon.uiexternalservices.UIExternalServersManager;
import Telbetix.smeui.uimainmodule.events.FunctionToGuiEventDecoder;
import Telbetix.smeui.uimainmodule.events.GenericGuiEvent;
import Telbetix.smeui.uimainmodule.events.GuiEventFinishedListener;
import Telbetix.smeui.uimainmodule.events.GuiEventListener;
import Telbetix.smeui.uimainmodule.externallistener.UIExternalListenersManager;
import Telbetix.smeui.uimainmodule.extmodules.UIExternalModulesManager;
import Telbetix.smeui.uimainmodule.session.LoocupSession;
import Telbetix.smeui.uimainmodule.session.SessionManager;
import Telbetix.smeui.uimainmodule.variables.UIVariableManager;
import Telbetix.smeui.uiobjectfield.UIObjectSelectorExtended;
import Telbetix.smeui.uiprogramcall.UIProgramCallListener;
import Telbetix.smeui.uiserverside.businesscontinuity.BCSingletonManager;
import Telbetix.smeui.uiutilities.UIXmlUtilities;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.net.URL;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Stack;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.border.EtchedBorder;

import org.dom4j.Document;
import org.dom4j.Element;

public class MainGuiFrame extends JFrame implements
  GuiEventListener,
  UIProgramCallListener,
  GuiEventFinishedListener,
  WindowFocusListener,
  AutoCloseInterface
{

  private static final String CONFIG_FILE_PATH = SystemUtils.USER_DIR  + SystemUtils.FILE_SEPARATOR
                                               + "LOOCUP_SET"          + SystemUtils.FILE_SEPARATOR
                                               + "CFG"                 + SystemUtils.FILE_SEPARATOR
                                               + "application.xml";

  /**
   * Hashtable statica contenente le istanze correnti dei frame applicativi aperti.
   */
  private static Hashtable<String, MainGuiFrame> OPENED_FRAMES = null;

  /**
   * Contenitore statico del contenuto del file di configurazione XML generale.
   */
  public static Document CONFIG_DOCUMENT = null;

  /**
   * Porta TCP su cui c'è il listening di smetray.
   */
  public static int      SMETRAY_PORT   = 0;

  /**
   * Porta TCP su cui c'è il listening di smeuictl.
   */
  public static int      SMEUICTL_PORT  = 0;

  /**
   * Flag di abilitazione della selezione di un oggetto.
   */
  public static boolean  AUTH_UPFUN     = true;

  /**
   * Indirizzo di intro del documento utilizzato nei Side-Hekp della finestra.
   */
  public static URL      DOC_INTRO_URL      = null;

  /**
   * Indirizzo di utente base del documento utilizzato nei Side-Hekp della finestra.
   */
  public static URL      DOC_USER_BEGIN_URL = null;

  /**
   * Indirizzo di utente avanzato del documento utilizzato nei Side-Hekp della finestra.
   */
  public static URL      DOC_USER_ADV_URL   = null;

  /**
   * Indirizzo del sito del documento utilizzato nei Side-Hekp della finestra.
   */
  public static URL      DOC_SITO_URL       = null;

  /**
   * Panello attivo istanziato che deve essere manipolato.
   */
  AbstractModulePanel            iActivePanel        = null;

  /**
   * Pila allineata e coerente di tutti i moduli aperti nell'esecutore.
   */
  Stack<UIStackableObject>      iOpenedModules             = new Stack<UIStackableObject>();

  /**
   * Pannello interno da rappresentare nella finestra principale.
   */
  JPanel                         iInternalPane       = new JPanel(true);

  /**
   * Pannello interno della header del panello.
   */
  protected JPanel                   iHeaderContainerPanel  = new JPanel(new BorderLayout(), true);

  /**
   * Pannello di intestazione del modulo attivo.
   */
  protected UIHeaderPanel  iHeaderPanel           = null;

  /**
   * Pannello contenente i pulsanti del modulo attivo.
   */
  protected UIButtonPanel iButtonPanel           = null;

  /**
   * Titolo applicativo della finestra.
   */
  String                         iFrameTitle         = null;

  /**
   * Titolo configurato tramite la variabile *TITFIN.
   */
  String                         iConfiguredTitle    = null;

  /**
   * Pannello dell'ambiente di lavoro attuale.
   */
  public UIEnviromentPanel     iEnviromentPanel    = null;

  /**
   * Barra dei menu del modulo attivo.
   */
  UILoocupMenuBar              iLoocupMenuBar      = null;
  
  /**
   * Pannello preferenze del modulo attivo.
   */
  UIPreferredPanel             iPreferredPane      = null;

  /**
   * Logo di Telbetix.
   */
  private JPanel iTelbetixLogoPanel;

    /**
     * Funzione di visualizzazione del pannello passato dentro il frame instanziato.
     * @param aPanel pannello da visualizzare
     * @param aNewPanel true se il pannello viene visualizzato per la prima volta
     */  
    public void showPanel (AbstractModulePanel aPanel, boolean aNewPanel){
        
        if (aPanel.isHidden()){
            setVisible(false);
        }else{
            setVisible(true);
        }

        // The container is emptied first, so the components added below are the only ones in it.
        iInternalPane.removeAll ();

        this.iActivePanel = aPanel;

        iLoocupMenuBar = new UILoocupMenuBar(MainGuiFrame.this, iActivePanel);
        iLoocupMenuBar.setDoubleBuffered(true);

        // The menu bar is installed only for a panel shown for the first time.
        if (aNewPanel) setJMenuBar (iLoocupMenuBar);

        iPreferredPane  = iActivePanel.getPreferredPanel();
        iPreferredPane.setDoubleBuffered(true);
        
        setHelpPanelVisible (aPanel);

        iInternalPane.add(iPreferredPane, BorderLayout.WEST);
        iInternalPane.add(aPanel, BorderLayout.CENTER);


        // Only menu modules shown for the first time are registered.
        if (aPanel.isMenuModule() && aNewPanel) registerNewModule(aPanel);

        // The header container is emptied for the same reason before its parts are added again.
        iHeaderContainerPanel.removeAll();

        // A new panel gets a freshly built header, logo and button panel, and the header and
        // buttons are stored on the panel. A panel shown again reuses what it stored. It also
        // reuses the logo panel from an earlier first showing, so a new panel must have been shown
        // before.
        if (aNewPanel) {
        	
          aPanel.addGuiListener(this);
          iHeaderPanel  = new UIHeaderPanel(                 aPanel,
                                            aPanel.getOggetto1(),
                                            aPanel.getOggetto2(),
                                            null,
                                            aPanel.getOggettoGrafico(),
                                            aPanel.getTitolo1(),
                                            aPanel.getTitolo2());          
            aPanel.setHeaderPanel (iHeaderPanel);
            iHeaderContainerPanel.add(iHeaderPanel, BorderLayout.CENTER);
            iHeaderContainerPanel.add(iEnviromentPanel, BorderLayout.WEST);
            iInternalPane.add(iHeaderContainerPanel, BorderLayout.NORTH);
            Image TELBETIX_LOGO = Toolkit.getDefaultToolkit().createImage(MainGuiFrame.class.getResource("telbetix.gif"));
            iTelbetixLogoPanel = new JPanel();
            iTelbetixLogoPanel.setBorder(new EtchedBorder(
                                                      EtchedBorder.RAISED,
                                                      Color.white,
                                                      new Color(134, 134, 134)));
            JLabel vLogo = new JLabel(new ImageIcon(TELBETIX_LOGO));
            iTelbetixLogoPanel.add(vLogo, BorderLayout.CENTER);
            iHeaderContainerPanel.add(iTelbetixLogoPanel, BorderLayout.EAST);
            iButtonPanel = new UIButtonPanel(aPanel);
            aPanel.setButtonPanel(iButtonPanel);
            iInternalPane.add(iButtonPanel, BorderLayout.SOUTH);

        }else {

            iHeaderPanel = aPanel.getHeaderPanel();
            iHeaderContainerPanel.add(iEnviromentPanel, BorderLayout.WEST);
            iHeaderContainerPanel.add(iHeaderPanel, BorderLayout.CENTER);
            iHeaderContainerPanel.add(iTelbetixLogoPanel, BorderLayout.EAST);       
            iInternalPane.add(iHeaderContainerPanel, BorderLayout.NORTH);

            iButtonPanel = aPanel.getButtonPanel();
            iInternalPane.add(iButtonPanel, BorderLayout.SOUTH);
            
        }

        if (aPanel.isPreferredVisible()) {
        	setPreferredPanelVisible(aPanel);
        }else {
        	setPreferredPanelVisible(aPanel);
        }

        setHeaderPanelVisible(aPanel);

        if (this.iActivePanel != null ){
            UIVariableManager.setVarValue("*TITLE1",aPanel.getTitolo1());
            UIVariableManager.setVarValue("*TITLE2",aPanel.getTitolo2());
        }
        
        // The title is resolved again on every show, after *TITLE1 and *TITLE2 were set just
        // above. This way a *TITFIN title that references them shows the new panel's titles.
        if (iConfiguredTitle != null){
        	iFrameTitle = UIVariableManager.resolveVariables(iConfiguredTitle);
        }
        // Example: title "T", session "S1" and stack code "0-1" give "T - [S1-0-1]".
        setTitle(iFrameTitle + " - [" + getSessionID() + "-" + aPanel.getStackCode() + "]");

        final AbstractModulePanel vFinPanel = aPanel;
        final boolean vNewPanel = aNewPanel;

        // An already visible frame, or a hidden panel, just gets validated and repainted instead.
        if (!this.isVisible() && !aPanel.isHidden()) {
          setVisible(true); 
        }else {
          validate();
          repaint();
        }

        this.toFront();

        // This is deferred to the event queue so it runs after the layout changes above have been
        // processed. The post-show initialization runs only for a panel shown for the first time.
        SwingUtilities.invokeLater(new Runnable(){
          public void run(){
            if (vNewPanel) vFinPanel.doAfterShowInitialization();
            /*
             * Gestione del focus dopo la visualizzazione del pannello.
             */
            MainGuiFrame.this.requestFocus();
          }
        });

    }


    
    /**
     * Funzione di Selezione di un oggetto.
     */
    public void objectSelection () {
        if (AUTH_UPFUN) {
          
    		UIObjectSelectorExtended vObjSel = null;          
    		// When this frame is not visible, the selector is created without an owner frame.
    		if (isVisible()) {
              vObjSel = new  UIObjectSelectorExtended(MainGuiFrame.this, MainGuiFrame.this,
                  getSessionID(), null, null, false, false, null, false, false);
          }else {
              vObjSel = new  UIObjectSelectorExtended((Frame)null, MainGuiFrame.this,
                      getSessionID(), null, null, false, false, null, false, false);
          }
          FrameUtilites.centraFinestra(vObjSel, 650, 200);
          vObjSel.setVisible(true);
          // Any exit state other than "OK" only gives focus back to the frame.
          if (vObjSel.getExitState().equals("OK")) {

              Oggetto vObj = vObjSel.getSelectedObject();
              // A missing object, or one with an empty type, ends the selection with no event.
              if (vObj == null || StringUtility.isEmptyString(vObj.getTipo())) return;
              
              // Only the type, parameter and code of the selected object are filled in. All other
              // fields are empty.
              UIFunInputStructure vInpStruct = new UIFunInputStructure(
                        "FUN", "EXD", "*SCO", "", vObj.getTipo(), vObj.getParametro(), vObj.getCodice(), 
                        "", "", "", "",
                        "", "", "", "",
                        "", "", "", "",
                        "", "", "", "", "", "", "" );
              
                String vFunInputString = vInpStruct.toString();
          
                FunctionToGuiEventDecoder vDecoder = new FunctionToGuiEventDecoder(this);
                GenericGuiEvent vEvt= vDecoder.getGuiEvent(vFunInputString);
                guiActionRequested(vEvt,true);
                  
          }else{
                requestFocus();
          }
        }
      }


    /**
     * Trigger dell'evento Window
     * @param e
     */
    protected void processWindowEvent(WindowEvent e) {
      
      if (e.getID() == WindowEvent.WINDOW_CLOSING) {
        // A popup window is not closed directly. The close is turned into the F12 action of the
        // active panel, and the event never reaches the superclass.
        if (this.isPopupWindow()) {
          AbstractModulePanel vActivePanel = getActivePanel();
          vActivePanel.functionF12Performed();
          return;
        }
        // Closing is ignored unless the last module in the stack has stack code "0-1". In that
        // case the application exits. Any other window-closing event returns here before the
        // superclass ever sees it.
        if (!getLastModuleInStack().getStackCode().equals("0-1")) return;
        exit(false);
      }
      super.processWindowEvent(e);
    }

    
    /**
     * Returns true only for YES_OPTION. Any other answer returns false, including closing the
     * dialog.
     */
    public static boolean yesOrNo(String aText){
        
        String vMessage = aText;
        
        int vResponse = ExtendedOptionPane.showQuestionDialog(getFocusedGuiFrame(),LangManager.getMessage(
                "MSG.0101") ,
            vMessage,0,1);
        if (vResponse == JOptionPane.YES_OPTION){
            return true;
        }
        return false;
    }
    

    private void registerESCButton(){
        // WHEN_IN_FOCUSED_WINDOW makes ESC fire wherever the focus is inside this window.
        iInternalPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),"ESC");
        iInternalPane.getActionMap().put("ESC", new MainGuiFrame_ESCActionListener(this));
    }


    /**
     * Funzione di ricambio dell'ambiente di lavoro.
     */
    public void reloadActualEnvironment(){
        manageEnvironmentSwitch(SessionManager.getInstance().getTransaction().getEnvironmentCode());
    }
    
    
    /**
     * Funzione di ricambio dell'ambiente di lavoro.
     */
    public void manageEnvironmentSwitch(String aEnvCode){
        
        // An environment switch is only allowed when all modules are ready. The window must not be
        // a popup and must have at most one opened module. There must also be no other frames and
        // no active 5250 sessions. Every refusal shows a dialog and returns before anything is
        // changed.
        if ((MainApplication.TELNET5250_MODULE_READY) && (MainApplication.SMETRAY_MODULE_READY) && (UIExternalModulesManager.isAllExternalModulesReady())){
            if (!isPopupWindow() && countOpenedModules() <= 1) {
                if (countOpenedFrames() > 1 || get5250SessionManager().hasActiveSessions()) {
                    ExtendedOptionPane.showErrorDialog(this,LangManager.getMessage(
                            "MSG.0002"),
                        LangManager.getMessage("MSG.0019"));
                    return;
                }
            }else{
                ExtendedOptionPane.showErrorDialog(this,LangManager.getMessage(
                        "MSG.0002"),
                    LangManager.getMessage("MSG.0018"));
                return;
            }
        }else{
            ExtendedOptionPane.showWarningDialog(this,LangManager.getMessage(
                    "MSG.0002"),
                LangManager.getMessage("MSG.0014"));
            return;
        }
        
        LoocupSession ls = SessionManager.getInstance().getTransaction();
        String vAmbiente = ls.getEnvironmentCode();
        // An explicit environment code takes precedence. Otherwise the user picks one.
        if (!StringUtility.isEmptyString(aEnvCode)){
            vAmbiente = aEnvCode;
        }else{
            UIEnvironmentManager vEnvMgr = ls.getEnvironmentManager();
            vAmbiente = vEnvMgr.selezionaAmbiente();
        }
        
        // An empty choice, or "NONE" in any case, cancels the switch with nothing torn down.
        if (!StringUtility.isEmptyString(vAmbiente) && !"NONE".equalsIgnoreCase(vAmbiente)){
        
          setAmbiente (vAmbiente);
  
          // Chiusura dei moduli, server e listener esterni al cambio di ambiente
          
          if (this.getActivePanel() instanceof ExtRequestMirrorPanel){
            
              ExtRequestMirrorPanel vPanel = (ExtRequestMirrorPanel) getActivePanel ();
              
              /* Un modulo esterno è presente, va avvisato del cambio di ambiente*/
              UIExternalInvoker vInvoker = new UIExternalInvoker(vPanel.getExternalModulePort());
              vInvoker.hideRequestManager(this,
                                          vPanel.getStackCode(),
                                          vPanel.getStackCode(),
                                          true);
          }
          
          // External servers and listeners are torn down only after the new environment has been
          // set.
          UIExternalServersManager.destroyAllServer();
          
          UIExternalListenersManager.destroyAllListener(true);
  
          // The current connection thread and client node are stopped only in modes 1 and 2. A new
          // connection thread is started further down in every mode.
          if (MainApplication.MODE == 1 || MainApplication.MODE == 2){
              MainApplication.SERVER_CONN_THREAD.stopThread();
              if (MainApplication.LOOCUP_CLIENT_OBJ != null){
                  MainApplication.LOOCUP_CLIENT_OBJ.stopNode();
                  MainApplication.LOOCUP_CLIENT_OBJ = null;
              }
          }
  
          // The frame table and module stack are both replaced. This frame is then added back at
          // line 458, under the code built for the new environment.
          MainGuiFrame.OPENED_FRAMES = new Hashtable<String, MainGuiFrame>();
          iOpenedModules = new Stack<UIStackableObject>();
  
          loadFirstMenuForEnvironment ();
          
          ls.setEnvironmentManager(new UIEnvironmentManager(ls));
  
          buildAndSetTitle();
  
          // The frame code must be set before the put below, because the table is keyed on
          // getFrameCode().
          setFrameCode (buildFrameCode());
          MainGuiFrame.OPENED_FRAMES.put(getFrameCode(),MainGuiFrame.this);          
          
          // Registro listener di notifica su smetray
          UIExternalInvoker vExtInvoker = new UIExternalInvoker (SMETRAY_PORT);
          // Notification listeners are registered with both smetray and smeuictl, on their
          // configured ports.
          vExtInvoker.initNotificationManager (this);
          
          // Registro listener di notifica su smeuictl
          vExtInvoker = new UIExternalInvoker (SMEUICTL_PORT);
          vExtInvoker.initNotificationManager (this);
  
          // wait(200) needs this frame's monitor, so the loop holds it. The loop checks every 200
          // ms until the old connection thread has ended. An interrupt is only logged, and waiting
          // continues.
          synchronized (MainGuiFrame.this) {
            // Attendo la terminazione del thread di connessione al server
            while (MainApplication.SERVER_CONN_THREAD.isAlive()){
              try {
                MainGuiFrame.this.wait(200);
              } catch (InterruptedException vExc) {
                LogManager.error(vExc);
              }
            }      
          }
          
          /* Riassegnazione dei parametri del server di business continuity */
          BCSingletonManager.getInstance();
          // Reload before building the new connection thread, so that the thread gets the current
          // business-continuity server and backup addresses.
          BCSingletonManager.reload();
          
          MainApplication.SERVER_CONN_THREAD = new ServerConnectionThread (MainApplication.MODE,
                                                       BCSingletonManager.BC_SERVER_IP,
                                                       BCSingletonManager.BC_SERVER_PORT,
                                                       BCSingletonManager.BC_BACKUP_SERVER_IP,
                                                       BCSingletonManager.BC_BACKUP_SERVER_PORT);
          MainApplication.SERVER_CONN_THREAD.start();
          
        }
    }

    
    /**
     * Azione implicita di attenzione da parte di un utente esterno.
     */
    public void attention() {
    }


    /**
     * Compilazione ed assegnamento titolo al frame.
     */
    public void buildAndSetTitle() {

          // The title is rebuilt only while the connection is up. Otherwise iFrameTitle keeps its
          // previous value.
          if (AbstractNetServer.getInstance().isConnected(getCodiceConnessione())) {
            String vTitle = null;
            iConfiguredTitle = UIVariableManager.getVarValue("*TITFIN");
            // A non-empty *TITFIN takes precedence over the built title. The [SERVER] or
            // [REGISTERED CLIENT] suffix is added in both cases.
            if (iConfiguredTitle != null && !"".equalsIgnoreCase(iConfiguredTitle)){
                vTitle = UIVariableManager.resolveVariables(iConfiguredTitle,true);
            }else{
                if (this.isPopupWindow()){
                    vTitle = "Looc.Up Popup Window" + "  ---  ";
                }else{
                    vTitle = "Looc.Up Main Window" + "  ---  ";
                }
                // Example: "Looc.Up Main Window  ---  System: SYS Environment: DESC User: USR
                // [SSO]". The system and user names are upper-cased.
                vTitle += "System: " + AbstractNetServer.getInstance().getSystem(this.getCodiceConnessione()).toUpperCase();
                vTitle += " Environment: ";
                vTitle += getDescAmbiente();
                vTitle += " User: " + AbstractNetServer.getInstance().getUser(
                        this.getCodiceConnessione()).toUpperCase();
                if (AbstractNetServer.getInstance().isSSOConnectionType(this.getCodiceConnessione())){
                    vTitle += " [SSO]";
                }
            }
            if (MainApplication.SERVER) vTitle+= " [SERVER]";
            else if (MainApplication.CLIENT) vTitle+= " [REGISTERED CLIENT]";

            this.iFrameTitle = vTitle;                
          }
    }

    /**
     * Inizializzatore parametri di funzionamento.
     */
    private void initConfiguration (){

        CONFIG_DOCUMENT = UIXmlUtilities.buildDocumentFromXmlFile(CONFIG_FILE_PATH);

        // If no document is produced, the help URLs keep their current values.
        if (CONFIG_DOCUMENT != null){
            Element vRoot = CONFIG_DOCUMENT.getRootElement();

            Iterator<Element> vModuleElementIterator = vRoot.elementIterator("Module");

            while (vModuleElementIterator.hasNext()){

                Element vEl = vModuleElementIterator.next();

                // Names are compared ignoring case. A missing Name attribute defaults to "" and so
                // matches nothing.
                if ("UIHelp".equalsIgnoreCase(vEl.attributeValue("Name",""))){

                    Iterator<Element> vHelpIter = vEl.elementIterator("Book");

                    while (vHelpIter.hasNext()){
                        Element vBookEl = vHelpIter.next();

                        // If several Book elements share a name, the last one wins.
                        if ("Intro".equalsIgnoreCase(vBookEl.attributeValue("Name",""))){
                            MainGuiFrame.DOC_INTRO_URL = getBookURL(vBookEl);
                        }else if ("Utente1".equalsIgnoreCase(vBookEl.attributeValue("Name",""))){
                            MainGuiFrame.DOC_USER_BEGIN_URL = getBookURL(vBookEl);
                        }else if ("Utente2".equalsIgnoreCase(vBookEl.attributeValue("Name",""))){
                            MainGuiFrame.DOC_USER_ADV_URL = getBookURL(vBookEl);
                        }else if ("Sito".equalsIgnoreCase(vBookEl.attributeValue("Name",""))){
                            MainGuiFrame.DOC_SITO_URL = getBookURL(vBookEl);
                        }                        
                    }                    
                }
                
            }
            
        }

    }
    
    
    
    
    /**
     * Builds a URL from the location and path attributes of a Book element. "local" and "server"
     * both give a file URL, and "net" gives an http URL. An unknown or missing location returns
     * null. A construction error is logged, and null is returned.
     */
    private URL getBookURL(Element aElement) {

        URL vRetURL = null;
        
        if ("local".equalsIgnoreCase(
                        aElement.attributeValue("location",""))){
            
            try {
                vRetURL = new URL("file", aElement.attributeValue("path",""),"");
            } catch (Exception ex)
            {
                LogManager.error(ex);
            }
            
        }else if ("server".equalsIgnoreCase(
                        aElement.attributeValue("location",""))){
            
            try {
                vRetURL = new URL("file", aElement.attributeValue("path",""),"");
            } catch (Exception ex)
            {
                LogManager.error(ex);
            }
            
        }else if ("net".equalsIgnoreCase(
                        aElement.attributeValue("location",""))){
            
            try {
                vRetURL = new URL("http", aElement.attributeValue("path",""),"");
            } catch (Exception ex)
            {
                LogManager.error(ex);
            }
            
        }
        
        return vRetURL;
        
    }
    
    
}
