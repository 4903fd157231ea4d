package Telbetix.smeui.uiflow;

import Telbetix.smec_s.businnesObj.oggetti.Oggetto;
import Telbetix.smec_s.utility.ExtendedOptionPane;
import Telbetix.smec_s.utility.LogManager;
import Telbetix.smec_s.utility.TelbetixUtility;
import Telbetix.smec_s.utility.StringUtility;
import Telbetix.smec_s.utility.lang.LangManager;
import Telbetix.smeui.uicommand.uimessage.LoocupMessage;
import Telbetix.smeui.uicommand.uimessage.UIMessageShower;
import Telbetix.smeui.uicommon.uixmlservice.UIXmlProvider;
import Telbetix.smeui.uiform.vol.UIVolumeGenerator;
import Telbetix.smeui.uimainmodule.AbstractModulePanel;
import Telbetix.smeui.uimainmodule.MainApplication;
import Telbetix.smeui.uimainmodule.MainGuiFrame;
import Telbetix.smeui.uimainmodule.UIFunInputStructure;
import Telbetix.smeui.uimainmodule.UIFunctionPreview;
import Telbetix.smeui.uimainmodule.events.FileProducerEvent;
import Telbetix.smeui.uimainmodule.events.FunctionToGuiEventDecoder;
import Telbetix.smeui.uimainmodule.events.GenericGuiEvent;
import Telbetix.smeui.uimainmodule.events.GuiEventFinishedListener;
import Telbetix.smeui.uimainmodule.variables.UIVariableManager;
import Telbetix.smeui.uiserverside.businesscontinuity.BCSingletonManager;
import Telbetix.smeui.uisetup.SetupUtility;
import Telbetix.smeui.uisetup.UIDialogSetupEngine;
import Telbetix.smeui.uiutilities.UIFunctionDecoder;
import Telbetix.smeui.uiutilities.UIXmlUtilities;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.JOptionPane;

import org.dom4j.Document;
import org.dom4j.Element;

/**
 * Questa classe permette la gestione dei flussi di funzioni
 */
public class UIFlowManager extends AbstractModulePanel implements GuiEventFinishedListener {
	private static final long serialVersionUID = 1L;
	/**
	 * The labels are resolved once, when the class is loaded, with the connection code available
	 * at that moment, and every instance shares them. The step dialog in execStep and the error
	 * dialog in onFinishedGuiEvent both offer these three choices and compare the answer with
	 * YES_OPTION, NO_OPTION and CANCEL_OPTION.
	 */
	private static String[] OPTIONS = new String[] { TelbetixUtility.decodeObject(MainGuiFrame.getCodiceConnessione(),
			"V2", "SI/NO", "1"), TelbetixUtility.decodeObject(MainGuiFrame.getCodiceConnessione(), "V2", "SI/NO", ""),
			LangManager.getMessage("MSG.0354") };

	/**
	 * The head of the list, index 0, is always the step that runs next or is running now. A step
	 * leaves the list only when it is skipped, when the flow breaks, or when onFinishedGuiEvent
	 * sees it complete.
	 */
	protected ArrayList iFlowEvtStack = new ArrayList(); // contiene l'insieme degli eventi associati a un flusso

	private String iShowStep;
	GenericGuiEvent iFlowEvt = null;
	private FlowExecHistory iHistory;

	private String iFlowID1 = null;
	private String iFlowID2 = null;

	private boolean iNotifyFlowStart;
	private boolean iForceHydeFlowSetup = false; // se attivo, disabilita le regole che rendono visibile/commentabile i
													// flussi

	private String iName = "*NONE";
	private String iDesc = "";
	private String iProg = "" + System.currentTimeMillis();

	/**
	 * STATIC ends the flow when the list runs empty. DYNAMIC first asks iStepFun for more steps
	 * and ends only when none come back.
	 */
	private static int STATIC = 0;
	private static int DYNAMIC = 1;
	private int iType = STATIC;

	private String iExecMode;

	private boolean iShowFlowEndMessage = true;

	private UIFunInputStructure iStepFun = null;
	private boolean iDynamicInitialized = false;
	private String iOriginalParameter;

	/**
	 * This holds the name of the variable that keeps the flow alive. execStep keeps going only
	 * while its value is "1". onFinishedGuiEvent sets it to "0" to stop the flow, and the variable
	 * is deleted when the flow ends or breaks.
	 */
	private String iAliveVar = null;

	private boolean iServerLogActive = true;

	private boolean iStartFlow = true;

	private boolean iStopOnError = false;

	private String iFunToCallOnError;

	private String iFunToCallOnSuccess;

	private boolean iStepDescInMsg = false;

	/**
	 * COstruttore della classe UIFlowManager
	 * 
	 * @param aParent            MainGuiFrame - Gui chiamante
	 * @param aFunInputStructure UIFunInputStructure - funzione di origine del flusso
	 * @param aXmlDocument       Document con l'istruzioni xml del metodo della funzione
	 */
	public UIFlowManager(MainGuiFrame aParent, UIFunInputStructure aFunInputStructure, Document aXmlDocument) {
		this(aParent, aFunInputStructure, aXmlDocument, false);
	}

	/**
	 * 
	 * @param aParent            MainGuiFrame - Gui chiamante
	 * @param aFunInputStructure (UIFunInp) funzione di origine del flusso
	 * @param aXmlDocument       Document creato con il risultato della funzione di
	 *                           origine
	 * @param aForceHydeFlowSetup (aFFHSF) Forza setup FLU nascosto indipendentemente
	 *                           dal setup
	 */
	public UIFlowManager(MainGuiFrame aParent, UIFunInputStructure aFunInputStructure, Document aXmlDocument,
			boolean aForceHydeFlowSetup) {
		super(aParent, aFunInputStructure, aXmlDocument);
		iForceHydeFlowSetup = aForceHydeFlowSetup;
		// iFlowEvt is the event of the function that started the flow. It is used only in the
		// start and end notices.
		this.setHidden(true);
		FunctionToGuiEventDecoder vEvtDec = new FunctionToGuiEventDecoder(this);
		iFlowEvt = vEvtDec.getGuiEvent(aFunInputStructure);
		// init runs inside the constructor, so it can open the modal setup dialog and call the
		// server before the object is fully returned.
		init();
	}

