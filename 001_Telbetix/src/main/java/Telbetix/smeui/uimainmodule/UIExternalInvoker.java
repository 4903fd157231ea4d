/*
 * Sends pipe-delimited text messages to an external module through UISocketClient.writeOnSocket on
 * the port given at construction, which every method shares. Each method builds one message around
 * a keyword (UNDO, DIALOG, HIDE, POPUP, INITRES) or a generated service key, then writes it. Write
 * failures are logged, and most methods also raise an ErrorEvent on the frame.
 * functionRequestManager takes its XML from the inherited iXmlDocument when hasStaticXML() is
 * true, otherwise from UIXmlProvider. For a registered request it stamps window codes on the
 * Service node before sending the result.
 */
package Telbetix.smeui.uimainmodule;

import Telbetix.smec_s.utility.LogManager;
import Telbetix.smec_s.utility.StringUtility;
import Telbetix.smec_s.utility.SystemUtils;
import Telbetix.smec_s.utility.lang.LangManager;
import Telbetix.smeui.uicommand.UILoocupMenuBar;
import Telbetix.smeui.uicommon.uixmlservice.UIXmlProvider;
import Telbetix.smeui.uimainmodule.events.ErrorEvent;
import Telbetix.smeui.uimainmodule.events.FunctionToGuiEventDecoder;
import Telbetix.smeui.uimainmodule.events.GenericGuiEvent;
import Telbetix.smeui.uimainmodule.events.XMLErrorEvent;
import Telbetix.smeui.uimainmodule.variables.UIVariableManager;
import Telbetix.smeui.uiutilities.UIFunctionDecoder;
import Telbetix.smeui.uiutilities.UIXmlUtilities;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Calendar;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

public class UIExternalInvoker extends AbstractExternalModule {
	private static final boolean DEBUG = false;

	//================================================================
	// Instance properties declaration
	//================================================================
	UIFunInputStructure iFunInp;

	/**
	 * Target port for every socket write; set once in the constructor and never changed.
	 */
	int iExternalModulePort;

	//================================================================
	// Constructor(s)
	//================================================================
	public UIExternalInvoker(int aExternalModulePort) {
		// Passes no XML document to the superclass.
		this(aExternalModulePort, null);
	}

	public UIExternalInvoker(int aExternalModulePort, Document aXmlDocument) {
		super(aXmlDocument);

		iExternalModulePort=aExternalModulePort;
	}

	//================================================================
	// Instance methods declaration
	//================================================================
	public void undoRequestManager(MainGuiFrame aFrame,String aExternalFrameCode, String aNotifyText) {
		try {
			// Example: frame code "F1" with notify text "Saved" gives "|UNDO|F1|Saved|"; with
			// empty text it gives "|UNDO|F1|".
			String vReq="|UNDO|"+aExternalFrameCode+"|";
			if (StringUtility.isNotEmptyString(aNotifyText)){
				vReq+=aNotifyText+"|";
			}
			UISocketClient.writeOnSocket(iExternalModulePort,vReq);
		} catch(Exception exc) {
			LogManager.error(exc);
			// Failures are shown to the user through the frame, with message MSG.0027 and the
			// exception text.
			ErrorEvent vEvt = new ErrorEvent(this, LangManager.getMessage("MSG.0027"),exc.getMessage());
			aFrame.guiActionRequested(vEvt);
			return;
		}
	}

	public void dialogNotifyManager(String aExternalFrameCode, String aDialogCode) {
		try {
			// Example: frame "F1" and dialog "D2" give "|DIALOG|F1|D2|".
			String vReq="|DIALOG|"+aExternalFrameCode+"|"+aDialogCode+"|";
			UISocketClient.writeOnSocket(iExternalModulePort,vReq);
		} catch(Exception exc) {
			// A write failure here is logged; no error event is raised.
			LogManager.error(exc);
			return;
		}
	}

	public void hideRequestManager(MainGuiFrame aFrame, String aExternalFrameCode, String aExternalNewFrameCode, boolean aClose) {
		try {
			// The ON/OFF token carries its own separators, so frame "F1", new frame "F2" and
			// aClose true give "|HIDE|F1|ON|F2|".
			String vReq="|HIDE|"+aExternalFrameCode;

			if (aClose)
				vReq+="|ON|";
			else
				vReq+="|OFF|";

			vReq+=aExternalNewFrameCode+"|";

			UISocketClient.writeOnSocket(iExternalModulePort,vReq);
		} catch(Exception exc) {
			LogManager.error(exc);
			// Same reporting as undo, with message MSG.0028.
			ErrorEvent vEvt = new ErrorEvent(this, LangManager.getMessage("MSG.0028"),exc.getMessage());
			aFrame.guiActionRequested(vEvt);
			return;
		}
	}

