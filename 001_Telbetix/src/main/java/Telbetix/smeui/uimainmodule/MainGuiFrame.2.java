package Telbetix.smeui.uimainmodule;
import Telbetix.smec_s.net.AbstractNetServer;
import Telbetix.smec_s.utility.ExtendedOptionPane;
import Telbetix.smec_s.utility.FileUtility;
import Telbetix.smec_s.utility.LogManager;
import Telbetix.smec_s.utility.TelbetixIconUtility;
import Telbetix.smec_s.utility.SwingWorker;
import Telbetix.smec_s.utility.SystemUtils;
import Telbetix.smec_s.utility.autoclosingwindow.AutoCloseInterface;
import Telbetix.smec_s.utility.lang.LangManager;
import Telbetix.smeui.uicommand.UIButtonPanel;
import Telbetix.smeui.uicommand.UIHeaderPanel;
import Telbetix.smeui.uicommand.UIPreferredPanel;
import Telbetix.smeui.uicommon.uiexternalservices.UIExternalServersManager;
import Telbetix.smeui.uiflow.UIFlowService;
import Telbetix.smeui.uimainmodule.events.FunctionToGuiEventDecoder;
import Telbetix.smeui.uimainmodule.events.GenericGuiEvent;
import Telbetix.smeui.uimainmodule.events.GuiEventFinishedListener;
import Telbetix.smeui.uimainmodule.events.GuiEventListener;
import Telbetix.smeui.uimainmodule.externallistener.UIExternalListenersManager;
import Telbetix.smeui.uimainmodule.extmodules.UIExternalModule;
import Telbetix.smeui.uimainmodule.extmodules.UIExternalModulesManager;
import Telbetix.smeui.uimainmodule.session.LoocupSession;
import Telbetix.smeui.uimainmodule.session.SessionManager;
import Telbetix.smeui.uimainmodule.uiexternalevents.EvtManager;
import Telbetix.smeui.uiobjectfield.UIObjectField;
import Telbetix.smeui.uiprogramcall.UIProgramCallListener;
import Telbetix.smeui.uitree.FileExplorer2Xml;
import Telbetix.smeui.uitree.UITreeModule;
import Telbetix.smeui.uiutilities.TelbetixImageUtility;
import Telbetix.smeui.uiutilities.UIFunctionDecoder;
import Telbetix.smeui.uiutilities.cache.UICacheUtility;
import java.awt.event.WindowFocusListener;
import java.io.File;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Stack;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import org.dom4j.Document;

public class MainGuiFrame extends JFrame implements GuiEventListener, UIProgramCallListener, GuiEventFinishedListener, WindowFocusListener, AutoCloseInterface {

	private static Hashtable<String, MainGuiFrame> OPENED_FRAMES = null;
	public static Document FILES_STRUCT_DOCUMENT = null;
	
	public static boolean OBJECT_FIELD_HISTORY_PERSISTENT = true;
	
	public static int SMETRAY_PORT = 0;
	public static int SMEUICTL_PORT = 0;
	
	public static boolean AUTH_CMDLINE = true;
	
	public static UIConsoleDialog CONSOLE_DIALOG = null;
		
	String iFrameCode = null;
	AbstractModulePanel iActivePanel = null;
	Stack<UIStackableObject> iOpenedModules = new Stack<>();
	JPanel iInternalPane = new JPanel(true);
	protected UIHeaderPanel iHeaderPanel;
	protected UIButtonPanel iButtonPanel;
	
	private boolean iPopWindows=false;
	
	MainGuiFrame iFather = null;
	
	private boolean iShortPathPanelVisible = false;
	
	UIPreferredPanel iPreferredPane = null;

