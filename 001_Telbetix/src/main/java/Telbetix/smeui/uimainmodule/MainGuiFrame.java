/*
 * Main application window: it turns function strings and GUI events into module panels, popup
 * frames or requests to external modules, and keeps each window's opened modules on a stack.
 * Requests go from guiActionRequested to a SwingWorker that calls guiActionRequestedProc. That
 * method may open a popup frame, completes the function input and then dispatches on the event
 * subtype, usually ending in showPanel, which pushes the panel with the stack code
 * "frameCode-depth". Undo pops that stack and either shows the previous panel or closes the popup
 * and reactivates its father. Static fields hold state shared by all frames: the frame table keyed
 * by frame code, chronology, authorization masks and ports. The connecting constructor must run
 * before initialize(), which loads history, chronology and the first menu.
 */
package Telbetix.smeui.uimainmodule;

import Telbetix.smec_s.utility.LogManager;
import Telbetix.smec_s.utility.StringUtility;
import Telbetix.smec_s.utility.SystemUtils;
import Telbetix.smec_s.utility.autoclosingwindow.AutoCloseInterface;
import Telbetix.smec_s.utility.nativefun.DelphiFunctions;
import Telbetix.smeui.uicart.UICart;
import Telbetix.smeui.uicommand.UIButtonPanel;
import Telbetix.smeui.uicommand.UIHeaderPanel;
import Telbetix.smeui.uicommand.UILoocupButton;
import Telbetix.smeui.uicommand.UILoocupMenuBar;
import Telbetix.smeui.uicommand.UILoocupMenuItem;
import Telbetix.smeui.uicommand.UIPreferredPanel;
import Telbetix.smeui.uiform.UIDocGenerator;
import Telbetix.smeui.uiform.UIFormModule;
import Telbetix.smeui.uimainmodule.events.GuiEventFinishedListener;
import Telbetix.smeui.uimainmodule.events.GuiEventListener;
import Telbetix.smeui.uimainmodule.session.LoocupSession;
import Telbetix.smeui.uimainmodule.session.SessionManager;
import Telbetix.smeui.uiprogramcall.UIProgramCall;
import Telbetix.smeui.uiprogramcall.UIProgramCallListener;
import Telbetix.smeui.uiserverside.LoocupServerDispatcher;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagLayout;
import java.awt.event.WindowFocusListener;
import java.io.File;
import java.net.URL;
import java.util.EmptyStackException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Stack;
import java.util.Vector;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.ToolTipManager;

import org.dom4j.Document;
import org.dom4j.Element;
import Telbetix.smec_s.net.AbstractNetServer;
import Telbetix.smec_s.utility.ExtendedOptionPane;
import Telbetix.smec_s.utility.FileUtility;
import Telbetix.smec_s.utility.TelbetixIconUtility;
import Telbetix.smec_s.utility.SwingWorker;
import Telbetix.smec_s.utility.lang.LangManager;
import Telbetix.smeui.uicommon.uiexternalservices.UIExternalServersManager;
import Telbetix.smeui.uiflow.UIFlowService;
import Telbetix.smeui.uimainmodule.events.FunctionToGuiEventDecoder;
import Telbetix.smeui.uimainmodule.events.GenericGuiEvent;
import Telbetix.smeui.uimainmodule.externallistener.UIExternalListenersManager;
import Telbetix.smeui.uimainmodule.extmodules.UIExternalModule;
import Telbetix.smeui.uimainmodule.extmodules.UIExternalModulesManager;
import Telbetix.smeui.uimainmodule.uiexternalevents.EvtManager;
import Telbetix.smeui.uiobjectfield.UIObjectField;
import Telbetix.smeui.uitree.FileExplorer2Xml;
import Telbetix.smeui.uitree.UITreeModule;
import Telbetix.smeui.uiutilities.TelbetixImageUtility;
import Telbetix.smeui.uiutilities.UIFunctionDecoder;
import Telbetix.smeui.uiutilities.cache.UICacheUtility;
import java.util.GregorianCalendar;
import javax.swing.JOptionPane;
import Telbetix.smec_s.utility.CursorUtility;
import Telbetix.smec_s.utility.FrameUtilites;
import Telbetix.smec_s.utility.LogLoocup;
import Telbetix.smec_s.utility.thread.ThreadUtility;
import Telbetix.smeui.uichart.UIChartModule;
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
import Telbetix.smeui.uimainmodule.events.GraphEvent;
import Telbetix.smeui.uimainmodule.events.GridEvent;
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
import Telbetix.smeui.uimainmodule.variables.UIVariableManager;
import Telbetix.smeui.uimap.UIMapModule;
import Telbetix.smeui.uiparg30.UIG30Module;
import Telbetix.smeui.uireportmodule.UIReportGenerator;
import Telbetix.smeui.uireportmodule.UIReportModule;
import Telbetix.smeui.uireportmodule.UIReportViewerModule;
import Telbetix.smeui.uischeduler.UISchedulerModule;
import Telbetix.smeui.uisend.UISendModule;
import Telbetix.smeui.uiserverside.LoocupServerDispatcherException;
import Telbetix.smeui.uiserverside.nodes.UILoocupClient;
import Telbetix.smeui.uispc.UISPCModule;
import Telbetix.smeui.uisystem.UINavigatorSystemModule;
import Telbetix.smeui.uitable.UITabellaTablePanel;
import Telbetix.smeui.uitelnet5250.UITelnet5250Module;
import Telbetix.smeui.uiutilities.UIXmlUtilities;
import Telbetix.smeui.uiworkflow.UIWorkflowDesignModule;
import java.awt.Dimension;
import java.awt.Frame;
import java.util.ArrayList;
import javax.swing.SwingUtilities;
import Telbetix.smec_s.utility.GarbageUtility;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.List;
import Telbetix.smec_s.net.as400.AS400NetServer;
import Telbetix.smec_s.utility.TelbetixUtility;
import Telbetix.smeui.uibasemodule.UIBaseModule;
import Telbetix.smeui.uimainmodule.events.ComEvent;
import Telbetix.smeui.uimainmodule.variables.UIVariable;
import Telbetix.smeui.uiobjectselection.UITelbetixObjectSearch;
import org.dom4j.DocumentHelper;
import Telbetix.smec_s.utility.FileOpener;
import Telbetix.smec_s.utility.FilteredFileChooser;
import Telbetix.smeui.uimainmodule.internalappserver.InternalAppServerManager;
import Telbetix.smeui.uitree.chrontree.UIChronologyPanel;
import java.io.IOException;
import java.util.Locale;
import java.util.StringTokenizer;
import javax.swing.JFileChooser;
import javax.swing.UIManager;
import org.dom4j.io.SAXReader;
import Telbetix.smec_s.businnesObj.oggetti.Oggetto;
import Telbetix.smeui.uiobjectfield.UIObjectSelectorExtended;
import Telbetix.smeui.uiserverside.businesscontinuity.BCSingletonManager;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.KeyStroke;
import javax.swing.border.EtchedBorder;
import Telbetix.smeui.uidisplay.UI5250MultiSessionManager;
import java.awt.Window;
import javax.swing.JProgressBar;

/**
 * Each instance plays several listener roles at once. Panels send it requests as a
 * GuiEventListener. As a GuiEventFinishedListener it stores an event's answer into the variable
 * named by the wait parameter. As a WindowFocusListener it sends focus on to a registered modal
 * window, and as an AutoCloseInterface it hands automatic closing to the active panel.
 */
public class MainGuiFrame extends JFrame implements GuiEventListener, UIProgramCallListener, GuiEventFinishedListener, WindowFocusListener, AutoCloseInterface
{

	private static final long serialVersionUID = 1L;


	// Percorso del file di configurazione dell'applicazione
	private static final String CONFIG_FILE_PATH				= SystemUtils.USER_DIR+SystemUtils.FILE_SEPARATOR+"LOOCUP_SET"+SystemUtils.FILE_SEPARATOR+
																  "CFG"+SystemUtils.FILE_SEPARATOR+"application.xml" ;

	// Cartella della cronologia
	public static final String CHRONOLOGY_PATH	 				= SystemUtils.USER_DIR+SystemUtils.FILE_SEPARATOR+"LOOCUP_DAT"+SystemUtils.FILE_SEPARATOR+
															      "CHR"+SystemUtils.FILE_SEPARATOR;

	/**
	 * Key of this frame in OPENED_FRAMES and prefix of every stack code registered here. The first
	 * frame gets "0", which getFramePrincipale looks up.
	 */
	String iFrameCode = null;

	public static final String LOG_CODE="CLOG";
	public static final String LOG_INFO = "CINFO";

    /**
     * The panel currently shown, or an ExtRequestMirrorPanel standing in for an external request.
     * getActivePanel hides it and returns null whenever the module stack is empty.
     */
    AbstractModulePanel iActivePanel = null;
    /**
     * Top element is the module currently shown. registerNewModule pushes, while undo and
     * refreshActivePanel pop; manageEnvironmentSwitch replaces the whole stack.
     */
    Stack<UIStackableObject> iOpenedModules = new Stack<UIStackableObject>();

    public boolean DEBUG = MainApplication.DEBUG;
	/**
	 * One wait dialog shared by all frames. activateWaitDialog rebuilds it when the requested
	 * owner frame differs from its current parent.
	 */
	private static JDialog WAIT_DIALOG = null;

	private static LoocupConnectionManager iLoocupConnectionManager;

	/**
	 * Incremented on each activation and decremented on each deactivation.
	 * deactivateWaitDialog(true) keeps deactivating until it is no longer positive.
	 */
	private static int WAIT_DIALOG_ACTIVATION_COUNTER = 0;

	/**
	 * Wait threads sleep one second per loop, so this allows about 30 seconds for a helper module
	 * to report ready before exit is called with a restart question.
	 */
	private static int MODULE_TEST_LOOP_LIMIT = 30;
	/**
	 * Parsed from CONFIG_FILE_PATH by initConfiguration; stays null if the file cannot be read.
	 */
	public static Document CONFIG_DOCUMENT = null;
	/**
	 * Loaded by loadChronology during initialize(). updateChronology appends to it and
	 * saveChronology writes it out on exit, so it must be loaded before any event is recorded.
	 */
	public static Document CHRONOLOGY_DOCUMENT = null;
	public static Document FILES_STRUCT_DOCUMENT = null;

	public static boolean OBJECT_FIELD_HISTORY_PERSISTENT = true;

	public static boolean[] EXTERNAL_DINAMIC_MODULE_READY = null;

	public static  LoocupServerDispatcher SERVER_DISPATCHER = new LoocupServerDispatcher();

	/**
	 * notifyExternalModuleInitialization compares the reported module type with SMEUICTL_PORT and
	 * SMETRAY_PORT, so these ports also serve as module identifiers.
	 */
	public static int JAVA_PORT 		= 0;
	public static int SMETRAY_PORT 		= 0;
	public static int SMEUICTL_PORT 	= 0;
	/**
	 * Used only when MainApplication.START_APP_SERVER is set, together with PROVIDER_PROTOCOL, to
	 * configure the internal application server in startExternalServers.
	 */
	public static int HTTP_PORT			= 9090;// Porta di default

	public static String PROVIDER_PROTOCOL = "HTTPS";

	public static int[] EXTERNAL_PORT = null;

	/**
	 * Each mask is a 10x10 digit matrix produced by getAuthMatrixFromString from a 100-character
	 * setup value in loadFirstMenuForEnvironment; the default is all ones.
	 */
	public static int[][] AUTH_MASK_MNUBAR = null;
	public static int[][] AUTH_MASK_POPUP = null;
	public static int[][] AUTH_MASK_BUTBAR = null;

	/**
	 * AUTH_UPFUN gates objectSelection and AUTH_CMDLINE gates toggleShortPanel. Both become true
	 * only when the setup value equals "SI", ignoring case.
	 */
	public static boolean AUTH_UPFUN = true;
	public static boolean AUTH_CMDLINE = true;

	public static String SMEUICLT_VERSION = null;
	public static String SMETRAY_VERSION = null;

	/**
	 * Shared by all frames. The connecting constructor replaces it with an empty table, and
	 * manageEnvironmentSwitch does the same. The popup constructor only adds to it.
	 */
	private static Hashtable<String,MainGuiFrame> OPENED_FRAMES = null;

	public final static String ECCEZIONE_AMBIENTE_NULLO = "Ambiente nullo";
	/**
	 * When true, every non-internal event received by frame "0" is forced to open in a popup. The
	 * *CONSOLE variable set to "1" also switches it on during startup.
	 */
	public static boolean WITH_CONSOLE = MainApplication.DEBUG;

	/**
	 * LOOCUP_INITIALIZED is set partway through loadFirstMenuForEnvironment and LOOCUP_STARTED at
	 * its very end; the two EXT_ flags are set by startExternalServers.
	 */
	public static boolean LOOCUP_INITIALIZED = false;
	public static boolean LOOCUP_STARTED = false;
	public static boolean EXT_SERVERS_INITIALIZED = false;
	public static boolean EXT_LISTENERS_INITIALIZED = false;