	/**
	 * Inizializza il flusso analizzando lo XML ricevuto
	 * 
	 */
	private void init() {
		LogManager.log(getLogCode(), LogManager.T_INFO, "INIT flusso (Fun = "
				+ (getFunInputStructure() != null ? getFunInputStructure().toString() : " nulla") + ")");
		Element vSetup = null;
		Document vDoc = null;
		// A static XML is used as given. Otherwise the flow structure is read from the source
		// function.
		if (hasStaticXML()) {
			// nel caso in cui sia presente un xml statico, esso viene utilizzato come
			// struttura del flow
			vDoc = getXMLDocument();
			LogManager.log(getLogCode(), LogManager.T_INFO, "XML statico: " + getXMLDocument().asXML());
		} else {
			String vXml = UIXmlProvider.readXml(getFunInputStructure());
			LogManager.log(getLogCode(), LogManager.T_INFO, "Lettura XML");
			LogManager.logXml(getLogCode(), "letto XML iniziale del flusso", vXml);
			vDoc = UIXmlUtilities.buildDocumentFromXmlString(vXml);
		}

		boolean vShowSetup = false;
		boolean vEditSetup = true;
		// If no document is obtained, nothing below runs and the step list stays empty. The flow
		// then ends at its first execStep.
		if (vDoc != null) {
			vSetup = (Element) vDoc.selectSingleNode("/*/Setup/Program/FLU/Setup");
			Element vSetupPgm = (Element) vDoc.getRootElement().selectSingleNode("Setup/Program");
			if (vSetupPgm != null) {
				// iForceHydeFlowSetup hides the setup dialog even when the program node says
				// Show="Yes".
				vShowSetup = "Yes".equalsIgnoreCase(vSetupPgm.attributeValue("Show")) && iForceHydeFlowSetup == false;
				vEditSetup = !("No".equalsIgnoreCase(vSetupPgm.attributeValue("Edit"))); // se No non si permette di
																							// modificare il setup
																							// in modo forzato, quindi
																							// viene eseguito sempre in
																							// modalità RISultati.
				// contesto del setup
				Element vFluNode = (Element) vDoc.getRootElement().selectSingleNode("Setup/Program");
				String vContext = null;
				if (vFluNode != null) {
					vContext = vFluNode.attributeValue("Context");
				}
				// The context comes from the Context attribute of Setup/Program. When that is
				// absent, the environment description is used.
				if (vContext == null) {
					vContext = MainGuiFrame.getDescAmbiente(); // di default vale l'ambiente
				}
				if (vShowSetup) {
					String vXmlAsString = null;
					// With no FLU Setup node, the dialog gets no suggested XML (null).
					if (vSetup != null) {
						vXmlAsString = "<Base><SecList>" + vSetup.asXML() + "</SecList></Base>";
						if (MainApplication.DEBUG) {
							LogManager.logSYSOUT("Suggerimento a G30:\n" + vXmlAsString);
						}
					}

					String vScript = "EDT_SET"; // script del setup
					String[] vSezArr = { "FLU.SET" }; // sezioni da gestire
					String vCfgConfName = "**";
					String vCfgUserName = MainGuiFrame.getUser();
					// Edit="No" opens the setup read-only with MODSET(R). Any other value opens it
					// for writing with MODSET(W).
					String vG30DialogParameter = "RIS(1)MODSET(" + (vEditSetup? "W)" : "R)");
					UIFunInputStructure vFun = SetupUtility.paramsToFun("GES.EDT", vG30DialogParameter,
							new Oggetto("RE", "U-", "FLU.SET", "Setup FLU"), vContext, vCfgUserName, vCfgConfName, null,
							vXmlAsString, new Oggetto("RE", "L-", vScript, "Configuratore FLU"), vSezArr);
					vFun.setSetupGrafico(getFunInputStructure().getSetupGrafico()); // nel setup G30 passa il setup
																					// grafico della funzione sorgente. Ad
																					// esempio l'altezza del dialogo
					UIDialogSetupEngine vDlg = new UIDialogSetupEngine(this.getMainFrame(),
							MainGuiFrame.getFocusedGuiFrame(), vFun);
					// Exit mode 0 means the user cancelled. iStartFlow=false makes startFlow call
					// undo instead of running steps.
					if (0 == vDlg.getExitMode()) {
						iStartFlow = false; // l'utente ha annullato
						return;
					} else {
						// viene modificato il setup
						String vResult = vDlg.getResult();
						Document vSetupDoc = UIXmlUtilities.buildDocumentFromXmlString(vResult);
						Element vCandidateSetup = vSetupDoc != null ? vSetupDoc.getRootElement() : null;
						// The flow is abandoned if the result does not parse or its root has at
						// most one child element.
						if (vSetupDoc == null || vCandidateSetup == null || vCandidateSetup.elements().size() <= 1) {
							// nella situazione in cui vSetup e' nullo oppure troppo formattato non
							// continuo l'operazione
							iStartFlow = false;
							return;
						}
					    // If the result has no SecList/Setup node, one is built from the answers.
					    // Each Ris becomes an attribute named by the Code of its parent node, with
					    // the Ris Code (or "") as its value.
					    Element vNewSetup = (Element) vSetupDoc.selectSingleNode("/*/SecList/Setup");
						if (vNewSetup == null) {
							// estraggo tutte le risposte
							List<Element> vRisList = vSetupDoc.selectNodes("//Ris");
							vNewSetup = vSetupDoc.getRootElement().element("SecList").addElement("Setup");
							for (int i = 0; i < vRisList.size(); i++) {
								Element vRis = vRisList.get(i);
								Element vDom = vRis.getParent();
								try
							    {
									// A failure on a single answer is logged and that attribute is
									// skipped, and the other answers are still copied.
									vNewSetup.addAttribute(vDom.attributeValue("Code"), vRis.attributeValue("Code", ""));
									
							    }
							    catch (Exception exc) {
							    	LogManager.error(exc);
							    }
							}
						}
					    // The node is cloned so vSetup no longer belongs to the dialog's result
					    // document.
					    vSetup = (Element) vNewSetup.clone();
					}
				}
			}

			// Dati di default (gestiti in caso manchino)
			iName = "" + System.currentTimeMillis();
			// These defaults stand when there is no setup. A setup replaces iName and iDesc, and
			// it also replaces iProg when it has Prog.
			iDesc = "Autogenerato";

			// The pattern gives 15 digits, from the two-digit year down to the milliseconds.
			SimpleDateFormat vFormatter = new SimpleDateFormat("yyMMddHHmmssSSS");
			Date vCurrentTime = new Date();

			iFlowID1 = vFormatter.format(vCurrentTime);
			UIVariableManager.setVarValue("IDFLU", iFlowID1);
			// The progressive is the flow counter plus one, sized to 3 characters with '0' as
			// filler.
			iProg = StringUtility.toSizedString("" + (UIFlowService.getFlowsCounter() + 1), 3, false, '0');
			iFlowID2 = iName + "_" + iProg;

			if (vSetup != null) {
				// In batch mode, ShowStep and ExecMode from the setup are ignored.
				if (MainGuiFrame.isBatchMode(getFunInputStructure())) {
					iShowStep = "No";
					iExecMode = "BCH";
				} else {
					// ShowStep and ExecMode are taken from the setup attribute first and then from
					// the function parameter of the same name.
					iShowStep = vSetup.attributeValue("ShowStep");
					if (iShowStep == null) {
						iShowStep = getFunInputStructure().getParamValue("ShowStep");
					}

					iExecMode = vSetup.attributeValue("ExecMode");
					if (iExecMode == null) {
						iExecMode = getFunInputStructure().getParamValue("ExecMode");
					}
					// ShowStep="Yes" with no explicit ExecMode implies interactive mode (INT).
					if (iExecMode == null && "Yes".equalsIgnoreCase(iShowStep)) {
						iExecMode = "INT";
					}
					// Only an explicit value other than "Yes" turns off the end message. An absent
					// attribute keeps it on.
					String vShowFlowEndMessageString = vSetup.attributeValue("ShowFlowEndMessage");
					if (vShowFlowEndMessageString != null && !"Yes".equalsIgnoreCase(vShowFlowEndMessageString)) {
						this.iShowFlowEndMessage = false;
					} else {
						this.iShowFlowEndMessage = true;
					}
				}

				iName = vSetup.attributeValue("Name");
				iDesc = vSetup.attributeValue("Desc");
				String vProg = vSetup.attributeValue("Prog");

				// When MainApplication.MODE is 5, the client code replaces the time-based ID, and
				// IDFLU is set again to match.
				if(MainApplication.MODE == MainApplication.BATCH_MODE) {
					iFlowID1 = BCSingletonManager.BC_CLIENT_CODE;
					UIVariableManager.setVarValue("IDFLU", iFlowID1);
				}

				if (vProg != null)
					iProg = vProg;

				// The flow registers with UIFlowService only when a setup exists. NotifyFlowStart
				// is compared case-sensitively, so only an absent attribute or exactly "Yes" keeps
				// the start and end notices.
				iFlowID2 = iName + "_" + iProg;

				// aggiungiamo il manager ricevuto
				UIFlowService.addManager(this);

				// il messaggio di inizio flusso viene scritto di default ma si puo'
				// disattivare
				this.iNotifyFlowStart = "Yes".equals(vSetup.attributeValue("NotifyFlowStart", "Yes")); // Proprieta'
																										// FLU da cui
																										// dipende se
																										// inviare
																										// messaggio di
																										// notifica di
																										// inizio flusso.

				String vType = vSetup.attributeValue("Type");
				// With Type DYN and no StepFun, iStepFun stays null, and loadNextStepsFunctions
				// depends on it.
				if ("DYN".equalsIgnoreCase(vType)) {
					iType = DYNAMIC;
					String vStepFun = vSetup.attributeValue("StepFun");
					if (vStepFun != null) {
						iStepFun = UIFunctionDecoder.getFunInputStructure(vStepFun);
					}
				} else {
					iType = STATIC;
				}

				String vStopOnError = vSetup.attributeValue("StopOnErr");
				// StopOnErr is matched case-insensitively. Any other value means the flow
				// continues after a step error unless the user stops it.
				if ("Yes".equalsIgnoreCase(vStopOnError)) {
					this.iStopOnError = true;
				} else {
					iStopOnError = false;
				}
				iFunToCallOnError = vSetup.attributeValue("FunOnErr");
				iFunToCallOnSuccess = vSetup.attributeValue("FunOnSuc");
				iStepDescInMsg = vSetup.attributeValue("MngMsgMode", "No").equalsIgnoreCase("Yes");
			} else {
				// se non trovo un setup allora mostro il messaggio di inizio passo di default
				this.iNotifyFlowStart = true;
			}

			// forzo nuovamente BCH sempre se batchmode, evitando attribuzioni errate
			// da parte di utenti non consapevoli.
			if (MainGuiFrame.isBatchMode(getFunInputStructure())) {
				// This is repeated outside the setup branch so batch mode also applies when no
				// setup was found.
				iExecMode = "BCH";
				iShowStep = "No";
			}

			LogManager.log(getLogCode(), LogManager.T_INFO, "Configurazione - iName=" + iName + " iDesc=" + iDesc + " iProg=" + iProg
					+ " iType= " + iType);
			LogManager.log(getLogCode(), LogManager.T_INFO,
					"Configurazione - iStopOnError= " + iStopOnError + " iFunToCallOnError= " + iFunToCallOnError);
			LogManager.log(getLogCode(), LogManager.T_INFO,
					"Configurazione - iFunToCallOnSuccess: " + iFunToCallOnSuccess + " iStepDescInMsg=" + iStepDescInMsg);
			LogManager.log(getLogCode(), LogManager.T_INFO, "Configurazione - iNotifyFlowStart=" + iNotifyFlowStart + " ShowStep= "
					+ iShowStep + ", ExecMode= " + iExecMode + ", iFlowID1= " + iFlowID1 + ", iFlowID2= " + iFlowID2);

			loadStepsInExecutionStack(vDoc);
		}
	}

