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

/**
 * Main application window, also used as a provider for modal windows. Every instance is registered
 * in OPENED_FRAMES under its frame code.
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

	String iFrameCode = null;

	public static final String LOG_CODE="CLOG";
	public static final String LOG_INFO = "CINFO";

    AbstractModulePanel iActivePanel = null;
    Stack<UIStackableObject> iOpenedModules = new Stack<UIStackableObject>();

    /**
     * Copied once per instance when the frame is created, so later changes to
     * MainApplication.DEBUG do not reach it.
     */
    public boolean DEBUG = MainApplication.DEBUG;
	private static JDialog WAIT_DIALOG = null;

	private static LoocupConnectionManager iLoocupConnectionManager;

	private static int WAIT_DIALOG_ACTIVATION_COUNTER = 0;

	private static int MODULE_TEST_LOOP_LIMIT = 30;
	public static Document CONFIG_DOCUMENT = null;
	public static Document CHRONOLOGY_DOCUMENT = null;
	public static Document FILES_STRUCT_DOCUMENT = null;

	public static boolean OBJECT_FIELD_HISTORY_PERSISTENT = true;

	public static boolean[] EXTERNAL_DINAMIC_MODULE_READY = null;

	public static  LoocupServerDispatcher SERVER_DISPATCHER = null;

	public static int JAVA_PORT 		= 0;
	public static int SMETRAY_PORT 		= 0;
	public static int SMEUICTL_PORT 	= 0;
	public static int HTTP_PORT			= 9090;// Porta di default

	public static String PROVIDER_PROTOCOL = "HTTPS";

	public static int[] EXTERNAL_PORT = null;

	public static int[][] AUTH_MASK_MNUBAR = null;
	public static int[][] AUTH_MASK_POPUP = null;
	public static int[][] AUTH_MASK_BUTBAR = null;

	public static boolean AUTH_UPFUN = true;
	public static boolean AUTH_CMDLINE = true;

	public static String SMEUICLT_VERSION = null;
	public static String SMETRAY_VERSION = null;

	private static Hashtable<String,MainGuiFrame> OPENED_FRAMES = null;

	public final static String ECCEZIONE_AMBIENTE_NULLO = "Ambiente nullo";
	public static boolean WITH_CONSOLE = MainApplication.DEBUG;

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

	public static MainGuiFrame TELNET_5250_FRAME	= null;

	public UIEnviromentPanel iEnviromentPanel	= null;

	private UIProgramCall iActiveCall = null;

	private boolean iShortPathPanelVisible = false;

  JPanel contentPane;
  BorderLayout borderLayout1 = new BorderLayout();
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

  private boolean iPopWindows = false;

  String iFrameTitle = null;
  String iConfiguredTitle = null;

  MainGuiFrame iFather;

  String iLastSelectedDir = "LOOCUP_XML/";

  //gestione preferenze
  UIPreferredPanel iPreferredPane = null;

  // Codice del modulo richiedente, per un frame "provider di finestre modali"
  private String iRequesterModuleCode = null;
  private String iUndoPreviousModuleCode;
  private UIStackableObject iModuleBeforeUndo;
  private JPanel iTelbetixLogoPanel;
  private String iModalFrameCode;


  // Costruttore di frame vuoto
  public MainGuiFrame()
  {
	// All arguments are null, so no connection is opened.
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
	addWindowFocusListener(this);

	enableEvents(AWTEvent.WINDOW_EVENT_MASK);

	LogManager.logStartup("TIM", "EVTENB", "Abilitato eventi", "");

	initConfiguration();
	LogManager.logStartup("TIM", "INICONF", "Eseguito metodo initConfiguration()", "");

	// Inizializzo la tabella dei frame aperti
	OPENED_FRAMES = new Hashtable<String,MainGuiFrame>();

	// Allunga la durata di apparizione dei tooltip (delay in ms per la loro scomparsa)
	ToolTipManager vToolTipMan = ToolTipManager.sharedInstance();
	// 100000 ms is 100 seconds. The ToolTipManager is shared, so this applies to every tooltip in
	// the application.
	vToolTipMan.setDismissDelay(100000);

	// Connessione solo se e' stato passato almeno uno dei parametri
	if (aSystem!=null || aUser!=null || aPassword!=null || aEnvironment!=null)
	{
		// The arguments are only tested for null here. The connection uses the current transaction
		// from SessionManager, not these values.
		LogManager.logStartup("TIM", "AS4REQ", "Richiesta connessione AS400", "");
		LoocupSession ls = SessionManager.getInstance().getTransaction();
		ls.connect(true);

		iEnviromentPanel = new UIEnviromentPanel(this);
		LogManager.logStartup("TIM", "AS4CON", "*** Connesso ad AS400", "");
	}

	// This runs whether or not a connection was opened above.
	postConnectInit();
    LogManager.logStartup("TIM", "POSTCON", " Eseguito metodo postConnectInit()", "");

	try
	{
		// A failure in jbInit is only logged, and construction goes on with whatever was built.
		jbInit();
    }
	catch(Exception e)
	{
	  LogManager.error(e);
	}
	LogManager.logStartup("TIM", "JBINIT", "Eseguito metodo jbInit()", "");

	// Configuro l'azione del bottone di uscita.
	registerESCButton();

	    // A "Loading......" placeholder fills the centre of the internal pane.
	    JPanel vTmpPanel = new JPanel(new BorderLayout());
	    JLabel vTmpLabel = new JLabel("Loading......");
		Font vFont = new Font("Dialog",Font.ITALIC,26);
		vTmpLabel.setFont(vFont);
		vTmpLabel.setHorizontalAlignment(JLabel.CENTER);
		vTmpPanel.add(vTmpLabel, BorderLayout.CENTER);
	    iInternalPane.add(vTmpPanel, BorderLayout.CENTER);

	// Registration is the last step, so a frame enters OPENED_FRAMES only after its UI and
	// placeholder are in place.
	iFrameCode = buildFrameCode();
	LogManager.logStartup("TIM", "BLDFRM", "Eseguito metodo buildFrameCode()", "");

	OPENED_FRAMES.put(iFrameCode, this);
  }

  private void postConnectInit()
  {
		// Salvo le informazioni della connessione
		LogManager.saveConnectionInfo(LogManager.CONN_INFO.START);

		// Attivo la modalita' debug se richiesta
		LogManager.setDebugMode(MainApplication.DEBUG || LogManager.isLogComEnabled());
		// Communication logging raises the QUE logger to DEBUG even when the application is not in
		// debug mode.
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
			// UIFormModule is configured on a thread nobody waits for, so the style loading below
			// and the rest of construction run alongside it. UIFormModule may not be ready when
			// the constructor returns.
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

		Element vStylesEl = UIDocGenerator.getStyleSetupElement(null);
		// The FRM setup is applied to the base style element, and only the combined result is
		// loaded.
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
   * These static accessors read and write the current transaction of the SessionManager singleton,
   * so every frame sees the same values.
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
	  // aFather must not be null, since only an empty stack is handled. An empty father stack
	  // falls back to the requester code "0-1".
	  iRequesterModuleCode = aFather.getLastModuleInStack().getStackCode();
	}
	catch (EmptyStackException exc)
	{
	  	// The exception and its stack trace go to the log only in debug mode; otherwise just the
	  	// message is logged.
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

	iPopWindows = true;// finestra modale

	// Abilito gli eventi della finestra
	enableEvents(AWTEvent.WINDOW_EVENT_MASK);
	// The close button neither hides nor disposes this frame; closing is left to the window events
	// enabled above.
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
	// Here the environment panel is always created, while the main constructor creates it only
	// when a connection is requested.
	iEnviromentPanel = new UIEnviromentPanel(this);
	buildAndSetTitle();

	iFrameCode = buildFrameCode();
	// This depends on OPENED_FRAMES already existing, and only the four-argument constructor
	// creates it, so a main frame must be built before any modal provider frame.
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

  public void reloadCartsPanel()
  {
	  // This does nothing until the preferred pane exists.
	  if (iPreferredPane != null)
	  {
		//prima parte carrello - funzioni
		iPreferredPane.iPreferredPanel.filterTreeContent(UICart.getFunctionsAsXmlDoc().getRootElement());
		//seconda parte carrello - oggetti
		iPreferredPane.iObjectCartPanel.filterTreeContent(UICart.getObjectsAsXmlDoc().getRootElement());
	  }
  }

  public void reloadChronology()
  {
	  if (iPreferredPane != null && iPreferredPane.iChronPanel != null)
	  {
		//Cronologia
		iPreferredPane.iChronPanel.filterTreeContent();
	  }
  }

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

  public void setHeaderPanelVisible(AbstractModulePanel aPanel)
  {
	  if (aPanel != null)
	  {
		  // This reapplies the panel's own header state and marks the F20 button yellow while the
		  // header is hidden.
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
   * aPanel must not be null, and iPreferredPane must be set, because it is used below without a
   * check.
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
   * Only the F24 button colour changes here; the help panel itself is not shown or hidden.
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
   * After showing, focus is forced through a native call that finds the window by its title.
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

	public UILoocupMenuBar getLoocupMenuBar()
	{
		// The menu bar is created on first request and reused after that.
		if( iLoocupMenuBar == null)
		{
			iLoocupMenuBar = new UILoocupMenuBar( this );
		}
		return iLoocupMenuBar;
	}

	private Vector<UILoocupMenuItem> iLoocupMenuItemList = new Vector<UILoocupMenuItem>();

	public JCheckBoxMenuItem getDebugMenuItem()
	{
		// This reads the field directly, so getLoocupMenuBar must have created the menu bar first.
		return iLoocupMenuBar.getDebugMenuItem();
	}

	public void setFrameCode( String fc )
	{
		// Only the field changes; OPENED_FRAMES keeps this frame under the code it was registered
		// with.
		iFrameCode = fc;
	}
}