	/**
	 * Returns true only when a message reached the socket write. It returns false if the static
	 * document can't be serialized, if the provider answers *NONE or empty, if the document is
	 * null after registration, or on any exception while sending.
	 */
	public boolean functionRequestManager(MainGuiFrame aFrame, UIFunInputStructure aFunInp,boolean aRegistred, GenericGuiEvent aEvt) {
		String vXml="";

		if (hasStaticXML()) {
			try {
				// The static document is serialized as is; an unregistered request sends this text
				// unchanged.
				vXml=UIXmlUtilities.writeToStringFromDocument(iXmlDocument);

			} catch (IOException exc) {
				return false;
			}
		} else {
			// Setta il messaggio richiamato dalla funzione
			aFunInp.setMessaggio("FUN");
			// Invoca la funzione per leggere il file XML dal server remoto
			vXml = UIXmlProvider.readXml(aFrame, aFunInp, aEvt);
			// Se l'azione richiesta è *NONE esce immediatamente senza aprire il modulo
			if ("*NONE".equalsIgnoreCase(vXml))
				return false;
			//se vXml è vuoto allora errore di connessione. Mostro l'ultimo pannello in stack
			if (StringUtility.isEmptyString(vXml)){
				// An empty reply is treated as a connection failure, so the last stacked panel is
				// shown again before giving up.
				aFrame.showLastPanelInStack(false);
				return false;
			}
			// Costruisce il documento XML
			iXmlDocument=UIXmlUtilities.buildDocumentFromXmlString(vXml);
		}

		try {
			if (aRegistred) {
				// The request carries the raw XML text, not the edited document that is sent
				// below.
				UIExternalObjRequest vExtObjReq = new UIExternalObjRequest(aFrame, aFunInp.toString(), iExternalModulePort, vXml);
				vExtObjReq.setGuiEvent(aEvt);

				// Registra il nuovo modulo esterno
				String vStackCode = aFrame.registerNewModule(vExtObjReq);

				// Registration has already happened by this point, so the top of the frame's
				// iOpenedModules is popped before the raw text is reported as an XML error.
				if (iXmlDocument==null) {
					aFrame.iOpenedModules.pop();
					XMLErrorEvent vEvt = new XMLErrorEvent(this, vXml);
					aFrame.guiActionRequested(vEvt);
					return false;
				}

				// Finds the first Service element anywhere in the document; when there is none,
				// one is appended under the root so the attributes below always have a target.
				Element vElem=(Element) iXmlDocument.selectSingleNode("//Service");

				// Se manca il nodo Service lo crea sotto la radice
				if (vElem == null){
					LogManager.logSYSOUT("Warning from UIExternalInvoker.functionRequestManager: Service node does not exist under XML root node. Create one.");
					vElem=iXmlDocument.getRootElement().addElement("Service");
				}

				// Se aparrait è stato richiesto con opzioni per es. *WAIT=YES, modifica l'XML da passare al modulo, per es. Node: //Service/@Funzione="/TESTGUI;OPT(*WAIT=YES)"
				vElem.addAttribute("CodiceFinestra", vStackCode);
				vElem.addAttribute("CodiceFinestraRichiedente", aEvt.getRequesterCode());
				vElem.addAttribute("ModoGrafico",aFunInp.getModoGrafico());

				// Funzione is rewritten only when the caller supplied a wait parameter or graphic
				// setup. The existing value is decoded, only the non-empty caller values override
				// it, and the result is re-encoded in place.
				if (!StringUtility.isEmptyString(aFunInp.getWaitParameter()) || !StringUtility.isEmptyString(aFunInp.getSetupGrafico())){
					String vFun=vElem.attributeValue("Funzione");

					if (StringUtility.isNotEmptyString(vFun)){
						UIFunctionDecoder vFunDec = new UIFunctionDecoder(vFun);
						UIFunInputStructure vFunObj =vFunDec.getFunInput();

						if (!StringUtility.isEmptyString(aFunInp.getWaitParameter()))
							vFunObj.setWaitParameter(aFunInp.getWaitParameter());

						if (!StringUtility.isEmptyString(aFunInp.getSetupGrafico()))
							vFunObj.setSetupGrafico(aFunInp.getSetupGrafico());

						vElem.addAttribute("Funzione",vFunObj.toString());

					}
				}
				// Serialization must follow every attribute edit, because this compact string, in
				// MainApplication.ENCODING, is what gets sent.
				OutputFormat vOutFormat = OutputFormat.createCompactFormat();
				vOutFormat.setEncoding(MainApplication.ENCODING);
				StringWriter vStringWriter = new StringWriter();
				XMLWriter vWriter = new XMLWriter(vStringWriter,vOutFormat);
				vWriter.write(iXmlDocument);
				vWriter.flush();

				// Reads Funzione after any rewrite and normalizes it by decoding it into a GUI
				// event and re-encoding it. The root's Testo attribute, or the function string
				// when Testo is missing, is the label recorded in the chronology.
				String vFunzione=vElem.attributeValue("Funzione","");
				if (StringUtility.isNotEmptyString(vFunzione)){
					FunctionToGuiEventDecoder vDecoder= new FunctionToGuiEventDecoder(this);
					GenericGuiEvent vEvt=vDecoder.getGuiEvent(vFunzione);
					UIFunInputStructure vStr=vEvt.getFunInputStructure();
					vFunzione=vStr.toString();
					Element vRoot=iXmlDocument.getRootElement();
					String vTextFunzione=vRoot!=null?vRoot.attributeValue("Testo", vFunzione):vFunzione;
					MainGuiFrame.updateChronology(vTextFunzione, vFunzione);
				}

				// The chronology update runs before this write, so it happens even if the write
				// then fails.
				UISocketClient.writeOnSocket(iExternalModulePort,vStringWriter.toString());
				vStringWriter.close();
			} else {
				// An unregistered request gets no window codes; the XML text goes out exactly as
				// obtained.
				UISocketClient.writeOnSocket(iExternalModulePort,vXml);
			}
		} catch (Exception exc) {
			LogManager.error(exc);
			ErrorEvent vEvt=new ErrorEvent(this, LangManager.getMessage("MSG.0029"),exc.getMessage());
			aFrame.guiActionRequested(vEvt);
			LogManager.error(exc);
			return false;
		}
		return true;
	}