	/**
	 * Questo metodo carica il documento relativo al flusso contenente le istruzioni
	 * logiche e lo compila nello stack dei passi da eseguire
	 * 
	 * @param vDoc (Document) Contiene le definizioni logiche del flusso
	 */
	private void loadStepsInExecutionStack(Document vDoc) {
		// estrazione passi flusso
		List vFlowList = vDoc.selectNodes("/*/Oggetto");
		boolean vOggettoFlowListIsNotEmpty = !(vFlowList == null || vFlowList.isEmpty());
		if (vOggettoFlowListIsNotEmpty) {
			for (int i = 0; i < vFlowList.size(); i++) {
				// creo l'evento del passo e lo aggiungo allo stack
				Element vOggettoNode = (Element) vFlowList.get(i);
				String vTipo = vOggettoNode.attributeValue("Tipo");
				String vParametro = vOggettoNode.attributeValue("Parametro");
				String vCodice = vOggettoNode.attributeValue("Codice");
				// The text always ends with a trailing space.
				String vTesto = vOggettoNode.attributeValue("Testo") + " ";
				String vExec = vOggettoNode.attributeValue("Exec");
				// A step with an empty or undecodable function is logged and left out. MSG.0370
				// gets the zero-based index, while the log line above counts from 1.
				if (StringUtility.isEmptyString(vExec) == false) {
					UIFunInputStructure vFunInpStr = UIFunctionDecoder.getFunInputStructure(vExec);
					if (vFunInpStr != null) {
						// se il flusso e' in modalita' BCH la modalita' batch viene propagata
						// ai passi figli
						if (UIFunctionPreview.GRAPH_MODE_BCH.equalsIgnoreCase(iExecMode))
							vFunInpStr.setModoGrafico(UIFunctionPreview.GRAPH_MODE_BCH);

						LogManager.log(getLogCode(), LogManager.T_INFO, "Funzione prevista per passo " + (i + 1) + ": " + vExec);
						FunctionToGuiEventDecoder vEvtDec = new FunctionToGuiEventDecoder(this);
						GenericGuiEvent vGuiEvt = vEvtDec.getGuiEvent(vFunInpStr);

						// se vGuiEvt deve creare un volume allora la creazione del volume nel caso di
						// flusso deve essere gestita diversamente
						if (this instanceof UIVolumeGenerator && vGuiEvt instanceof FileProducerEvent) {
							((FileProducerEvent) vGuiEvt).setIsInVolume(true);
						}

						vGuiEvt.setTipo(vTipo);
						vGuiEvt.setParametro(vParametro);
						vGuiEvt.setCodice(vCodice);
						vGuiEvt.setTesto(vTesto);
						iFlowEvtStack.add(vGuiEvt);
					} else {
						LogManager.log(getLogCode(), LogManager.T_INFO, LangManager.getMessage("MSG.0370", String.valueOf(i), vExec));
					}
				} else {
					LogManager.log(getLogCode(), LogManager.T_INFO, LangManager.getMessage("MSG.0370", String.valueOf(i), ""));
				}
			}
		} else {
			//E' possibile che la struttura del documento sia un flow del DME
			//E' quindi necessario cercare i nodi Flow/Service
			vFlowList = vDoc.selectNodes("/*/Flow/Service");
			if (vFlowList != null && !vFlowList.isEmpty()) {
				for (int i = 0; i < vFlowList.size(); i++) {
					// creo l'evento del passo e lo aggiungo allo stack
					Element vServiceNode = (Element) vFlowList.get(i);
					String vTipo = "";
					String vParametro = "";
					String vCodice = "";
					String vTesto = "";
					String vExec = vServiceNode.attributeValue("Funzione");
					if (StringUtility.isEmptyString(vExec) == false) {
						UIFunInputStructure vFunInpStr = UIFunctionDecoder.getFunInputStructure(vExec);
						if (vFunInpStr != null) {
							// se il flusso e' in modalita' BCH la modalita' batch viene propagata
							// ai passi figli
							if (UIFunctionPreview.GRAPH_MODE_BCH.equalsIgnoreCase(iExecMode))
								vFunInpStr.setModoGrafico(UIFunctionPreview.GRAPH_MODE_BCH);

							LogManager.log(getLogCode(), LogManager.T_INFO, "Funzione prevista per passo " + (i + 1) + ": " + vExec);
							FunctionToGuiEventDecoder vEvtDec = new FunctionToGuiEventDecoder(this);
							GenericGuiEvent vGuiEvt = vEvtDec.getGuiEvent(vFunInpStr);

							// se vGuiEvt deve creare un volume allora la creazione del volume nel caso di
							// flusso deve essere gestita diversamente
							if (this instanceof UIVolumeGenerator && vGuiEvt instanceof FileProducerEvent) {
								((FileProducerEvent) vGuiEvt).setIsInVolume(true);
							}

							vGuiEvt.setTipo(vTipo);
							vGuiEvt.setParametro(vParametro);
							vGuiEvt.setCodice(vCodice);
							vGuiEvt.setTesto(vTesto);
							iFlowEvtStack.add(vGuiEvt);
						} else {
							LogManager.log(getLogCode(), LogManager.T_INFO, LangManager.getMessage("MSG.0370", String.valueOf(i), vExec));
						}
					} else {
						LogManager.log(getLogCode(), LogManager.T_INFO, LangManager.getMessage("MSG.0370", String.valueOf(i), ""));
					}
				}
			}
		}
	}

