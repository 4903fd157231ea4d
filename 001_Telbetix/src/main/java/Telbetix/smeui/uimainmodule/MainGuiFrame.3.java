package Telbetix.smeui.uimainmodule;
import Telbetix.smec_s.utility.CursorUtility;
import Telbetix.smec_s.utility.ExtendedOptionPane;
import Telbetix.smec_s.utility.FrameUtilites;
import Telbetix.smec_s.utility.LogLoocup;
import Telbetix.smec_s.utility.LogManager;
import Telbetix.smec_s.utility.StringUtility;
import Telbetix.smec_s.utility.autoclosingwindow.AutoCloseInterface;
import Telbetix.smec_s.utility.lang.LangManager;
import Telbetix.smec_s.utility.thread.ThreadUtility;
import Telbetix.smeui.uichart.UIChartModule;
import Telbetix.smeui.uicommand.UILoocupMenuBar;
import Telbetix.smeui.uicommand.uimessage.LoocupMessage;
import Telbetix.smeui.uicommand.uimessage.UIMessageInfo;
import Telbetix.smeui.uicommand.uimessage.UIMessageShower;
import Telbetix.smeui.uicommon.XmlDebug;
import Telbetix.smeui.uicommon.uiexternalservices.UIExternalServiceRequester;
import Telbetix.smeui.uicommon.uixmlservice.UIXmlProvider;
import Telbetix.smeui.uicommon.uixmlservice.UIXmlService;
import Telbetix.smeui.uicube.UICubeModule;
import Telbetix.smeui.uidbmigration.UIDBMigrationModule;
import Telbetix.smeui.uidoc.UIDocAbstract;
import Telbetix.smeui.uidoc.UIDocEditor;
import Telbetix.smeui.uidoc.viewer.UIHtmlDocGenerator;
import Telbetix.smeui.uiflow.UIFlowManager;
import Telbetix.smeui.uiform.UIFormModule;
import Telbetix.smeui.uiform.UIPdfGenerator;
import Telbetix.smeui.uig53.UIG53Module;
import Telbetix.smeui.uigantt.UIGanttNew;
import Telbetix.smeui.uigantt.UITreeTableModule;
import Telbetix.smeui.uigraph.UIGraphModule;
import Telbetix.smeui.uiinternalweb.UIInternalWebModule;
import Telbetix.smeui.uimainmodule.events.ChartEvent;
import Telbetix.smeui.uimainmodule.events.CloseEvent;
import Telbetix.smeui.uimainmodule.events.CommEvent;
import Telbetix.smeui.uimainmodule.events.CubeEvent;
import Telbetix.smeui.uimainmodule.events.DBMigrationEvent;
import Telbetix.smeui.uimainmodule.events.DocEvent;
import Telbetix.smeui.uimainmodule.events.DocOpenEvent;
import Telbetix.smeui.uimainmodule.events.EditEvent;
import Telbetix.smeui.uimainmodule.events.EditViewEvent;
import Telbetix.smeui.uimainmodule.events.ErrorEvent;
import Telbetix.smeui.uimainmodule.events.EvtEvent;
import Telbetix.smeui.uimainmodule.events.ExternalEvent;
import Telbetix.smeui.uimainmodule.events.FeedbackEvent;
import Telbetix.smeui.uimainmodule.events.FlowEvent;
import Telbetix.smeui.uimainmodule.events.G30Event;
import Telbetix.smeui.uimainmodule.events.G53Event;
import Telbetix.smeui.uimainmodule.events.GanttEvent;
import Telbetix.smeui.uimainmodule.events.GenericGuiEvent;
import Telbetix.smeui.uimainmodule.events.GraphEvent;
import Telbetix.smeui.uimainmodule.events.GridEvent;
import Telbetix.smeui.uimainmodule.events.GuiEventFinishedListener;
import Telbetix.smeui.uimainmodule.events.GuiEventListener;
import Telbetix.smeui.uimainmodule.events.InternalEvent;
import Telbetix.smeui.uimainmodule.events.InternalWebEvent;
import Telbetix.smeui.uimainmodule.events.MapEvent;
import Telbetix.smeui.uimainmodule.events.PdfFormEvent;
import Telbetix.smeui.uimainmodule.events.ProgramCallEvent;
import Telbetix.smeui.uimainmodule.events.ReportEvent;
import Telbetix.smeui.uimainmodule.events.SPCEvent;
import Telbetix.smeui.uimainmodule.events.SendEvent;
import Telbetix.smeui.uimainmodule.events.TelbeTixActionEvent;
import Telbetix.smeui.uimainmodule.events.SystemEvent;
import Telbetix.smeui.uimainmodule.events.Telnet5250Event;
import Telbetix.smeui.uimainmodule.events.TreeEvent;
import Telbetix.smeui.uimainmodule.events.UndoEvent;
import Telbetix.smeui.uimainmodule.events.WorkflowEvent;
import Telbetix.smeui.uimainmodule.events.WriteEvent;
import Telbetix.smeui.uimainmodule.events.XMLErrorEvent;
import Telbetix.smeui.uimainmodule.extmodules.UIExternalModule;
import Telbetix.smeui.uimainmodule.extmodules.UIExternalModulesManager;
import Telbetix.smeui.uimainmodule.session.LoocupSession;
import Telbetix.smeui.uimainmodule.session.SessionManager;
import Telbetix.smeui.uimainmodule.uiexternalevents.EvtManager;
import Telbetix.smeui.uimainmodule.variables.UIVariableManager;
import Telbetix.smeui.uimap.UIMapModule;
import Telbetix.smeui.uiparg30.UIG30Module;
import Telbetix.smeui.uiprogramcall.UIProgramCall;
import Telbetix.smeui.uiprogramcall.UIProgramCallListener;
import Telbetix.smeui.uireportmodule.UIReportGenerator;
import Telbetix.smeui.uireportmodule.UIReportModule;
import Telbetix.smeui.uireportmodule.UIReportViewerModule;
import Telbetix.smeui.uischeduler.UISchedulerModule;
import Telbetix.smeui.uisend.UISendModule;
import Telbetix.smeui.uiserverside.LoocupServerDispatcher;
import Telbetix.smeui.uiserverside.LoocupServerDispatcherException;
import Telbetix.smeui.uiserverside.nodes.UILoocupClient;
import Telbetix.smeui.uispc.UISPCModule;
import Telbetix.smeui.uisystem.UINavigatorSystemModule;
import Telbetix.smeui.uitable.UITabellaTablePanel;
import Telbetix.smeui.uitelnet5250.UITelnet5250Module;
import Telbetix.smeui.uitree.UITreeModule;
import Telbetix.smeui.uiutilities.UIFunctionDecoder;
import Telbetix.smeui.uiutilities.UIXmlUtilities;
import Telbetix.smeui.uiworkflow.UIWorkflowDesignModule;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.WindowFocusListener;
import java.io.File;
import java.util.ArrayList;
import java.util.EmptyStackException;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.dom4j.Document;
import org.dom4j.Element;