	public void loadFilesStruct() {
		Hashtable<String, String> vDirTable = new Hashtable<>();
		vDirTable.put("Files di Cache", "." + File.separator + "LOOCUP_CAH");
		vDirTable.put("Dati dinamici", "." + File.separator + "LOOCUP_DAT");
		vDirTable.put("Icone", TelbetixIconUtility.getIconPath());
		vDirTable.put("Immagini", TelbetixImageUtility.getDefaultImagePath());
		vDirTable.put("Profili di collegamento", "." + File.separator + "LOOCUP_PRF");

		vDirTable.put("Files di output", "." + File.separator + "LOOCUP_OUT");
		vDirTable.put("Files di script", "." + File.separator + "LOOCUP_SCP");
		vDirTable.put("Esempi", "." + File.separator + "LOOCUP_ESE");
		vDirTable.put("Setup", "." + File.separator + "LOOCUP_SET");
		// The temporary folder is keyed by the session ID, which may be null here.
		vDirTable.put("Files temporanei", FileUtility.getLoocupTempFolder(getSessionID()).getAbsolutePath());
		vDirTable.put("Files di lavoro", "." + File.separator + "LOOCUP_WRK");
		vDirTable.put("Files Xml", "." + File.separator + "LOOCUP_XML");
		vDirTable.put("Directory utente", System.getProperty("user.home") + File.separator + "Dati applicazioni" + File.separator + "Loocup");
		
		// Replaces the shared static document used by every frame.
		FILES_STRUCT_DOCUMENT = new FileExplorer2Xml(vDirTable,-1).getXml();
	}
	
	public void setFather(MainGuiFrame aFather) {
		iFather = aFather;
	}
	
	public MainGuiFrame getFather() {
		return iFather;
	}
	
	public JPanel getInternalPanel()
	{   
		return iInternalPane;
	}
	
	/**
	 * Costruisce il FrameCode
	 */
	public String buildFrameCode() {
		int i;
		// Returns the smallest non-negative index not yet used as a key, so codes freed by closed
		// frames are reused: with keys "0", "1" and "3" the result is "2". OPENED_FRAMES starts
		// out null and must be filled in before this is called.
		for (i = 0; OPENED_FRAMES.containsKey("" + i); i++);
		return i + "";
	}
	
	
	public void toggleShortPanel() {
		// Has no effect unless command line use is authorised.
		if (AUTH_CMDLINE) {
			iShortPathPanelVisible = !iShortPathPanelVisible;
			getButtonPanel().getShortPathPanel().setVisible(iShortPathPanelVisible);
			repaint();
			// Focus goes back to the active panel only when the panel is being hidden.
			if (!iShortPathPanelVisible)
				getActivePanel().requestFocus();
		}
	}
	
	public boolean isShortPathPanelVisible() {
		return iShortPathPanelVisible;
}

	
	public AbstractModulePanel getActivePanel() {
		// An empty module stack gives null, even if an active panel is still set.
		if (countOpenedModules() <= 0)
			return null;
		else
			return iActivePanel;
	}

	public UIButtonPanel getButtonPanel() {
		return iButtonPanel;
	}

	public String getFrameCode() {
		return iFrameCode;
	}

	public int countOpenedFrames() {
		return OPENED_FRAMES.size();
	}

	public static Hashtable<String, MainGuiFrame> getOpenedFramesList() {
		return OPENED_FRAMES;
	}

	public int countOpenedModules() {
		return iOpenedModules.size();
	}

	public Stack<UIStackableObject> getOpenedModulesList() {
		return iOpenedModules;
	}

	/**
	 * @return the iPopWindows
	 */
	public boolean isPopupWindow() {
		return iPopWindows;
	}

	public UIHeaderPanel getHeaderPanel() {
		return iHeaderPanel;
	}

	public UIPreferredPanel getPreferredPanel() {
		return iPreferredPane;
	}
	
	/**
	 * Gives null when the transaction has no AS/400 session.
	 */
	public static String getSessionID() {
		if(SessionManager.getInstance().getTransaction().getAs400Session()!=null)
			return SessionManager.getInstance().getTransaction().getAs400Session().getCodConnAS400Master();
		else
			return null;
	}
	
	
	/**
	 * Restituisce se il comando e' da eseguirsi nel batch invece che nella
	 * sessione corrente
	 */
	public static boolean isBatchMode(UIFunInputStructure aFunInpStr) {
		// Under a server or batch application every command is batch. Otherwise only an input
		// whose graphic mode is the batch mode is, and a null input is never batch.
		boolean vResult = false;
		if (!MainApplication.SERVER && !MainApplication.BATCH) {
			if (aFunInpStr != null) {
				String vMode = aFunInpStr.getModoGrafico();
				if (UIFunctionPreview.GRAPH_MODE_BCH.equals(vMode)) {
					vResult = true;
				}
			}
		} else {
			vResult = true;
		}
		return vResult;
	}

	public static String getCodiceConnessione() {
		return SessionManager.getInstance().getTransaction().getCodiceConnessione();
	}

