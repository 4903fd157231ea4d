package Telbetix.smeui.uimainmodule;

import Telbetix.smec_s.utility.FrameUtilites;
import Telbetix.smec_s.utility.LogManager;
import Telbetix.smec_s.utility.autoclosingwindow.AutoCloseInterface;
import Telbetix.smec_s.utility.nativefun.DelphiFunctions;
import Telbetix.smeui.uicommand.UILoocupMenuItem;
import Telbetix.smeui.uidisplay.UI5250MultiSessionManager;
import Telbetix.smeui.uimainmodule.events.GenericGuiEvent;
import Telbetix.smeui.uimainmodule.events.GuiEventFinishedListener;
import Telbetix.smeui.uimainmodule.events.GuiEventListener;
import Telbetix.smeui.uimainmodule.session.SessionManager;
import Telbetix.smeui.uimainmodule.variables.UIVariableManager;
import Telbetix.smeui.uiprogramcall.UIProgramCallListener;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.util.Hashtable;
import java.util.Vector;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

/**
 * Main application window. It receives GUI events, program-call answers, focus changes and
 * auto-close requests, and it owns the shared wait dialog.
 */
public class MainGuiFrame extends JFrame implements GuiEventListener,
		UIProgramCallListener, GuiEventFinishedListener, WindowFocusListener,
		AutoCloseInterface {

	private static JDialog WAIT_DIALOG = null;

	private static LoocupConnectionManager iLoocupConnectionManager;
	private static int WAIT_DIALOG_ACTIVATION_COUNTER = 0;

	public static String SMEUICLT_VERSION = null;
	public static String SMETRAY_VERSION = null;

	AbstractModulePanel iActivePanel = null;

	JPanel contentPane;
	BorderLayout borderLayout1 = new BorderLayout();
	JPanel iInternalPane = new JPanel(true);
	BorderLayout borderLayout2 = new BorderLayout();
	JPanel iStatusBarPanel = new JPanel();
	JLabel iStatusBarLabel = new JLabel();
	JLabel iPopupBarLabel = new JLabel();
	JLabel iTitleBarLabel = new JLabel();

	private String iRequesterModuleCode = null;
	private String iModalFrameCode;
	private Vector<UILoocupMenuItem> iLoocupMenuItemList = new Vector<>();

	//Component initialization
	private void jbInit() throws Exception {
		//Determinazione delle dimensioni iniziali
		Dimension vScrDim = Toolkit.getDefaultToolkit().getScreenSize();
		// The minimum size is a third of the screen on each axis; a 1920x1080 screen gives
		// 640x360.
		setMinimumSize(new Dimension((int) vScrDim.getWidth() / 3, (int) vScrDim.getHeight() / 3));
		//Determinazione dell'icona della finestra
		setIconImage(MainApplication.DEFAULT_ICON);
		contentPane = (JPanel) this.getContentPane();
		contentPane.setLayout(borderLayout1);
		this.setTitle("Looc.Up client");
		iInternalPane.setLayout(borderLayout2);
		iStatusBarLabel.setFont(new java.awt.Font("Dialog", 0, 10));
		iStatusBarLabel.setToolTipText("");
		iStatusBarLabel.setText("       ");
		iPopupBarLabel.setFont(new java.awt.Font("Dialog", 0, 10));
		iPopupBarLabel.setToolTipText("");
		iPopupBarLabel.setText("       ");
		iPopupBarLabel.setBorder(null);
		iPopupBarLabel.setForeground(Color.blue);
		iStatusBarPanel.setLayout(new BorderLayout());
		iTitleBarLabel.setFont(new java.awt.Font("Dialog", 1, 10));
		iTitleBarLabel.setToolTipText("");
		iTitleBarLabel.setText("       ");
		iTitleBarLabel.setBorder(null);
		iTitleBarLabel.setForeground(Color.red);
		contentPane.add(iInternalPane, BorderLayout.CENTER);
		contentPane.add(iStatusBarPanel, BorderLayout.SOUTH);
		iStatusBarPanel.add(iStatusBarLabel, BorderLayout.WEST);
		iStatusBarPanel.add(iPopupBarLabel, BorderLayout.CENTER);
		iStatusBarPanel.add(iTitleBarLabel, BorderLayout.EAST);

	}

	/**
	 * Gestione delle azioni speciali da eseguire al momento della visualizzazione della finestra principale
	 */
	@Override
	public void toFront() {
		// The frame is restored from iconified state first; otherwise bringing it to front would
		// leave it minimized.
		setState(JFrame.NORMAL);
		FrameUtilites.onTop((JFrame) this);
		super.toFront();
	}

	/**
	 * @param aText
	 * @param aPosition 0= Posizione standard; 1= Pannello-barra in mezzo; 2= Label-titolo destra
	 */
	public void setTextStatusBarLabel(String aText, int aPosition) {
		// Any position other than 0 or 1 writes to the right-hand title label.
		if (aPosition == 0) {
			iStatusBarLabel.setText(aText);
		} else if (aPosition == 1) {
			iPopupBarLabel.setText(aText);
		} else {
			iTitleBarLabel.setText(aText);
		}
	}

	public String getTextStatusBarLabel() {
		return iStatusBarLabel.getText();
	}

	public void setModalFrameCode(String aModalFrameCode) {
		iModalFrameCode = aModalFrameCode;
	}

	/**
	 * @param aColor
	 * @param aPosition 0= Posizione standard; ogni altro valore = Pannello-barra in mezzo (la label-titolo destra resta sempre rossa)
	 */
	public void setForeColorStatusBarLabel(Color aColor, int aPosition) {
		// The right-hand title label is never recoloured here and keeps the red set in jbInit.
		if (aPosition == 0) {
			iStatusBarLabel.setForeground(aColor);
		} else {
			iPopupBarLabel.setForeground(aColor);
		}
	}

	public void setTextStatusBarLabel(String aText) {
		setTextStatusBarLabel(aText, 0);
	}

	public void setForeColorStatusBarLabel(Color aColor) {
		setForeColorStatusBarLabel(aColor, 0);
	}

	/**
	 * Porta in primo piano questo frame, oppure la prima finestra posseduta se il frame non può ricevere il focus
	 */
	@Override
	public void requestFocus() {
		super.requestFocus();
		// When this frame cannot take focus, an owned window is raised instead. Both branches run
		// later on the event thread, after the current event has been handled.
		if (getFocusableWindowState()) {
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					// The active panel gets focus before the frame is raised, so focus lands
					// inside the panel rather than on the bare frame.
					if (iActivePanel != null) {
						iActivePanel.requestFocus();
					}
					toFront();
				}
			});
		} else {
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					Window[] vOwnedWindows = getOwnedWindows();
					vOwnedWindows[0].toFront();
				}
			});
		}
	}

	@Override
	public void returnedAnswerFromProgramCall(String aAnswer) {
		LogManager.logSYSOUT("MainGuiFrame.ReturnedAnswerFromProgramCall: " + (aAnswer != null ? aAnswer : "NULL"));
	}

	public synchronized String getRequesterModuleCode() {
		return iRequesterModuleCode;
	}

	/**
	 * Alla chiusura di un evento salva la risposta nella variabile indicata dal parametro di attesa
	 */
	@Override
	public void onFinishedGuiEvent(GenericGuiEvent aFinishedEvent, String vResponse) {
		//			 Setting della variabile se necessario
		if (aFinishedEvent != null) {
			if (aFinishedEvent != null) {
				String vWaitPar = aFinishedEvent.getFunInputStructure().getWaitParameter();
				// The event's wait parameter is parsed into key/value pairs, and only the VAR key
				// is used.
				Hashtable<String, String> vTable = UIFunInputStructure.buildParamVarsList(vWaitPar);

				String vVarToSave = vTable.get("VAR");
				if ((vVarToSave != null) && (!vVarToSave.equalsIgnoreCase(""))) {
					// A response of *NONE, in any case, leaves the variable untouched. A missing
					// or empty VAR means nothing is saved.
					if (!"*NONE".equalsIgnoreCase(vResponse)) {
						if (MainApplication.DEBUG) {
							LogManager.logSYSOUT("Chiuso evento "
									+ aFinishedEvent.getClass().getName()
									+ ". Setto la variabile in MainGuiFrame: " + vVarToSave + "= " + vResponse);
						}
						UIVariableManager.setVarValue(vVarToSave, vResponse);
					}
				}
			}
		}
	}

	/**
	 * Notifica la fine dell'evento a tutti i listener registrati
	 * @param aGuiEvent
	 */
	public static void notifyFinishedGuiEvent(GenericGuiEvent aGuiEvent) {
		if (aGuiEvent == null) {
			return;
		}

		//Handle degli altri platform che sono in ascolto per la fine dell'evento:
		for (int vI = 0; vI < aGuiEvent.getGuiEventFinishedListenerList().size(); vI++) {
			GuiEventFinishedListener vEvtFinishListener = (GuiEventFinishedListener) aGuiEvent.getGuiEventFinishedListenerList().get(vI);
			vEvtFinishListener.onFinishedGuiEvent(aGuiEvent, aGuiEvent.getOriginatedResult());
		}
	}

	/**
	 * Se è registrata una finestra modale, le riporta il focus
	 */
	@Override
	public void windowGainedFocus(WindowEvent aE) {
		// While a modal frame code is set, every focus gain by this frame hands focus back to that
		// window; setting the code to null stops this.
		if (iModalFrameCode != null) {
			DelphiFunctions.forceWindowFocus(iModalFrameCode);
		}
	}

	@Override
	public void windowLostFocus(WindowEvent aE) {
	}

	/**
	 * Aggiunge la voce di menu alla lista delle voci registrate
	 * @param	aLoocupMenuItem 	Elemento da aggiungere nella lista
	 */
	public void registerLoocupMenuItem(UILoocupMenuItem aLoocupMenuItem) {
		iLoocupMenuItemList.addElement(aLoocupMenuItem);
	}

	/**
	 * Scollega questo frame da tutte le voci di menu registrate
	 */
	private void unregisterLoocupMenuItem() {
		for (int vI = 0; vI < iLoocupMenuItemList.size(); vI++) {
			// Registered items are detached but stay in the list.
			iLoocupMenuItemList.elementAt(vI).unregisterMainGuiFrame();
		}
	}

	/**
	 * Delega la chiusura automatica al pannello attivo
	 */
	@Override
	public void onAutoClose() {
		getActivePanel().onAutoClose();
	}

	/**
	 * Aggiorna lo stato del pannello attivo, se presente
	 */
	@Override
	public void updateStatus(String aText) {
		AbstractModulePanel vPanel = getActivePanel();
		if (vPanel != null) {
			vPanel.updateStatus(aText);
		}
	}

	public static void setSmeuiCltVersion(String aValue) {
		SMEUICLT_VERSION = aValue;
		// The version is kept both in the static field and in the variable LO.CLIEMU;
		// getSmeuiCltVersion reads the variable, not the field.
		UIVariableManager.setVarValue("LO.CLIEMU", MainGuiFrame.SMEUICLT_VERSION);
	}

	public static void setSmetrayVersion(String aValue) {
		SMETRAY_VERSION = aValue;
		// The same applies here with LO.CLISCH; getSmetrayVersion reads the variable.
		UIVariableManager.setVarValue("LO.CLISCH", MainGuiFrame.SMETRAY_VERSION);
	}

	/**
	 * Setta la variabile LO.CLIBAS con la versione del modulo JAVA attualmete in uso
	 */
	public static void setJavaModuleVersion(String aValue) {
		UIVariableManager.setVarValue("LO.CLIBAS", MainGuiFrame_AboutBox.getJavaModuleVersion());
	}

	/**
	 * Ritorna la versione di SMEUICLT attualmente in uso
	 */
	public static String getSmeuiCltVersion() {
		return UIVariableManager.getVarValue("LO.CLIEMU");
	}

	/**
	 * Ritorna la versione di SMETRAY attualmente in uso
	 */
	public static String getSmetrayVersion() {
		return UIVariableManager.getVarValue("LO.CLISCH");
	}

	/**
	 * Ritorna la versione del modulo JAVA attualmente in uso
	 */
	public static String getJavaModuleVersion() {
		return UIVariableManager.getVarValue("LO.CLIBAS");
	}

	/**
	 * Gestisce la perdita della connessione in base alla modalità di esecuzione
	 */
	public static void notifyConnectionLost() {
		// Modes are checked in this order and the first true flag wins. Only the batch and default
		// cases end the process; client and server request a function instead.
		if (MainApplication.WEBAPP) {
			LogManager.warn(LogManager.LOGGER.ALL, "MainGuiFrame.notifyConnectionLost(): stay alive for WebApp issue.");
		} else if (MainApplication.CLIENT) {
			LogManager.warn(LogManager.LOGGER.ALL, "CLIENT MODE - MainGuiFrame.notifyConnectionLost() - required function: F(INT;BC_CLIENT;EVT.ASLOST)");
			getFramePrincipale().guiActionRequested("F(INT;BC_CLIENT;EVT.ASLOST)");
		} else if (MainApplication.SERVER) {
			LogManager.warn(LogManager.LOGGER.ALL, "SERVER MODE - MainGuiFrame.notifyConnectionLost() - required function: F(INT;BC_SERVER;EVT.ASLOST) 1(;;SERVER)");
			getFramePrincipale().guiActionRequested("F(INT;BC_SERVER;EVT.ASLOST) 1(;;SERVER)");
		} else if (MainApplication.BATCH) {
			LogManager.warn(LogManager.LOGGER.ALL, "BATCH MODE - MainGuiFrame.notifyConnectionLost(): Loocup will close.");
			SessionManager.getInstance().manageSystemExit(-1);
		} else {
			LogManager.warn(LogManager.LOGGER.ALL, "MainGuiFrame.notifyConnectionLost(): Loocup will close.");
			// The message is skipped when messages are disabled, but the exit still happens.
			if (!MainApplication.isMessagesDisabled()) {
				JOptionPane.showMessageDialog(
						getFramePrincipale(),
						"AS400 connection lost",
						"Fatal error",
						JOptionPane.ERROR_MESSAGE);
			}
			SessionManager.getInstance().manageSystemExit(-1);
		}
	}

	/**
	 * Attiva il dialog di attesa generico, creandolo se manca o se appartiene a un altro frame
	 * @param aFrame
	 */
	public static void activateWaitDialog(Frame aFrame) {
		// A JDialog's owner is fixed when it is built, so the one shared dialog is rebuilt
		// whenever a different frame asks for it; the old instance is simply replaced.
		if (WAIT_DIALOG == null || WAIT_DIALOG.getParent() != aFrame) {
			WAIT_DIALOG = new JDialog(aFrame, "Waiting...", false);
			WAIT_DIALOG.getContentPane().setLayout(new BorderLayout());
			JProgressBar vProgressBar = new JProgressBar();
			vProgressBar.setIndeterminate(true);
			vProgressBar.setStringPainted(false);
			WAIT_DIALOG.getContentPane().add(vProgressBar, BorderLayout.CENTER);
			FrameUtilites.centraFinestra(WAIT_DIALOG, 300, 50);
			FrameUtilites.alwaysOnTop(WAIT_DIALOG, true);
		}
		WAIT_DIALOG.setVisible(true);
		// Every activation counts, even when the dialog was already visible, so nested callers
		// each need their own deactivation.
		WAIT_DIALOG_ACTIVATION_COUNTER++;
	}

	/**
	 * Indica se il dialog di attesa è attivo
	 * @return
	 */
	public static boolean isActiveWaitDialog() {
		// This reports visibility only and ignores the activation counter.
		return (WAIT_DIALOG != null && WAIT_DIALOG.isVisible());
	}

	/**
	 * Disattiva il dialog di attesa generico nel modulo
	 */
	public static void deactivateWaitDialog() {
		if (isActiveWaitDialog()) {
			WAIT_DIALOG.setVisible(false);
		}
		// The counter drops whether or not the dialog was visible, and a single call hides the
		// dialog even while other activations are still counted.
		WAIT_DIALOG_ACTIVATION_COUNTER--;
	}

	/**
	 * Disattiva completamente il dialog di attesa
	 * @param aFinalClosure
	 */
	public static void deactivateWaitDialog(boolean aFinalClosure) {
		if (aFinalClosure) {
			// Each deactivateWaitDialog() call lowers the counter by one, so this loop undoes
			// every outstanding activation; after three activateWaitDialog calls it runs three
			// times before the dialog is disposed.
			while (WAIT_DIALOG_ACTIVATION_COUNTER > 0) {
				deactivateWaitDialog();
			}
			if (WAIT_DIALOG != null) {
				WAIT_DIALOG.dispose();
			}
		} else {
			deactivateWaitDialog();
		}
	}

	/**
	 * @return the iLoocupConnectionManager
	 */
	public static LoocupConnectionManager getLoocupConnectionManager() {
		return iLoocupConnectionManager;
	}

	public static AS400Session getAS400Session() {
		return SessionManager.getInstance().getTransaction().getAs400Session();
	}

	public static UI5250MultiSessionManager get5250SessionManager() {
		return SessionManager.getInstance().getTransaction().getUi5250SessionManager();
	}

}