/**
 * This window dispatches GUI events to modules. Popups opened for events are further instances of
 * this class.
 */
public class MainGuiFrame extends JFrame implements
		GuiEventListener,UIProgramCallListener, GuiEventFinishedListener, WindowFocusListener, AutoCloseInterface {

	/**
	 * This is the number of one-second polls made while waiting for a module to start before exit
	 * is called.
	 */
	private static int MODULE_TEST_LOOP_LIMIT = 30;

	public static MainGuiFrame TELNET_5250_FRAME = null;
	public static LoocupServerDispatcher SERVER_DISPATCHER = null;
	public static int SMETRAY_PORT=0;


	/**
	 * The value is taken from MainApplication.DEBUG when the class is loaded.
	 */
	public static boolean WITH_CONSOLE = MainApplication.DEBUG;

	private UIProgramCall iActiveCall = null;
	UILoocupMenuBar iLoocupMenuBar = null;

	/**
	 * This is read at the end of an undo request to notify the listeners of that module's event.
	 */
	private UIStackableObject iModuleBeforeUndo;

	/**
	 * Handles the reception of a GUI Request
	 * @param evt the GuiEvent received.
	 * @param aNew indicates if the event has to be opened in a new module or not.
	 */
	public void guiActionRequestedProc(final GenericGuiEvent evt,
			final boolean aNew) {
		if (LogManager.isLogComEnabled()) {
			LogLoocup.log("GUI","1","MainGuiFrame","EVENTO","guiActionReq.",evt.toString());
			LogLoocup.log(LogManager.LOGGER.QUE,"1","MainGuiFrame","EVENTO","guiActionReq.",evt.toString());
		}
		// A non-empty client in the function routes the whole event elsewhere and finishes it at
		// once. In client mode it goes through the local LoocupClient, and in server mode to the
		// named node. Otherwise only names starting with "SERVER." in any case go through
		// SERVER_DISPATCHER, with 60 as the second argument.
		if(evt.getFunInputStructure()!=null && StringUtility.isNotEmptyString(evt.getFunInputStructure().getClient())) {
			String vClient = evt.getFunInputStructure().getClient();
			if(MainApplication.CLIENT || MainApplication.SERVER) {
				if(StringUtility.isNotEmptyString(vClient)) {
					if(MainApplication.CLIENT) {
						UILoocupClient vCli = MainApplication.getLoocupClient();
						vCli.sendCommand(evt);
					} else if(MainApplication.SERVER) {
						MainApplication.getLoocupServer().requestCommandToNode(vClient, evt.getFunInputStructure());
					}
					notifyFinishedGuiEvent(evt);
					return;				
				}
			} else {
				if(vClient.toUpperCase().startsWith("SERVER.")){
					try {
						SERVER_DISPATCHER.sendCommand(evt.getFunInputStructure(), 60);
					} catch (LoocupServerDispatcherException vExc) {
						LogManager.error(vExc);
					}
					notifyFinishedGuiEvent(evt);
					return;				
				} else {
					// Any other client name is reported as an error and the event is finished in
					// error state. The dialog is owned by this frame only if the frame is visible.
					// When messages are disabled the error is just logged.
					String vError = "CLIENT REQUEST ERROR: cannot see the "+vClient+" client instance";
					if(MainApplication.isMessagesDisabled()) {
						LogManager.logSYSOUT(vError);
					} else {
						if(isVisible()) {
							ExtendedOptionPane.showErrorDialog(this, "Error", vError);
						} else {
							ExtendedOptionPane.showErrorDialog(null, "Error", vError);						
						}
					}
					evt.setErrorState(vError);
					notifyFinishedGuiEvent(evt);
					return;				
				}
			}
		}
		// This frame listens for the event's end only from here on. The routed cases above finish
		// the event before it is registered.
		evt.addGuiEventFinishedListener(this);
		boolean vHideCurrentFrame = false;
		// Chronology is kept unless variable CHR.OFF is "1" (any case), and it is never kept in
		// server mode.
		if(!"1".equalsIgnoreCase(UIVariableManager.getVarValue("CHR.OFF")) && !MainApplication.SERVER) {
			updateChronology(evt);
		}

		// A 5250 event reuses the emulator frame remembered in TELNET_5250_FRAME instead of
		// opening another module. It returns before the wait cursor is set.
		if (evt instanceof Telnet5250Event && TELNET_5250_FRAME != null) {
			TELNET_5250_FRAME.setFather(this);
			TELNET_5250_FRAME.showLastPanelInStack(false);
			return;
		}
		MainGuiFrame vFrame = this;
		boolean vNewFrame = false;
		boolean vModalFrame = evt.getModal();
		UIStackableObject vRequesterModule = null;
		// The module on top of this frame's stack is the requester. With an empty stack it stays
		// null and the notification at the end is skipped.
		try{
			vRequesterModule = (UIStackableObject)getOpenedModulesList().peek();
			evt.setRequesterCode(vRequesterModule.getStackCode());
		}catch(EmptyStackException exc){}

		// Per gli EvtEvent non viene impostato il cursore di attesa
		if(!(evt instanceof EvtEvent)) {
			CursorUtility.setWaitCursor(this);
		}

		// Flow and 5250 events always go to a popup. On the main frame (code "0") in console mode,
		// so does every event except InternalEvent.
		if (evt instanceof FlowEvent
				|| evt instanceof Telnet5250Event
				|| ((getFrameCode().equals("0") && WITH_CONSOLE && !(evt instanceof InternalEvent)))) {
				evt.setPopupRequested(true);
		}

		UIFunInputStructure vFunInpStr = evt.getFunInputStructure();

		if (evt.isPreviewRequested() && !(evt instanceof ErrorEvent)) {
			preview(vFrame, vFrame, evt.getTipo(), evt.getParametro(), evt
					.getCodice(), evt.getTesto(), evt.getIcona(), vFunInpStr
					.toString());
			vNewFrame = true;
			CursorUtility.setDefaultCursor(this);
		} else {
			Document vXMLDocument = null;
			if (evt.hasStaticXML())
				vXMLDocument = evt.getXMLAsDocument();

			// Qua avviene l'apertura di un ulteriore popup, quando
			// richiesto
			if (evt.isPopupRequested() && !(evt instanceof ErrorEvent)
					&& !(evt instanceof UndoEvent)
					&& !(evt instanceof XMLErrorEvent)
					&& !(evt instanceof EvtEvent)) {
				vFrame = new MainGuiFrame(this);
				Dimension vPopupFrameDimension = evt
						.getPopupFrameDimension();
				// A requested popup size is applied and the window is centred. Without one the
				// popup opens maximized.
				if (vPopupFrameDimension != null) {
					vFrame.setSize(vPopupFrameDimension);
					FrameUtilites.centraFinestra(vFrame);
				} else {
					vFrame.setExtendedState(Frame.MAXIMIZED_BOTH);
				}
				vNewFrame = true;
			}

			// Completamento della funzione
			if(vFunInpStr!=null &&( vFunInpStr.hasOpenFields() || vFunInpStr.hasSetupFunzione()) ) {
				UIFunctionCompletion vFunComp = null;
				// Se il pannello attivo e' di tipo external il completamento
				// non ha un frame proprietario.
				if( (getActivePanel() instanceof ExtRequestMirrorPanel)){
					vFunComp = new UIFunctionCompletion( (Frame)null, vFrame);
				} else {
					vFunComp = new UIFunctionCompletion(vFrame, vFrame);
				}
				
				vFunInpStr = vFunComp.complete(vFunInpStr);
				if (vFunInpStr == null){
					annullGuiEventRequest(evt, vFrame);
					return;
				}
				evt.setFunInput(vFunInpStr);
			}		
			
			// Esegue un service esterno se c'e' il server valorizzato.
			if(evt.getFunInputStructure()!=null && 
					StringUtility.isNotEmptyString(evt.getFunInputStructure().getServer())
					&& !evt.hasStaticXML()) {
				UIExternalServiceRequester.requestService(vFrame, evt.getFunInputStructure());
				CursorUtility.setDefaultCursor(this);
				notifyFinishedGuiEvent(evt);
				return;				
			}

			if (evt instanceof TelbeTixActionEvent){
				if (!MainApplication.TELNET5250_MODULE_READY) {
					int vResponse = 1;
					if (vResponse == 1) {
						final GenericGuiEvent vFinalEvt = evt;
						final MainGuiFrame vFinalFrame = vFrame;
						LoocupSession ls = SessionManager.getInstance().getTransaction();
						// The connection code is captured because the wait thread runs outside
						// this transaction. It is reopened around the re-submission and closed
						// afterwards.
						final String vFinCodConn = ls!=null ? ls.getCodiceConnessione() : null;
						// Attende l'avvio del modulo e ripete la richiesta
						final Thread vWaitThread = new Thread() {
							@Override
							public void run() {
								JDialog vDlg = new JDialog(vFinalFrame, "Wait", false);
								String module = LangManager.getMsgDef("LAB.0408", "EMULATORE");
								vDlg.getContentPane().add(new JLabel("<html><body><h4 align=\"center\">" + LangManager.getMessage("MSG.0004", module) + "</h4></body></html>"));
								vDlg.pack();
								FrameUtilites.centraFinestra(vDlg);
								vDlg.show();
								int vLoop=0;
								while (!MainApplication.TELNET5250_MODULE_READY) {
									vLoop++;
									if(vLoop>MODULE_TEST_LOOP_LIMIT){
										LogManager.logSYSOUT("Module SMEUICLT did not start, exit");										
										MainGuiFrame.this.exit(false, LangManager.getMsgDef("MSG.0798", "Il modulo %0 non si è avviato correttamente. Riavvio adesso?", module),true);
									}
									// The countdown is logged after the counter increments, so
									// with a limit of 30 the first message says 29 seconds.
									LogManager.logSYSOUT("Module SMEUICLT not ready... wait for "+(MODULE_TEST_LOOP_LIMIT-vLoop)+" secs.");
									try {
										Thread.sleep(1000);
									} catch (InterruptedException exc1) {
										LogManager.error(exc1);
										break;
									}
								}
								vDlg.hide();
								vDlg = null;
								if (vFinCodConn!=null) {
									SessionManager.getInstance().openTransaction(vFinCodConn);
								}
								vFinalFrame.guiActionRequested(vFinalEvt);
								if (vFinCodConn!=null) {
									SessionManager.getInstance().closeTransaction();
								}
							}
						};
						vWaitThread.start();
						annullGuiEventRequest(evt, vFrame);
						return;
					} else {
						annullGuiEventRequest(evt, vFrame);
						return;
					}
				}

				// On a null result the 5250 session manager's own error text is shown if it has
				// one, otherwise a generic warning, and the method returns. On success the current
				// frame is hidden at the end.
				if (get5250SessionManager().requestAction(vFrame, vFunInpStr, evt) == null) {
					if(StringUtility.isNotEmpty(get5250SessionManager().getErrorMessage())) {
						ExtendedOptionPane.showWarningDialog(this, get5250SessionManager().getErrorTitle(), get5250SessionManager().getErrorMessage());
						CursorUtility.setDefaultCursor(this);
						return;
					} else {
						ExtendedOptionPane.showWarningDialog(this, LangManager.getMessage("MSG.0127"), LangManager.getMessage("MSG.0012"));
						CursorUtility.setDefaultCursor(this);
						return;
					}
				}				
					vHideCurrentFrame = true;
			} else if (evt instanceof TreeEvent) {
				TreeEvent vTreeEvt = (TreeEvent) evt;
				if (vXMLDocument == null) {
					String vXml = UIXmlProvider.readXml(this, vFunInpStr);
					vXMLDocument = UIXmlUtilities.buildDocumentFromXmlString(vXml);
				}

				// Without a document no tree is built and nothing is shown.
				if(vXMLDocument == null){
					return;
				}

				UITreeModule vTreePanel = new UITreeModule(vFrame, vFunInpStr,
						vXMLDocument, false, vTreeEvt.getSubType());
				vTreePanel.setGuiEvent(vTreeEvt);
				vFrame.showPanel(vTreePanel, aNew);
			} else if (evt instanceof UndoEvent) {
				undo((UndoEvent) evt);
			} else if (evt instanceof GridEvent) {
				GridEvent vEvt = (GridEvent) evt;

				UITabellaTablePanel vGridPanel = new UITabellaTablePanel(
						vFrame, vFunInpStr, false, vXMLDocument);
				vGridPanel.setGuiEvent(vEvt);
				vFrame.showPanel(vGridPanel, aNew);
			} else if (evt instanceof FeedbackEvent) {
				// Feedback results go back to the caller as the originated result, and no panel is
				// opened.
				if (vFunInpStr != null) {
					Document vXmlDoc = null;
					if (evt.hasStaticXML()) {
						vXmlDoc = evt.getXMLAsDocument();
					} else {
						String vXml = UIXmlProvider.readXml(this,vFunInpStr, vXMLDocument);
						vXmlDoc = UIXmlUtilities.buildDocumentFromXmlString(vXml);
					}
					Element vEsiti = null;
					if (vXmlDoc != null) {
						evt.setOriginatedResult(vXmlDoc.asXML());
						vEsiti = vXmlDoc.getRootElement().element("Messaggi");
					}
					// Devo normalizzare i messaggi
					if (vEsiti != null) {
						// Messages without a Name are numbered in document order, counting only
						// the unnamed ones. With three messages where only the second has a Name,
						// the first gets "1" and the third "2".
						int i = 1;
						ArrayList<Element> vElList = new ArrayList<Element>(vEsiti.elements("Messaggio"));
						for (Element vMessageElement : vElList) {
							if (vMessageElement.attributeValue("Name") == null){
								vMessageElement.addAttribute("Name", "" + i++);
							}
						}
						// The result is then narrowed to the Messaggi element alone.
						Document vRetDoc = UIXmlUtilities.buildDocumentFromXmlString(vEsiti.asXML());
						if (vRetDoc != null) {
							evt.setOriginatedResult(vRetDoc.asXML()); 
						}
					}
				}

				if (StringUtility.isNotEmptyString(vFunInpStr.getNotify()))
					showLastPanelInStack(false,vFunInpStr.getNotify());
				
				notifyFinishedGuiEvent(evt);
				return;
			} else if (evt instanceof InternalEvent) {
				// The XML read is returned as the result, and the request counts as a new frame
				// for the requester notification.
				String vOriginatedXml = UIXmlProvider.readXml(vFrame,vFunInpStr, vXMLDocument);
				evt.setOriginatedResult(vOriginatedXml);
				if (StringUtility.isNotEmptyString(vFunInpStr.getNotify()))
					showLastPanelInStack(false,vFunInpStr.getNotify());
				vNewFrame = true;
				notifyFinishedGuiEvent(evt);
			} else if (evt instanceof ErrorEvent) {
				ErrorEvent vEvt = ((ErrorEvent) evt);
				boolean vShowMessage = true;
				if (vShowMessage) {
					LoocupMessage vMessageObj = new LoocupMessage(vFrame,vEvt.getErrorMessage(), 
							vEvt.getDetailedErrorMessage(), 95, "INFO", null);
					Element vMessaggioEl=vMessageObj.getMessageAsXml();
					UIMessageShower vShower=new UIMessageShower(vFrame);					
					vShower.displaySingleMessage(vMessaggioEl);
				}
				return;
			} else if (evt instanceof XMLErrorEvent) {
				XMLErrorEvent vEvt = ((XMLErrorEvent) evt);
				boolean vShowMessage = true;
				if (vShowMessage) {
					ExtendedOptionPane.showErrorDialog(this,"Error",LangManager.getMessage("MSG.0013"));
					new XmlDebug().showXml(vEvt.getXml());
				}
				return;
			} else if (evt instanceof DocEvent) {
				DocEvent vEvt = (DocEvent) evt;
				UIDocAbstract vDocModule = new UIDocAbstract(vFrame, vFunInpStr);
				vDocModule.setGuiEvent(vEvt);
				vFrame.showPanel(vDocModule, aNew);
			} else if (evt instanceof EditEvent) {
				EditEvent vEvt = (EditEvent) evt;
				if (vXMLDocument == null) {
					String vXml = UIXmlProvider.readXml(this,vFunInpStr);
					vXMLDocument = UIXmlUtilities.buildDocumentFromXmlString(vXml);
				}

				// An invalid document shows a failure message and annuls the request instead of
				// opening the editor.
				if (vXMLDocument == null) {
					Element vMessaggioEl=null;
					LoocupMessage vMessageObj = new LoocupMessage(new Object(),
							"Apertura documento fallita.<br>Controllare il contenuto",
							"L'apertura del documento relativo alla funzione "+
							vFunInpStr.toString()+
							" è fallita a causa del seguente errore generale: Documento XML non valido. Consultare i log per maggiori informazioni",
							65,
	                        "INFO",
	                        null);
					vMessaggioEl=vMessageObj.getMessageAsXml();
					UIMessageShower vShower=new UIMessageShower(vFrame);					
					vShower.displaySingleMessage(vMessaggioEl);
					annullGuiEventRequest(evt, vFrame);
					return;
				}
				UIDocEditor vDocModule = new UIDocEditor(vFrame, vFunInpStr,vXMLDocument);
				vDocModule.setGuiEvent(vEvt);
				vFrame.showPanel(vDocModule, aNew);
			} else if (evt instanceof EditViewEvent) { 
				EditViewEvent vEvt = (EditViewEvent) evt;
				// The document is rendered to HTML, rebuilt in MainApplication.ENCODING from the
				// complete output, and sent to the SMETRAY port as a registered request.
				UIHtmlDocGenerator vEngine = new UIHtmlDocGenerator(vFrame,vXMLDocument,vFunInpStr);
				vEngine.run();
				String vXmlResult=vEngine.getXmlCompleteOutputAsString(MainApplication.ENCODING);
				vXMLDocument=UIXmlUtilities.buildDocumentFromXmlString(vXmlResult,MainApplication.ENCODING);
				UIExternalInvoker vExternalInvoker = null;
				vExternalInvoker = new UIExternalInvoker(SMETRAY_PORT,vXMLDocument);
				
				boolean vResult = false;
				try {
					vResult = vExternalInvoker.functionRequestManager(vFrame,vFunInpStr,true,vEvt);
				} catch (Exception exc) {
					LogManager.logSYSOUT("Exec error in vExternalInvoker.functionRequestManager()");
					LogManager.error(exc);
					vResult = false;
				}
			} else if (evt instanceof ExternalEvent) {
				ExternalEvent vEvt = ((ExternalEvent) evt);
				int vExternalModulePort = vEvt.getExternalModulePort();
								
				UIExternalInvoker vExternalInvoker = null;
	
				// The menu bar of the target frame is created lazily before the external module is
				// invoked.
				if (vFrame.iLoocupMenuBar == null) {
					vFrame.iLoocupMenuBar = new UILoocupMenuBar(vFrame);
				}
				
				if (vExternalModulePort == SMETRAY_PORT) {
					if (!MainApplication.SMETRAY_MODULE_READY) {
						int vResponse = 1;
						if (vResponse == 1) {
							final GenericGuiEvent vFinalEvt = evt;
							final MainGuiFrame vFinalFrame = vFrame;
							LoocupSession ls = SessionManager.getInstance().getTransaction();
							final String vFinCodConn = ls!=null ? ls.getCodiceConnessione() : null;
							// Attende l'avvio del modulo e ripete la richiesta
							final Thread vWaitThread = new Thread() {
								@Override
								public void run() {
									JDialog vDlg = new JDialog(vFinalFrame, "Wait", false);
									String module = LangManager.getMsgDef("LAB.0409", "GRAFICO");
									vDlg.getContentPane().add(new JLabel("<html><body><h4 align=\"center\">" + LangManager.getMessage("MSG.0004", module) + "</h4></body></html>"));
									vDlg.pack();
									FrameUtilites.centraFinestra(vDlg);
									vDlg.show();
									int vLoop=0;
									while (!MainApplication.SMETRAY_MODULE_READY) {
										vLoop++;
										if(vLoop>MODULE_TEST_LOOP_LIMIT){
											LogManager.logSYSOUT("Module SMETRAY did not start, exit");
											MainGuiFrame.this.exit(false, LangManager.getMsgDef("MSG.0798", "Il modulo %0 non si è avviato correttamente. Riavvio adesso?", module),true);
										}
										LogManager.logSYSOUT("Module SMETRAY not ready... wait for "+(MODULE_TEST_LOOP_LIMIT-vLoop)+" secs.");
										try {
											Thread.sleep(1000);
										} catch (InterruptedException exc) {
											LogManager.error(exc);
										}
									}
									vDlg.hide();
									if (vFinCodConn!=null) {
										SessionManager.getInstance().openTransaction(vFinCodConn);
									}
									vFinalFrame.guiActionRequested(vFinalEvt);
									if (vFinCodConn!=null) {
										SessionManager.getInstance().closeTransaction();
									}
								}
							};
							vWaitThread.start();
							annullGuiEventRequest(evt, vFrame);
							return;
						} else {
							annullGuiEventRequest(evt, vFrame);
							return;
						}
					}
					vExternalInvoker = new UIExternalInvoker(SMETRAY_PORT,vXMLDocument);
				} else {
					UIExternalModule vExtModule = UIExternalModulesManager.getExternalModule(vExternalModulePort);
					// A port unknown to UIExternalModulesManager stops here with an error dialog.
					if (vExtModule == null) {
						ExtendedOptionPane.showErrorDialog(this, LangManager.getMessage("MSG.0002"), LangManager.getMessage("MSG.0016"));
						return;
					}
					if (!vExtModule.isReady()) {
						final GenericGuiEvent vFinalEvt = evt;
						final UIExternalModule vFinalExtModule = vExtModule;
						LoocupSession ls = SessionManager.getInstance().getTransaction();
						final String vFinCodConn = ls!=null ? ls.getCodiceConnessione() : null;
						// Attende l'avvio del modulo esterno e ripete la richiesta
						Thread vWaitThread = new Thread() {
							@Override
							public void run() {
								int vLoop=0;
								while (!vFinalExtModule.isReady()) {
									vLoop++;
									if(vLoop>MODULE_TEST_LOOP_LIMIT){
										LogManager.logSYSOUT("Module" + vFinalExtModule.getCode()+"did not start.");										
										MainGuiFrame.this.exit(false, LangManager.getMsgDef("MSG.0798", "Il modulo %0 non si è avviato correttamente. Riavvio adesso?",""+vFinalExtModule.getCode()),true);
									}
									LogManager.logSYSOUT("External module " + vFinalExtModule.getCode()+ " not ready... wait for "+(MODULE_TEST_LOOP_LIMIT-vLoop)+" secs.");
									try {
										Thread.sleep(1000);
									} catch (InterruptedException exc) {
										LogManager.error(exc);
									}
								}
								if (vFinCodConn!=null) {
									SessionManager.getInstance().openTransaction(vFinCodConn);
								}
								MainGuiFrame.this.guiActionRequested(vFinalEvt);
								if (vFinCodConn!=null) {
									SessionManager.getInstance().closeTransaction();
								}
							}
						};
						vWaitThread.start();
						return;
					}
					vExternalInvoker = new UIExternalInvoker(vExtModule.getPort(),vXMLDocument);
				}
				
				boolean vResult = false;
				try {
					// Only registered external requests keep the frame. An unregistered one counts
					// as a new frame for the requester notification.
					vResult = vExternalInvoker.functionRequestManager(vFrame,vFunInpStr,vEvt.isRegistred(),vEvt);
					if (!vEvt.isRegistred()) {
						vNewFrame = true;
					}
				} catch (Exception exc) {
					LogManager.logSYSOUT("Exec error in vExternalInvoker.functionRequestManager()");
					LogManager.error(exc);
					vResult = false;
				}
	
				// A successful registered request outside a popup hides the current frame. A
				// failed request returns before the requester is notified.
				if (vResult && !vEvt.isPopupRequested() && vEvt.isRegistred()) {
					vHideCurrentFrame = true;
				} 
				if (!vResult) {
					return;
				}			
			} else if (evt instanceof DocOpenEvent) {
				new UIDocOpener(vFrame, vFunInpStr);
				vNewFrame = true;
			} else if (evt instanceof DBMigrationEvent) {
				new UIDBMigrationModule(this, vFunInpStr);
				vNewFrame = true;
			} else if (evt instanceof GanttEvent) {
				GanttEvent vEvt = (GanttEvent) evt;
	
				// The program picks the module. GNT gives the scheduler. GND with a function
				// starting *GNTTDIB, *GNTRIS or *GNTTEST gives UIGanttNew, and any other GND gives
				// the tree table. Other programs show nothing.
				if (vFunInpStr.getProgramma().equals("GNT")) {
					UISchedulerModule vGantt = new UISchedulerModule(vFrame,vFunInpStr, vXMLDocument);
					vGantt.setGuiEvent(vEvt);
					vFrame.showPanel(vGantt, aNew);
				} else if (vFunInpStr.getProgramma().equals("GND")
						&& (StringUtility.startsWith(vFunInpStr.getFunzione(),
								"*GNTTDIB", true)
								|| StringUtility
										.startsWith(vFunInpStr.getFunzione(),
												"*GNTRIS", true) || StringUtility
								.startsWith(vFunInpStr.getFunzione(),
										"*GNTTEST", true))) {
					UIGanttNew vGantt = new UIGanttNew(vFrame, vFunInpStr, vXMLDocument);
					vGantt.setGuiEvent(vEvt);
					vFrame.showPanel(vGantt, aNew);
				} else if (vFunInpStr.getProgramma().equals("GND")) {
					UITreeTableModule vGantt = new UITreeTableModule(vFrame,
							vFunInpStr, vXMLDocument);
					vGantt.setGuiEvent(vEvt);
					vFrame.showPanel(vGantt, aNew);
				}
			} else if (evt instanceof WorkflowEvent) {
				WorkflowEvent vEvt = (WorkflowEvent) evt;
				UIWorkflowDesignModule vPetri = new UIWorkflowDesignModule(vFrame,vFunInpStr, vXMLDocument);
				vPetri.setGuiEvent(vEvt);
				// In IMG mode the design is only rendered to an image file. Its path goes through
				// an INT function call whose answer becomes the result, and the module is undone
				// instead of shown.
				if ("IMG".equalsIgnoreCase(vFunInpStr.getModoGrafico())) {
					File vImgFile = vPetri.getImage();
					String vOriginatedResult = vImgFile != null ? vImgFile.getAbsolutePath() : null;
					
					UIFunInputStructure vStruct = UIFunctionDecoder
							.getFunInputStructure("F(INT;JA_00_05;LIS.RIC) 1(J1;PATHFILE;"+vOriginatedResult+")");
					String vResponse = UIXmlProvider.readXml(vStruct);
					evt.setOriginatedResult(vResponse);
					vPetri.undo();
					vNewFrame = true;
					notifyFinishedGuiEvent(evt);
				} else {
					vFrame.showPanel(vPetri, aNew);
				}
			} else if (evt instanceof SPCEvent) {
				SPCEvent vEvt = (SPCEvent) evt;
				UISPCModule vSPC = new UISPCModule(vFrame, vFunInpStr,vXMLDocument);
				vSPC.setGuiEvent(vEvt);
				if ("IMG".equalsIgnoreCase(vFunInpStr.getModoGrafico())) {
					File vImgFile = vSPC.getImage();
					String vOriginatedResult = vImgFile != null ? vImgFile
							.getAbsolutePath() : null;
					UIFunInputStructure vStruct = UIFunctionDecoder
							.getFunInputStructure("F(INT;JA_00_05;LIS.RIC) 1(J1;PATHFILE;"
									+ vOriginatedResult + ")");
					String vResponse = UIXmlProvider.readXml(vStruct);
					evt.setOriginatedResult(vResponse);
					vSPC.undo();
					vNewFrame = true;
					notifyFinishedGuiEvent(evt);
				} else {
					vFrame.showPanel(vSPC, aNew);
				}
			} else if (evt instanceof InternalWebEvent) {
				InternalWebEvent vEvt = ((InternalWebEvent) evt);
				UIInternalWebModule vWeb = new UIInternalWebModule(vFrame,
						vFunInpStr, vXMLDocument);
				vWeb.setGuiEvent(vEvt);
				// WEL builds the web module without showing it here and counts as a new frame.
				if (vFunInpStr.getProgramma().equalsIgnoreCase("WEL")) {
					vNewFrame = true;
				} else {
					vFrame.showPanel(vWeb, aNew);
				}
			} else if (evt instanceof G30Event) {
				G30Event vEvt = (G30Event) evt;
				UIG30Module vG30 = new UIG30Module(vFrame, vFunInpStr,
						vXMLDocument);
				vG30.setGuiEvent(vEvt);
				// A dialog-type G30 is added hidden, and the frame behind it is hidden at the end.
				if (vG30.isDialog()) {
					vG30.setHidden(true);
				}
				vFrame.showPanel(vG30, aNew);
				if (vG30.isDialog()) {
					vHideCurrentFrame = true;
				}
			} else if (evt instanceof CubeEvent) {
				CubeEvent vEvt = ((CubeEvent) evt);
				UICubeModule vCube = new UICubeModule(vFrame, vFunInpStr,
						vXMLDocument);
				vCube.setGuiEvent(vEvt);
				vCube.work();
				vNewFrame = true;
			} else if (evt instanceof GraphEvent) {
				GraphEvent vEvt = (GraphEvent) evt;
				UIGraphModule vGraph = new UIGraphModule(vFrame, vFunInpStr,
						vXMLDocument);
				vGraph.setGuiEvent(vEvt);
				vFrame.showPanel(vGraph, aNew);
			} else if (evt instanceof ChartEvent) {
				ChartEvent vEvt = ((ChartEvent) evt);
				UIChartModule vChart = new UIChartModule(vFrame, vFunInpStr,
						vXMLDocument);
				vChart.setGuiEvent(vEvt);
				vFrame.showPanel(vChart, aNew);
			} else if (evt instanceof WriteEvent) {
				// Write and close events only write the function to the XML queue of this
				// connection and session. A CloseEvent without a function falls through to the
				// requester notification.
				if (vFunInpStr != null) {
					UIXmlService vQueueService = new UIXmlService(vFunInpStr);
					vQueueService.writeOnXMLQueue(getCodiceConnessione(), getSessionID());
				}
				return;
			} else if (evt instanceof CloseEvent) {
				if (vFunInpStr != null) {
					UIXmlService vQueueService = new UIXmlService(vFunInpStr);
					vQueueService.writeOnXMLQueue(getCodiceConnessione(), getSessionID());
					return;
				}
			} else if (evt instanceof SystemEvent) {
				new UINavigatorSystemModule(vFrame, vFunInpStr);
				vNewFrame = true;
			} else if (evt instanceof ProgramCallEvent) {
				if (!MainApplication.TELNET5250_MODULE_READY) {
					// The user is asked first. Only the answer at index 1 starts the wait; any
					// other answer annuls the request.
					int vResponse = ExtendedOptionPane.showOptionDialog(this,
							LangManager.getMessage("MSG.0127"), LangManager.getMessage(
									"MSG.0017", "SMEUICLT"), new String[] {
									LangManager.getMessage("MSG.0001"),
									LangManager.getMessage("LAB.0152") });
					if (vResponse == 1) {
						final GenericGuiEvent vFinalEvt = evt;
						final MainGuiFrame vFinalFrame = vFrame;
						LoocupSession ls = SessionManager.getInstance().getTransaction();
						final String vFinCodConn = ls!=null ? ls.getCodiceConnessione() : null;
						// Attende l'avvio del modulo e ripete la richiesta
						final Thread vWaitThread = new Thread() {
							@Override
							public void run() {
								JDialog vDlg = new JDialog(vFinalFrame,
										LangManager
												.getMessage("LAB.0152"),
										false);
								String module = LangManager.getMsgDef("LAB.0408","EMULATORE");
								vDlg.getContentPane().add(
										new JLabel("<html><body><h4 align=\"center\">" +
												LangManager.getMessage("MSG.0004",module) +
												"</h4></body></html>"));
								vDlg.pack();
								FrameUtilites.centraFinestra(vDlg);
								vDlg.show();
								int vLoop=0;
								while (!MainApplication.TELNET5250_MODULE_READY) {
									// Here the countdown is logged before the increment, so the
									// first message says 30 seconds.
									LogManager.logSYSOUT("Module SMEUICLT not ready... wait for "+(MODULE_TEST_LOOP_LIMIT-vLoop)+" secs.");
									vLoop++;
									if(vLoop>MODULE_TEST_LOOP_LIMIT){
										LogManager.logSYSOUT("Module SMEUICLT did not start, exit");										
										MainGuiFrame.this.exit(false, LangManager.getMsgDef("MSG.0798", "Il modulo %0 non si è avviato correttamente. Riavvio adesso?",module),true);
									}
									try {
										Thread.sleep(1000);
									} catch (InterruptedException exc1) {
										LogManager.error(exc1);
										break;
									}									
								}
								vDlg.hide();
								vDlg = null;
								if (vFinCodConn!=null ) { 
									SessionManager.getInstance().openTransaction(vFinCodConn);
								}
								vFinalFrame.guiActionRequested(vFinalEvt);
								if (vFinCodConn!=null ) { 
									SessionManager.getInstance().closeTransaction();
								}
							}
						};
						vWaitThread.start();
						annullGuiEventRequest(evt, vFrame);
						return;
					} else {
						annullGuiEventRequest(evt, vFrame);
						return;
					}
				}

				ProgramCallEvent vEvt = (ProgramCallEvent) evt;
				iActiveCall = new UIProgramCall(vFrame, vEvt.getProgramCallRequester(), vEvt);
				iActiveCall.execute();
			} else if (evt instanceof Telnet5250Event) {
				// The frame is remembered so that later Telnet5250Event requests only bring this
				// emulator back.
				TELNET_5250_FRAME = vFrame;
				Telnet5250Event vEvt = (Telnet5250Event) evt;
				UITelnet5250Module vTlnModule = new UITelnet5250Module(vFrame, vFunInpStr);
				vTlnModule.setGuiEvent(vEvt);
				vFrame.showPanel(vTlnModule, aNew);
			} else if (evt instanceof MapEvent) {
				UIMapModule vMapModule = new UIMapModule(null, vFrame, vFunInpStr, vXMLDocument);
				vMapModule.setGuiEvent((MapEvent) evt);
				vFrame.showPanel(vMapModule, aNew);
			} else if (evt instanceof SendEvent) {
				new UISendModule((SendEvent) evt, vFrame, vFunInpStr, vXMLDocument);
				return;
			} else if (evt instanceof CommEvent) {
				UIMessageInfo vMsg = new UIMessageInfo(60, getClass(),
						"Funzione richiesta: "+evt.getFunInputStructure().toString(), "CommEvent Occurred");
				vMsg.showMessage(vFrame);
				UIXmlProvider.MAIN_XML_MESSAGE.addMessagesGroup(vMsg.getMessageAsXml());
			} else if (evt instanceof EvtEvent) {
				EvtManager vManager = new EvtManager(vFrame);
				vManager.processEvent((EvtEvent) evt);
				// Clearing the requester means no requester notification follows an EvtEvent.
				vRequesterModule = null;

			} else if (evt instanceof PdfFormEvent) {
				// Con parametro SK viene usato il generatore Pdf
				if (vFunInpStr != null && "SK".equalsIgnoreCase(vFunInpStr.getParametro())) {
					new UIPdfGenerator(vFunInpStr, getSessionID(), vXMLDocument);
					vNewFrame = true;
				} else {
					UIFormModule vModule = new UIFormModule(this, vFunInpStr, getSessionID(), vXMLDocument);
					vModule.setGuiEvent(evt);
					vModule.work();
					vNewFrame = true;
				}

			} else if (evt instanceof G53Event) {
				UIG53Module vModule = new UIG53Module(vFrame, vFunInpStr, getSessionID(), vXMLDocument, false, true);
				vModule.setSerialExecution(true);
				vModule.setGuiEvent((G53Event) evt);
				vModule.work();
				vNewFrame = true;
			} else if (evt instanceof ReportEvent) {
				Boolean FALSE = false;
				if (FALSE) {
					if (evt.getFunInputStructure().getProgramma().indexOf(".INT") > -1) {
						String vProgramma = evt.getFunInputStructure().getProgramma();
						int vLastDot = vProgramma.lastIndexOf("REP.INT.");
						if (vLastDot > -1) {
							vProgramma = StringUtility.replace(vProgramma, "REP.INT.", "");
						} else {
							vLastDot = vProgramma.lastIndexOf(".INT");
							if (vLastDot > -1) {
								vProgramma = StringUtility.replace( vProgramma, ".INT", "");
							}
						}
						evt.getFunInputStructure().setProgramma(vProgramma);
						vFunInpStr = evt.getFunInputStructure();
					} else {
						UIFunInputStructure vStruct = null;
						if (vFunInpStr != null) {
							vStruct = vFunInpStr;
						} else {
							String vFunzione = UIXmlUtilities.getFunzioneFromLoocupXmlDocument(vXMLDocument);
							if (vFunzione != null) {
								vStruct = new UIFunctionDecoder(vFunzione).getFunInput();
							}
						}
					
						String vMode = "";
						boolean vIsBatchMode = isBatchMode(vStruct);
	
						UIReportGenerator vReportModule = new UIReportGenerator(vFrame, vFunInpStr, vXMLDocument, vIsBatchMode);
						vReportModule.setGuiEvent(evt);
						UIReportViewerModule vModule = vReportModule.getModule();
						if (vModule != null) {
							vModule.setGuiEvent((ReportEvent) evt);
							vFrame.showPanel(vModule, aNew);
						}
						vNewFrame = aNew;
					}					
				} else {
					// The report is worked first. A missing generator, an unfilled result or no
					// viewer requested ends here without showing a panel.
					UIReportModule vModule = new UIReportModule(vFrame,
							vFunInpStr, vXMLDocument, true);
					vModule.setGuiEvent((ReportEvent) evt);					
					vModule.work();
					
					// Se il modulo non ha un risultato da visualizzare esco
					if (vModule.getGenerator() == null
							|| !vModule.getGenerator().isFillResult()|| !vModule.isOpenViewer()) {
						return;
					}
					
					vFrame.showPanel(vModule, aNew);
					// A report counts as a new frame only when it was opened as a new module.
					vNewFrame = aNew;
				}
			} else if (evt instanceof FlowEvent) {
				UIFlowManager vFlowManager = new UIFlowManager(vFrame,vFunInpStr, vXMLDocument);
				vFlowManager.setGuiEvent((FlowEvent) evt);
				// A flow always opens as a new module, and the frame behind it is hidden at the
				// end. The flow starts only after its panel is shown.
				vFrame.showPanel(vFlowManager, true);
				vHideCurrentFrame = true;
				vFlowManager.startFlow();
			}
		}

		// Error and XML error events skip the requester notification, and so does any request
		// whose requester stayed null.
		if (vRequesterModule != null && !(evt instanceof ErrorEvent) && !(evt instanceof XMLErrorEvent)) {
			String vObjType = vRequesterModule.getObjectType();
			String vNewFrameCode = null;
			// This picks the stack code the requester hands over to. After an undo that emptied
			// the frame it is the father's top module. With modules open it is this frame's top
			// module. For a popup with none open it is the father's top module, and for the main
			// frame it is its own frame code. An empty stack gives "UNDEF".
			if ((evt instanceof UndoEvent)
					&& vFrame.countOpenedModules() == 0) {
				try {
					vNewFrameCode = vFrame.getFather().getLastModuleInStack()
							.getStackCode();
				} catch (EmptyStackException xExc) {
					vNewFrameCode = "UNDEF";
				}
			} else if (vFrame.countOpenedModules() > 0) {
				try {
					vNewFrameCode = vFrame.getLastModuleInStack().getStackCode();
				} catch (EmptyStackException vExc) {
					vNewFrameCode = "UNDEF";
				}
			} else if (!vFrame.equals(getFramePrincipale())) {
				try {
					vNewFrameCode = vFrame.getFather().getLastModuleInStack().getStackCode();
				} catch (EmptyStackException xExc) {
					vNewFrameCode = "UNDEF";
				}
			} else {
				vNewFrameCode = vFrame.getFrameCode();
			}
			// A requester of type EXTERNAL_REQUEST is answered through an invoker on its external
			// module port.
			if (vObjType.equalsIgnoreCase("EXTERNAL_REQUEST")) {
				UIExternalInvoker vInvoker = null;
				UIExternalObjRequest vExtObjType = (UIExternalObjRequest) vRequesterModule;
				vInvoker = new UIExternalInvoker(vExtObjType.getExternalModulePort());
				String vRequesterStackCode = vRequesterModule.getStackCode();
				// vNewFrame selects false as the last hideRequestManager argument, as does an undo
				// from stack code "0-1". Every other case passes true.
				if (vNewFrame) {
					vInvoker.hideRequestManager(vFrame, vRequesterStackCode,vNewFrameCode, false);
					// Notifica dell'apertura in modale
					if (vModalFrame) {
						// The modal notification joins the session ID and the new frame code with
						// a dash: session "S1" with frame code "3" gives "S1-3".
						vInvoker.dialogNotifyManager(vRequesterStackCode, getSessionID() + "-" + vNewFrameCode);
					}
				} else if (evt instanceof UndoEvent
						&& "0-1".equals(vRequesterStackCode)) {
					vInvoker.hideRequestManager(vFrame, vRequesterStackCode,vNewFrameCode, false);
				} else {
					vInvoker.hideRequestManager(vFrame,vRequesterStackCode,vNewFrameCode,true);
				}
			} else {
				// Other requesters only get the modal frame code recorded on the father frame.
				if (vModalFrame && vFrame.getFather() != null) {
					vFrame.getFather().setModalFrameCode(vNewFrameCode);
				}
			}
		}

		boolean vFinHideCurrentFrame = vHideCurrentFrame;
		final MainGuiFrame vFinFrame = vFrame;
		final GenericGuiEvent vFinEvt = evt;
		// Se il thread AWT-EventQueue-0 e' bloccato la notifica avviene
		// direttamente, altrimenti tramite invokeLater.
		boolean vAWTeventQueue0ThreadIsLocked = false;
		// Only an undo with a saved previous module, or a request that must hide this frame,
		// checks whether the event queue is blocked. Every other request resets the cursor through
		// invokeLater.
		if((vFinEvt instanceof UndoEvent 
				&& iModuleBeforeUndo!=null)
				|| vFinHideCurrentFrame) {
			vAWTeventQueue0ThreadIsLocked = ThreadUtility.isThreadAWTLocked();
		}
		// A blocked AWT-EventQueue-0 would never run an invokeLater task, so the undo listeners
		// and the frame hiding run here on the calling thread instead.
		if (vAWTeventQueue0ThreadIsLocked) {
			LogManager.warn(LogManager.LOGGER.ALL, "*********   MainGuiFrame - AWT-EventQueue-0 bloccato - Notifico UNDO **********");			
			CursorUtility.setDefaultCursor(this);
			if (vFinEvt instanceof UndoEvent 
					&& iModuleBeforeUndo!=null) {// E' un undo e devo verificare se non avevo un oggetto da notificare
				// Every finished-listener of the event behind the module saved before the undo
				// receives the UndoEvent's response as that earlier event's result.
				for (int vI=0; vI<iModuleBeforeUndo.getGuiEvent().getGuiEventFinishedListenerList().size(); vI++) {
					GuiEventFinishedListener vTmp = (GuiEventFinishedListener) iModuleBeforeUndo.getGuiEvent().getGuiEventFinishedListenerList().get(vI);
					vTmp.onFinishedGuiEvent(iModuleBeforeUndo.getGuiEvent(), ((UndoEvent)vFinEvt).getResponse());
				}
			}			
			if (vFinHideCurrentFrame) {
				vFinFrame.setVisible(false);
			}
		} else {
			// These are the same steps as the blocked branch, plus the cursor reset, queued on the
			// event thread.
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					CursorUtility.setDefaultCursor(MainGuiFrame.this);
					if (vFinEvt instanceof UndoEvent 
							&& iModuleBeforeUndo!=null) {// E' un undo e devo verificare se non avevo un oggetto da notificare
						for (int vI=0; vI<iModuleBeforeUndo.getGuiEvent().getGuiEventFinishedListenerList().size(); vI++) {
							GuiEventFinishedListener vTmp = (GuiEventFinishedListener) iModuleBeforeUndo.getGuiEvent().getGuiEventFinishedListenerList().get(vI);
							vTmp.onFinishedGuiEvent(iModuleBeforeUndo.getGuiEvent(), ((UndoEvent)vFinEvt).getResponse());
						}
					}			
					if (vFinHideCurrentFrame) {
						vFinFrame.setVisible(false);
					}
				}
			});
		}
	}
		
}