	// Documentazione
	public static URL DOC_INTRO_URL;
	public static URL DOC_USER_BEGIN_URL;
	public static URL DOC_USER_ADV_URL;
	public static URL DOC_SITO_URL;

	public static UIConsoleDialog CONSOLE_DIALOG = null;

	/**
	 * Frame that last showed a Telnet5250Event. Later Telnet5250Events reuse it by re-showing its
	 * last panel instead of building a new module.
	 */
	public static MainGuiFrame TELNET_5250_FRAME	= null;

	/**
	 * Placed on the west side of the header by showPanel. It is created by the popup constructor,
	 * or by the main constructor only when a connection was requested.
	 */
	public UIEnviromentPanel iEnviromentPanel	= null;

	/**
	 * Set when a ProgramCallEvent is executed; isActiveProgramCall only checks it for null.
	 */
	private UIProgramCall iActiveCall = null;

	/**
	 * Toggled by Shift+F9 through toggleShortPanel; starts hidden.
	 */
	private boolean iShortPathPanelVisible = false;

  JPanel contentPane;
  BorderLayout borderLayout1 = new BorderLayout();
  /**
   * Double-buffered container that showPanel empties and refills: preferred panel west, module
   * centre, header north, buttons south. The ESC and Shift+F9 bindings are also registered on it.
   */
  JPanel iInternalPane = new JPanel(true);
  BorderLayout borderLayout2 = new BorderLayout();
  protected File iSelectedFile = null;

  protected JPanel iHeaderContainerPanel = new JPanel(new BorderLayout(), true);
  protected UIHeaderPanel iHeaderPanel;
  protected UIButtonPanel iButtonPanel;
  UILoocupMenuBar iLoocupMenuBar = null;

  JPanel iStatusBarPanel = new JPanel();
  JLabel iStatusBarLabel = new JLabel();
  JLabel iPopupBarLabel = new JLabel();
  JLabel iTitleBarLabel = new JLabel();
  GridBagLayout gridBagLayout1 = new GridBagLayout();

  /**
   * True only for frames built by the popup constructor. Undo closes such a frame when its last
   * module is popped, and the window close button runs F12 on it instead of exiting.
   */
  private boolean iPopWindows = false;

  /**
   * iFrameTitle is the text built by buildAndSetTitle. iConfiguredTitle keeps the unresolved
   * *TITFIN template, which showPanel resolves again on every panel change.
   */
  String iFrameTitle = null;
  String iConfiguredTitle = null;

  /**
   * Frame that asked for this popup. Undo returns to it, or to frame "0" when it is null or its
   * stack is empty.
   */
  MainGuiFrame iFather;

  /**
   * Start folder of the file chooser in loadModuleFromXMLFile; replaced by the parent of each
   * chosen file.
   */
  String iLastSelectedDir = "LOOCUP_XML/";

  //gestione preferenze
  UIPreferredPanel iPreferredPane = null;

  // Codice del modulo richiedente, per un frame "provider di finestre modali"
  private String iRequesterModuleCode = null;
  /**
   * Stack code of the module most recently popped by undo.
   */
  private String iUndoPreviousModuleCode;
  /**
   * Top module at the moment undo ran. At the end of guiActionRequestedProc, its event's finished
   * listeners receive the undo response.
   */
  private UIStackableObject iModuleBeforeUndo;
  private JPanel iTelbetixLogoPanel;
  /**
   * Window identifier passed to forceWindowFocus whenever this frame gains focus, so the focus
   * jumps back to the open modal. Child requests set it and undo clears it.
   */
  private String iModalFrameCode;


  // Costruttore di frame vuoto
  public MainGuiFrame()
  {
	// Passing only nulls skips the connection step in the main constructor, though configuration,
	// frame registration and layout still run.
	this(null, null, null, null);
  }

  /** Costruttore del frame principale: se e' passato almeno uno dei parametri
   * viene aperta la connessione della sessione corrente.
   *
   * @param aSystem
   * @param aUser
   * @param aPassword
   * @param aEnvironment
   */
  public MainGuiFrame(String aSystem, String aUser, String aPassword, String aEnvironment)
  {
	// Setup order matters: configuration is read first, then the frame table is reset, the
	// optional connection is made, logging and styles are set up, the layout is built, and the
	// frame is registered last.
	addWindowFocusListener(this);

	// Enabling window events and disabling the default close means a close click reaches
	// processWindowEvent, which decides between exit and an F12 on a popup.
	enableEvents(AWTEvent.WINDOW_EVENT_MASK);
	setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);

	LogManager.logStartup("TIM", "EVTENB", "Abilitato eventi", "");

	initConfiguration();
	LogManager.logStartup("TIM", "INICONF", "Eseguito metodo initConfiguration()", "");

	// Inizializzo la tabella dei frame aperti
	OPENED_FRAMES = new Hashtable<String,MainGuiFrame>();

	// Allunga la durata di apparizione dei tooltip (delay in ms per la loro scomparsa)
	ToolTipManager vToolTipMan = ToolTipManager.sharedInstance();
	// Tooltips stay visible for 100000 ms, that is 100 seconds. The setting is global to the Swing
	// ToolTipManager.
	vToolTipMan.setDismissDelay(100000);

	// Connessione solo se e' stato passato almeno uno dei parametri
	if (aSystem!=null || aUser!=null || aPassword!=null || aEnvironment!=null)
	{
		LogManager.logStartup("TIM", "AS4REQ", "Richiesta connessione AS400", "");
		LoocupSession ls = SessionManager.getInstance().getTransaction();
		ls.connect(true);

		iEnviromentPanel = new UIEnviromentPanel(this);
		LogManager.logStartup("TIM", "AS4CON", "*** Connesso ad AS400", "");
	}

	// Runs whether or not a connection was made, so it also decides the log levels for frames that
	// never connect.
	postConnectInit();
    LogManager.logStartup("TIM", "POSTCON", " Eseguito metodo postConnectInit()", "");

	try
	{
		// A layout failure is only logged and construction goes on, so the frame can exist with
		// partly built components.
		jbInit();
    }
	catch(Exception e)
	{
	  LogManager.error(e);
	}
	LogManager.logStartup("TIM", "JBINIT", "Eseguito metodo jbInit()", "");

	// Configuro l'azione del bottone di uscita.
	registerESCButton();
	registerF21Button();

	    // Placeholder shown until the first showPanel call, whose removeAll on iInternalPane
	    // discards it.
	    JPanel vTmpPanel = new JPanel(new BorderLayout());
	    JLabel vTmpLabel = new JLabel("Loading......");
		Font vFont = new Font("Dialog",Font.ITALIC,26);
		vTmpLabel.setFont(vFont);
		vTmpLabel.setHorizontalAlignment(JLabel.CENTER);
		vTmpPanel.add(vTmpLabel, BorderLayout.CENTER);
	    iInternalPane.add(vTmpPanel, BorderLayout.CENTER);

	iFrameCode = buildFrameCode();
	LogManager.logStartup("TIM", "BLDFRM", "Eseguito metodo buildFrameCode()", "");