	/**
	 * starta il flusso
	 */
	public void startFlow() {
		if (iStartFlow) {
			if (iServerLogActive) {
				writeServerLogINI();
			}
			// The name of the alive variable comes from iProg, so Prog="12" gives "__FLU12". Two
			// flows with the same progressive share one variable.
			iAliveVar = "__FLU" + iProg;
			UIVariableManager.setVarValue(iAliveVar, "1");
			// inizio l'esecuzione del primo step
			execStep();
		} else {
			// This is the path taken when the user cancelled the setup dialog in init.
			this.undo();// l'utente ha infatti annullato l'operazione
		}
	}

	/**
	 * Esegue il prossimo evento da eseguire, contenuto all'interno dello stack
	 * 
	 */
	protected void execStep() {

		// Anything but "1" (for example "0" written by onFinishedGuiEvent) breaks the flow with
		// cause 3.
		if (!"1".equals(UIVariableManager.getVarValue(iAliveVar).trim())) {
			manageFlowBreak(3);
			return;
		}
		// The history is created on the first step only. The start notice is sent once, and only
		// when messages are disabled and a requester exists.
		if (iHistory == null) {
			iHistory = new FlowExecHistory(this);
			FlowHistoryManager.registerHistory(iHistory);
			iHistory.setLogCode(getLogCode());

			// se ho ricevuto dal manager il set per la notifica della sottomissione della
			// funzione
			// allora notifico la sottomissione a beta in modalita' server
			if (iNotifyFlowStart) {
				if (getGuiEvent().getRequesterNode() != null && MainApplication.isMessagesDisabled()) {
					String vMsg = LangManager.getMessage("MSG.0351", iFlowEvt.toString(), iFlowID1);
					// A message longer than 256 characters is cut to its first 255. A
					// 300-character message becomes 255 characters, and a 256-character one is
					// kept as it is.
					if (vMsg.length() > 256) {
						vMsg = vMsg.substring(0, 255);
					}
					String vNotifica = "F(INT;JA_00_24;CMD.MSG) 1(;;" + getGuiEvent().getRequesterNode().getSource()
							+ ") P( " + vMsg + ")";
					if (MainApplication.BATCH) {
						vNotifica += " CLIENT(SERVER)";
					}
					LogManager.info(getLogCode(), "Notificata sottomissione funzione: " + vNotifica);
					getMainFrame().guiActionRequested(vNotifica);
				}
			}
		}
		GenericGuiEvent vNextEvent = null;
		if (!iFlowEvtStack.isEmpty()) {
			vNextEvent = (GenericGuiEvent) iFlowEvtStack.get(0);
		} else {
			// The list is empty here.
			if (iType == STATIC) {
				// non ho prossimi eventi da eseguire quindi il flusso e' terminato
				manageFlowEnd();
				return;
			} else
			{
				loadNextStepsFunctions();
				if (iFlowEvtStack.isEmpty()) {
					// la stack e' vuota quindi termino il flusso
					manageFlowEnd();
					return;
				} else {
					// c'e' una nuova rigenerazione dei passi del flusso
					vNextEvent = (GenericGuiEvent) iFlowEvtStack.get(0);// prendo il primo passo
				}
			}
		}
		// vExecStep starts true and is never set false below. Any dialog answer other than No or
		// Cancel, such as closing the dialog, runs the step.
		boolean vExecStep = true;

		// Gestione del modo di esecuzione della funzione specificato come modo grafico
		// in modo da rendere possibile specificare l'esecuzione in blocco concordata di
		// un band anche in flusso
		// C'e' anche la possibilita' che la funzione contenga INT nel modo grafico
		// mentre la sua esecuzione nel flusso sia BCH
		boolean vIsBatchFunction = UIFunctionPreview.GRAPH_MODE_BCH.equals(vNextEvent.getFunInputStructure().getModoGrafico())
				|| UIFunctionPreview.GRAPH_MODE_BCH.equals(iExecMode);

		// La gestione dei messaggi dipende dalla configurazione di beta.
		if (MainApplication.isMessagesDisabled() || vIsBatchFunction) {
			// e' disabilitata la gestione dei messaggi.
			// le funzioni grafiche non possono essere eseguite
			// si puo' eseguire la funzione solo se non e' interattiva
			if (isInteractiveEvent(vNextEvent)) {
				// Lo showstep non e' nell'esecuzione in modo server
				if (vNextEvent.getFunInputStructure() != null) {
					LogManager.log(
							getLogCode(), LogManager.T_ERR,
							"In modalità server non è ammessa l'esecuzione di funzioni interattive. Funzione non eseguita: "
									+ vNextEvent.getFunInputStructure());
				} else {
					LogManager.log(getLogCode(), LogManager.T_ERR,
							"In modalità server non è ammessa l'esecuzione di funzioni interattive. Xml: "
									+ vNextEvent.getXMLAsString());
				}
				// With messages disabled or in batch mode, interactive steps cannot run. Each one
				// is recorded with code 1, dropped and followed by a recursive call, so
				// consecutive skipped steps nest calls.
				iHistory.addEvent(vNextEvent, 1);
				iFlowEvtStack.remove(0);
				execStep();
				return;
			}
		} else {
			// Matched case-sensitively here, so the step dialog appears only for exactly "Yes".
			if ("Yes".equals(iShowStep)) {
				// la gestione dei messaggi e' ABILITATA in ogni caso
				// e permette di visualizzare in successione l'elenco degli step da eseguire
				String vMsg = "";
				UIFunInputStructure vFunInput = vNextEvent.getFunInputStructure();
				String vEventDescr = vNextEvent.getTesto();
				if (vFunInput != null) {
					LogManager.log(getLogCode(), LogManager.T_INFO, "Richiesto showstep di " + vFunInput);
					String vText = vFunInput.toString();
					// With MngMsgMode="Yes", the dialog shows the step text instead of the
					// function string.
					if (iStepDescInMsg) {
						vText = vEventDescr;
					}
					vMsg = LangManager.getMessage("MSG.0353", vText);
				} else {
					LogManager.log(getLogCode(), LogManager.T_INFO, "Richiesto showstep di " + vNextEvent.getXMLAsString());
					vMsg = LangManager.getMessage("MSG.0353", vNextEvent.getXMLAsString());
				}
				String vTitle = LangManager.getMessage("TIT.0074");

				int vResult = ExtendedOptionPane.showOptionDialog(getMainFrame().getFather(), vTitle, vMsg, OPTIONS);

				if (vResult == JOptionPane.YES_OPTION) {
					vExecStep = true;
				} else {
					// No records the step with code 2, drops it and moves on to the next. Cancel
					// breaks the whole flow with cause 2.
					if (vResult == JOptionPane.NO_OPTION) {
						iHistory.addEvent(vNextEvent, 2);
						// rimuovo il passo
						iFlowEvtStack.remove(0);
						execStep();
						return;
					} else {
						if (vResult == JOptionPane.CANCEL_OPTION) {
							manageFlowBreak(2);
							return;
						}
					}
				}
			}
		}
		if (vExecStep) {
			// Code 10 marks a step handed over for execution. It stays at the head of the list
			// until onFinishedGuiEvent removes it.
			iHistory.addEvent(vNextEvent, 10);
			LogManager.log(getLogCode(), LogManager.T_INFO, "Richiesta esecuzione di " + vNextEvent.getFunInputStructure());
			if (iServerLogActive) {
				writeServerLogSTEP(vNextEvent, "Esecuzione passo");
			}
			// The listener must be registered before dispatch. onFinishedGuiEvent is the only
			// thing that moves the flow past a step that ran.
			vNextEvent.addGuiEventFinishedListener(this);
			vNextEvent.setFlow(this);
			try {
				LogManager.log(getLogCode(), LogManager.T_INFO, "Richiesta esecuzione di " + vNextEvent.getFunInputStructure());
				// If dispatch throws, the error is only logged, and nothing moves the flow on
				// unless the event still reports its end.
				guiActionRequested(getMainFrame(), vNextEvent);
			} catch (Exception exc) {
				LogManager.error(getLogCode(),
						"ERRORE nell'esecuzione della funzione " + vNextEvent.getFunInputStructure(), exc);
			}
		}
	}