	/**
	 * Returns the generated request key, or null when the service name is empty or the write
	 * fails.
	 */
	public String serviceRequestManager(MainGuiFrame aFrame, String aService, String aRequest) {
		String vKeyRequest=null;
		if (StringUtility.isEmpty(aService)) {
			ErrorEvent vEvt = new ErrorEvent(this, LangManager.getMessage("MSG.0029"));
			aFrame.guiActionRequested(vEvt);
			return null;
		}
		
		try {
			// The key joins the current time in milliseconds and a random double. Example: service
			// "SRV" at 1000 ms with random 0.25 gives key "SRV[1000_0.25]" and message
			// "|SRV[1000_0.25]|" followed by the request text.
			vKeyRequest=aService+"["+String.valueOf(Calendar.getInstance().getTimeInMillis())+"_"+Math.random()+"]";
			String vWhatToWrite="|"+vKeyRequest+"|"+aRequest;
			UISocketClient.writeOnSocket(iExternalModulePort,vWhatToWrite);
			return vKeyRequest;
		} catch (Exception exc) {
			LogManager.error(exc);
			ErrorEvent vEvt=new ErrorEvent(this, LangManager.getMessage("MSG.0029"),exc.getMessage());
			aFrame.guiActionRequested(vEvt);
			return null;
		}
	}

	public void popupRequestManager(MainGuiFrame aFrame, String aStackCode, String aTipo, String aParametro, String aCodice) {
		// Only the type, parameter and code vary; the three leading fields are fixed and all
		// trailing fields are empty strings.
		UIFunInputStructure vStruct = new UIFunInputStructure("FUN", "TRE", "*FUN", "",aTipo,aParametro,aCodice,
							"","","","","","","","","","","","","","","","","","","","");
		String vXml = UIXmlProvider.readXml(aFrame, vStruct);

		// A stack code, when given, takes the place of the POPUP keyword. Example: "S1" gives
		// "|S1|" followed by the XML; null gives "|POPUP|" followed by the XML.
		if (aStackCode!=null)
			vXml="|"+aStackCode+"|"+vXml;
		else
			vXml="|POPUP|"+vXml;
		try {
			// Unlike the other senders, a write failure here raises no error event.
			UISocketClient.writeOnSocket(iExternalModulePort,vXml);
		} catch (Exception exc) {
			// errore di scrittura registrato nel log
			LogManager.error(exc);
		}
	}