	public void setAmbiente(String aAmbiente) {
		SessionManager.getInstance().getTransaction().setEnvironmentCode(aAmbiente);
	}

	public static String getCodiceAmbienteStatic() {
		return SessionManager.getInstance().getTransaction().getEnvironmentCode();
	}
	
	public static String getDescAmbiente() {
		return SessionManager.getInstance().getTransaction().getAmbienteDesc();
	}
	
	/**
	 * Exit graceful
	 */
	public void exit(boolean aControlledExit)
	{
		exit(aControlledExit, null, false);
	}
	
	/**
	 * Exit graceful
	 */
	public void exit(boolean aControlledExit, String alternativeMessage, boolean aRestart) {
		try {
			int vResponse;
			// si rieffettua il controllo di uscita
			if (UIFlowService.hasActiveFlows()) {
				vResponse = ExtendedOptionPane.showQuestionDialog(this, LangManager.getMessage("TIT.0034"), LangManager.getMessage("MSG.0449"), JOptionPane.YES_NO_OPTION, JOptionPane.NO_OPTION);
				if (vResponse == JOptionPane.NO_OPTION)
					return;
				UIFlowService.stopAllFlows();
			} else if (!MainApplication.isMessagesDisabled()) {
				// A caller-supplied message replaces the default close confirmation.
				vResponse = ExtendedOptionPane.showQuestionDialog(this, LangManager.getMessage("TIT.0034"), alternativeMessage == null ? LangManager.getMsgDef("MSG.0471", "Confermi la chiusura di Looc.Up?") : alternativeMessage, JOptionPane.YES_NO_OPTION, JOptionPane.NO_OPTION);
				if (vResponse == JOptionPane.NO_OPTION)
					return;
				// The restart request is sent before shutdown starts. Its errors are swallowed so
				// the exit still goes on.
				if (aRestart)
					try { getFramePrincipale().guiActionRequested("F(INT;JA_00_10;SER.STS) 1(J1;MNU;SER.STS)"); } catch (Exception exc) {  }
			}
			LogManager.log(LogManager.LOGGER.BAS, 2, "Exit requested.");
			
			//si controllano le sessioni su mainframe
			int vActive5250Sessions = get5250SessionManager().countActiveSessions();
			// The 5250 sessions are only asked about on a controlled exit. One session gets the
			// singular message, more get the plural one with the count.
			if (vActive5250Sessions > 0 && aControlledExit) {
				vResponse = 0;
				if (vActive5250Sessions == 1)
					vResponse = ExtendedOptionPane.showQuestionDialog(this, LangManager.getMessage("TIT.0034"), LangManager.getMessage("MSG.0010"), JOptionPane.YES_NO_OPTION, JOptionPane.NO_OPTION);
				else
					vResponse = ExtendedOptionPane.showQuestionDialog(this, LangManager.getMessage("TIT.0034"), LangManager.getMessage("MSG.0011", vActive5250Sessions + ""), JOptionPane.YES_NO_OPTION, JOptionPane.NO_OPTION);
				if (vResponse == JOptionPane.NO_OPTION) 
					return;
			}
			
			//si controllano gli eventi DELAY
			if (aControlledExit && EvtManager.hasPendingEvent()) {
				Object[] vOptions = 
						{
								LangManager.getMsgDef("MSG.0001","Annulla"),
								LangManager.getMsgDef("MSG.0779","Esci senza salvare"),
								LangManager.getMsgDef("MSG.0780","Salva ed esci"),
								LangManager.getMsgDef("MSG.0781","Vai in gestione")
						};
				int vResp = ExtendedOptionPane.showOptionDialog(getFocusedGuiFrame(), LangManager.getMsgDef("TIT.0034","Attenzione"), LangManager.getMsgDef("MSG.0782","Sono presenti eventi a gestione posticipata."), vOptions);
				
				// Choice 0 and choice 3 abort the exit; 3 first opens the management of the
				// deferred events. Choices 1 and 2 go on with shutdown, after deleting or saving
				// the events.
				switch (vResp) {
					case 0: return;
					case 1: EvtManager.deleteFile();break;
					case 2: {
						String vFun ="F(INT;JA_00_16;LAT.SAV)";
						UIFunctionDecoder vFunDec = new UIFunctionDecoder(vFun);
						UIExternalListenersManager.exec(this, vFunDec.getFunInput());
						break;
					}
					case 3:
						try {
							String vFun ="F(EXD;*SCO;)2(MB;SCP_SCH;EVTLAT)";
							getFramePrincipale().guiActionRequested(vFun);
						} catch (Exception exc) {
						}
						return;
				}
				LogManager.logSYSOUT("Risposta="+vResp);
			} else {
				// With no pending events, or on an uncontrolled exit, the deferred events file is
				// always deleted.
				EvtManager.deleteFile();
			}
			
			// salvataggio History Object Field
			if (OBJECT_FIELD_HISTORY_PERSISTENT) {
				UIObjectField.saveHistoryInFile(getUser(), getDescAmbiente());
			}
			
			saveChronology();
			
			if (UIHintDialog.getVisualizableState()) 
				UIHintDialog.loadNextHint();
			
			AbstractModulePanel vPanelToClose = getActivePanel();
			
			if (vPanelToClose != null) {
				vPanelToClose.saveSettingsOnExit();
			}
			
			UIExternalServersManager.destroyAllServer();
			
			// Error messages are turned off first, so tearing down the listeners on the way out
			// shows no error dialogs.
			UIExternalListenersManager.setDisableErrorMessage(true);
			UIExternalListenersManager.destroyAllListener(true);

			//cancellazione files di log piu' vecchi di una settimana
			LogManager.deleteOldLogFiles(LogManager.getLogBasePath(), 7);
			
			LogManager.logSYSOUT("Start of controlled shutdown procedure");
			
			LogManager.logSYSOUT("Notify close to AS/400....");
			if (LogManager.isLogComEnabled()) LogManager.log("CINFO", "MainGuiFrame.exit - 1 - Notify close to AS/400....");

			LogManager.logSYSOUT("Start disconnection...");
			if (LogManager.isLogComEnabled()) LogManager.log("CINFO", "MainGuiFrame.exit - 2 - Start disconnection....");
			// Disconnection comes after external servers and listeners are destroyed and before
			// the cache is destroyed.
			AbstractNetServer.getInstance().disconnect(getCodiceConnessione(), true);
			if (LogManager.isLogComEnabled()) LogManager.log("CINFO", "MainGuiFrame.exit - 3 - Disconnessione conclusa.");

			if (CONSOLE_DIALOG != null)
				CONSOLE_DIALOG.dumpConsole();
					
			UICacheUtility.getInstance().destroy();
			
			LogManager.saveConnectionInfo(LogManager.CONN_INFO.STOP);
			SessionManager.getInstance().manageSystemExit(0);
		} catch (Throwable vT) {
			LogManager.log(LogManager.LOGGER.BAS, "Error in exit procedure. Kill processes.", vT);
			SystemUtils.killProcess(MainApplication.SMEUICLT_PID);
			SystemUtils.killProcess(MainApplication.SMETRAY_PID);
			LogManager.saveConnectionInfo(LogManager.CONN_INFO.STOP);
			SessionManager.getInstance().manageSystemExit(-1);
		}
	}
	