	/**
	 * A null frame dispatches nothing. Subclasses can override this to change how steps and the
	 * success or error functions are run.
	 */
	protected void guiActionRequested(MainGuiFrame aMainFrame, GenericGuiEvent aEvt) throws Exception {
		if (aMainFrame != null)
			aMainFrame.guiActionRequested(aEvt);
	}

	private void manageFlowEnd() {
		LogManager.info(getLogCode(), "Chiusura flusso. iniziate operazioni di chiusura... ");
		// IDFLU is set again before resolving so that the success function sees this flow's ID,
		// even if another flow changed it meanwhile.
		if (iFunToCallOnSuccess != null && StringUtility.isNotEmpty(iFunToCallOnSuccess)) {
			try {
				FunctionToGuiEventDecoder vEvtDec = new FunctionToGuiEventDecoder(this);
				UIVariableManager.setVarValue("IDFLU", this.iFlowID1);
				String vResolvedFun = UIVariableManager.resolveVariables(iFunToCallOnSuccess);
				LogManager.info(getLogCode(),
						"Chiusura flusso. Richiesta esecuzione funzione di successo: " + iFunToCallOnSuccess);
				GenericGuiEvent vGuiEvt = vEvtDec.getGuiEvent(vResolvedFun);
				guiActionRequested(getMainFrame(), vGuiEvt);
				LogManager.info(getLogCode(),
						"Chiusura flusso. Esecuzione funzione di successo: " + iFunToCallOnSuccess);
			} catch (Exception exc) {
				LogManager.error(getLogCode(), "ERRORE nell'esecuzione di " + iFunToCallOnSuccess, exc);
			}
		}
		// The end notice is sent only in SERVER or SERVICE mode, while the start notice depends on
		// messages being disabled. The 255-character cut is the same.
		if (iNotifyFlowStart) {
			// se ho ricevuto dal manager il set per la notifica del completamento del
			// flusso e
			// se la modalita' di esecuzione di beta non e' in modalita' locale e client
			// allora notifico la fine a beta
			if (getGuiEvent().getRequesterNode() != null
					&& (MainApplication.SERVER || MainApplication.SERVICE)) {
				String vMsg = LangManager.getMessage("MSG.0352", iFlowID1, iFlowEvt.toString());
				if (vMsg.length() > 256) {
					vMsg = vMsg.substring(0, 255);
				}
				UIFunInputStructure vFun = new UIFunInputStructure();
				vFun.setCompServFunMetodo("INT", "JA_00_24", "CMD.MSG");
				vFun.setOggetto(1, "", "", getGuiEvent().getRequesterNode().getSource());
				vFun.setParametro(vMsg);
				LogManager.info(getLogCode(), "Chiusura flusso. Notifica fine flusso: " + vFun);
				getMainFrame().guiActionRequested(vFun.toString());
				LogManager.info(getLogCode(), "Chiusura flusso. Notifica fine flusso ESEGUITA: " + vFun);
			}
		}
		// Closing order: unregister, delete the alive variable, run undo (which may show the end
		// message), then write LOG.END.
		UIFlowService.removeManager(getFlowID1());
		UIVariableManager.deleteVar(iAliveVar);
		undo();
		if (iServerLogActive) {
			writeServerLogEND("Flusso completato");
		}
		LogManager.log(getLogCode(), LogManager.T_INFO, "Flusso completato");

	}