	/* Invia al modulo esterno la notifica INITRES con le informazioni di connessione, profilo, menu e variabili */
	public void initNotificationManager(MainGuiFrame aFrame){
		// The XML is assembled by hand. Text values go through escapeHTML, while the version,
		// session ID and AS400 connection codes are appended unescaped.
		StringBuffer vXml = new StringBuffer("<?xml version=\"1.0\" encoding=\"" + MainApplication.ENCODING + "\"?>\n")
								 .append("<InitDatas>\n");
		vXml.append("<LoocupVersion>").append(MainGuiFrame_AboutBox.VERSION).append("</LoocupVersion>\n");
		vXml.append("<Connection>\n").append("<System>").append(StringUtility.escapeHTML(MainGuiFrame.getSystem())).append("</System>\n")
								     .append("<User>").append(StringUtility.escapeHTML(MainGuiFrame.getUser())).append("</User>\n")
								     .append("<Environment>").append(StringUtility.escapeHTML(MainGuiFrame.getDescAmbiente())).append("</Environment>\n")
								     .append("<SessionID>").append(MainGuiFrame.getSessionID()).append("</SessionID>\n")
								     .append("<AS400Sessions>\n")
								     		.append("<Main>").append(MainGuiFrame.getAS400Session().getCodConnAS400Master()).append("</Main>\n");
								     		
		// aggiunge le sessioni secondarie se presenti
		for (int i=0; i<MainGuiFrame.getAS400Session().countConnAS400Secondarie(); i++){
			// Secondary ids are one-based: two secondary connections produce Id="1" and Id="2".
			vXml.append("<Secondary Id=\""+(i+1)+"\">");
			vXml.append(MainGuiFrame.getAS400Session().getCodConnAS400Secondarie()[i]);
			vXml.append("</Secondary>\n");
		}
			vXml.append("</AS400Sessions>\n")
								     		
								     .append("</Connection>\n");
		vXml.append("<Profile>");
		// Image paths use backslash separators under USER_DIR. Example: system "SYS1" gives
		// USER_DIR\LOOCUP_PRF\SYS\SYS1.jpg. Names enter the path raw and are escaped only when
		// appended.
		String vSysImgPath=SystemUtils.USER_DIR+"\\LOOCUP_PRF\\SYS\\"+MainGuiFrame.getSystem()+".jpg";
		String vEnvImgPath=SystemUtils.USER_DIR+"\\LOOCUP_PRF\\ENV\\"+MainGuiFrame.getDescAmbiente()+".jpg";
		String vUsrImgPath=SystemUtils.USER_DIR+"\\LOOCUP_PRF\\USR\\"+MainGuiFrame.getUser()+".jpg";
		vXml.append("<System_Img>"+StringUtility.escapeHTML(vSysImgPath)+"</System_Img>\n");
		vXml.append("<Environment_Img>"+StringUtility.escapeHTML(vEnvImgPath)+"</Environment_Img>\n");
		vXml.append("<User_Img>"+StringUtility.escapeHTML(vUsrImgPath)+"</User_Img>\n");
		vXml.append("</Profile>\n");
		UILoocupMenuBar vMb = new UILoocupMenuBar();
		vXml.append(vMb.getBaseMenuXML());
		
		//inserimento varibili della sessione
		vXml.append(UIVariableManager.getVarListAsXML());	
		//stringa della lingua loocup
		vXml.append(LangManager.getLangVarListAsXML());
		// Copies up to four sections of the main setup verbatim as XML. Each missing section is
		// skipped, and with no setup element none is added.
		if (MainGuiFrame.getMainSetupElement() != null) {
			Element vAuthElement=(Element) MainGuiFrame.getMainSetupElement().selectSingleNode("Program/BAS/Authorizations");
			if (vAuthElement != null)
				vXml.append(vAuthElement.asXML());
			
			Element vPathsElement=(Element) MainGuiFrame.getMainSetupElement().selectSingleNode("Program/BAS/Paths");
			if (vPathsElement != null)
				vXml.append(vPathsElement.asXML());
			
			Element vMenuTabElement=(Element) MainGuiFrame.getMainSetupElement().selectSingleNode("Program/BAS/MenuTab");
			if (vMenuTabElement != null)
				vXml.append(vMenuTabElement.asXML());
			
			Element vComboElement=(Element) MainGuiFrame.getMainSetupElement().selectSingleNode("Program/BAS/Combo");
			if (vComboElement != null)
				vXml.append(vComboElement.asXML());
			}
		
		
		vXml.append("</InitDatas>");

		String vMsg="|INITRES|"+ vXml.toString();
		LogManager.debug(LogManager.LOGGER.BAS, "ExternalInvoker.initNotificationManager: scritto su porta "+iExternalModulePort+vMsg);
		try {
			UISocketClient.writeOnSocket(iExternalModulePort,vMsg);
		} catch (Exception exc) {
			LogManager.error("Errore in ExternalInvoker.initNotificationManager. Impossibile inzializzare il modulo esterno su porta "+iExternalModulePort, exc);
			return;
		}

		// The frame is told of initialization only after a successful write, since a failed write
		// returns early.
		aFrame.notifyExternalModuleInitialization(iExternalModulePort);
	}

}