	/**
	 * Ports are checked before the external module table. While SMEUICTL_PORT and SMETRAY_PORT are
	 * both still 0, a type of 0 marks the 5250 module ready, not the tray.
	 */
	public synchronized void notifyExternalModuleInitialization(int aExternalModuleType) {
		if (aExternalModuleType == SMEUICTL_PORT) {
			MainApplication.setTELNET5250_MODULE_READY(true);
		} else if (aExternalModuleType == SMETRAY_PORT) {
			MainApplication.setSMETRAY_MODULE_READY(true);
		} else {
			UIExternalModule vExtModule = UIExternalModulesManager.getExternalModule(aExternalModuleType);
			if (vExtModule != null)
				vExtModule.setReady(true);
		}
	}

	private void updateChronology(GenericGuiEvent aEvt) {
		UIFunInputStructure vFunInputStructure = aEvt.getFunInputStructure();
		String vEventType = aEvt.getEventType();
		// These event types never go into the chronology.
		if ("EVT_EVENT".equalsIgnoreCase(vEventType) 
				|| "ERROR_EVENT".equalsIgnoreCase(vEventType)
				|| "XML_ERROR_EVENT".equalsIgnoreCase(vEventType)
				|| "UNDO_EVENT".equalsIgnoreCase(vEventType)
				|| "NULL_EVENT".equalsIgnoreCase(vEventType)
				|| "CLOSE_EVENT".equalsIgnoreCase(vEventType)
				|| "EXTERNAL_EVENT".equalsIgnoreCase(vEventType)
			) {
			return;
		} else if (vFunInputStructure != null
			&& "JA_00_20".equalsIgnoreCase(vFunInputStructure.getFunzione())
			&& ("VAR.SET".equalsIgnoreCase(vFunInputStructure.getMetodo())
					|| "VAR.GET".equalsIgnoreCase(vFunInputStructure.getMetodo()) 
					|| "VAR.DEL".equalsIgnoreCase(vFunInputStructure.getMetodo())) ) {
			return;
		} else if (vFunInputStructure != null
					&& "COL".equalsIgnoreCase(vFunInputStructure.getProgramma())
					&& "CHG".equalsIgnoreCase(vFunInputStructure.getFunzione())) {
			return;
		} else  if (vFunInputStructure != null
					&& EncodingManager.filterForbiddenChars("B£AM3T").equalsIgnoreCase(vFunInputStructure.getProgramma())) {
			//non si impostano in cronologia le funzioni del modulo BEAMBATCH
			return;
		} else if (vFunInputStructure != null
					  && "CFSER_02".equalsIgnoreCase(vFunInputStructure.getFunzione())
					  && "RE".equalsIgnoreCase(vFunInputStructure.getTipoOggetto1()) 
					  && "T-".equalsIgnoreCase(vFunInputStructure.getParametroOggetto1()) ) {
				return;
		}
		// Without a function input, both the entry text and the command are the current time in
		// milliseconds as a string.
		String vExec = "" + GregorianCalendar.getInstance().getTimeInMillis();
		String vText = vExec;
		if (vFunInputStructure != null) {
			vExec = vFunInputStructure.toString();
			vText = vFunInputStructure.getDescrizione();
		}
		updateChronology(vText, vExec);
		Hashtable<String, MainGuiFrame> vFrameVect = MainGuiFrame.getOpenedFramesList();
		if (vFrameVect != null) {
			// Only frame "0" is refreshed, and only when the bottom module of its stack is a tree
			// module.
			MainGuiFrame vFrame = vFrameVect.get("0");
			if (vFrame != null) {
				Stack<UIStackableObject> vModuleStack = vFrame.getOpenedModulesList();
				if (vModuleStack != null) {
					if (vModuleStack.size() > 0) {
						if (vModuleStack.firstElement() instanceof AbstractModulePanel) {
							AbstractModulePanel vPanel = (AbstractModulePanel) vModuleStack.firstElement();
							if (vPanel != null) {
								if (vPanel instanceof UITreeModule) {
									((UITreeModule) vPanel).reloadChronology();
								}
							}
						}
					}
				}
			}
		}
	}