	/**
	 * The cause is written to the history of the head step. Every later step is recorded with code
	 * 0. Cause 3 is a server request and 2 a user request, and any other value gives the
	 * undefined-cause message.
	 */
	private void manageFlowBreak(int aCause) {
		GenericGuiEvent vFirstEvent = null;
		GenericGuiEvent vEvent = null;
		if (!iFlowEvtStack.isEmpty()) {
			vFirstEvent = (GenericGuiEvent) iFlowEvtStack.get(0);
			// The head is the step that was about to run or was running, and it is the one named
			// in the LOG.ERR entry.
			vEvent = (GenericGuiEvent) iFlowEvtStack.remove(0);
			iHistory.addEvent(vEvent, aCause);
			while (!iFlowEvtStack.isEmpty()) {
				vEvent = (GenericGuiEvent) iFlowEvtStack.remove(0);
				iHistory.addEvent(vEvent, 0);
			}
		}
		UIFlowService.removeManager(getFlowID1());
		UIVariableManager.deleteVar(iAliveVar);
		undo();
		String vMessage = "Interruzione per causa indefinita";
		if (aCause == 3) {
			// Flusso interrotto da server
			vMessage = "Interruzione richiesta da server";
		} else {
			if (aCause == 2) {
				// Flusso interrotto da utente
				vMessage = "Interruzione richiesta da utente";
			}
		}
		if (iServerLogActive) {
			writeServerLogMSG(vFirstEvent, vMessage);
		}
		LogManager.log(getLogCode(), LogManager.T_INFO, "Break del flusso : " + vMessage);
	}

	/**
	 * Richiede i prossimi passi del flusso in modalita' dinamica
	 */
	private void loadNextStepsFunctions() {
		// Only the first call sends Pos(INZ) with the context, then restores the parameter. The
		// reply to that call is not used as steps.
		if (!iDynamicInitialized) {
			// primo evento di caricamento istruzioni
			iOriginalParameter = iStepFun.getParametro();
			iStepFun.setParametro(iStepFun.getParametro() + " Pos(INZ) Ctx(" + iFlowID2 + ")");
			UIXmlProvider.readXml(iStepFun);
			LogManager.debug(getLogCode(),
					"Metodo loadNextStepsFunctions - Inizializzato flusso dinamico - fun eseguita:" + iStepFun);
			iDynamicInitialized = true;
			iStepFun.setParametro(iOriginalParameter);
		}

		// Each call adds the context of this flow (iFlowID2) to the parameter before the next
		// steps are read.
		String vParametro = iStepFun.getParametro();
		iStepFun.setParametro(vParametro + " Ctx(" + iFlowID2 + ")");

		String vNextStepsXML = UIXmlProvider.readXml(iStepFun);
		iStepFun.setParametro(vParametro);
		// An empty or unparsable reply adds no steps, so execStep ends the flow.
		if (StringUtility.isNotEmptyString(vNextStepsXML)) {
			// la struttura dinamica del flusso viene gestita a partire da un documento
			LogManager.logXml(getLogCode(), "Metodo loadNextStepsFunctions - lettura prossimi passi:", vNextStepsXML);
			Document vNextStepsDocument = UIXmlUtilities.buildDocumentFromXmlString(vNextStepsXML);
			if (vNextStepsDocument != null) {
				loadStepsInExecutionStack(vNextStepsDocument);
			}
		}
	}