	OPENED_FRAMES.put(iFrameCode, this);
  }

  /**
   * Sets debug log levels, starts the form module setup in the background, loads document styles,
   * and, when communication logging is on, writes connection data, environment variables and JVM
   * properties to the CINFO log.
   */
  private void postConnectInit()
  {
		// Salvo le informazioni della connessione
		LogManager.saveConnectionInfo(LogManager.CONN_INFO.START);

		// Attivo la modalita' debug se richiesta
		LogManager.setDebugMode(MainApplication.DEBUG || LogManager.isLogComEnabled());
		if (LogManager.isLogComEnabled())
			LogManager.setLogLevel(LogManager.LOGGER.QUE, LogManager.LEVEL.DEBUG);

		// Attivo le stampe Debug sui log (se siamo in modalita' debug o in
		// modalita' supercom
		if (MainApplication.DEBUG || LogManager.isLogComEnabled())
		{
			LogManager.setLogLevel(LogManager.LOGGER.BAS, LogManager.LEVEL.DEBUG);
			LogManager.setLogLevel(LogManager.LOGGER.INFO, LogManager.LEVEL.DEBUG);
		}

		// Inizializzo UIFormModule in un thread separato, se non disabilitato.
		if (!MainApplication.NO_UIFORM_INIT)
		{
			// Form configuration runs on its own thread, so the constructor does not wait for it;
			// MainApplication.NO_UIFORM_INIT skips it entirely.
			Thread vUIFormInitThread = new Thread()
			{
				@Override
				public void run()
				{
					UIFormModule.initConfiguration();
					LogManager.logStartup("TIM", "FRMMOD", "Eseguita inzializzazione UIFormModule" , "");
				}
			};

			vUIFormInitThread.start();
		}

		// The base style element goes through retrieveFRMStyleSetup before being loaded, so its
		// result, not the bare base setup, is what UIDocGenerator receives.
		Element vStylesEl = UIDocGenerator.getStyleSetupElement(null);
		vStylesEl = UIDocGenerator.retrieveFRMStyleSetup(vStylesEl);
		LogManager.logStartup("TIM", "FRMSTY", "Eseguita lettura stili UIFormModule" , "");
		UIDocGenerator.loadDocumentStyleSetup(vStylesEl);
		LogManager.logStartup("TIM", "DOCSTY", "Eseguita lettura stili UIDocGenerator" , "");

		if (LogManager.isLogComEnabled())
		{
			LogManager.log(LOG_INFO, "MainGuiFrame.postConnectInit : INFO CONNESSIONE ");
			LogManager.log(LOG_INFO, "AS400                         " + getSystem());
			LogManager.log(LOG_INFO, "USER                          " + getUser());
			LogManager.log(LOG_INFO, "ENV                           " + getDescAmbiente());
			LogManager.log(LOG_INFO, "CodConnessione                " + getCodiceConnessione());
			LogManager.log(LOG_INFO, "SessionId                     " + getSessionID());
			LogManager.log(LOG_INFO, "LOOCUP_VERSION                " + MainGuiFrame_AboutBox.getJavaModuleVersion());
			//aggiungo anche le variabili di ambiente e le proprieta' della java virtual machine
			Map vEnvMap = System.getenv();
			Set set = vEnvMap.keySet();
			for (Iterator iterator = set.iterator(); iterator.hasNext();) {
	    		 String key = (String)iterator.next();
	    		 LogManager.log(LOG_INFO, StringUtility.toSizedString(key,30,true) + (String)vEnvMap.get(key));
			}

			Properties prop = System.getProperties();
			Enumeration vKeys = prop.keys();
			while(vKeys.hasMoreElements()) {
				String key = (String)vKeys.nextElement();
				LogManager.log(LOG_INFO, StringUtility.toSizedString(key,30,true) + prop.getProperty(key));
			}

			LogManager.logStartup("DBG", "ENVINFO", "Lettura informazioni connessione, ambiente e java" , "");
		}
  }

  /**
   * These static accessors all go through SessionManager.getInstance().getTransaction(). Worker
   * threads reach the right session because guiActionRequested opens the caller's transaction
   * around them.
   */
  public static String getUser()
  {
	return SessionManager.getInstance().getTransaction().getUser();
  }
  public static String getSystem()
  {
	  return SessionManager.getInstance().getTransaction().getServer();
  }
  public static String getPassword()
  {
	  return SessionManager.getInstance().getTransaction().getPassword();
  }
  public static void setSystem(String string)
  {
	  SessionManager.getInstance().getTransaction().setServer(string);
  }
  public static void setUser(String string)
  {
	  SessionManager.getInstance().getTransaction().setUser(string);
  }
  public static void setPassword(String string)
  {
	  SessionManager.getInstance().getTransaction().setPassword(string);
  }

  /**
   * Costruttore per un frame che rappresenti il provider di un MODALE
   * di una qualunque istanza di un modulo gia' generato.
   * @param aFather
   */
  public MainGuiFrame(MainGuiFrame aFather)
  {
	  addWindowFocusListener(this);

	// Riferimento frame "provider di modale"
	iFather = aFather;

	try
	{
	  // The requester is the module on top of the father's stack. If that stack is empty the code
	  // falls back to "0-1", the code of the first module in frame "0".
	  iRequesterModuleCode = aFather.getLastModuleInStack().getStackCode();
	}
	catch (EmptyStackException exc)
	{
	  	if (MainApplication.DEBUG)
	  	{
			LogManager.warn(LogManager.LOGGER.ALL, "constructor MainGuiFrame(MainGuiFrame aFather) - Warning: Cannot find requester code for new MainGuiFrame.", exc);
	  	}
	  	else
	  	{
	  		LogManager.warn(LogManager.LOGGER.ALL, "constructor MainGuiFrame(MainGuiFrame aFather) - Warning: Cannot find requester code for new MainGuiFrame.");
	  	}
	  iRequesterModuleCode = "0-1";
	}

	// Marks this frame as a popup, which changes how undo and the close button behave.
	iPopWindows = true;// finestra modale

	// Abilito gli eventi della finestra
	enableEvents(AWTEvent.WINDOW_EVENT_MASK);
	setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);

	// Allunga la durata di apparizione dei tooltip (delay in ms per la loro scomparsa)
	ToolTipManager vToolTipMan = ToolTipManager.sharedInstance();
	vToolTipMan.setDismissDelay(100000);

	try
	{
	  jbInit();
	}
	catch(Exception e)
	{
	  LogManager.error(e);
	}
	registerESCButton();
	registerF21Button();
	// Every popup gets its own environment panel, because showPanel adds iEnviromentPanel to this
	// frame's header.
	iEnviromentPanel = new UIEnviromentPanel(this);
	// Fills iFrameTitle, which showPanel later combines with the session and stack codes to set
	// the window title.
	buildAndSetTitle();

	iFrameCode = buildFrameCode();
	// Registration happens last, so a code picked by buildFrameCode cannot be taken by another
	// frame in between within this constructor.
	OPENED_FRAMES.put(iFrameCode, this);

  }

  public static void setMainSetupElement( Element aEl )
  {
	 SessionManager.getInstance().getTransaction().setMainSetupElement(aEl);
  }
  public static Element getMainSetupElement()
  {
	return SessionManager.getInstance().getTransaction().getMainSetupElement();
  }
  public static boolean hasMultipleEnvironment()
  {
	return  SessionManager.getInstance().getTransaction().hasMultipleEnvironment();
  }

  /**
   * Filters both cart trees again with the current function and object carts from UICart. Nothing
   * happens before the preferred pane exists.
   */
  public void reloadCartsPanel()
  {
	  if (iPreferredPane != null)
	  {
		//prima parte carrello - funzioni
		iPreferredPane.iPreferredPanel.filterTreeContent(UICart.getFunctionsAsXmlDoc().getRootElement());
		//seconda parte carrello - oggetti
		iPreferredPane.iObjectCartPanel.filterTreeContent(UICart.getObjectsAsXmlDoc().getRootElement());
	  }
  }

  /**
   * Reloads the chronology tree of the preferred pane, if both the pane and its chronology panel
   * exist.
   */
  public void reloadChronology()
  {
	  if (iPreferredPane != null && iPreferredPane.iChronPanel != null)
	  {
		//Cronologia
		iPreferredPane.iChronPanel.filterTreeContent();
	  }
  }

  /**
   * Flips the panel's flag first, then setHelpPanelVisible recolours the F24 button to match.
   */
  public void toggleHelpPanelVisible(AbstractModulePanel aPanel)
  {
	  aPanel.iIsHelpPanelVisible = !aPanel.iIsHelpPanelVisible;
	  setHelpPanelVisible(aPanel);
  }

  public void togglePreferredPanelVisible(AbstractModulePanel aPanel)
  {
	  aPanel.iIsPreferredPanelVisible = !aPanel.iIsPreferredPanelVisible;
	  setPreferredPanelVisible(aPanel);
  }

  /**
   * The F20 button turns yellow while the header is hidden. The normal colour is taken from a
   * freshly created JButton, so it follows the current look and feel.
   */
  public void setHeaderPanelVisible(AbstractModulePanel aPanel)
  {
	  if (aPanel != null)
	  {
		  boolean vVisible = aPanel.isHeaderPanelVisible();
		  aPanel.setHeaderPanelVisible(vVisible);
		  if (iButtonPanel != null)
		  {
			UILoocupButton vButton = iButtonPanel.getFixedButton(AbstractModulePanel.F20_KEY);
			if (vButton != null)
			{
				if (!vVisible)
					vButton.setBackground(Color.yellow);
				else
					vButton.setBackground(new JButton().getBackground());
			}
		  }
	  }
  }

  /**
   * Yellow on F22 means the preferred panel is hidden. The final call needs iPreferredPane, which
   * showPanel sets before calling this method.
   */
  public void setPreferredPanelVisible(AbstractModulePanel aPanel)
  {
	  if (iButtonPanel != null)
	  {
		  UILoocupButton vButton = iButtonPanel.getFixedButton(AbstractModulePanel.F22_KEY);
		  if (vButton != null)
		  {
			  if (!aPanel.isPreferredVisible())
				  vButton.setBackground(Color.yellow);
			  else
				  vButton.setBackground(new JButton().getBackground());
		  }
	  }
	  iPreferredPane.setVisible(aPanel.isPreferredVisible());
  }

  /**
   * Only the F24 button colour changes here; the help panel itself is shown or hidden by the panel
   * according to its own flag.
   */
  public void setHelpPanelVisible(AbstractModulePanel aPanel)
  {
	  if (iButtonPanel != null)
	  {
		  UILoocupButton vButton = iButtonPanel.getFixedButton(AbstractModulePanel.F24_KEY);
		  if (vButton != null)
		  {
			  if (!aPanel.isHelpVisible())
				  vButton.setBackground(Color.yellow);
			  else
				  vButton.setBackground(new JButton().getBackground());
		  }
	  }
 }

  /**
   * Forces native focus by matching the window title, so the title must already be set when the
   * frame is made visible.
   */
  public void setVisible(boolean aState)
  {
	  super.setVisible(aState);
	  if (aState)
	  {
		  //forza e recupera il focus manualmente
		  DelphiFunctions.forceWindowFocus(getTitle());
	  }
  }

	public String toString()
	{
		return "Finestra " + iFrameCode;
	}

	/**
	 * Created on first use with only the frame; showPanel builds a new bar bound to the active
	 * panel each time it runs.
	 */
	public UILoocupMenuBar getLoocupMenuBar()
	{
		if( iLoocupMenuBar == null)
		{
			iLoocupMenuBar = new UILoocupMenuBar( this );
		}
		return iLoocupMenuBar;
	}

	/**
	 * Menu items that keep a reference to this frame; reactivate unregisters them before the frame
	 * is disposed.
	 */
	private Vector<UILoocupMenuItem> iLoocupMenuItemList = new Vector<UILoocupMenuItem>();

	public JCheckBoxMenuItem getDebugMenuItem()
	{
		return iLoocupMenuBar.getDebugMenuItem();
	}

	public void setFrameCode( String fc )
	{
		iFrameCode = fc;
	}


	/**
	 * Maps display labels to application folders, including the session temporary folder and a
	 * user-home folder, and stores the tree built by FileExplorer2Xml in FILES_STRUCT_DOCUMENT.
	 */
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
		vDirTable.put("Files temporanei", FileUtility.getLoocupTempFolder(getSessionID()).getAbsolutePath());
		vDirTable.put("Files di lavoro", "." + File.separator + "LOOCUP_WRK");
		vDirTable.put("Files Xml", "." + File.separator + "LOOCUP_XML");
		vDirTable.put("Directory utente", System.getProperty("user.home") + File.separator + "Dati applicazioni" + File.separator + "Loocup");
		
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
		for (i = 0; OPENED_FRAMES.containsKey("" + i); i++);
		return i + "";
	}
	
	
	/**
	 * Works only when AUTH_CMDLINE is true. Hiding the line returns focus to the active panel,
	 * which getActivePanel reports as null when the stack is empty.
	 */
	public void toggleShortPanel() {
		if (AUTH_CMDLINE) {
			iShortPathPanelVisible = !iShortPathPanelVisible;
			getButtonPanel().getShortPathPanel().setVisible(iShortPathPanelVisible);
			repaint();
			if (!iShortPathPanelVisible)
				getActivePanel().requestFocus();
		}
	}
	
	public boolean isShortPathPanelVisible() {
		return iShortPathPanelVisible;
}

	
	/**
	 * Returns null on an empty stack even if iActivePanel still holds an old panel.
	 */
	public AbstractModulePanel getActivePanel() {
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
	 * Master connection code of the host session, or null without one; it appears in window titles
	 * and in the temporary folder name.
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
				vResponse = ExtendedOptionPane.showQuestionDialog(this, LangManager.getMessage("TIT.0034"), alternativeMessage == null ? LangManager.getMsgDef("MSG.0471", "Confermi la chiusura di Looc.Up?") : alternativeMessage, JOptionPane.YES_NO_OPTION, JOptionPane.NO_OPTION);
				if (vResponse == JOptionPane.NO_OPTION)
					return;
				// On a restart request a function is sent to the main frame before shutdown
				// continues; any failure there is ignored.
				if (aRestart)
					try { getFramePrincipale().guiActionRequested("F(INT;JA_00_10;SER.STS) 1(J1;MNU;SER.STS)"); } catch (Exception exc) {  }
			}
			LogManager.log(LogManager.LOGGER.BAS, LogManager.T_INFO, "Exit requested.");
			
			//si controllano le sessioni su mainframe
			int vActive5250Sessions = get5250SessionManager().countActiveSessions();
			// Asked only for controlled exits. The wording differs for one session and for several
			// sessions, the count being passed into MSG.0011.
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
				// Without a controlled exit, or with nothing pending, the pending-event file is
				// deleted.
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
			
			UIExternalListenersManager.setDisableErrorMessage(true);
			UIExternalListenersManager.destroyAllListener(true);

			//cancellazione files di log piu' vecchi di una settimana
			LogManager.deleteOldLogFiles(LogManager.getLogBasePath(), 7);
			
			LogManager.logSYSOUT("Start of controlled shutdown procedure");
			
			LogManager.logSYSOUT("Notify close to AS/400....");
			if (LogManager.isLogComEnabled()) LogManager.log("CINFO", "MainGuiFrame.exit - 1 - Notify close to AS/400....");

			LogManager.logSYSOUT("Start disconnection...");
			if (LogManager.isLogComEnabled()) LogManager.log("CINFO", "MainGuiFrame.exit - 2 - Start disconnection....");
			AbstractNetServer.getInstance().disconnect(getCodiceConnessione(), true);
			if (LogManager.isLogComEnabled()) LogManager.log("CINFO", "MainGuiFrame.exit - 3 - Disconnessione conclusa.");

			if (CONSOLE_DIALOG != null)
				CONSOLE_DIALOG.dumpConsole();
					
			UICacheUtility.getInstance().destroy();
			
			LogManager.saveConnectionInfo(LogManager.CONN_INFO.STOP);
			// Normal end of the process with exit code 0, after the stop time has been recorded in
			// the connection info.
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
	 * Synchronized so that ready flags coming from several notifier threads are set one at a time.
	 * The type is compared with the two fixed ports first; anything else is looked up as an
	 * external module and ignored if unknown.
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

	/**
	 * Records an event in the chronology unless it is one of the listed technical event types, a
	 * variable set/get/delete, a COL CHG call, the filtered batch program, or a CFSER_02 call on
	 * object RE T-. Afterwards the chronology tree of frame "0"'s first module is reloaded when
	 * that module is a UITreeModule.
	 */
	private void updateChronology(GenericGuiEvent aEvt) {
		UIFunInputStructure vFunInputStructure = aEvt.getFunInputStructure();
		String vEventType = aEvt.getEventType();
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
		// Without a function input, both the entry text and the exec string fall back to the
		// current time in milliseconds.
		String vExec = "" + GregorianCalendar.getInstance().getTimeInMillis();
		String vText = vExec;
		if (vFunInputStructure != null) {
			vExec = vFunInputStructure.toString();
			vText = vFunInputStructure.getDescrizione();
		}
		updateChronology(vText, vExec);
		Hashtable<String, MainGuiFrame> vFrameVect = MainGuiFrame.getOpenedFramesList();
		if (vFrameVect != null) {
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
		// Position 1 is the centre label of the status bar.
		setTextStatusBarLabel(aString, 1);
	}
	
	@Override
	public void guiActionRequested(GenericGuiEvent evt){
		// Requests from panels always go through the asynchronous path and open a new module.
		guiActionRequested(evt, true);
	}

	/**
	 * A string that FunctionToGuiEventDecoder cannot decode produces an error dialog instead of an
	 * event.
	 */
	public void guiActionRequested(String aString) {
		FunctionToGuiEventDecoder vDecoder = new FunctionToGuiEventDecoder(this);
		GenericGuiEvent vEvt = vDecoder.getGuiEvent(aString);
		if (vEvt != null) {
			guiActionRequested(vEvt);
		} else {
			ExtendedOptionPane.showErrorDialog(this, LangManager.getMessage("MSG.0002"), LangManager.getMessage("MSG.0015", aString));
		}
	}
	
	/**
	 * Returns at once. The connection code is read on the caller's thread and reopened as the
	 * transaction on the worker thread, so the SessionManager lookups inside
	 * guiActionRequestedProc reach the same session, which is closed again afterwards.
	 */
	public void guiActionRequested(final GenericGuiEvent evt, boolean aNew) {
		final GenericGuiEvent vFinEvt = evt;
	    LoocupSession ls = SessionManager.getInstance().getTransaction();
	    final String vFinCodConn = ls != null ? ls.getCodiceConnessione() : null;
	    final boolean vFinNew = aNew;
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
		// A function naming a client is forwarded and never executed here. In CLIENT or SERVER
		// mode it goes to the node; otherwise a "SERVER." prefix goes through SERVER_DISPATCHER
		// with the argument 60, and any other client name is an error. In every case finished
		// listeners are notified.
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
		// Registers this frame as a finished listener, so onFinishedGuiEvent can save the answer
		// into the wait variable.
		evt.addGuiEventFinishedListener(this);
		boolean vHideCurrentFrame = false;
		// Chronology is skipped when the CHR.OFF variable is "1" and always in SERVER mode.
		if(!"1".equalsIgnoreCase(UIVariableManager.getVarValue("CHR.OFF")) && !MainApplication.SERVER) {
			updateChronology(evt);
		}

		// An existing emulator frame is reused: it takes this frame as father and re-shows its
		// last panel.
		if (evt instanceof Telnet5250Event && TELNET_5250_FRAME != null) {
			TELNET_5250_FRAME.setFather(this);
			TELNET_5250_FRAME.showLastPanelInStack(false);
			return;
		}
		MainGuiFrame vFrame = this;
		boolean vNewFrame = false;
		boolean vModalFrame = evt.getModal();
		UIStackableObject vRequesterModule = null;
		// The requester is this frame's top module. With an empty stack it stays null, and the
		// requester notification near the end is skipped.
		try{
			vRequesterModule = getOpenedModulesList().peek();
			evt.setRequesterCode(vRequesterModule.getStackCode());
		}catch(EmptyStackException exc){}

		// Per gli EvtEvent non viene impostato il cursore di attesa
		if(!(evt instanceof EvtEvent)) {
			CursorUtility.setWaitCursor(this);
		}

		// Flow and emulator events always get a popup, and so does every non-internal event on
		// frame "0" when the console mode is on.
		if (evt instanceof FlowEvent
				|| evt instanceof Telnet5250Event
				|| ((getFrameCode().equals("0") && WITH_CONSOLE && !(evt instanceof InternalEvent)))) {
				evt.setPopupRequested(true);
		}

		UIFunInputStructure vFunInpStr = evt.getFunInputStructure();

		// Preview shows the function preview dialog instead of running the event; error events are
		// never previewed.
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

			// The emulator must be ready first. If it is not, a thread shows a wait dialog and
			// polls once a second; once the loop limit is passed it calls exit with a restart
			// question, and when the flag turns true it repeats the request. The current request
			// is cancelled meanwhile.
			if (evt instanceof TelbeTixActionEvent){
				if (!MainApplication.TELNET5250_MODULE_READY) {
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

				// A null result from the session manager means the action failed. Its own message
				// is shown when it has one, otherwise a generic warning. On success this frame is
				// hidden at the end.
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
				// XML is read from the provider only when the event carries no static document; an
				// unreadable document stops the request.
				if (vXMLDocument == null) {
					String vXml = UIXmlProvider.readXml(this, vFunInpStr);
					vXMLDocument = UIXmlUtilities.buildDocumentFromXmlString(vXml);
				}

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
						int i = 1;
						ArrayList<Element> vElList = new ArrayList<Element>(vEsiti.elements("Messaggio"));
						for (Element vMessageElement : vElList) {
							if (vMessageElement.attributeValue("Name") == null){
								vMessageElement.addAttribute("Name", "" + i++);
							}
						}
						Document vRetDoc = UIXmlUtilities.buildDocumentFromXmlString(vEsiti.asXML());
						if (vRetDoc != null) {
							evt.setOriginatedResult(vRetDoc.asXML()); 
						}
					}
				}

				// A notify text makes the last panel of this frame show again with that text.
				if (StringUtility.isNotEmptyString(vFunInpStr.getNotify()))
					showLastPanelInStack(false,vFunInpStr.getNotify());
				
				notifyFinishedGuiEvent(evt);
				return;
			} else if (evt instanceof InternalEvent) {
				// Internal functions run through the XML provider. Their reply is stored as the
				// result, and vNewFrame is set so an external requester is told not to hide.
				String vOriginatedXml = UIXmlProvider.readXml(vFrame,vFunInpStr, vXMLDocument);
				evt.setOriginatedResult(vOriginatedXml);
				if (StringUtility.isNotEmptyString(vFunInpStr.getNotify()))
					showLastPanelInStack(false,vFunInpStr.getNotify());
				vNewFrame = true;
				notifyFinishedGuiEvent(evt);
			} else if (evt instanceof ErrorEvent) {
				// Error events show a message dialog and return before requester handling, since
				// nothing was opened.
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
				// The raw XML is shown in the XML debug viewer after the error dialog.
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

				// A document that cannot be parsed produces an explanatory message and cancels the
				// request, so no editor opens.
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
				// An HTML document is generated from the XML, and its complete output, parsed with
				// MainApplication.ENCODING, is sent to the SMETRAY module as a registered request.
				EditViewEvent vEvt = (EditViewEvent) evt;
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
				// The target port selects the module. SMETRAY gets the same wait-and-retry thread
				// as the emulator. Other ports are looked up among external modules: an unknown
				// port shows an error, and a module not yet ready is polled without a dialog
				// before the request is repeated on this frame.
				ExternalEvent vEvt = ((ExternalEvent) evt);
				int vExternalModulePort = vEvt.getExternalModulePort();
								
				UIExternalInvoker vExternalInvoker = null;
	
				// Ensures the target frame has a menu bar before the external invoker works on it.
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
				
				// An unregistered request counts as a new frame for the requester notification. A
				// successful registered request outside a popup hides this frame at the end, and a
				// failed one stops here.
				boolean vResult = false;
				try {
					vResult = vExternalInvoker.functionRequestManager(vFrame,vFunInpStr,vEvt.isRegistred(),vEvt);
					if (!vEvt.isRegistred()) {
						vNewFrame = true;
					}
				} catch (Exception exc) {
					LogManager.logSYSOUT("Exec error in vExternalInvoker.functionRequestManager()");
					LogManager.error(exc);
					vResult = false;
				}
	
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
				// Program GNT opens the scheduler. GND functions starting with *GNTTDIB, *GNTRIS
				// or *GNTTEST open UIGanttNew, and any other GND function opens the tree table;
				// other programs show nothing.
				GanttEvent vEvt = (GanttEvent) evt;
	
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
				// In IMG mode no panel is shown. The rendered image path is passed to a JA_00_05
				// LIS.RIC function, whose reply becomes the event result; a missing image puts the
				// text "null" into PATHFILE.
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
				// Same image path as the workflow module: the SPC chart is rendered to a file and
				// its path is returned through the LIS.RIC reply instead of opening the panel.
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
				// Program WEL builds the web module without placing it in the frame.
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
				// A dialog-style G30 module is added hidden, and the current frame is then hidden
				// at the end of the method.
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
				// Cubes run through work() rather than showPanel, and count as a new frame for the
				// requester notification.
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
				// Writes the function on the XML queue of this connection and session, then
				// returns before the requester handling and the cursor reset at the end.
				if (vFunInpStr != null) {
					UIXmlService vQueueService = new UIXmlService(vFunInpStr);
					vQueueService.writeOnXMLQueue(getCodiceConnessione(), getSessionID());
				}
				return;
			} else if (evt instanceof CloseEvent) {
				// The queue write and the early return happen only when a function input exists;
				// otherwise processing continues below.
				if (vFunInpStr != null) {
					UIXmlService vQueueService = new UIXmlService(vFunInpStr);
					vQueueService.writeOnXMLQueue(getCodiceConnessione(), getSessionID());
					return;
				}
			} else if (evt instanceof SystemEvent) {
				new UINavigatorSystemModule(vFrame, vFunInpStr);
				vNewFrame = true;
			} else if (evt instanceof ProgramCallEvent) {
				// Unlike the other ready checks, this one asks the user first: only the second
				// option starts the wait-and-retry thread, and any other answer cancels.
				if (!MainApplication.TELNET5250_MODULE_READY) {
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
				// Remembered so that later emulator events are redirected to this frame.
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
				// Clearing the requester skips the external-request notification for Evt events.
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
					// The report runs at once. Nothing is shown unless a generator exists, it
					// produced data, and the viewer is requested.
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
					vNewFrame = aNew;
				}
			} else if (evt instanceof FlowEvent) {
				// Flow events always arrive in a forced popup. The manager is shown as a new
				// module, this frame is hidden at the end, and the flow starts.
				UIFlowManager vFlowManager = new UIFlowManager(vFrame,vFunInpStr, vXMLDocument);
				vFlowManager.setGuiEvent((FlowEvent) evt);
				vFrame.showPanel(vFlowManager, true);
				vHideCurrentFrame = true;
				vFlowManager.startFlow();
			}
		}

		// Works out the stack code now in front of the user: after an undo that emptied the frame,
		// the father's top; else this frame's top; for an empty popup, the father's top; for the
		// empty main frame, its frame code. An empty stack anywhere gives "UNDEF".
		if (vRequesterModule != null && !(evt instanceof ErrorEvent) && !(evt instanceof XMLErrorEvent)) {
			String vObjType = vRequesterModule.getObjectType();
			String vNewFrameCode = null;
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
			// An external requester is told which code now holds the focus. The last argument is
			// true only when no new frame opened and the request is not an undo from module "0-1".
			// Modal openings also send "sessionID-newCode" to the requester.
			if (vObjType.equalsIgnoreCase("EXTERNAL_REQUEST")) {
				UIExternalInvoker vInvoker = null;
				UIExternalObjRequest vExtObjType = (UIExternalObjRequest) vRequesterModule;
				vInvoker = new UIExternalInvoker(vExtObjType.getExternalModulePort());
				String vRequesterStackCode = vRequesterModule.getStackCode();
				if (vNewFrame) {
					vInvoker.hideRequestManager(vFrame, vRequesterStackCode,vNewFrameCode, false);
					// Notifica dell'apertura in modale
					if (vModalFrame) {
						vInvoker.dialogNotifyManager(vRequesterStackCode, getSessionID() + "-" + vNewFrameCode);
					}
				} else if (evt instanceof UndoEvent
						&& "0-1".equals(vRequesterStackCode)) {
					vInvoker.hideRequestManager(vFrame, vRequesterStackCode,vNewFrameCode, false);
				} else {
					vInvoker.hideRequestManager(vFrame,vRequesterStackCode,vNewFrameCode,true);
				}
			} else {
				// For internal requesters the father stores the new code, so windowGainedFocus on
				// the father forces focus to it.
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
		// The AWT lock check is needed only when something remains to run: pending undo listeners
		// or hiding this frame.
		if((vFinEvt instanceof UndoEvent 
				&& iModuleBeforeUndo!=null)
				|| vFinHideCurrentFrame) {
			vAWTeventQueue0ThreadIsLocked = ThreadUtility.isThreadAWTLocked();
		}
		// When the event thread is blocked the final steps run directly on this thread; otherwise
		// invokeLater runs them on the event thread. Either way the module popped by undo has its
		// finished listeners called with the undo response.
		if (vAWTeventQueue0ThreadIsLocked) {
			LogManager.warn(LogManager.LOGGER.ALL, "*********   MainGuiFrame - AWT-EventQueue-0 bloccato - Notifico UNDO **********");			
			CursorUtility.setDefaultCursor(this);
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
		} else {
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

  // Tells whether the given stack shows a thread waiting in EventQueue.getNextEvent
  private static boolean isWaitingForNextEvent(final StackTraceElement[] currentStack) {
    try {
      LogManager.logSYSOUT("***************** stack *****************");
      LogManager.logSYSOUT(MainGuiFrame.stackTraceToString(currentStack));
      return MainGuiFrame.stackTraceElementIs(currentStack[0], "java.lang.Object", "wait", true) &&
                      MainGuiFrame.stackTraceElementIs(currentStack[1], "java.lang.Object", "wait", false) &&
                      MainGuiFrame.stackTraceElementIs(currentStack[2], "java.awt.EventQueue", "getNextEvent", false);
    } catch (Exception exc) {
      return false;
    }
  }

  /**
   * All three parts must match, including whether the frame is native.
   */
  private static boolean stackTraceElementIs(final StackTraceElement e, final String className, final String methodName, final boolean isNative) {
    return e.getClassName().equals(className) && e.getMethodName().equals(methodName) && e.isNativeMethod() == isNative;
  }

  /**
   * Uses the JVM thread bean to find threads deadlocked on monitors. A null array means none.
   * Otherwise each thread's name, state, lock and owner are logged with its full stack, asked for
   * with Integer.MAX_VALUE depth.
   */
  private static boolean checkForDeadlock() {
    final ThreadMXBean threadBean = ManagementFactory.getThreadMXBean();
    final long[] threadIds = threadBean.findMonitorDeadlockedThreads();
    if (threadIds == null) {
      LogManager.logSYSOUT("No deadlock found!");
      return false;
    }
    final ThreadInfo[] threadInfos = threadBean.getThreadInfo(threadIds, Integer.MAX_VALUE);
    for (final ThreadInfo info : threadInfos) {
      LogManager.logSYSOUT("Thread #" +
              info.getThreadId() + " " +
              info.getThreadName() + " (" +
              info.getThreadState() + ") waiting on " +
              info.getLockName() + " held by " +
              info.getLockOwnerName() +
              MainGuiFrame.stackTraceToString(info.getStackTrace()));
    }
    return true;
  }

  /**
   * Each frame goes on its own line, indented by four spaces.
   */
  private static String stackTraceToString(final StackTraceElement[] stackTrace) {
    final StringBuilder result = new StringBuilder();
    for (final StackTraceElement stackTraceElement : stackTrace) {
      final String indentation = "    ";
      result.append("\n" + indentation + stackTraceElement);
    }
    return result.toString();
  }

  /**
   * Undoes the start of a cancelled request. A popup frame is removed from the frame table, the
   * cursor is restored, and this frame's last panel is shown again.
   */
  private void annullGuiEventRequest(final GenericGuiEvent evt, MainGuiFrame vFrame) {
    if (evt.isPopupRequested())
      OPENED_FRAMES.remove(vFrame.getFrameCode());
    CursorUtility.setDefaultCursor(this);
    showLastPanelInStack(false);
  }

  /**
   * Appends an Oggetto entry with Tipo "**" and the current time in milliseconds. Unless the text
   * is "Nessuna Descrizione", every entry with the same Exec then takes the new text.
   * CHRONOLOGY_DOCUMENT must already be loaded, because it is used before the try.
   */
  public static void updateChronology(String aText, String aExec) {

    Element vRootEl = CHRONOLOGY_DOCUMENT.getRootElement();

    if (vRootEl != null) {
      try {
        long vNow = GregorianCalendar.getInstance().getTimeInMillis();

        String vNewExec = aExec;

        vRootEl.addElement("Oggetto").addAttribute("Tipo", "**").addAttribute("Testo", aText).addAttribute("Exec", vNewExec).addAttribute("Time", String.valueOf(vNow));

        // Align the description of every entry with the same exec
        if (!"Nessuna Descrizione".equalsIgnoreCase(aText)) {

          // The XPath uses single quotes around the value, so after XML encoding any apostrophe is
          // turned into &apos; to keep the expression valid.
          String vF = UIXmlUtilities.encodeString(vNewExec);
          vF = StringUtility.replace(vF, "'", "&apos;");

          List vLista = vRootEl.selectNodes("Oggetto[@Exec='" + vF + "']");
          for (int i = 0; i < vLista.size(); i++) {
            Element vEntry = (Element) vLista.get(i);
            vEntry.addAttribute("Testo", aText);
          }
        }
      } catch (Exception e) {
        LogManager.error(e);
      }
    }
    refreshChronology();
  }

  /**
   * Same as the public variant, but the XPath uses double quotes, and the text is copied only when
   * more than one entry matches, the new entry being one of them.
   */
  private static void updateChronology(String aText, String aExec, boolean aOld) {

    Element vRootEl = CHRONOLOGY_DOCUMENT.getRootElement();

    if (vRootEl != null) {
      try {
        long vNow = GregorianCalendar.getInstance().getTimeInMillis();

        String vNewExec = aExec;

        vRootEl.addElement("Oggetto").addAttribute("Tipo", "**").addAttribute("Testo", aText).addAttribute("Exec", vNewExec).addAttribute("Time", String.valueOf
              (vNow));

        if (!"Nessuna Descrizione".equalsIgnoreCase(aText)) {
          List vList = vRootEl.selectNodes("Oggetto[@Exec=\"" + UIXmlUtilities.encodeString(vNewExec) + "\"]");
          if (vList.size() > 1) {
            for (int i = 0; i < vList.size(); i++) {
              Element vEntry = (Element) vList.get(i);
              vEntry.addAttribute("Testo", aText);
            }
          }
        }
      } catch (Exception e) {
        LogManager.error(e);
      }
    }
    refreshChronology();
  }

  /**
   * Only the first module of the main frame is refreshed, and only when it is a UITreeModule.
   */
  public static void refreshCartsPanel () {
    if (MainGuiFrame.getFirstModuleInFramePrincipale() instanceof AbstractModulePanel) {
      AbstractModulePanel vPanel = (AbstractModulePanel)MainGuiFrame.getFirstModuleInFramePrincipale();
      if (vPanel != null && vPanel instanceof UITreeModule) {
        ((UITreeModule)vPanel).reloadCartsPanel();
      }
    }
  }

  public static void refreshChronology() {
    if (MainGuiFrame.getFirstModuleInFramePrincipale() instanceof AbstractModulePanel) {
      AbstractModulePanel vPanel = (AbstractModulePanel)MainGuiFrame.getFirstModuleInFramePrincipale();
      if (vPanel != null && vPanel instanceof UITreeModule) {
        ((UITreeModule)vPanel).reloadChronology();
      }
    }
  }

  /**
   * Empties the function cart, then redraws the cart trees of the main frame's first module.
   */
  public static void cleanPreferred(){
    UICart.clearFunctions();
    refreshCartsPanel();
  }

  public static void cleanObjectCart() {
    UICart.clearObjects();
    refreshCartsPanel();
  }

  /**
   * Returns the bottom of the main frame's stack, the first module opened there, or null when
   * there is no main frame or no module.
   */
  public static UIStackableObject getFirstModuleInFramePrincipale() {
    MainGuiFrame vMainFrame = MainGuiFrame.getFramePrincipale();
    if (null == vMainFrame) {
      return null;
    }
    Stack<UIStackableObject> vModuleStack = vMainFrame.getOpenedModulesList();
    if (vModuleStack == null) {
      return null;
    }
    if (vModuleStack.isEmpty()) {
      return null;
    }
    if (vModuleStack.firstElement() != null) {
      return vModuleStack.firstElement();
    }
    return null;
  }

  public static boolean isAS400Connected() {
    return AbstractNetServer.getInstance().isAS400Connected();
  }

  public boolean isActiveProgramCall() {
    return iActiveCall != null;
  }

  public void setActiveProgramCall(UIProgramCall aProgramCall) {
    iActiveCall = aProgramCall;
  }

  /**
   * Clears the father's modal code first. An empty stack just removes this frame from the table.
   * The single module of a non-popup frame is never popped. Otherwise the top is popped and saved,
   * and either the previous panel is shown, or an emptied popup hides itself, optionally
   * reactivates its father, and leaves the frame table.
   */
  private void undo(final UndoEvent aEvt) {
    if (DEBUG) {
      LogManager.logSYSOUT("Ricevuto richiesta di undo da finestra " + aEvt.getRequesterCode());
    }
    if (this.getFather() != null) {
      this.getFather().setModalFrameCode(null);
    }
    UIStackableObject vCurrentModule = null;
    try {
      vCurrentModule = iOpenedModules.peek();
    } catch (EmptyStackException vExc) {
      OPENED_FRAMES.remove(iFrameCode);
      return;
    }
    iModuleBeforeUndo = vCurrentModule;
    if (iOpenedModules.size() == 1 && !iPopWindows) {


      if (vCurrentModule instanceof UIExternalObjRequest) {
      }

      CursorUtility.setDefaultCursor(this);
      this.requestFocus();
      return;
    }
    if (iOpenedModules.isEmpty()) {
      if (DEBUG) {
        LogManager.logSYSOUT("WARNING: Stack vuoto. Richiesta di undo ignorata");
      }
    } else {

      // recupero il modulo corrente
      AbstractModulePanel vCurrentGraphicModule = getActivePanel();

      // Operazioni comuni per tutti i tipi di moduli.
      vCurrentModule = iOpenedModules.pop();
      this.iUndoPreviousModuleCode = vCurrentModule.getStackCode();

      if (vCurrentModule instanceof AbstractModulePanel) {
        ((AbstractModulePanel) vCurrentModule).saveSettingsOnExit();
      }

      if (iOpenedModules.isEmpty()) {
        // Controllo se sono nella finestra secondaria o in quella principale prima di fare l'undo
        if (this.iPopWindows) {

          // mi chiudo
          setVisible(false);

          // cerco il padre di riferimento
          if (iFather == null || iFather.getOpenedModulesList().isEmpty()) {
            // Falls back to the main frame when no father is known or the father has nothing left
            // to show.
            iFather = MainGuiFrame.getFramePrincipale();
          }
          if (aEvt.isShowFather()) {
            // lo attivo passandole anche la richiesta di aggiornare il panel alla pila
            this.iFather.reactivate(aEvt.isRefreshRequested(), this, vCurrentModule);
          }

          // ritolgo dai moduli aperti questa istanza della maingui
          OPENED_FRAMES.remove(iFrameCode);
        }
      } else {
        // The popped module's notify text is passed on to the panel that becomes visible.
        showLastPanelInStack(aEvt.isRefreshRequested(), vCurrentModule);
      }

      if (vCurrentModule instanceof AbstractModulePanel) {
        // Destroys the panel captured before the pop and releases its components through
        // GarbageUtility.
        vCurrentGraphicModule.destroy();
        GarbageUtility.freeComponent(vCurrentGraphicModule);
      }

      vCurrentModule = null;
      vCurrentGraphicModule = null;
    }
  }

  /**
   * Called on the father when a popup closes. It shows the father's last panel with the closing
   * module's notify text, removes the popup from the frame table, unlinks its menu items, and
   * disposes it later on the event thread.
   */
  public void reactivate(final boolean aRefreshRequested, MainGuiFrame aOldFrame, UIStackableObject aUndoRequesterModule) {
    showLastPanelInStack(aRefreshRequested, aUndoRequesterModule);
    MainGuiFrame vOldFrame = OPENED_FRAMES.remove(aOldFrame.iFrameCode);

    vOldFrame.unregisterLoocupMenuItem();
    SwingUtilities.invokeLater(new Runnable() {
      @Override
      public void run() {
        vOldFrame.dispose();
      }
    });
  }

  public static String getConfigFilePath() {
    return CONFIG_FILE_PATH;
  }

  /**
   * The main frame is, by convention, the frame registered under code "0".
   */
  public static MainGuiFrame getFramePrincipale() {
    if (getOpenedFramesList() != null)
      return getOpenedFramesList().get("0");
    else
      return null;
  }

  /**
   * Throws EmptyStackException on an empty stack; every caller in this class catches it.
   */
  public UIStackableObject getLastModuleInStack() throws EmptyStackException {
    return this.iOpenedModules.peek();
  }

  public void showLastPanelInStack(boolean aRefreshRequested) {
    showLastPanelInStack(aRefreshRequested, (String) null);
  }

  /**
   * Does nothing when no undo requester is given; otherwise it uses that module's notify text.
   */
  public void showLastPanelInStack(boolean aRefreshRequested, UIStackableObject aUndoRequesterModule) {
    if (aUndoRequesterModule != null) {
      UIFunInputStructure vUndoRequestedFunStr = aUndoRequesterModule.getFunInputStructure();
      String vNotifyText = vUndoRequestedFunStr.getNotify();
      showLastPanelInStack(aRefreshRequested, vNotifyText);
    }
  }

  /**
   * A panel on top is shown again without rebuilding, refreshed on request, and given native
   * focus. For an external request on top, the owning module undoes its own window, and after 200
   * ms focus is forced to the window named "sessionID-code". The mirror panel becomes active and
   * this frame is hidden. An empty stack is ignored.
   */
  public void showLastPanelInStack(boolean aRefreshRequested, String aNotifyText) {
    try {
      UIStackableObject vStackObj = getLastModuleInStack();
      String vNotifyText = aNotifyText;

      if (vStackObj.getObjectType() == "ABSTRACT_MODULE_PANEL") {
        // A frame that cannot take focus is passed to requestFocus, which then raises its first
        // owned window instead.
        if (getFocusableWindowState()) {
          showPanel((AbstractModulePanel) vStackObj, false);
          if (aRefreshRequested) {
            refreshActivePanel();
          }
        } else {
          this.requestFocus();
        }
        DelphiFunctions.forceWindowFocus(getTitle());
      } else if (vStackObj.getObjectType() == "EXTERNAL_REQUEST") {
        UIExternalObjRequest vExtReqObj = (UIExternalObjRequest) vStackObj;
        String vExtFrameCode = vExtReqObj.getStackCode();
        if (vExtReqObj.getExternalModulePort() == SMEUICTL_PORT) {
          get5250SessionManager().undoRequest(vExtFrameCode);

          try {
            Thread.currentThread().sleep(200L);
          } catch (InterruptedException vExc) {
            LogManager.error(vExc);
          }
          DelphiFunctions.forceWindowFocus(getSessionID() + "-" + vExtFrameCode);
        } else {
          UIExternalInvoker vExtInvoker = new UIExternalInvoker(vExtReqObj.getExternalModulePort());
          vExtInvoker.undoRequestManager(this, vExtFrameCode, vNotifyText);

          try {
            Thread.currentThread().sleep(200L);
          } catch (InterruptedException vExc) {
            LogManager.error(vExc);
          }
          DelphiFunctions.forceWindowFocus(getSessionID() + "-" + vExtFrameCode);
        }
        registerExtMirrorPanelAsActive(vExtReqObj);
        if (isVisible()) {
          setVisible(false);
        }
      } else {
        LogManager.logSYSOUT("Errore logico: nello stack c'\u00e8 un oggetto di tipo sconosciuto. Controlla, controlla..");
        CursorUtility.setDefaultCursor(this);
      }
    } catch (EmptyStackException exc) {
    }
  }

  /**
   * Second start-up phase, to be called after the constructor: object field history, chronology,
   * version variable, first menu, and the tray flag when delayed events are pending. Chronology
   * must be loaded before the first event is recorded.
   */
  public void initialize() {
    if (OBJECT_FIELD_HISTORY_PERSISTENT)
      UIObjectField.loadHistoryFromFile(getUser(), getDescAmbiente());
    LogManager.logStartup("TIM", "HSTLOAD", "Cariata history ObjectField", "");
    loadChronology();
    LogManager.logStartup("TIM", "CROLOAD", "Caricata cronologia", "");
    MainGuiFrame.setJavaModuleVersion(MainGuiFrame_AboutBox.getJavaModuleVersion());
    LogManager.logStartup("TIM", "JAVAVER", "Settata versione modulo Java", "");
    loadFirstMenuForEnvironment();
    LogManager.logStartup("TIM", "MNULOAD", "Caricato menu iniziale per ambiente", "");
    if (iLoocupMenuBar != null)
      iLoocupMenuBar.setVisible(true);
    /* Pending Events */
    EvtManager.loadPendingEvent();
    if (EvtManager.hasPendingEvent()) {
      try {
        MainApplication.TRAY_ICON.setLaterEventExist(true);
      } catch (InterruptedException e) {
        LogManager.error(e);
      }
    }
    LogManager.logStartup("TIM", "PENDEVT", "Caricati eventi pendenti (se definiti)", "");
  }

  /**
   * Reads the first menu for the environment, applies authorizations, variables and
   * paths from its setup, then opens the initial function.
   */
  private void loadFirstMenuForEnvironment() {
	  //Impostare il men¨ principale//
    	 
    	String vXml = SessionManager.getInstance().getTransaction().readFirstMenuForEnvironment();
    	Element vProgSetupEl = null;
    	
    	Document vXmlAsDoc = null;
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
		    		
	           	    Element vVariablesElem = (Element)vXmlAsDoc.getRootElement().selectSingleNode("Setup/Program/BAS/Variables");
        	    	UIVariableManager.setVariableList(vVariablesElem);
        	    	
            		LogManager.logStartup("TIM","SETVAR", "Settate variabili", "");

            		UIVariableManager.setVarValue("LO.CLIBAS",MainGuiFrame_AboutBox.getJavaModuleVersion());

           			if (SMEUICLT_VERSION!=null)
    	         	   UIVariableManager.setVarValue("LO.CLIEMU",SMEUICLT_VERSION);
            			
    	       	    	if (SMETRAY_VERSION!=null)
             		   UIVariableManager.setVarValue("LO.CLISCH",SMETRAY_VERSION);    	       	    		
    	       	    	
    	       	   // The mode variable records how the client runs: LOSER for server or app-server
    	       	   // mode, otherwise LOBCH, LOCLI, LOSVC or LOSTD in that order of precedence.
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
      		        	
      		        	// Both spellings are accepted. For the items, if any "Autorization"
      		        	// element exists, "Authorization" elements are not read.
      		        	Element vAutsEl = vProgSetupBasEl.element("Autorizations");
      		        	if (vAutsEl==null)
      		        	  vAutsEl = vProgSetupBasEl.element("Authorizations");

      		        	if (vAutsEl!=null)  {
        		        	Iterator iter = vAutsEl.elementIterator("Autorization");
        		        	if (!iter.hasNext())
		        		       iter = vAutsEl.elementIterator("Authorization");

        		        	while (iter.hasNext()) {
        		        		Element vEl = (Element) iter.next();
        		        		// Class names are matched with or without the dot, ignoring case;
        		        		// a missing Value attribute restores the all-granted default.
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
    	    AUTH_UPFUN         =    "SI".equalsIgnoreCase(vValuesUpFun);
    	    AUTH_CMDLINE       =    "SI".equalsIgnoreCase(vValuesCmdLine);
 
    	    LogManager.logStartup("TIM","SETEND", "Fine elaborazione setup", "");
    	    
   		    // The icon folder comes from the Path element with Cod ICO; without one, initIconPath
   		    // receives null.
   		    Element vIcoPathElem = (Element)vXmlAsDoc.getRootElement().selectSingleNode("Setup/Program/BAS/Paths/Path[@Cod=\"ICO\"]");
    	    if (vIcoPathElem!=null)
    	    	TelbetixIconUtility.initIconPath(vIcoPathElem.attributeValue("Value"));
    	    else
    	    	TelbetixIconUtility.initIconPath(null);
            LogManager.logStartup("TIM","INIICO", "Inizializzato ICO path", "");
    	    
            TelbetixImageUtility.initImagePath();
            LogManager.logStartup("TIM","INIIMG", "Inizializzato IMG path", "");

            // A non-empty *SEAMODE variable wins: BASE gives 0, 5250 gives 2, SCH gives 3,
            // anything else 1. Otherwise the SearchMode element is used, where BASE gives 0, 5250
            // gives 2, and other or missing gives 1 (named ADVANCED). That name is written back to
            // *SEAMODE.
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
            	UIVariableManager.addVar(new UIVariable("*SEAMODE","Tipo ricerca oggetti",vSearchMode, UIVariable.ORIG_LOC));
            }
            LogManager.logStartup("TIM","INISEA", "Inizializzato modalità ricerca", "");
           
      		String vHintDialog = UIVariableManager.getVarValue("*HINT_DIALOG");
      		// Hints are switched off when *HINT_DIALOG is empty or "0"; a missing variable leaves
      		// them on.
      		if (vHintDialog!=null && ("".equals(vHintDialog) || "0".equals(vHintDialog)) )
      			UIHintDialog.setVisualizableState(false);
            LogManager.logStartup("TIM","INIHINT", "Inizializzata hint dialog", "");
                 
      		String vConsoleVar = UIVariableManager.getVarValue("*CONSOLE");
      		if (StringUtility.isNotEmpty(vConsoleVar) && "1".equals(vConsoleVar))
      			WITH_CONSOLE=true;
      			   		        	
      		String vDecMethodVar = UIVariableManager.getVarValue("DEC_METHOD");
      		// DEC_METHOD equal to FUN selects decoding method 2; anything else selects 1.
      		if (StringUtility.isNotEmpty(vDecMethodVar) && "FUN".equalsIgnoreCase(vDecMethodVar))
      			TelbetixUtility.setDecMethod(2);
      		else
      			TelbetixUtility.setDecMethod(1);
            
     		UIVariableManager.addVar(new UIVariable("*ENCODING","Encoding XML",MainApplication.ENCODING, UIVariable.ORIG_LOC));
     		
     		String vCcsid = "";
     		
     		// With CCSID -1 and a live host connection the value comes from the connection;
     		// otherwise the configured number is used, so an unconnected -1 stays "-1".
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

     		// Servers and listeners start after all variables are set, since their configuration
     		// is read from the same Program element.
     		startExternalServers(vProgSetupEl);

            LogManager.logStartup("TIM","INICCS", "Inizializzato CCSID e ENCODING", "");
     		
        	String vReuseSessVar = UIVariableManager.getVarValue("*REUSE_SESS");
     		// Session reuse is turned off only by the exact value "0" in *REUSE_SESS.
     		if (StringUtility.isNotEmpty(vReuseSessVar) && "0".equals(vReuseSessVar))
     			SessionManager.getInstance().getTransaction().getUi5250SessionManager().setReuseSess(false);

           LogManager.logStartup("TIM","VAREND", "Fine inizializzazioni variabili", "");
     		
	        	 //Creo la cartella connessioni//
	    	
             iLoocupConnectionManager = new LoocupConnectionManager();
    	     iLoocupConnectionManager.initialize();
    	     
    	     LogManager.logStartup("TIM","INICONN", "Creata cartella connessioni", "");
    	     

    	     LOOCUP_INITIALIZED = true;
    	     
    	     UICart.initialize();
    	     LogManager.logStartup("TIM","CARTINI", "Inizializzato carrello", "");
    	     
    	     
    	     // Only when a panel is already active, as after an environment switch, is its
    	     // preferred panel rebuilt and adopted.
    	     if (iActivePanel != null) {
    	      		iPreferredPane = null;
    	      		iActivePanel.initializePreferredPanel();
    	      		iPreferredPane = iActivePanel.getPreferredPanel();

        	     LogManager.logStartup("TIM","PREFINI", "Inizializzato Pannello Preferiti", "");
    	     }
    	     
    	     
    	     //Eseguo la funzione di inizio//
    	     
          	 String vFunzioneStart = UIVariableManager.getVarValue("*SFUNCTION");

          	 // A start-up data file overrides *SFUNCTION by running it with XML.RUN. With neither
          	 // set, the SFunction element is used and stored back as *SFUNCTION.
          	 if (!StringUtility.isEmptyString(MainApplication.INIT_DATA_FILE))
          		 vFunzioneStart = "F(INT;JA_00_00;XML.RUN) 1(J1;PATHFILE;" + MainApplication.INIT_DATA_FILE + ")";
        	     
        	 if (StringUtility.isEmptyString(vFunzioneStart)) {
        		Element vSFunctionElem = (Element)vXmlAsDoc.getRootElement().selectSingleNode("Setup/Program/BAS/SFunction");
        		if (vSFunctionElem!=null && StringUtility.isNotEmptyString(vSFunctionElem.getStringValue())) {
        			vFunzioneStart=vSFunctionElem.getStringValue();
	          		UIVariableManager.addVar(new UIVariable("*SFUNCTION","Funzione iniziale",vFunzioneStart, UIVariable.ORIG_LOC));
        		}
        	}

          	 buildAndSetTitle();
          	 
             LogManager.logStartup("TIM","INIFUN", "Determinata funzione iniziale", "");

          	 
          	 
         	 GenericGuiEvent vFirstModuleEvt=null;
    	     if (StringUtility.isNotEmptyString(vFunzioneStart)) {
    	    	 
    	    	 
    	    	 File batFile = new File("aggiornaTelbetixGO.bat");
    	         File updateInfoFile = new File("update.info");
    	         // An update script present without update.info is opened first; the start
    	         // function is still decoded afterwards.
    	         if (batFile.exists() && !updateInfoFile.exists()) {

        	    	 vFirstModuleEvt =  new FunctionToGuiEventDecoder(this).getGuiEvent("F(INT;JA_00_05;OPN) 1(J1;PATHFILE;aggiornaTelbetixGO.bat)");
    	             this.guiActionRequested(vFirstModuleEvt);
    	    		 
    	    	 }
    	    	 
    	    	 
        	     vFirstModuleEvt =  new FunctionToGuiEventDecoder(this).getGuiEvent(vFunzioneStart);
    	     }
    	     else {
    	    	 // Without a start function the menu itself is shown: the Service element's
    	    	 // Funzione, or F(TRE;*MNU;), with the menu XML attached as static data. *BASEMNU
    	    	 // becomes "1".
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
    	     
    	     // In console mode a base module holding the menu is shown first. The start event is
    	     // posted with invokeLater, inside the same transaction.
    	     if (WITH_CONSOLE) {
           	 	 UIFunInputStructure vInputStr = SessionManager.getInstance().getTransaction().getFunInputFirstMenu();
      		     UIBaseModule vBaseModule = new UIBaseModule(this,vInputStr,vXmlAsDoc, vFirstModuleEvt);
   	        	 vBaseModule.setGuiEvent(new ComEvent(this,vInputStr,false, vXmlAsDoc));
    	    	 
    	         this.showPanel(vBaseModule,true);
    		     final GenericGuiEvent vFinalFirstModuleEvt = vFirstModuleEvt;

    		     LoocupSession ls = SessionManager.getInstance().getTransaction();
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
    	    	 // In BATCH mode this branch requests nothing.
    	    	 if (!MainApplication.BATCH)
    	    	 {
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
    	buildAndSetTitle();
    	
    	UIShortPathPanel.resetAliasList();

        LogManager.logStartup("TIM","RESALI", "Reset Alias List", "");   

  	    LOOCUP_STARTED = true;
    	
    }

    /**
     * A null setup element returns before any flag is set. Otherwise the flags are set even when
     * no Servers or Listeners element exists. With START_APP_SERVER the internal HTTP server gets
     * HTTP_PORT, PROVIDER_PROTOCOL and the Servlets element.
     */
    private void startExternalServers(Element aProgSetupEl)
    {
        if (aProgSetupEl == null)
        {
            return;
        }
        Element vProgSetupCfgElem =
            (Element) aProgSetupEl.selectSingleNode("BAS/Servers");
        if (vProgSetupCfgElem != null)
        {
            UIExternalServersManager.setServerList(vProgSetupCfgElem);
        }
        EXT_SERVERS_INITIALIZED = true;
        LogManager.logStartup("TIM", "STRPLU", "Avviati plugin esterni", "");

        Element vProgSetupCfgElemListeners =
            (Element) aProgSetupEl.selectSingleNode("BAS/Listeners");
        if (vProgSetupCfgElemListeners != null)
        {
            UIExternalListenersManager.setListenerList(vProgSetupCfgElemListeners);
        }
        EXT_LISTENERS_INITIALIZED = true;
        LogManager.logStartup("TIM", "STRLIS", "Avviati listeners esterni", "");
        if (MainApplication.START_APP_SERVER)
        {
            LogManager.logSYSOUT("MainGuiFrame: Start internal HTTP server on port " + HTTP_PORT);
            InternalAppServerManager.getInstance();
            InternalAppServerManager.getInstance().setHttpPort(HTTP_PORT);
            InternalAppServerManager.getInstance().setHttpProtocol(PROVIDER_PROTOCOL);
            Element vProgSetupCfgElemServlets =
                (Element) aProgSetupEl.selectSingleNode("BAS/Servlets");
            InternalAppServerManager.getInstance().addServlets(vProgSetupCfgElemServlets);
            LogManager.logStartup("TIM", "STRLST", "Aggiunte Servlet", "");
        }
    }

    /**
     * Uses the lowercased *LANGUAGE value as the default Locale for the JVM, Swing defaults and
     * JOptionPane. Errors are only logged.
     */
    private void setComponentLocale()
    {
        String vLangVar = UIVariableManager.getVarValue("*LANGUAGE");
        if (StringUtility.isNotEmptyString(vLangVar))
        {
            try
            {
                Locale.setDefault(new Locale(vLangVar.toLowerCase()));
                UIManager.getDefaults().setDefaultLocale(Locale.getDefault());
                JOptionPane.setDefaultLocale(Locale.getDefault());
            }
            catch (Exception exc)
            {
                LogManager.logSYSOUT("Language not supported: " + vLangVar);
                if( MainApplication.DEBUG )LogManager.error(exc);
            }
        }
    }

    /**
     * Reads 100 digits in row-major order: position i*10+j fills [i][j]. For example, if character
     * 23 is "0" then [2][3] is 0. A shorter string raises StringIndexOutOfBoundsException and a
     * non-digit raises NumberFormatException.
     */
    public static int[][] getAuthMatrixFromString(String aValueString)
    {
        int[][] vValues = new int[10][10];

        for (int i = 0; i < vValues.length; i++)
        {
            for (int j = 0; j < 10; j++)
            {
                int vPlace = i * 10 + j;
                int vValue = 0;
                vValue =
                        Integer.parseInt(aValueString.substring(vPlace,
                                                                vPlace + 1));
                vValues[i][j] = vValue;
            }
        }

        return vValues;
    }

    /**
     * Creates the user folder if needed and loads the environment-specific file, falling back to
     * the shared chronology.xml. Unreadable XML gives a default document; otherwise only the
     * newest 150 entries are kept, so with 170 entries the first 20 are detached.
     */
    private void loadChronology()
    {
        File vChronDir = FileUtility.getFile(CHRONOLOGY_PATH + getUser() + SystemUtils.FILE_SEPARATOR);
        if (!FileUtility.fileExists(vChronDir))
        {
            vChronDir.mkdirs();
        }
        File vChronMenu = FileUtility.getFile(vChronDir, "chronology_" + getDescAmbiente() + ".xml");
        if (!FileUtility.fileExists(vChronMenu))
        {
            // recupera dal chronology.xml
            vChronMenu = FileUtility.getFile(CHRONOLOGY_PATH + "chronology.xml");
        }
        try
        {
            CHRONOLOGY_DOCUMENT = UIXmlUtilities.buildDocumentFromXmlFile(vChronMenu);
        }
        catch (Exception ex)
        {
            LogManager.error(ex);
            LogManager.logSYSOUT("XML nel file " + vChronMenu.getAbsolutePath() + " non valido o file inesistente,vado col default");
        }
        if (CHRONOLOGY_DOCUMENT == null)
        {
            CHRONOLOGY_DOCUMENT = UIXmlUtilities.buildDocumentFromXmlString("<Base Testo=\"Cronologia\"><Service Titolo1=\"Cronologia\" Titolo2=\"\" Funzione=\"F(TRE;*MNU;) 1(;;) 2(;;) 3(;;) P()\"/><Header><Livello Caratteristiche=\"A01\"/></Header></Base>");
        }
        else
        {
            // limita a 150 le voci presenti, togliendo le prime
            ArrayList vList = new ArrayList(CHRONOLOGY_DOCUMENT.getRootElement().elements("Oggetto"));
            int vSize = vList.size();
            int vStart = -1;
            int vListDelta = 150;
            if (vSize > 150)
            {
                vStart = vSize - 150;
            }
            if (vStart > -1)
            {
                for (int i = 0; i < vStart; i++)
                {
                    Element vSingleKey = (Element) vList.get(i);
                    if (vSingleKey != null)
                    {
                        vSingleKey.detach();
                    }
                }
            }
        }
    }

    /**
     * Creates the folder and file when missing, and returns quietly when they cannot be created or
     * the file is read-only. Entries older than two weeks are removed before writing.
     */
    private void saveChronology()
    {
        File vChronMenu = FileUtility.getFile(CHRONOLOGY_PATH + getUser() + File.separator + "chronology_" + getDescAmbiente() + ".xml");
        if (!FileUtility.fileExists(vChronMenu))
        {
            try
            {
                File vUserDir = FileUtility.getFile(CHRONOLOGY_PATH + getUser());
                if (!FileUtility.fileExists(vUserDir) || !vUserDir.isDirectory())
                {
                    if (!vUserDir.mkdirs())
                    {
                        LogManager.logSYSOUT("Warning. Cannot save chronology data: cannot create user dir");
                        return;
                    }
                }
                if (!vChronMenu.createNewFile())
                {
                    LogManager.logSYSOUT("Warning. Cannot save Chronology data: cannot create file " + vChronMenu.getAbsolutePath());
                    return;
                }
            }
            catch (IOException exc)
            {
                LogManager.logSYSOUT("Warning. Cannot save Chronology data: cannot create file " + vChronMenu.getAbsolutePath());
                return;
            }
        }
        else
        {
            if (!vChronMenu.canWrite())
            {
                LogManager.logSYSOUT("Warning. Cannot save chronology data: file " + vChronMenu.getAbsolutePath() + " is write protected or not accessible");
                return;
            }
        }
        if (CHRONOLOGY_DOCUMENT != null)
        {
        	//remove objects older than two weeks
            long vNow = System.currentTimeMillis();
            long vTwoWeeksAgo = vNow - 2L * UIChronologyPanel.WEEK_IN_MILLIS;
 			Element vRootEl = CHRONOLOGY_DOCUMENT.getRootElement();
        	String vTimeString = Long.toString(vTwoWeeksAgo);
        	// XPath 1.0 turns both sides of < into numbers, so the quoted millisecond value is
        	// compared numerically with each Time attribute.
        	String vXPath = "//Oggetto[@Time<\"" + vTimeString + "\"]";
			List vOldEls = vRootEl.selectNodes(vXPath );
			for (Iterator iter = vOldEls.iterator(); iter.hasNext();)
			{
				Element element = (Element) iter.next();
				element.detach();
			}
        	//Save it
            UIXmlUtilities.buildXmlFileFromDocument(CHRONOLOGY_DOCUMENT, vChronMenu);
        }
    }

    public void showObjectsMenuManager()
    {
    }

    /**
     * Needs iActivePanel. A new button panel replaces the old one in the south slot and is handed
     * to the active panel.
     */
    public void rebuildButtonPanel()
    {
        iInternalPane.remove(iButtonPanel);
        iButtonPanel = new UIButtonPanel(iActivePanel);
        iActivePanel.setButtonPanel(iButtonPanel);
        this.iInternalPane.add(iButtonPanel, BorderLayout.SOUTH);
        iInternalPane.revalidate();
        this.repaint();
    }

    public void rebuildHeaderPanel()
    {
        iHeaderPanel.setTitle1(iActivePanel.getTitolo1());
        iHeaderPanel.setTitle2(iActivePanel.getTitolo2());
    }

    /**
     * Frees the active panel. If the top is a panel, it is popped and its event is requested again
     * with popup off and static XML cleared, so its data is read afresh and a new module is
     * pushed. An external request on top is only freed. peek throws on an empty stack.
     */
    public void refreshActivePanel()
    {
        UIStackableObject vStackObj = iOpenedModules.peek();

        GarbageUtility.freeComponent(getActivePanel());
        if (vStackObj.getObjectType().equals("ABSTRACT_MODULE_PANEL"))
        {
            vStackObj = iOpenedModules.pop();
            GenericGuiEvent vEvt = ((AbstractModulePanel) vStackObj).getGuiEvent();
            vEvt.setPopupRequested(false);
            vEvt.setStaticXML(null);
            guiActionRequested(vEvt, true);
        }
    }

    /**
     * The code is the frame code plus the stack depth after the push: frame "2" holding one module
     * gives "2-2". An external request also becomes the active mirror panel.
     */
    public String registerNewModule(UIStackableObject aObject)
    {
        String vStackCode = iFrameCode + "-" + (iOpenedModules.size() + 1);

        aObject.setStackCode(vStackCode);
        iOpenedModules.push(aObject);
        if (DEBUG) LogManager.logSYSOUT("New module registered with code: " + vStackCode);
        if (aObject instanceof UIExternalObjRequest)
        {
            registerExtMirrorPanelAsActive(aObject);
        }
        return vStackCode;
    }

    /**
     * The mirror panel takes the request's event and XML, so the usual panel methods can be called
     * while the real window belongs to an external module.
     */
    private void registerExtMirrorPanelAsActive(UIStackableObject aObject)
    {
        ExtRequestMirrorPanel vExternalMirrorPanel = new ExtRequestMirrorPanel( this, (UIExternalObjRequest) aObject );
        vExternalMirrorPanel.setGuiEvent(aObject.getGuiEvent());
        vExternalMirrorPanel.setXMLDocument(aObject.getXMLDocument());
        vExternalMirrorPanel.doAfterShowInitialization();
        iActivePanel = vExternalMirrorPanel;
    }

    /**
     * An unknown code falls back to the main frame instead of returning null.
     */
    public static MainGuiFrame getGuiFrame(String aCodice)
    {
        if (getOpenedFramesList().get(aCodice) != null)
            return getOpenedFramesList().get(aCodice);
        else
            return getFramePrincipale();
    }

    /**
     * The native call returns the focused window's title for this session. Its second
     * dash-separated token is taken as the frame code. Server mode, an empty result or a parsing
     * error all give the main frame.
     */
    public static MainGuiFrame getFocusedGuiFrame()
    {
        MainGuiFrame vResult = getFramePrincipale();

        if (!MainApplication.SERVER)
        {
            String vFrameHeader = null;
            vFrameHeader = DelphiFunctions.getFocusedLoocupWindow(getSessionID());
            if (vFrameHeader != null && vFrameHeader.length() > 0)
            {
                try
                {
                    StringTokenizer vTokenizer = new StringTokenizer(vFrameHeader, "-");
                    vTokenizer.nextElement(); // prendo e getto perche' e' "LOOCUP"
                    String vFrameCode = (String) vTokenizer.nextElement();

                    vResult = getGuiFrame(vFrameCode);
                }
                catch (Exception exc)
                {
                    vResult = getFramePrincipale();
                }
            }
        }
        return vResult;
    }

    public void preview(String anAction)
    {
        preview(this, this, "", "", "", "", "", anAction);
    }

    public void preview(MainGuiFrame aFrame, String aTipo, String aParametro, String aCodice, String aTesto, String aIcona, String anAction)
    {
        preview(aFrame, aFrame, aTipo, aParametro, aCodice, aTesto, aIcona, anAction);
    }

    /**
     * After the preview dialog closes, a non-null input is decoded and sent to the given listener;
     * a null one only hides the dialog.
     */
    public void preview(MainGuiFrame aFrame, GuiEventListener aGuiEventListener, String aTipo, String aParametro, String aCodice, String aTesto, String aIcona, String anAction)
    {
        UIFunctionDecoder vFunDecoder = new UIFunctionDecoder(anAction);
        if (DEBUG) LogManager.debug(LogManager.LOGGER.ALL, "Action requested: " + anAction);
        UIFunctionPreview vMod = new UIFunctionPreview(aFrame, aGuiEventListener, aTipo, aParametro, aCodice, aTesto, aIcona, vFunDecoder.getFunInput());
        CursorUtility.setDefaultCursor(this);
        vMod.show();
        UIFunInputStructure vResult = vMod.getFunInputStructure();

        if (vResult != null)
        {
            FunctionToGuiEventDecoder vDec = new FunctionToGuiEventDecoder(this);
            aGuiEventListener.guiActionRequested(vDec.getGuiEvent(vResult));
        }
        else
        {
            vMod.setVisible(false); // Not disposed
        }
    }

    /**
     * Text that does not parse becomes an XMLErrorEvent, so the user sees the raw XML in the debug
     * viewer.
     */
    public void loadModuleFromXML(String aXml)
    {
        Document vXmlDoc = UIXmlUtilities.buildDocumentFromXmlString(aXml);
        if (vXmlDoc != null)
        {
            loadModuleFromXMLDocument(vXmlDoc);
        }
        else
        {
            guiActionRequested(new XMLErrorEvent(
                    this, aXml));
        }
    }

    /**
     * Offers xml, s01 and s02 files. The chooser has no owner while an external mirror panel is
     * active. Parsing disables external entities and DTD loading; a parse error shows the message
     * and opens the file with the system opener.
     */
    public void loadModuleFromXMLFile()
    {
    	String[] vExt = new String[] { "xml", "s01", "s02" };

        FilteredFileChooser vFileChooser = new FilteredFileChooser(iLastSelectedDir, vExt);
        vFileChooser.setSize(300, 200);
        File vSelFile = null;

        // Browse
        int vReturnVal = -1;

        if (this.getActivePanel() instanceof ExtRequestMirrorPanel)
        {
            vReturnVal = vFileChooser.showOpenDialog(null);
        }
        else
        {
            vReturnVal = vFileChooser.showOpenDialog(this);
        }
        if (vReturnVal == JFileChooser.APPROVE_OPTION)
        {
            vSelFile = vFileChooser.getSelectedFile();
            iLastSelectedDir = vSelFile.getParentFile().getAbsolutePath();
            Document vXmlDoc = null;

            try
            {
                SAXReader vReader = new SAXReader();
                // no external entities or DTDs
                vReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                vReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                vReader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                vXmlDoc = vReader.read(vSelFile);

            }
            catch (Exception e)
            {
                ExtendedOptionPane.showErrorDialog(this, LangManager.getMessage("MSG.0002"), "XML Error:" + e.getMessage());
                FileOpener.openFile(vSelFile);
            }
            if (vXmlDoc != null)
            {
                Document vDoc = vXmlDoc;
                if (vDoc != null)
                {
                    loadModuleFromXMLDocument(vDoc);
                }
            }
        }
    }

    public void loadModuleFromXMLDocument(org.dom4j.Document aXmlDoc)
    {
        MainGuiFrame.loadModuleFromXMLDocument(this,aXmlDoc);
    }

    /**
     * The document is first passed through the XML provider, then decoded into an event; if
     * decoding fails an ErrorEvent is used. The result is attached as static XML so it is not read
     * again.
     */
    public static void loadModuleFromXMLDocument(MainGuiFrame aMainGuiFrame, org.dom4j.Document aXmlDoc)
    {
    	String vXmlContent = UIXmlProvider.readXml(aMainGuiFrame, null, false, aXmlDoc);
        Document vDoc = UIXmlUtilities.buildDocumentFromXmlString(vXmlContent, false);

        if (vDoc != null)
        {
            FunctionToGuiEventDecoder vDec = new FunctionToGuiEventDecoder(aMainGuiFrame);
            GenericGuiEvent vEvt = vDec.getGuiEvent(vDoc);
            if (vEvt == null)
            {
                vEvt = new ErrorEvent(aMainGuiFrame, LangManager.getMessage("MSG.0020"));
            }
            vEvt.setStaticXML(vDoc);
            aMainGuiFrame.guiActionRequested(vEvt);
        }
    }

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

        iInternalPane.removeAll ();

        this.iActivePanel = aPanel;

        // A menu bar bound to the active panel is built each time, but installed on the frame only
        // for new panels.
        iLoocupMenuBar = new UILoocupMenuBar(MainGuiFrame.this, iActivePanel);
        iLoocupMenuBar.setDoubleBuffered(true);

        if (aNewPanel) setJMenuBar (iLoocupMenuBar);

        iPreferredPane  = iActivePanel.getPreferredPanel();
        iPreferredPane.setDoubleBuffered(true);
        
        setHelpPanelVisible (aPanel);

        iInternalPane.add(iPreferredPane, BorderLayout.WEST);
        iInternalPane.add(aPanel, BorderLayout.CENTER);


        // Only menu modules shown for the first time are pushed, so re-showing a panel does not
        // grow the stack.
        if (aPanel.isMenuModule() && aNewPanel) registerNewModule(aPanel);

        iHeaderContainerPanel.removeAll();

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
            // Titles are published as *TITLE1 and *TITLE2 before the configured title template is
            // resolved, so the template can use them.
            UIVariableManager.setVarValue("*TITLE1",aPanel.getTitolo1());
            UIVariableManager.setVarValue("*TITLE2",aPanel.getTitolo2());
        }
        
        if (iConfiguredTitle != null){
        	iFrameTitle = UIVariableManager.resolveVariables(iConfiguredTitle);
        }
        // The title ends in "[sessionID-stackCode]", for example "... - [S1-0-2]" for the second
        // module of frame "0".
        setTitle(iFrameTitle + " - [" + getSessionID() + "-" + aPanel.getStackCode() + "]");

        final AbstractModulePanel vFinPanel = aPanel;
        final boolean vNewPanel = aNewPanel;

        if (!this.isVisible() && !aPanel.isHidden()) {
          setVisible(true); 
        }else {
          validate();
          repaint();
        }

        this.toFront();

        // Runs after the frame has been laid out; only new panels get their after-show
        // initialization.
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
    		if (isVisible()) {
              vObjSel = new  UIObjectSelectorExtended(MainGuiFrame.this, MainGuiFrame.this,
                  getSessionID(), null, null, false, false, null, false, false);
          }else {
              vObjSel = new  UIObjectSelectorExtended((Frame)null, MainGuiFrame.this,
                      getSessionID(), null, null, false, false, null, false, false);
          }
          FrameUtilites.centraFinestra(vObjSel, 650, 200);
          vObjSel.setVisible(true);
          if (vObjSel.getExitState().equals("OK")) {

              Oggetto vObj = vObjSel.getSelectedObject();
              if (vObj == null || StringUtility.isEmptyString(vObj.getTipo())) return;
              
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
        if (this.isPopupWindow()) {
          AbstractModulePanel vActivePanel = getActivePanel();
          vActivePanel.functionF12Performed();
          return;
        }
        if (!getLastModuleInStack().getStackCode().equals("0-1")) return;
        exit(false);
      }
      super.processWindowEvent(e);
    }

    
    /**
     * Returns true only for YES_OPTION; any other answer or a closed dialog gives false.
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
    

    /**
     * ESC fires from anywhere in the focused window because the binding uses
     * WHEN_IN_FOCUSED_WINDOW.
     */
    private void registerESCButton(){
        iInternalPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),"ESC");
        iInternalPane.getActionMap().put("ESC", new MainGuiFrame_ESCActionListener(this));
    }

    /** Shift+F9 (F21) shows or hides the alias command line of the window. */
    private void registerF21Button(){
        iInternalPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_F9, KeyEvent.SHIFT_MASK),"F21");
        iInternalPane.getActionMap().put("F21", new AbstractAction(){
            private static final long serialVersionUID = 1L;

            public void actionPerformed(ActionEvent aEvt){
                toggleShortPanel();
            }
        });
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
        if (!StringUtility.isEmptyString(aEnvCode)){
            vAmbiente = aEnvCode;
        }else{
            UIEnvironmentManager vEnvMgr = ls.getEnvironmentManager();
            vAmbiente = vEnvMgr.selezionaAmbiente();
        }
        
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
          
          UIExternalServersManager.destroyAllServer();
          
          UIExternalListenersManager.destroyAllListener(true);
  
          if (MainApplication.MODE == MainApplication.CLIENT_MODE || MainApplication.MODE == MainApplication.BACKUPCLIENT_MODE){
              MainApplication.SERVER_CONN_THREAD.stopThread();
              if (MainApplication.LOOCUP_CLIENT_OBJ != null){
                  MainApplication.LOOCUP_CLIENT_OBJ.stopNode();
                  MainApplication.LOOCUP_CLIENT_OBJ = null;
              }
          }
  
          // After the reset the table is empty, so buildFrameCode below gives this frame code "0"
          // again.
          MainGuiFrame.OPENED_FRAMES = new Hashtable<String, MainGuiFrame>();
          iOpenedModules = new Stack<UIStackableObject>();
  
          loadFirstMenuForEnvironment ();
          
          ls.setEnvironmentManager(new UIEnvironmentManager(ls));
  
          buildAndSetTitle();
  
          setFrameCode (buildFrameCode());
          MainGuiFrame.OPENED_FRAMES.put(getFrameCode(),MainGuiFrame.this);          
          
          // Registro listener di notifica su smetray
          UIExternalInvoker vExtInvoker = new UIExternalInvoker (SMETRAY_PORT);
          vExtInvoker.initNotificationManager (this);
          
          // Registro listener di notifica su smeuictl
          vExtInvoker = new UIExternalInvoker (SMEUICTL_PORT);
          vExtInvoker.initNotificationManager (this);
  
          // wait(200) releases this frame's monitor while polling every 200 ms until the old
          // server connection thread ends, before a new one starts.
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

          if (AbstractNetServer.getInstance().isConnected(getCodiceConnessione())) {
            String vTitle = null;
            iConfiguredTitle = UIVariableManager.getVarValue("*TITFIN");
            if (iConfiguredTitle != null && !"".equalsIgnoreCase(iConfiguredTitle)){
                vTitle = UIVariableManager.resolveVariables(iConfiguredTitle,true);
            }else{
                if (this.isPopupWindow()){
                    vTitle = "Looc.Up Popup Window" + "  ---  ";
                }else{
                    vTitle = "Looc.Up Main Window" + "  ---  ";
                }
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

        if (CONFIG_DOCUMENT != null){
            Element vRoot = CONFIG_DOCUMENT.getRootElement();

            Iterator<Element> vModuleElementIterator = vRoot.elementIterator("Module");

            while (vModuleElementIterator.hasNext()){

                Element vEl = vModuleElementIterator.next();

                if ("UIHelp".equalsIgnoreCase(vEl.attributeValue("Name",""))){

                    Iterator<Element> vHelpIter = vEl.elementIterator("Book");

                    while (vHelpIter.hasNext()){
                        Element vBookEl = vHelpIter.next();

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
     * "local" and "server" produce file URLs and "net" an http URL, with the path attribute passed
     * as the URL host. Any other location, or a malformed URL, gives null.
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

	//Component initialization
	private void jbInit() throws Exception {
		//Determinazione delle dimensioni iniziali
		Dimension vScrDim = Toolkit.getDefaultToolkit().getScreenSize();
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
		setState(JFrame.NORMAL);
		FrameUtilites.onTop((JFrame) this);
		super.toFront();
	}

	/**
	 * @param aText
	 * @param aPosition 0= Posizione standard; 1= Pannello-barra in mezzo; 2= Label-titolo destra
	 */
	public void setTextStatusBarLabel(String aText, int aPosition) {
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
		if (getFocusableWindowState()) {
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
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
				Hashtable<String, String> vTable = UIFunInputStructure.buildParamVarsList(vWaitPar);

				String vVarToSave = vTable.get("VAR");
				if ((vVarToSave != null) && (!vVarToSave.equalsIgnoreCase(""))) {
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
		// Each listener receives the event's originated result as its response.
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
		// While a modal frame is registered, any focus gained here is sent straight on to it.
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
		UIVariableManager.setVarValue("LO.CLIEMU", MainGuiFrame.SMEUICLT_VERSION);
	}

	public static void setSmetrayVersion(String aValue) {
		SMETRAY_VERSION = aValue;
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
		WAIT_DIALOG_ACTIVATION_COUNTER++;
	}

	/**
	 * Indica se il dialog di attesa è attivo
	 * @return
	 */
	public static boolean isActiveWaitDialog() {
		return (WAIT_DIALOG != null && WAIT_DIALOG.isVisible());
	}

	/**
	 * Disattiva il dialog di attesa generico nel modulo
	 */
	public static void deactivateWaitDialog() {
		if (isActiveWaitDialog()) {
			WAIT_DIALOG.setVisible(false);
		}
		WAIT_DIALOG_ACTIVATION_COUNTER--;
	}

	/**
	 * Disattiva completamente il dialog di attesa
	 * @param aFinalClosure
	 */
	public static void deactivateWaitDialog(boolean aFinalClosure) {
		if (aFinalClosure) {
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