	@Override
	public void notifyFunctionPreviewText(String aString) {
		setTextStatusBarLabel(aString, 1);
	}
	
	@Override
	public void guiActionRequested(GenericGuiEvent evt){
		guiActionRequested(evt, true);
	}

	public void guiActionRequested(String aString) {
		FunctionToGuiEventDecoder vDecoder = new FunctionToGuiEventDecoder(this);
		GenericGuiEvent vEvt = vDecoder.getGuiEvent(aString);
		// A string that does not decode to an event shows an error dialog and runs nothing.
		if (vEvt != null) {
			guiActionRequested(vEvt);
		} else {
			ExtendedOptionPane.showErrorDialog(this, LangManager.getMessage("MSG.0002"), LangManager.getMessage("MSG.0015", aString));
		}
	}
	
	public void guiActionRequested(final GenericGuiEvent evt, boolean aNew) {
		final GenericGuiEvent vFinEvt = evt;
	    LoocupSession ls = SessionManager.getInstance().getTransaction();
	    final String vFinCodConn = ls != null ? ls.getCodiceConnessione() : null;
	    final boolean vFinNew = aNew;
		// The transaction is read on the calling thread and reopened with the same connection code
		// on the worker thread, so the worker runs in the caller's session. With no current
		// transaction the worker runs without opening one.
		final SwingWorker worker = new SwingWorker() {
			public Object construct() {
				if (vFinCodConn != null)
				  SessionManager.getInstance().openTransaction(vFinCodConn);
				
				MainGuiFrame.this.guiActionRequestedProc(vFinEvt, vFinNew);
				if (vFinCodConn != null)
				   SessionManager.getInstance().closeTransaction();
				return new Object();
			}
		};
		worker.start();
		
	}
		
}