	/**
	 * Definisce se un evento e' relativo ad una funzione interattiva
	 */
	private boolean isInteractiveEvent(GenericGuiEvent aEvent) {
		boolean isInteractiveFunction = false;
		// le funzioni interattive non possono essere eseguite in modalita' batch o server
		UIFunInputStructure vFunInput = aEvent.getFunInputStructure();
		// An event with no function input is treated as non-interactive. Otherwise only the listed
		// program codes count as interactive.
		if (vFunInput != null) {
			String vPgm_Comp = vFunInput.getProgramma();
			vFunInput.getFunzione();
			vFunInput.getMetodo();
			if ("DBM".equals(vPgm_Comp) || "EXA".equals(vPgm_Comp) || "EXB".equals(vPgm_Comp) || "EXD".equals(vPgm_Comp)
					|| "EXU".equals(vPgm_Comp) || "G30".equals(vPgm_Comp) || "HTM".equals(vPgm_Comp)
					|| "GND".equals(vPgm_Comp) || "EDT".equals(vPgm_Comp) || "GRP".equals(vPgm_Comp)
					|| "G18".equals(vPgm_Comp) || "WDF".equals(vPgm_Comp) || "MAP".equals(vPgm_Comp)
					|| "OPN".equals(vPgm_Comp) || "QRY".equals(vPgm_Comp) || "STR".equals(vPgm_Comp)
					|| "GNT".equals(vPgm_Comp) || "POP".equals(vPgm_Comp) || "TRE".equals(vPgm_Comp)
					|| "TRA".equals(vPgm_Comp) || "TRG".equals(vPgm_Comp)) {
				isInteractiveFunction = true;
			}
		}
		return isInteractiveFunction;
	}

	@Override
	public String getModuleCode() {
		return "FLU";
	}

	@Override
	public boolean isMenuModule() {
		return true;
	}

	/**
	 * metodo invocato quando un evento con i quali è registrato come listener esce
	 * dal proprio campo di applicazione
	 * 
	 * @param aFinishedEvent GenericguiEvent - evento terminato
	 * @param aResult        String - Risulato dell'elaborazione
	 */
	@Override
	public void onFinishedGuiEvent(GenericGuiEvent aFinishedEvent, String aResult) {
		if (!iFlowEvtStack.isEmpty()) {
			LogManager.debug(getLogCode(),
					"LogManager.onFinishedGuiEvent - Lo stack degli eventi NON è vuoto. sto gestendo l'undo dell'evento:"
							+ (aFinishedEvent == null ? "nullo" : aFinishedEvent.toString())
							+ " - Risposta ricevuta: " + (aResult == null ? "nulla" : aResult));
			// Esito is looked for under the root, then under Messaggi. A missing Stato counts as
			// OK, and only ERRORE (any case) is handled as a failure.
			Document vResultDoc = UIXmlUtilities.buildDocumentFromXmlString(aResult);
			if (vResultDoc != null) {
				Element vEsitoEl = vResultDoc.getRootElement().element("Esito");
				if (vEsitoEl == null) {
					vEsitoEl = (Element) vResultDoc.getRootElement().selectSingleNode("Messaggi/Esito");
				}
				if (vEsitoEl != null) {
					String vEsitoValue = vEsitoEl.attributeValue("Stato", "OK");
					if ("ERRORE".equalsIgnoreCase(vEsitoValue)) {
						String vMsgText = LangManager.getMsgDef("MSG.0804", "Errore nel flusso");
						String vFun = "";
						if (aFinishedEvent != null) {
							UIFunInputStructure vStruct = aFinishedEvent.getFunInputStructure();
							if (vStruct != null) {
								vFun = vStruct.toString();
							}
						}
						String vMsgCompleteText = LangManager.getMsgDef("MSG.0805",
								"Esecuzione funzione %0 fallita, Continuo il flusso?", vFun);
						LogManager.log(getLogCode(), LogManager.T_ERR, vMsgCompleteText);
						int vResult = JOptionPane.YES_OPTION;
						// Outside BCH mode, the error function runs first. Then, unless StopOnErr
						// is set, the user chooses whether to continue. No or Cancel set the alive
						// variable to "0".
						if (!UIFunctionPreview.GRAPH_MODE_BCH.equalsIgnoreCase(iExecMode)) {
							// Writing "0" does not stop the flow here. It makes the next execStep
							// break it with cause 3.
							if (this.iStopOnError) {
								// setto la chiave del flusso a 0 in modo da facilitare le operazioni di chiusura
								// del flusso in modalita' automatica.
								UIVariableManager.setVarValue(iAliveVar, "0");
							}

							if (StringUtility.isNotEmpty(iFunToCallOnError)) {
								try {
									// ho inserito una funzione onError
									FunctionToGuiEventDecoder vEvtDec = new FunctionToGuiEventDecoder(this);
									UIVariableManager.setVarValue("IDFLU", this.iFlowID1);
									String vResolvedFun = UIVariableManager.resolveVariables(iFunToCallOnError);
									GenericGuiEvent vGuiEvt = vEvtDec.getGuiEvent(vResolvedFun);
									LogManager.info(getLogCode(),
											"Richiesta di esecuzione della funzione a seguito di un errore nel flusso: "
													+ iFunToCallOnError);
									guiActionRequested(getMainFrame(), vGuiEvt);
								} catch (Exception exc) {
									LogManager.error(getLogCode(),
											"ERRORE: l'esecuzione della funzione a seguito di un errore: "
													+ iFunToCallOnError + " non ha avuto esito positivo",
											exc);
								}
							}

							if (!this.iStopOnError) {
								vResult = ExtendedOptionPane.showOptionDialog(getMainFrame().getFather(), vMsgText,
										vMsgCompleteText, OPTIONS);
								if (vResult == JOptionPane.NO_OPTION || vResult == JOptionPane.CANCEL_OPTION) {
									// setto la chiave del flusso a 0 in modo da facilitare le operazioni di chiusura
									// del flusso
									UIVariableManager.setVarValue(iAliveVar, "0");
								}
							}
						} else {
							// la modalita' di esecuzione e' BATCH
							// per default si continua l'esecuzione
							LogManager.log(getLogCode(), LogManager.T_INFO, "Risposta ad errore: " + vResult);
							// In BCH mode there is no dialog. The flow goes on unless StopOnErr is
							// set, and the error function still runs.
							if (this.iStopOnError) {
								// setto la chiave del flusso a 0 in modo da facilitare le operazioni di chiusura
								// del flusso in modalita' automatica.
								UIVariableManager.setVarValue(iAliveVar, "0");
							}
							if (StringUtility.isNotEmpty(iFunToCallOnError)) {
								try {
									// ho inserito una funzione onError
									FunctionToGuiEventDecoder vEvtDec = new FunctionToGuiEventDecoder(this);
									UIVariableManager.setVarValue("IDFLU", this.iFlowID1);
									String vResolvedFun = UIVariableManager.resolveVariables(iFunToCallOnError);
									GenericGuiEvent vGuiEvt = vEvtDec.getGuiEvent(vResolvedFun);
									LogManager.info(getLogCode(),
											"Richiesta di esecuzione della funzione a seguito di un errore nel flusso: "
													+ iFunToCallOnError);
									guiActionRequested(getMainFrame(), vGuiEvt);
								} catch (Exception exc) {
									LogManager.error(getLogCode(),
											"ERRORE: l'esecuzione della funzione a seguito di un errore: "
													+ iFunToCallOnError + " non ha avuto esito positivo",
											exc);
								}
							}
						}
					}
				}
			} else if (aResult != null) {
				LogManager.log(getLogCode(), LogManager.LEVEL.ERR.ordinal(),
						"LogManager.onFinishedGuiEvent - Xml Ricevuto non parserizzabile:" + aResult);
			}

			// The head is removed rather than aFinishedEvent. This relies on the finished event
			// being the step execStep dispatched last, and it happens even after an error.
			GenericGuiEvent vEvent = (GenericGuiEvent) iFlowEvtStack.remove(0);
			String vMsg = LangManager.getMessage("MSG.0352", vEvent.getFlowID(),
					aFinishedEvent.getFunInputStructure().toString());
			LogManager.log(getLogCode(), LogManager.T_INFO, vMsg);
		} else {
			LogManager.warn(getLogCode(),
					"Attenzione: lo stack degli eventi è vuoto. sto gestendo l'undo dell'evento:"
							+ (aFinishedEvent == null ? "nullo" : aFinishedEvent.toString())
							+ " - Risposta ricevuta: " + (aResult == null ? "nulla" : aResult));
		}
		// Informa il manager dell'esecuzione del passo
		iHistory.setPreviuosEventEnd();
		// execStep is called even when the list was already empty, and it then ends or refills the
		// flow.
		execStep();
	}

	@Override
	public String getTitolo1() {
		return "FlowManager Module";
	}

	@Override
	public String getTitolo2() {
		return "";
	}

	public String getFlowID1() {
		return iFlowID1;
	}

	public String getFlowID2() {
		return iFlowID2;
	}

	protected String getLogCode() {
		return "CFLU";
	}

	@Override
	public synchronized String getName() {
		return iName;
	}

	public synchronized String getDesc() {
		return iDesc;
	}

	public synchronized String getProg() {
		return iProg;
	}

	public void manageXMlResponse(Document aReadDocument) {

	}

	public void stopFlow() {
		manageFlowBreak(2);
	}

	/**
	 * All four server log calls use FBK LOA11_SE with both flow IDs and differ only in method:
	 * LOG.INI, LOG.OPE, LOG.END or LOG.ERR.
	 */
	private void writeServerLogINI() {
		UIFunInputStructure vIniFun = new UIFunInputStructure();
		vIniFun.setMessaggio("FUN");
		vIniFun.setProgramma("FBK");
		vIniFun.setFunzione("LOA11_SE");
		vIniFun.setMetodo("LOG.INI");
		vIniFun.setCodiceOggetto1(getFlowID1());
		vIniFun.setCodiceOggetto2(getFlowID2());
		vIniFun.setInput(buildInput(null, "Flusso inizializzato"));
		LogManager.info(getLogCode(), "Notifica inizializzazione: " + vIniFun);
		UIXmlProvider.readXml(vIniFun);
	}

	private void writeServerLogSTEP(GenericGuiEvent aEvt, String aMessage) {
		UIFunInputStructure vIniFun = new UIFunInputStructure();
		vIniFun.setMessaggio("FUN");
		vIniFun.setProgramma("FBK");
		vIniFun.setFunzione("LOA11_SE");
		vIniFun.setMetodo("LOG.OPE");
		vIniFun.setCodiceOggetto1(getFlowID1());
		vIniFun.setCodiceOggetto2(getFlowID2());
		vIniFun.setInput(buildInput(aEvt, aMessage));
		LogManager.info(getLogCode(), "Notifica esecuzione passo: " + vIniFun);
		UIXmlProvider.readXml(vIniFun);
	}

	private void writeServerLogEND(String aMessage) {
		UIFunInputStructure vIniFun = new UIFunInputStructure();
		vIniFun.setMessaggio("FUN");
		vIniFun.setProgramma("FBK");
		vIniFun.setFunzione("LOA11_SE");
		vIniFun.setMetodo("LOG.END");
		vIniFun.setCodiceOggetto1(getFlowID1());
		vIniFun.setCodiceOggetto2(getFlowID2());
		vIniFun.setInput(buildInput(null, aMessage));
		LogManager.info(getLogCode(), "Notifica fine flusso normale: " + vIniFun);
		UIXmlProvider.readXml(vIniFun);
	}

	private void writeServerLogMSG(GenericGuiEvent aEvt, String aMessage) {
		UIFunInputStructure vIniFun = new UIFunInputStructure();
		vIniFun.setMessaggio("FUN");
		vIniFun.setProgramma("FBK");
		vIniFun.setFunzione("LOA11_SE");
		vIniFun.setMetodo("LOG.ERR");
		vIniFun.setCodiceOggetto1(getFlowID1());
		vIniFun.setCodiceOggetto2(getFlowID2());
		vIniFun.setInput(buildInput(aEvt, aMessage));
		LogManager.info(getLogCode(), "Notifica fine flusso con errore: " + vIniFun);
		UIXmlProvider.readXml(vIniFun);
	}

	private String buildInput(GenericGuiEvent aEvt, String aMessage) {

		String vResult = "";
		if (aMessage == null) {
			aMessage = "";
		}
		// This is a fixed-width layout: 80 characters of message, then 1500 of function, then 15
		// of code, then the step text unsized. With an event, the text starts at position 1595.
		vResult += StringUtility.toSizedString(aMessage, 80, true);
		if (aEvt != null) {
			vResult += StringUtility.toSizedString(aEvt.getFunInputStructure().toString(true), 1500, true);
			String vCodice = aEvt.getCodice();
			if (vCodice == null) {
				vCodice = "";
			}
			vResult += StringUtility.toSizedString(vCodice, 15, true);
			vResult += aEvt.getTesto();
		}
		return vResult;
	}

	@Override
	public void undo() {
		// The end message appears only in INT mode with ShowFlowEndMessage on. On the cancel path
		// from startFlow, iExecMode may still be null, so no message appears.
		if ("INT".equalsIgnoreCase(iExecMode) && this.iShowFlowEndMessage) {
			// visualizzo il messaggio di fine flusso
			Element vMessaggioEl = null;
			LoocupMessage vMessageObj = new LoocupMessage(new Object(), "Flusso " + this.iName + " terminato",
					this.iDesc, 65, "INFO", null);
			vMessaggioEl = vMessageObj.getMessageAsXml();
			UIMessageShower vShower = new UIMessageShower(MainGuiFrame.getFramePrincipale());
			vShower.displaySingleMessage(vMessaggioEl);
		}
		super.undo();
	}

}
