/*
 * Starts the desktop client. main turns the command line, optionally expanded from a start file,
 * into process-wide static flags plus up to four positional values (system, user, password,
 * environment), then builds a MainApplication. The constructor loads libraries, sets up logging
 * and the session, checks encoding, host reachability and version, builds the main frame, and
 * starts server or client connection threads depending on MODE. initialize() picks free local
 * ports and launches two native helper processes that connect back to the Java socket server. When
 * both helpers report ready, a process controller is started. A JVM shutdown hook tells every
 * helper to exit and cleans up temporary files.
 */
package Telbetix.smeui.uimainmodule;

import Telbetix.smec_s.net.AbstractNetServer;
import Telbetix.smec_s.net.NetCommunicationException;
import Telbetix.smec_s.net.PingException;
import Telbetix.smec_s.net.PingExceptionListener;
import Telbetix.smec_s.net.UIPingQueuesService;
import Telbetix.smec_s.net.as400.AS400NetServer;
import Telbetix.smec_s.utility.ExtendedOptionPane;
import Telbetix.smec_s.utility.FileChecker;
import Telbetix.smec_s.utility.FileOpener;
import Telbetix.smec_s.utility.FileUtility;
import Telbetix.smec_s.utility.IniFileManager;
import Telbetix.smec_s.utility.JarInfo;
import Telbetix.smec_s.utility.JarLoader;
import Telbetix.smec_s.utility.LogLoocup;
import Telbetix.smec_s.utility.LogManager;
import Telbetix.smec_s.utility.Ping;
import Telbetix.smec_s.utility.PropsUtility;
import Telbetix.smec_s.utility.RunProgram;
import Telbetix.smec_s.utility.TelbetixIconUtility;
import Telbetix.smec_s.utility.TelbetixUtility;
import Telbetix.smec_s.utility.SocketUtility;
import Telbetix.smec_s.utility.SplashImage;
import Telbetix.smec_s.utility.StringUtility;
import Telbetix.smec_s.utility.SwingWorker;
import Telbetix.smec_s.utility.SystemOutRedirectToLog4j;
import Telbetix.smec_s.utility.SystemUtils;
import Telbetix.smec_s.utility.lang.LangManager;
import Telbetix.smec_s.utility.nativefun.DelphiFunctions;
import Telbetix.smeui.uimainmodule.extmodules.UIExternalModulesManager;
import Telbetix.smeui.uimainmodule.internalappserver.InternalAppServerManager;
import Telbetix.smeui.uimainmodule.session.LoocupSession;
import Telbetix.smeui.uimainmodule.session.SessionManager;
import Telbetix.smeui.uiserverside.UILoocupServer;
import Telbetix.smeui.uiserverside.businesscontinuity.BCSingletonManager;
import Telbetix.smeui.uiserverside.nodes.UILoocupClient;
import Telbetix.smeui.uiutilities.TelbetixImageUtility;
import Telbetix.smeui.uiutilities.cache.UICacheUtility;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.UnknownHostException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.UIManager;

import org.apache.log4j.PropertyConfigurator;

public class MainApplication implements PingExceptionListener
{
  private static final String SMETRAY_IP_INDICATOR 	= "--smetrayip";
  private static final String SMEUICLT_IP_INDICATOR = "--smeuicltip";

  /**
   * Public switch prefixes. Those ending in a colon, such as LOG_LEVEL_INDICATOR, carry their
   * value right after the colon. The others are bare flags or are matched with startsWith.
   */
  public static final String DEBUG_INDICATOR       = "--dbg";
  public static final String LOG_COM_INDICATOR     = "--logcom";
  public static final String LOG_LEVEL_INDICATOR   = "--loglevel:";
  public static final String LOG_ALL_INDICATOR     = "--logall";
  public static final String STARTUP_DEBUG_INDICATOR = "--startdbg";
  public static final String CONNECTION_FILE = "--file";
  public static final String INIT_DATA_PAR   = "--data";
  public static final String ASUP_CONN      = "--asup";

  /**
   * The text after this prefix becomes ENC_CODE and sets ENC_PASSED. ENC_CODE is also forwarded,
   * with the same prefix, on the command lines of both helper processes.
   */
  private static final String ENC_INDICATOR  = "--enc:";

  /**
   * Mode switches. --client and --bch may carry ":ip[:port[:code]]", --server may carry
   * ":name[:port]", and --backupserver may carry ":name". --http and --https may carry ":port".
   */
  public static final String CLIENT_INDICATOR 	  	= "--client";
  public static final String BACKUPCLIENT_INDICATOR = "--backupclient";
  public static final String SERVER_INDICATOR 	    = "--server";
  public static final String BACKUPSERVER_INDICATOR = "--backupserver";
  public static final String BATCH_INDICATOR 	  	= "--bch";
  public static final String HTTP_INDICATOR  	  	= "--http";
  public static final String HTTPS_INDICATOR 	  	= "--https";
  public static final String CONN_TYPE_INDICATOR    = "--conntype";
  private static final String LANG_INDICATOR 	    = "--lang";

  /**
   * Named alternatives to the positional parameters. Mixing them with positional values is
   * rejected in main with an error dialog and exit code -1.
   */
  public static final String AS4_INDICATOR = "--as4:";
  public static final String USR_INDICATOR = "--usr:";
  public static final String PWD_INDICATOR = "--pwd:";
  public static final String ENV_INDICATOR = "--env:";
  public static final String SSO_INDICATOR = "--sso";

  /**
   * Values of MODE. Only one mode is set per run. Each mode block in main overwrites MODE, so the
   * last matching block in main's order wins.
   */
  public static final int NORMAL_MODE       = 0;
  public static final int CLIENT_MODE       = 1;
  public static final int BACKUPCLIENT_MODE = 2;
  public static final int SERVER_MODE       = 3;
  public static final int BACKUPSERVER_MODE = 4;
  public static final int BATCH_MODE        = 5;

  public static final String LOOCUP_MONO_CONN = "LOOCUP_MONOCONN";
  public static String CONN_TYPE = LOOCUP_MONO_CONN;

  public static final String SSOUSER = "*SSO";

  /**
   * Main window, created in the constructor after the encoding, reachability and version checks
   * pass.
   */
  static MainGuiFrame iFrame = null;

  /**
   * Count of fixed local ports reserved in initialize(). Three are for the Java server, SMETRAY
   * and SMEUICLT, and a fourth is added for the HTTP port when START_APP_SERVER is set. Ports for
   * external modules are taken from the slots after these.
   */
  private static int SOCKETS_PORTS_NUMBER = 3;

  private boolean packFrame = false;
  
  /**
   * Created in the constructor and used later by the static ready setters and
   * closeExternalModules. Those methods therefore depend on a MainApplication having been
   * constructed first.
   */
  private static ZombieSessionsManager iZombieSessionsManager;
  
  /**
   * Null until main sees any remaining argument or the constructor applies its default. The
   * constructor turns null into INFO, and DEBUG mode forces DEBUG.
   */
  private static String LOG_LEVEL = null;
  private static boolean LOGO = true;
  /**
   * Focus-lock timeout returned when the constructor sets it to "0". closeExternalModules restores
   * this value, unless it was already "0".
   */
  private static String ORIGINAL_TIMEOUT;

  /**
   * Default executable path. The constructor replaces it with the .exe that has the same base name
   * and folder as the running jar.
   */
  public static String LOOCUP_EXE_PATH = ".\\TelbetixGo.exe";

  /**
   * Readiness of the two helper processes. initialize() clears them before launching the helpers,
   * and the setters below raise them.
   */
  public static boolean SMETRAY_MODULE_READY = false;
  public static boolean TELNET5250_MODULE_READY = false;
  public static boolean START_APP_SERVER = false;
  /**
   * Raised to true at the end of the constructor, once all startup work is done.
   */
  public static Boolean STARTED          = new Boolean(false);

  public static UILoocUpTrayIconJDK TRAY_ICON = null;

  public static boolean DEBUG       = false;
  public static boolean LOG_COM     = false;

  public static boolean DBG_STARTUP = false;

  /**
   * Helper addresses default to loopback and are replaced only by a resolvable
   * --smetrayip/--smeuicltip value. A PID of -1 means not yet known, and startBCProcessController
   * will not run until both PIDs differ from -1.
   */
  public static String SMETRAY_IP = "127.0.0.1";
  public static int SMETRAY_PID   = -1;
  public static String SMEUICLT_IP = "127.0.0.1";
  public static int SMEUICLT_PID   = -1;

  public static boolean SHOW_HINT_DIALOG = true;

  public static int MODE = NORMAL_MODE;

  /**
   * CLIENT, SERVER and BATCH are set alongside MODE in main. In this class WEBAPP is only read by
   * isMessagesDisabled.
   */
  public static boolean CLIENT = false;
  public static boolean SERVER   = false;
  public static boolean BATCH    = false;
  public static boolean WEBAPP   = false;

  public static UILoocupServer LOOCUP_SERVER_OBJ      = null;
  public static UILoocupClient LOOCUP_CLIENT_OBJ      = null;
  public static UILoocupClient BCBACKUP_CLIENT_OBJ    = null;

  public static ServerConnectionThread SERVER_CONN_THREAD;
  
  /**
   * Raw command line. When a start file is used, it is replaced by the expanded list. It is reused
   * for the log-file tag and as restart parameters for the process controller.
   */
  public static String ARGS[] = null;
  public static String STARTUP_LOGCODE = "STARTUP";
  
  // BUSINESS CONTINUITY
  public static File BC_PROCESS_LOCK_FILE;
  /**
   * Enabled by --bc, --server or --backupserver. When enabled, startBCProcessController creates
   * BC_PROCESS_LOCK_FILE and closeExternalModules deletes it on exit.
   */
  public static boolean BC_PROCESS_CONTROLLED_ENABLED = false;
  
  private static boolean NO_SYSTEM_LOOK_AND_FEEL = false;
  /**
   * Set by --nouif. NO_SYSTEM_LOOK_AND_FEEL is set by --nolaf and stops main from installing the
   * system look and feel.
   */
  public static boolean NO_UIFORM_INIT = false;
  
  public static boolean SERVICE = false;

  public static Image DEFAULT_ICON = null;

  /**
   * ENC_PASSED and ENC_CODE come from --enc:. The constructor compares ENCODING against the JVM
   * file.encoding only when ENC_PASSED is true.
   */
  public static boolean ENC_PASSED = false;
  public static String ENC_CODE = null;
  public static int CCSID =  -1;
  public static String ENCODING = "ISO-8859-1";
  /**
   * Suffix taken from the jar name in main, for example "_x64" from "app_x64.jar". It is inserted
   * before ".exe" in the helper executable names.
   */
  public static String COMMON_EXE_SUFFIX = "";

  /**
   * Base names only. main appends COMMON_EXE_SUFFIX and ".exe", and falls back to the plain name
   * if the suffixed file does not exist.
   */
  public static String SMETRAY_EXE  = "Smetray";
  public static String SMEUICLT_EXE = "Smeuiclt";
  
  /**
   * Cleared by --noredir. When true, the constructor builds the console dialog.
   */
  public static boolean CONSOLE_REDIR = true;
  public static File START_FILE = null;
  
  /**
   * Forced on by --netlog. Otherwise manageLoocupNetTester reads it from netlog.properties.
   */
  private static boolean NETLOG_ACTIVE = false;

  /**
   * Holds the --data path only if that file exists. Otherwise it stays empty.
   */
  public static String INIT_DATA_FILE = "";

  /**
   * Set as the very first step of main. The constructor reads it for elapsed-time logging, so main
   * must run before any MainApplication is built.
   */
  public static GregorianCalendar START_TIME;

  public static UISocketServer vSocketServer;

  /**
   * Runs the whole startup sequence in a fixed order: libraries, cleanup, logging, session,
   * encoding check, optional backup switch, version check, frame, ports and helpers, tray,
   * shutdown hook, and mode-specific server or client threads. "*NONE" placeholders in the
   * parameters become empty strings before the frame is built. Several failure paths end the
   * process through manageSystemExit instead of returning.
   */
  public MainApplication(String aSistema, String aUtente, String aPassword, String aAmbiente)
  {
    DEFAULT_ICON = Toolkit.getDefaultToolkit().createImage(MainApplication.class.getResource("icona_small.gif"));

    SplashImage vSplashImg = null;
    // Server-style runs (START_APP_SERVER or SERVER) show a different splash image. --nologo shows
    // none.
    if (LOGO)
    {
    	if (!START_APP_SERVER && !SERVER)
    	  vSplashImg   = new SplashImage(new JFrame(), MainApplication.class.getResource("loocup.jpg"));
    	else  
      	  vSplashImg   = new SplashImage(new JFrame(), MainApplication.class.getResource("telbetix_provider.jpg"));
    }

    try 
    {
    	System.out.println("Java libraries loading...");
    	// Jars under ./libs are added to the class path before logging or any other subsystem is
    	// touched. A failure is only printed, and startup continues.
    	JarLoader.addJarDirRecursive(new FileChecker("./libs").getFile());
    }
    catch (IOException exc)
    {
    	exc.printStackTrace();
    	System.out.println("MainApplication: libraries loading failed");
    }
    
    // Removes log files older than 1 week
    LogManager.deleteOldLogFiles(LogManager.getLogBasePath(), 7);
    //Removes temp files older than 1 week
    FileUtility.deleteLoocupTempFiles(7);
    // Log manager initialization
    if (DEBUG)
    {
      LogManager.setDebugMode(DEBUG);
      LOG_LEVEL = LogManager.LEVEL.DEBUG.name();
    }
    
    // Default when main left the level unset, for example when there were no arguments at all.
    if (LOG_LEVEL == null) LOG_LEVEL = LogManager.LEVEL.INFO.name();

    if (DBG_STARTUP) LogManager.DBG_STARTUP = DBG_STARTUP;
    
    // The tag built from the arguments leaves out the password (see getInfoFromArgs).
    LogManager.initGlobalLog(getInfoFromArgs(), LOG_LEVEL);
    
    // User and environment are upper-cased before the session is created, so session and log use
    // the same case.
    if (aUtente != null) aUtente = aUtente.toUpperCase();
    if (aAmbiente != null) aAmbiente = aAmbiente.toUpperCase();

    // The session and its open transaction exist before MainGuiFrame is built, so later code can
    // look up the current connection code.
    LoocupSession vSession = SessionManager.getInstance().createSession(aSistema, aUtente, aPassword, aAmbiente);

    SessionManager.getInstance().openTransaction(vSession.getCodiceConnessione());

    if (aUtente != null) LogManager.setUser(aUtente);

    //Init log 
    LogManager.initAndLogStartup();
    // initAndLogStartup can itself turn on startup debugging, so the level is raised after that
    // call and the final flag is copied back below.
    if (LogManager.DBG_STARTUP)
    	LOG_LEVEL = LogManager.LEVEL.DEBUG.name();
    /*
     * Positions logging levels
     */
    LogManager.setLogLevel(LogManager.LOGGER.ALL, LOG_LEVEL);
    
    DBG_STARTUP = LogManager.DBG_STARTUP;
    
    // The log manager measures elapsed times from the moment main started.
    LogManager.setStartTime(START_TIME.getTimeInMillis());
    
    if (LogManager.DBG_STARTUP) LogManager.logStartup("TIM", "LIBSLOAD", "Caricate librerie jar", "");

    // When running from a jar, for example C:\app\client.jar, the exe path becomes
    // C:\app\client.exe. When running from a class directory the default is kept.
    String vJarPath = JarInfo.getJarPath(new JarInfo());
    File vJarFile = new File(vJarPath);
    if (vJarFile.exists() && !vJarFile.isDirectory())
    {
      String vFileName = FileUtility.getFileNameNoExtension(vJarFile);
      try 
      {
		LOOCUP_EXE_PATH = new File(vJarFile.getParent(), vFileName.concat(".exe")).getCanonicalPath();
      }
      catch(IOException ex)
      {    	  
    	  LogManager.error(ex);
      }
      LogManager.log(LogManager.LOGGER.BAS, "Individuato path del file exe: " + LOOCUP_EXE_PATH);
    }

    if (LogManager.DBG_STARTUP) LogManager.logStartup("TIM", "JARINF", "Determinato path del file exe", "");

    // Zombie sessions manager
    iZombieSessionsManager = new ZombieSessionsManager();
    
    // Leftover sessions are checked only in the interactive modes (normal, client, backup client),
    // not in server or batch.
    if (MODE == NORMAL_MODE || MODE == CLIENT_MODE || MODE == BACKUPCLIENT_MODE)
    	iZombieSessionsManager.controlZombieSessions();

    if (LogManager.DBG_STARTUP) LogManager.logStartup("TIM", "ZMBSTR", "Fine controllo sessioni zombie", "");

    // The console dialog exists only when output redirection was not disabled with --noredir.
    if (CONSOLE_REDIR)
    {
        MainGuiFrame.CONSOLE_DIALOG = new UIConsoleDialog();
        MainGuiFrame.CONSOLE_DIALOG.build();
        if (LogManager.DBG_STARTUP) LogManager.logStartup("TIM", "CONSTR", "Ridiretto console su file", "");
    }

    // Sets the focus-lock timeout to "0" and remembers the previous value, which
    // closeExternalModules restores on exit.
    if (DelphiFunctions.DLL_LOADED)
    { 
      ORIGINAL_TIMEOUT = DelphiFunctions.setLockFocusTimeout("0");
    }

    // Compilatore usato da Ant (Janino)
    
    System.setProperty("build.compiler", "org.codehaus.janino.AntCompilerAdapter");

    // Language messages and encodings are loaded before any later dialog text is shown.
    LangManager.loadMessagesFromLangFile();

    if (LogManager.DBG_STARTUP) LogManager.logStartup("TIM", "LNGLOA", "Caricato file lingue locale", "");
    
    // Encoding manager initialization
    EncodingManager.loadEncodings();
    
    if (LogManager.DBG_STARTUP) LogManager.logStartup("TIM", "ENCLOA", "Caricato file encodings locale", "");

    // Controllo encoding di sistema (solo se passato come parametro)
    if (ENC_PASSED)
    {
      // For example, with ENCODING "ISO-8859-1" and a JVM started with file.encoding "UTF-8", the
      // user sees an error dialog. The connection is then logged as stopped and the process exits
      // with code 1.
      String vSysEncoding = System.getProperty("file.encoding");
      if (!vSysEncoding.equals(ENCODING))
      {
        String vMsg = "Default system file encoding (" + vSysEncoding + ") incompatible with " + ENCODING + " parameter defined \n"  
        												+ " in encodings.xml for " + ENC_CODE + " language.\n"
        												+ " Add an -Dfile.encoding=" + ENCODING + " attribute to start command";
        JOptionPane.showMessageDialog(null, vMsg, "Encoding setting error", JOptionPane.ERROR_MESSAGE);  
        LogManager.saveConnectionInfo(LogManager.CONN_INFO.STOP);
        SessionManager.getInstance().manageSystemExit(1);
      }
    }
    
    
    // main fills missing positional values with "*NONE" so positions stay fixed. Here those
    // placeholders become empty strings before the frame is built.
    if ("*NONE".equalsIgnoreCase(aSistema))
    	aSistema = "";
    if ("*NONE".equalsIgnoreCase(aUtente))
    	aUtente = "";
    if ("*NONE".equalsIgnoreCase(aPassword))
    	aPassword = "";
    if ("*NONE".equalsIgnoreCase(aAmbiente))
    	aAmbiente = "";
    
    // Only a client with a system name pings it, with a 3000 ms timeout. An unknown host or an I/O
    // error counts as unreachable.
    if (MODE == CLIENT_MODE &&  StringUtility.isNotEmptyString(aSistema))
    {
    	boolean vPingRes = false;
    	
    	try
    	{
    		vPingRes = Ping.doPing(aSistema, 3000);
    	}
    	catch (UnknownHostException vExc1)
    	{
    		vPingRes = false;
    	}
    	catch (IOException vExc1)
    	{
    		vPingRes = false;
    	}
    	
    	if (!vPingRes)
        {
          // Whether the user answers yes or no, this instance exits with code 0. On yes, it first
          // launches the backup executable.
          int vResult = ExtendedOptionPane.showConfirmDialog(null, "AS400 primario non raggiungibile. Commuto su linea backup?", "BC Warning",  JOptionPane.YES_NO_OPTION);
          if (vResult == JOptionPane.YES_OPTION) 
          {
            // The backup executable path is built as "\\" + BackupServerIP + BackupServerPath +
            // the executable name, all read from the [Backup] section of BCBackupController.cfg.
            IniFileManager vIniFileMng = new IniFileManager("BCBackupController.cfg");
            
            vIniFileMng.setSection("Backup");
            String vPath = "\\\\" + vIniFileMng.getProperty("BackupServerIP") + vIniFileMng.getProperty("BackupServerPath") + "\\TelbetixGo.exe";

            // New command line: the backup host, then any non-empty user, password and
            // environment, then --backupclient. The relaunched instance therefore runs in
            // BACKUPCLIENT_MODE and skips this ping.
            Vector<String> vArgsVector = new Vector<String>();
            vArgsVector.addElement(vIniFileMng.getProperty("BackupAS400IP"));
            if (StringUtility.isNotEmptyString(aUtente)) 	vArgsVector.addElement(aUtente);
            if (StringUtility.isNotEmptyString(aPassword)) 	vArgsVector.addElement(aPassword);
            if (StringUtility.isNotEmptyString(aAmbiente))  vArgsVector.addElement(aAmbiente);
            vArgsVector.addElement(BACKUPCLIENT_INDICATOR);	
            
            String[] vNewArgs = new String[vArgsVector.size()];
            for (int vI = 0; vI < vNewArgs.length; vI++) 
            	vNewArgs[vI] = vArgsVector.elementAt(vI);
            
            try
            {
              vResult = RunProgram.run(vPath, vNewArgs, false);
            }
            catch (Exception vExc)
            {
              LogManager.error(vExc);
            }
            LogManager.saveConnectionInfo(LogManager.CONN_INFO.STOP);
            SessionManager.getInstance().manageSystemExit(0);
          }
          else
          {
            LogManager.saveConnectionInfo(LogManager.CONN_INFO.STOP);
            SessionManager.getInstance().manageSystemExit(0);
          }	
        }
    }
    
    // When the build version differs from the installed one, the user must confirm. Only an
    // explicit NO ends the process.
    if (!MainGuiFrame_AboutBox.VERSION.equals(MainGuiFrame_AboutBox.INSTALLED_VERSION))
	      {
		        String vMessage = "<html>Version conflict detected!<br><br>";
		        vMessage += "Installed Loocup version: <b>" + MainGuiFrame_AboutBox.INSTALLED_VERSION + "</b><br><br>";
		        vMessage += "Upgrade Loocup version: <b>" + MainGuiFrame_AboutBox.VERSION + "</b><br><br>";
		        vMessage += "Continue anyway?</html>";
		        int vResult = ExtendedOptionPane.showWarningDialog(null, "Version conflict", vMessage, JOptionPane.YES_NO_OPTION, JOptionPane.NO_OPTION);
		        if (vResult == JOptionPane.NO_OPTION)
		        {
			          LogManager.saveConnectionInfo(LogManager.CONN_INFO.STOP);
			          SessionManager.getInstance().manageSystemExit(0);
		        }
	      }    
    
    // The frame is built only after every check that can end the process has passed.
    iFrame = new MainGuiFrame(aSistema, aUtente, aPassword, aAmbiente);

    if (LogManager.DBG_STARTUP) LogManager.logStartup("TIM", "MAINLOAD", "Istanziato classe MainGuiFrame", "");
  
    // The PID file is written only after the frame exists and the zombie check has run.
    iZombieSessionsManager.initializePIDFile();
    
    if (LogManager.DBG_STARTUP) LogManager.logStartup("TIM", "INIT", "Eseguito metodo initializePIDFile()", "");

    // Reserves ports, starts the Java socket server and launches the helper processes (see
    // initialize).
    this.initialize();

    if (LogManager.DBG_STARTUP) LogManager.logStartup("TIM", "INIT", "Eseguito metodo initialize()", "");

    TelbetixIconUtility.initIconPath();
    TelbetixImageUtility.initImagePath();
    
    
    if (LogManager.DBG_STARTUP) LogManager.logStartup("TIM", "IMGPATH", "Inizializzato percorsi ico e img", "");

    TRAY_ICON = new UILoocUpTrayIconJDK();

    if (LogManager.DBG_STARTUP) LogManager.logStartup("TIM", "TRAYICON", "Creata TrayIcon", "");

    // The hook runs at JVM shutdown, including after manageSystemExit, and stops the helpers and
    // removes temporary files.
    MainApplication.CloseAppHook vCloseAppHook = new MainApplication.CloseAppHook();
    Runtime.getRuntime().addShutdownHook(vCloseAppHook);

    if (packFrame)
    	iFrame.pack();
    else
    	iFrame.validate();
 
    // If the screen size is reported as zero, a fixed 1024x768 window is used instead of
    // maximizing.
    Dimension vScrDim = Toolkit.getDefaultToolkit().getScreenSize();
    if (vScrDim.height > 0 && vScrDim.width > 0)
    	iFrame.setExtendedState(Frame.MAXIMIZED_BOTH);
    else
    	iFrame.setSize(1024, 768);

    // The splash is removed only after the frame has been sized.
    if (vSplashImg != null)
    {
      vSplashImg.setVisible(false);
      vSplashImg.dispose();
    }

    if (LogManager.DBG_STARTUP) LogManager.logStartup("TIM", "INIGRA", "Inizialito grafica del frame principale", "");

    iFrame.initialize();

    if (LogManager.DBG_STARTUP) LogManager.logStartup("TIM", "INIFRM", "Eseguito metodo initialize()", "");
    
    // Loocup Server startup if in Server mode 
    if (MODE == SERVER_MODE || MODE == BACKUPSERVER_MODE)
    {
    	// Only the server and backup-server modes start the in-process server object.
    	LOOCUP_SERVER_OBJ = new UILoocupServer();
    	LOOCUP_SERVER_OBJ.start();
        if (LogManager.DBG_STARTUP) LogManager.logStartup("TIM", "SRVINI", "Avviato Loocup Server", "");
    }

    // Connection to the server if in Client or Batch mode
    if (MODE == CLIENT_MODE || MODE == BACKUPCLIENT_MODE || MODE == BATCH_MODE) CLIENT = true;
    // Normal, client and backup-client runs connect using their own MODE. Batch runs connect as
    // CLIENT_MODE. Server modes start no connection thread.
    if (MODE == CLIENT_MODE || MODE == BACKUPCLIENT_MODE || MODE == NORMAL_MODE)
    {
      // BCSingletonManager.getInstance() is called before its static server address and port
      // fields are read.
      BCSingletonManager.getInstance();
      SERVER_CONN_THREAD = new ServerConnectionThread(MODE,  BCSingletonManager.BC_SERVER_IP, 
                                                                                BCSingletonManager.BC_SERVER_PORT, 
                                                                                BCSingletonManager.BC_BACKUP_SERVER_IP, 
                                                                                BCSingletonManager.BC_BACKUP_SERVER_PORT);
      SERVER_CONN_THREAD.start();
      if (LogManager.DBG_STARTUP) LogManager.logStartup("TIM", "CONNSRV", "Connessione al server modalita': " + MODE, "");
    }
    else if (MODE == BATCH_MODE)
    {
        BCSingletonManager.getInstance();
        SERVER_CONN_THREAD = new ServerConnectionThread(CLIENT_MODE,  BCSingletonManager.BC_SERVER_IP, 
                                                                                  BCSingletonManager.BC_SERVER_PORT, 
                                                                                  BCSingletonManager.BC_BACKUP_SERVER_IP, 
                                                                                  BCSingletonManager.BC_BACKUP_SERVER_PORT);
        SERVER_CONN_THREAD.start();
        if (LogManager.DBG_STARTUP) LogManager.logStartup("TIM", "CONNSRV", "Connessione al server modalita': " + MODE, "");
    }


    // STARTED turns true only after all earlier startup steps have finished.
    synchronized (STARTED)
    {
      STARTED = new Boolean(true);
    }

    // With startup debugging on, environment details go to the startup log and the time they take
    // is measured. Otherwise, system properties, environment variables and number symbols are
    // written to the INFO log.
    if (LogManager.DBG_STARTUP)
    {
      long vStartTime = System.currentTimeMillis();
      LogManager.logStartup("TIM", "STARTED", "Modulo Java inizializzato", "");

      LogManager.logStartup("ENV", "VER", "Versione Loocup", MainGuiFrame_AboutBox.getJavaModuleVersion(), "");
      LogManager.logStartup("ENV", "SYS", "Sistema AS400", (aSistema != null ? aSistema : ""), "");
      LogManager.logStartup("ENV", "USR", "Utente", (aUtente != null ? aUtente : ""), "");
      LogManager.logStartup("ENV", "ENV", "Ambiente", (aAmbiente != null ? aAmbiente : ""), "");

      try
      {
        InetAddress addr = InetAddress.getLocalHost();
        LogManager.logStartup("ENV", "IP", "IP macchina",  addr.getHostAddress(), "");
        LogManager.logStartup("ENV", "HOSTNAME", "Nome macchina", addr.getHostName(), "");
      }
      catch (java.net.UnknownHostException exc)
      {
      }
      
      try
      {
    	  // Only the first interface that is up, not virtual and not loopback is logged, then the
    	  // loop stops. Any exception just skips this part.
    	  Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
    	  while( interfaces.hasMoreElements() )
    	  {
    	      final NetworkInterface nic = interfaces.nextElement();
    	      if (nic.isUp() && !nic.isVirtual() && !nic.isLoopback())
    	      {  	    	  
    	    	  LogManager.logStartup("ENV","NETTYP", "Nome scheda rete", "" + nic.getDisplayName(), "");
    	    	  LogManager.logStartup("ENV", "NETMTU", "Velocita rete","" + nic.getMTU());
    	    	  break;
    	      }
    	  }	
      }
      catch(Exception e)
      {    	  
      }
      

      try
      {
    	  Properties vProp = System.getProperties();
    	  Enumeration vPropKeys = vProp.keys();
    	  while (vPropKeys.hasMoreElements())
          {
    	    String vKey = vPropKeys.nextElement().toString();
      	    LogManager.logStartup("ENV", vKey, "", vProp.getProperty(vKey));
      	  } 
    	  
    	  Map<String, String> vEnvMap = System.getenv();
          Iterator<String> vEnvKeys = vEnvMap.keySet().iterator();
          
          while (vEnvKeys.hasNext())
          {
        	String vEnvKey = vEnvKeys.next();
        	LogManager.logStartup("ENV", vEnvKey, "", vEnvMap.get(vEnvKey));
          }  
          
          Locale vLocale = Locale.getDefault();

          NumberFormat nf = NumberFormat.getNumberInstance(vLocale);
          DecimalFormat df = (DecimalFormat)nf;
          DecimalFormatSymbols dfs = df.getDecimalFormatSymbols();

          LogManager.logStartup("ENV", "CURR", "Currency", "" + dfs.getCurrencySymbol());
          LogManager.logStartup("ENV", "DECSEP", "DecimalSeparator", "" + dfs.getDecimalSeparator());
          LogManager.logStartup("ENV", "GRPSEP", "GroupingSeparator", "" + dfs.getGroupingSeparator());
          LogManager.logStartup("ENV", "PATSEP", "PatternSeparator", "" + dfs.getPatternSeparator());
          
    }
    catch (Exception exc)
    {
    }    
      // The host status is logged only when a host connection is already open and the server is of
      // the AS400NetServer type.
      if (AbstractNetServer.getInstance().isAS400Connected() && AbstractNetServer.getInstance() instanceof AS400NetServer)
      {
    	  ((AS400NetServer)AbstractNetServer.getInstance()).logSystemStatus(MainGuiFrame.getCodiceConnessione());
      }
      
      
      LogManager.logStartup("ENV", "TOTIME", "Tempo impiegato per eseguire test sistema:", "" + (System.currentTimeMillis() - vStartTime));
      
    }
    else
    {
    	try
        {
      	  Properties vProp = System.getProperties();
      	  Enumeration vPropKeys = vProp.keys();
      	  while (vPropKeys.hasMoreElements())
            {
      	    String vKey = vPropKeys.nextElement().toString();
      	    LogManager.info(LogManager.LOGGER.INFO,vKey + "= " + vProp.getProperty(vKey));
        	} 
      	  
      	  Map<String, String> vEnvMap = System.getenv();
            Iterator<String> vEnvKeys = vEnvMap.keySet().iterator();
            
            while (vEnvKeys.hasNext())
            {
          	String vEnvKey = vEnvKeys.next();
      	    LogManager.info(LogManager.LOGGER.INFO,vEnvKey + "= " + vEnvMap.get(vEnvKey));
            }  
            
            Locale vLocale = Locale.getDefault();

            NumberFormat nf = NumberFormat.getNumberInstance(vLocale);
            DecimalFormat df = (DecimalFormat)nf;
            DecimalFormatSymbols dfs = df.getDecimalFormatSymbols();

      	    LogManager.info(LogManager.LOGGER.INFO,"Currency= " + dfs.getCurrencySymbol());
      	    LogManager.info(LogManager.LOGGER.INFO, "DecimalSeparator= " + dfs.getDecimalSeparator());
      	    LogManager.info(LogManager.LOGGER.INFO, "GroupingSeparator= " + dfs.getGroupingSeparator());
      	    LogManager.info(LogManager.LOGGER.INFO, "PatternSeparator= " + dfs.getPatternSeparator());
            
      }
      catch (Exception exc)
      {
      }    
    }

    // May launch the network tester; see manageLoocupNetTester.
    manageLoocupNetTester();
    
    AbstractNetServer.getInstance();
	// Registered last, so ping failures are reported to managePingException only after startup is
	// complete.
	AbstractNetServer.PING_SERVICE.addPingExceptionListener(this); 
    
    LogManager.logStartup("TIM", "TOTTIME", "Tempo avvio loocup:", "" + (System.currentTimeMillis() - START_TIME.getTimeInMillis()), "END_LOADING");
  }
  
  private void verifyIfRunningLocal()
  {
	try 
	{
		if (SystemUtils.USER_DIR.charAt(0) != SystemUtils.USER_HOME.charAt(0) || SystemUtils.USER_DIR.charAt(0) != ':')
		{
			File vUserDir = FileUtility.getFile(SystemUtils.USER_DIR);
			File vStableDir = FileUtility.getFile(vUserDir.getParent() + File.separator + "Loocup_stable");
			File vTestDir = FileUtility.getFile(vUserDir.getParent() + File.separator + "Loocup_test");
			
			if (vStableDir.exists() && vTestDir.exists())
			{
				ExtendedOptionPane.showErrorDialog(null, "Attenzione!", "<html><b>Non stai usando TelbetixGo con sincronizzazione!</b><br/><br/>L'avvio da " + vUserDir.getAbsolutePath() + " <b>\u00e8 disabilitato</b>.<br/><br/>Verrai ora reindirizzato alla pagina di download.</br></br>"
																		+ "Scarica <b>Sme.UP GO</b><br>"
																		+ "Una volta completata l'installazione,"
																		+ "sulla riga di comando, <br/>sostituisci <b>XXX.XXX.XXX.XXX</b> con <b>server01.example</b>  </html>");
				FileOpener.openFile("http://portal.example/home.jsp?idrub=3492");
				SessionManager.getInstance().manageSystemExit(-1);
			}
		}
		
	}
	catch(Exception exc)
	{
		
	}
  }
  
  /**
   * Builds the log tag by prefixing each argument with "_" and turning spaces into "_". It skips
   * any --pwd: argument, and skips index 2 when that is not a switch, because index 2 holds the
   * positional password. For example, {"HOST","USR","SECRET","ENV","--dbg"} gives
   * "_HOST_USR_ENV_--dbg". A null ARGS gives "".
   */
  private String getInfoFromArgs()
  {
    StringBuffer info = new StringBuffer();
	  for (int i = 0; ARGS != null && i < ARGS.length; i++)
    {
      if (i == 2 && !isAnIndicator(ARGS[i])) continue;
      // La password non finisce nel log
      if (ARGS[i] != null && ARGS[i].startsWith(PWD_INDICATOR)) continue;
      info.append("_").append(StringUtility.replace(ARGS[i], " ", "_"));
    }
    return info.toString();
  }

  /**
   * A switch is any non-null argument beginning with "--".
   */
  private boolean isAnIndicator(String aArg)
  {
    if (aArg != null && aArg.startsWith("--")) return true;
    return false;
  }

  /**
   * Decides whether network logging is on. --netlog forces it on. Otherwise the netlog_active key
   * in LOOCUP_LOG/netlog.properties decides, and a missing file, a missing key or a read error
   * count as off.
   */
  private void manageLoocupNetTester()
  {
    String vLogBasePath  = SystemUtils.USER_DIR + File.separator + "LOOCUP_LOG" + File.separator + "NETLOG";
    File propsFile = new File(SystemUtils.USER_DIR + File.separator + "LOOCUP_LOG" + File.separator +"netlog.properties");
    
    if(!NETLOG_ACTIVE)
	{
    	Properties vNetProps = null;
    	try 
    	{
			vNetProps = PropsUtility.load(propsFile);
		    NETLOG_ACTIVE = vNetProps.getProperty("netlog_active") != null ? Boolean.parseBoolean(vNetProps.getProperty("netlog_active")) : false;
    	} 
    	catch (Exception exc) 
    	{
    		NETLOG_ACTIVE = false;
		}
	}
 
    if (NETLOG_ACTIVE)
    {
      // The log name is ip-user-system. If the working-directory log folder is not writable, an
      // application-data folder is used instead.
      String vLogFileName =  SystemUtils.getIP() + "-" + MainGuiFrame.getUser() + "-" + MainGuiFrame.getSystem();
      
      String vLogFileDir = SystemUtils.USER_DIR + File.separator + "LOOCUP_LOG" + File.separator + "NETLOG";
      if (!FileUtility.isWritableDir(vLogFileDir))
      	vLogFileDir = FileUtility.getLoocupAPPDATASubpath("LOG") + File.separator + "NETLOG";
       
      String vLogFilePath = vLogFileDir + File.separator + vLogFileName + ".log";
      
      // The tester is launched only if that log file does not exist yet, so it runs once per ip,
      // user and system combination until the file is removed.
      if (!FileUtility.getFile(vLogFilePath).exists())
      {
      	LogManager.logSYSOUT("MainApplication: MainApplication: Start LoocupNetLog.exe program for netlog build");
      	String vNetLogExecutable =  SystemUtils.USER_DIR + File.separator + "LoocupNetTester_w.exe";
      	FileOpener.openFileWithParams(vNetLogExecutable, new String[] {MainGuiFrame.getSystem(), vLogFileName, vLogFileDir, "--hide"}, true);
      }
      if (LogManager.DBG_STARTUP) LogManager.logStartup("TIM", "NETTEST", "Test automatico di connessione completato", "");
    }
  }

	 public static void refreshTrayIconPopupMenu()
	 {
	 }

  /**
   * Parses arguments in a fixed order. An optional --file is expanded first. Then each known
   * switch is taken out and sets a static flag, unknown switches are dropped, named parameters
   * become positional ones, and the remaining zero to four positional values are passed to the
   * constructor. More than four positional values show usage text and exit with code 1.
   */
  public static void main(String[] args)
  {
    START_TIME = new GregorianCalendar();
    
    SimpleDateFormat vFormatter = new SimpleDateFormat("dd/MM/yyyy - HH:mm:ss:SS");
    Date date = new Date(START_TIME.getTimeInMillis());

  	System.out.println("Started time: " + vFormatter.format(date));
    
  	ARGS = args;

    Dimension vScreenSize = Toolkit.getDefaultToolkit().getScreenSize();
    // Below 800x600 the program only prints a warning and keeps going.
    if (vScreenSize.getWidth() < 800d || vScreenSize.getHeight() < 600d)
    {
    	System.err.println("ERROR: Need at least 800x600 screen resolution. You may have some visualization problema! The screen resolution is:" + vScreenSize.getWidth() + "x" + vScreenSize.getHeight());
    }

    // Echo of the command line with secrets masked. A --pwd: value becomes asterisks and the third
    // non-switch argument becomes *PWD. For example, "HOST USR SECRET --dbg" prints "0) HOST 1)
    // USR 2) *PWD 3) --dbg". vParams is the unnumbered form used in the error dialog.
    StringBuilder vStartParams = new StringBuilder();
    StringBuilder vParams = new StringBuilder();
    int j = 0;
    Vector<String> vArgs = new Vector<String>();
    for (int i = 0; i < args.length; i++)
    {
      vArgs.addElement(args[i]);

      if (args[i].startsWith("--"))
      {
    	  if (StringUtility.startsWith(args[i], PWD_INDICATOR))
       	  {
    		  vStartParams.append("" + i + ") ").append(PWD_INDICATOR).append("**********").append(" ");
    		  vParams.append(PWD_INDICATOR).append("**********").append(" ");
       	  }
    	  else
    	  {
    		  vStartParams.append("" + i + ") ").append(args[i]).append(" ");
    		  vParams.append(args[i]).append(" ");
    	  }
      	  
      }
      else
      {
    	j++;
        if (j == 3) 
        {
          vStartParams.append("" + i + ") *PWD" + " ");
          vParams.append(" *PWD");
        }
        else
        {
          vStartParams.append("" + i + ") ").append(args[i]).append(" ");
          vParams.append(args[i]).append(" ");
        }  
      }
    }    

    System.out.println("Start parameters: " + vStartParams.toString());
    
    String vFileName = null;
    // "--file <path>" needs a following value that is not a switch. Only the first such pair is
    // used, and both elements are removed at the same index.
    if (vArgs.size() >= 2)
    {
      for (int i = 0; i < vArgs.size() - 1; i++)
      {
        if (CONNECTION_FILE.equalsIgnoreCase(vArgs.elementAt(i)) && 
        	  !StringUtility.startsWith(vArgs.elementAt(i + 1), "--"))
        {
          vFileName = vArgs.elementAt(i + 1);
          vArgs.removeElementAt(i);
          vArgs.removeElementAt(i);
          break;
        }  
      }  
    }    

    if (vFileName != null)
    {
      File vStartFile = new File(vFileName);
      String vFileContent = null;
      if (vStartFile.exists() && !vStartFile.isDirectory())
      {
        // START_FILE is set as soon as the file exists, even if reading it fails afterwards.
        START_FILE = vStartFile;
        
        StringBuffer vStringBuffer = new StringBuffer();
        BufferedReader in = null;
        try
        {
          in = new BufferedReader(new FileReader(vStartFile));
          String vStr = null;
          while ((vStr = in.readLine()) != null) vStringBuffer.append(vStr);

          vFileContent = vStringBuffer.toString();
        }
        catch (Exception vExc)
        {
          vExc.printStackTrace();
        }
        finally
        {
          try
          {
          	if (in != null) in.close();
          }
          catch (Exception vExc)
          {
          	vExc.printStackTrace();
          }   	
        }

        if (vFileContent != null && vFileContent.length() > 0)
        {
          // Builds positional values in a fixed order: SYS, then either *SSO or the upper-cased
          // USR and PWD, then ENV. "*NONE" fills gaps so later positions do not shift. For
          // example, ` SYS="h1" USR="abc" ENV="E1"` gives h1, ABC, *NONE, E1.
          Vector<String> vNewArgs = new Vector<String>();	
          String vTmpValue = null;
          vTmpValue = MainApplication.extractValue(vFileContent, "SYS");
          if (vTmpValue != null && vTmpValue.length() > 0) 
          	vNewArgs.addElement(vTmpValue);
          else
        	  vNewArgs.addElement("*NONE");

          vTmpValue = MainApplication.extractValue(vFileContent, "SSO");
          // With SSO="Yes" no user or password slot is added, so the environment becomes the third
          // value.
          if ("Yes".equalsIgnoreCase(vTmpValue))
          	vNewArgs.addElement(MainApplication.SSOUSER);
          else
          {
           	vTmpValue = MainApplication.extractValue(vFileContent, "USR");
            if (vTmpValue != null && vTmpValue.length() > 0)
             	vNewArgs.addElement(vTmpValue.toUpperCase());
            else
            	vNewArgs.addElement("*NONE");

            vTmpValue = MainApplication.extractValue(vFileContent, "PWD");
            if (vTmpValue != null && vTmpValue.length() > 0)
              	vNewArgs.addElement(vTmpValue);
            else
            	vNewArgs.addElement("*NONE");
          }
          
          vTmpValue = MainApplication.extractValue(vFileContent, "ENV");
          if (vTmpValue != null && vTmpValue.length() > 0)
          	vNewArgs.addElement(vTmpValue);
          else
        	  vNewArgs.addElement("*NONE");
          
          vTmpValue = MainApplication.extractValue(vFileContent, "ENC");
          if (vTmpValue != null && vTmpValue.length() > 0) vNewArgs.addElement(ENC_INDICATOR + vTmpValue);
          
          vTmpValue = MainApplication.extractValue(vFileContent, "NLG");
          if ("Yes".equalsIgnoreCase(vTmpValue)) vNewArgs.addElement("--nologo");
          
          vTmpValue = MainApplication.extractValue(vFileContent, "BCM");
          if ("Yes".equalsIgnoreCase(vTmpValue)) vNewArgs.addElement("--bc");
          
          vTmpValue = MainApplication.extractValue(vFileContent, "SER");
          if ("Yes".equalsIgnoreCase(vTmpValue)) vNewArgs.addElement("--service");
          
          vTmpValue = MainApplication.extractValue(vFileContent, "DBG");
          if ("Yes".equalsIgnoreCase(vTmpValue)) vNewArgs.addElement(DEBUG_INDICATOR);
          
          vTmpValue = MainApplication.extractValue(vFileContent, "DBGSTR");
          if ("Yes".equalsIgnoreCase(vTmpValue)) vNewArgs.addElement(STARTUP_DEBUG_INDICATOR);
          
          vTmpValue = MainApplication.extractValue(vFileContent, "LOGCOM");
          if ("Yes".equalsIgnoreCase(vTmpValue)) vNewArgs.addElement(LOG_COM_INDICATOR);

          vTmpValue = MainApplication.extractValue(vFileContent, "LOGALL");
          if ("Yes".equalsIgnoreCase(vTmpValue)) vNewArgs.addElement(LOG_ALL_INDICATOR);
          
          vTmpValue = MainApplication.extractValue(vFileContent, "LOGLEVEL");
          if (vTmpValue != null && vTmpValue.length() > 0) vNewArgs.addElement(LOG_LEVEL_INDICATOR + vTmpValue);
          
          vTmpValue = MainApplication.extractValue(vFileContent, "NRD");
          if ("Yes".equalsIgnoreCase(vTmpValue)) vNewArgs.addElement("--noredir");
          
          vTmpValue = MainApplication.extractValue(vFileContent, "NLF");
          if ("Yes".equalsIgnoreCase(vTmpValue)) vNewArgs.addElement("--nolaf");
          
          vTmpValue = MainApplication.extractValue(vFileContent, "ASUP");
          if ("Yes".equalsIgnoreCase(vTmpValue)) vNewArgs.addElement(ASUP_CONN);
          
          vTmpValue = MainApplication.extractValue(vFileContent, "SRV");
          if (vTmpValue != null && vTmpValue.length() > 0)
          {
            // SRV and SRVPORT combine into one switch, for example SRV="srv1" with SRVPORT="7000"
            // gives "--server:srv1:7000".
            String vServer = SERVER_INDICATOR + ":" + vTmpValue;
            vTmpValue = MainApplication.extractValue(vFileContent, "SRVPORT");
            if (vTmpValue != null && vTmpValue.length() > 0) vServer += ":" + vTmpValue;
            vNewArgs.addElement(vServer);
          }  

          vTmpValue = MainApplication.extractValue(vFileContent, "HTP");
          if ("YES".equalsIgnoreCase(vTmpValue))
          {
        	// HTPPROT="HTTPS" selects --https, and any other value gives --http. HTPPORT is
        	// appended after a colon.
        	String vHttpProt = MainApplication.extractValue(vFileContent, "HTPPROT");
        	String vHttp = HTTP_INDICATOR;
        	if ("HTTPS".equalsIgnoreCase(vHttpProt)) vHttp = HTTPS_INDICATOR;  
        	vTmpValue = MainApplication.extractValue(vFileContent, "HTPPORT");
        	if (vTmpValue != null && vTmpValue.length() > 0) vHttp += ":" + vTmpValue;
        	vNewArgs.addElement(vHttp);
          }

          vTmpValue = MainApplication.extractValue(vFileContent, "TCON");
          if (StringUtility.isNotEmpty(vTmpValue))
          {
        	String vTypeConn = CONN_TYPE_INDICATOR;
        	vTypeConn += ":" + vTmpValue;
        	vNewArgs.addElement(vTypeConn);
          }
          
          vTmpValue = MainApplication.extractValue(vFileContent, "LANG");
          if (StringUtility.isNotEmpty(vTmpValue))
          {
        	String vTypeConn = LANG_INDICATOR;
        	vTypeConn += ":" + vTmpValue;
        	vNewArgs.addElement(vTypeConn);
          }
          
          vTmpValue = null;
          vTmpValue = MainApplication.extractValue(vFileContent, "CLI");
          // CLI="Yes" gives a bare --client. Otherwise CLISRV and CLIPORT build
          // "--client:ip:port".
          if (vTmpValue != null && vTmpValue.length() > 0 && "Yes".equalsIgnoreCase(vTmpValue))
          	vNewArgs.addElement(CLIENT_INDICATOR);
          else
          {
        	  vTmpValue = MainApplication.extractValue(vFileContent, "CLISRV");
        	  if (vTmpValue != null && vTmpValue.length() > 0)
        	  {
        	   String vClient = CLIENT_INDICATOR + ":" + vTmpValue;
        	   vTmpValue = MainApplication.extractValue(vFileContent, "CLIPORT");
        	   if (vTmpValue != null && vTmpValue.length() > 0) vClient += ":" + vTmpValue;
        	   vNewArgs.addElement(vClient);
        	  }  
          }

          vTmpValue = MainApplication.extractValue(vFileContent, "SCHIP");
          if (vTmpValue != null && vTmpValue.length() > 0)
          	vNewArgs.addElement(SMETRAY_IP_INDICATOR + vTmpValue);
          
          vTmpValue = MainApplication.extractValue(vFileContent, "EMUIP");
          if (vTmpValue != null && vTmpValue.length() > 0)
          	vNewArgs.addElement(SMEUICLT_IP_INDICATOR + vTmpValue);

          vStartParams = new StringBuilder();
          for (int i = 0; i < vNewArgs.size(); i++)
          {
            // La password (terzo parametro, se non SSO) non viene stampata
            if (i == 2 && !SSOUSER.equals(vNewArgs.elementAt(1))) vStartParams.append("*PWD ");
            else vStartParams.append(vNewArgs.elementAt(i)).append(" ");
          }    
          System.out.println("Start parameters after start file elaboration: " + vStartParams.toString());

          // Values from the file come first and the remaining command-line arguments follow, so
          // the file's positional values take the leading positions. ARGS is replaced with the
          // combined list.
          for (int i = 0; i < vArgs.size(); i++)  vNewArgs.add(vArgs.elementAt(i));

          vArgs = vNewArgs;
          ARGS = new String[vArgs.size()];
          for (int vI = 0; vI < vArgs.size(); vI++) ARGS[vI] = vArgs.elementAt(vI);
        }  
      }
      else
      {
        System.out.println("Start file " + vStartFile.getAbsolutePath() + " do not exists");
      }  
    }  

    // Each block below looks for one switch, removes only its first occurrence and sets the
    // matching static field. A repeated switch stays in the list and is later reported as
    // unhandled.
    if (vArgs.size() > 0)
    {
      DBG_STARTUP = false;
      for (int i = 0; i < vArgs.size(); i++)
      {
        if (STARTUP_DEBUG_INDICATOR.equalsIgnoreCase(vArgs.elementAt(i)))
        {
          vArgs.removeElementAt(i);
          DBG_STARTUP = true;
          System.out.println("STARTUP DEBUG mode enabled");
          break;
        }
      }
    }

    if (vArgs.size() > 0)
    {
      for (int i = 0; i < vArgs.size(); i++)
      {
        if (ASUP_CONN.equalsIgnoreCase(vArgs.elementAt(i)))
        {
          vArgs.removeElementAt(i);
          // The ASUP switch only sets a system property that names the network server type.
          System.setProperty("Telbetix.smec_s.net.server", "ASUP");
          break;
        }
      }
    }
    
    if (vArgs.size() > 0)
    {
      DEBUG = false;
      for (int i = 0; i < vArgs.size(); i++)
      {
        if (DEBUG_INDICATOR.equalsIgnoreCase(vArgs.elementAt(i)))
        {
          vArgs.removeElementAt(i);
          DEBUG = true;
          System.out.println("DEBUG mode enabled");
          break;
        }
      }
    }

    if (vArgs.size() > 0)
    {
      LOG_COM = false;
      for (int i = 0; i < vArgs.size(); i++)
      {
        if (LOG_COM_INDICATOR.equalsIgnoreCase(vArgs.elementAt(i)))
        {
          vArgs.removeElementAt(i);
          LOG_COM = true;
          System.out.println("Comunication Log enabled");
          break;
        }
      }
    }

    // LOG_LEVEL is reset to "INFO" whenever any argument is left, even without --loglevel.
    // "--loglevel:WARN" gives "WARN".
    if (vArgs.size() > 0)
    {
      LOG_LEVEL = "INFO";

      for (int i = 0; i < vArgs.size(); i++)
      {
        String vTmpArg = vArgs.elementAt(i);
        if (vTmpArg.startsWith(LOG_LEVEL_INDICATOR))
        {
          vArgs.removeElementAt(i);
          try
          {
            LOG_LEVEL = vTmpArg.substring(LOG_LEVEL_INDICATOR.length());
          }
          catch (IndexOutOfBoundsException exc)
          {
          }

          if (LOG_LEVEL == null) LOG_LEVEL = "INFO";

          System.out.println("Global Log Level set to " + LOG_LEVEL);
          break;
        }
      }
    }
    
    // Checked after --loglevel, so --logall wins. It sets level ALL and also turns on DEBUG and
    // LOG_COM.
    if (vArgs.size() > 0)
    {
      for (int i = 0; i < vArgs.size(); i++)
      {
        String vTmpArg = vArgs.elementAt(i);
        if (vTmpArg.startsWith(LOG_ALL_INDICATOR))
        {
          vArgs.removeElementAt(i);
          LOG_LEVEL = "ALL";
          DEBUG = true;
          System.out.println("Global Log Level set to " + LOG_LEVEL);
          LOG_COM = true;
          System.out.println("Comunication Log enabled");
          break;
        }
      }
    }
    
    if (vArgs.size() > 0)
    {
      for (int i = 0; i < vArgs.size(); i++)
      {
        String vTmpArg = vArgs.elementAt(i);
        if (vTmpArg.startsWith(CLIENT_INDICATOR))
        {
          if (!vTmpArg.equalsIgnoreCase(CLIENT_INDICATOR))
          {
            String vServerName = "";
            try
            {
              vServerName = vTmpArg.substring(CLIENT_INDICATOR.length() + 1);
              if (vServerName.indexOf(':') == -1)
              {
                BCSingletonManager.BC_SERVER_IP = vServerName;
              }
              else
              {
                String vWords[] = StringUtility.words(vServerName, ":");
                BCSingletonManager.BC_SERVER_IP = vWords[0];
                if (vWords.length >= 2) BCSingletonManager.BC_SERVER_PORT = Integer.parseInt(vWords[1]);
                if (vWords.length == 3) BCSingletonManager.BC_CLIENT_CODE = vWords[2];
              }
            }
            catch (IndexOutOfBoundsException exc)
            {
            }
          }  
          vArgs.removeElementAt(i);
          MODE = CLIENT_MODE;
          CLIENT = true;
      	  UIPingQueuesService.PERIOD  = 3000;
          System.out.println("CLIENT mode enabled");
          break;
        }
      }
    }

    if (vArgs.size() > 0)
    {
      for (int i = 0; i < vArgs.size(); i++)
      {
        if (BACKUPCLIENT_INDICATOR.equalsIgnoreCase(vArgs.elementAt(i)))
        {
          vArgs.removeElementAt(i);
          MODE = BACKUPCLIENT_MODE;
          CLIENT = true;
      	  UIPingQueuesService.PERIOD  = 3000;
          System.out.println("BACKUP CLIENT mode enabled");
          break;
        }
      }
    }

    // Same value shape as --client, for example "--bch:host:6000:B1". An empty first word keeps
    // the current IP. BATCH is set in addition to CLIENT.
    if (vArgs.size() > 0)
    {
      for (int i = 0; i < vArgs.size(); i++)
      {
        String vTmpArg = vArgs.elementAt(i);
        if (vTmpArg.startsWith(BATCH_INDICATOR))
        {
            String vServerName = "";
            try
            {
              vServerName = vTmpArg.substring(BATCH_INDICATOR.length() + 1);
              if (vServerName.indexOf(':') == -1)
              {
                BCSingletonManager.BC_SERVER_IP = vServerName;
              }
              else
              {
                String vWords[] = StringUtility.words(vServerName, ":");
                if (vWords.length >= 2)
                {
                 if (StringUtility.isNotEmptyString(vWords[0]))
                  BCSingletonManager.BC_SERVER_IP = vWords[0];
               	 BCSingletonManager.BC_SERVER_PORT = Integer.parseInt(vWords[1]);
               	 if (StringUtility.isNotEmptyString(vWords[2])) BCSingletonManager.BC_CLIENT_CODE = vWords[2];
                }
              }
            }
            catch (IndexOutOfBoundsException exc)
            {
            }
          
          vArgs.removeElementAt(i);
          MODE = BATCH_MODE;
          CLIENT = true;
          BATCH = true;
      	  UIPingQueuesService.PERIOD  = 3000;
          System.out.println("BATCH CLIENT mode enabled");
          break;
        }
      }
    }

    // The name and port go into system properties. Server mode also enables the in-process app
    // server and the process controller.
    if (vArgs.size() > 0)
    {
      for (int i = 0; i < vArgs.size(); i++)
      {
        String vTmpArg = vArgs.elementAt(i);
        if (vTmpArg.startsWith(SERVER_INDICATOR))
        {
          if (vTmpArg.startsWith(SERVER_INDICATOR + ":"))
          {
            String vServerName = "";
            try
            {
              vServerName = vTmpArg.substring(SERVER_INDICATOR.length() + 1);
              if (vServerName.indexOf(':') == -1)
              {
            	  System.setProperty("Telbetix.smeui.uiserverside.name", vServerName);
              }
              else
              {
                String vWords[] = StringUtility.words(vServerName, ":");
                if (vWords.length >= 2) 
                {
               	 if (StringUtility.isNotEmptyString(vWords[0]))
               	  System.setProperty("Telbetix.smeui.uiserverside.name", vWords[0]);
              	 System.setProperty("Telbetix.smeui.uiserverside.port", vWords[1]);
                }
              }
            }
            catch (IndexOutOfBoundsException exc)
            {
            }
          }  
          vArgs.removeElementAt(i);
          MODE = SERVER_MODE;
          SERVER = true;
          START_APP_SERVER = true;
          BC_PROCESS_CONTROLLED_ENABLED = true;
      	  UIPingQueuesService.PERIOD  = 3000;
          System.out.println("SERVER mode enabled");
          break;
        }
      }
    }

    // --https is checked before --http because "--https" also starts with "--http". Once removed
    // here, it cannot be caught by the HTTP block. "--https:8443" sets HTTP_PORT to 8443, and a
    // non-numeric port turns START_APP_SERVER back off.
    if (vArgs.size() > 0)
    {
      for (int i = 0; i < vArgs.size(); i++)
      {
        String vTmpArg = vArgs.elementAt(i);
        if (vTmpArg.startsWith(HTTPS_INDICATOR))
        {
        	START_APP_SERVER = true;
        	MainGuiFrame.PROVIDER_PROTOCOL = "HTTPS";
       		if (vTmpArg.startsWith(HTTPS_INDICATOR + ":"))
       		{
       			try 
       			{
       				String vPort = StringUtility.words(vTmpArg, ":")[1];
       				if (StringUtility.isNotEmpty(vPort))
       					MainGuiFrame.HTTP_PORT = Integer.parseInt(vPort);
				} 
       			catch (NumberFormatException nfe) 
				{
					nfe.printStackTrace();
					START_APP_SERVER = false;
				}
       		}
       		vArgs.removeElementAt(i);	
       		break;
      	}
      }
    }

    // Plain HTTP works like the block above. A port of 0 is later replaced with a free port in
    // initialize().
    if (vArgs.size() > 0)
    {
      for (int i = 0; i < vArgs.size(); i++)
      {
        String vTmpArg = vArgs.elementAt(i);
        if (vTmpArg.startsWith(HTTP_INDICATOR))
        {
        	START_APP_SERVER = true;
        	MainGuiFrame.PROVIDER_PROTOCOL = "HTTP";
       		if (vTmpArg.startsWith(HTTP_INDICATOR + ":"))
       		{
       			try 
       			{
       				String vPort = StringUtility.words(vTmpArg, ":")[1];
       				if (StringUtility.isNotEmpty(vPort))
       					MainGuiFrame.HTTP_PORT = Integer.parseInt(vPort);
				} 
       			catch (NumberFormatException nfe) 
				{
					nfe.printStackTrace();
					START_APP_SERVER = false;
				}
       		}
       		vArgs.removeElementAt(i);	
       		break;
      	}
      }
    }
    
    if (vArgs.size() > 0)
    {
	      for (int i = 0; i < vArgs.size(); i++)
	      {
	        String vTmpArg = vArgs.elementAt(i);
	        if (vTmpArg.startsWith(CONN_TYPE_INDICATOR))
	       	{
	       		CONN_TYPE = LOOCUP_MONO_CONN;
	       		vArgs.removeElementAt(i);	
	       		break;
	      	}
	    }
    }    
    
    // The --lang switch is consumed here so the unhandled-switch sweep does not report it.
    if (vArgs.size() > 0)
    {
	      for (int i = 0; i < vArgs.size(); i++)
	      {
	        String vTmpArg = vArgs.elementAt(i);
	        if (vTmpArg.startsWith(LANG_INDICATOR))
	       	{
	       		vArgs.removeElementAt(i);	
	       		break;
	      	}
	    }
    }

    // A backup server takes only a name after the colon, with no port. It does not set
    // START_APP_SERVER.
    if (vArgs.size() > 0)
    {
      for (int i = 0; i < vArgs.size(); i++)
      {
        String vTmpArg = vArgs.elementAt(i);
        if (vTmpArg.startsWith(BACKUPSERVER_INDICATOR))
        {
          if (vTmpArg.startsWith(BACKUPSERVER_INDICATOR + ":"))
          {
            String vServerName = "";
            try
            {
              vServerName = vTmpArg.substring(BACKUPSERVER_INDICATOR.length() + 1);
              System.setProperty("Telbetix.smeui.uiserverside.name", vServerName);
            }
            catch (IndexOutOfBoundsException exc)
            {
            }
          }  
          vArgs.removeElementAt(i);
          MODE = BACKUPSERVER_MODE;
          SERVER = true;
          BC_PROCESS_CONTROLLED_ENABLED = true;
      	  UIPingQueuesService.PERIOD  = 3000;
          System.out.println("BACKUP SERVER mode enabled");
          break;
        }
      }
    }

    if (vArgs.size() > 0)
    {
      for (int i = 0; i < vArgs.size(); i++)
      {
        String vTmpArg = vArgs.elementAt(i);
        if (vTmpArg.startsWith(ENC_INDICATOR))
        {
          try
          {
            ENC_CODE = vTmpArg.substring(ENC_INDICATOR.length());
            ENC_PASSED = true;
          }
          catch (IndexOutOfBoundsException exc)
          {
          }
   
          vArgs.removeElementAt(i);
          break;
        }
      }
    }

    if (vArgs.size() > 0)
    {
      for (int i = 0; i < vArgs.size(); i++)
      {
        if ("--nologo".equalsIgnoreCase(vArgs.elementAt(i)))
        {
          vArgs.removeElementAt(i);
          LOGO = false;
          break;
        }
      }
    }
    
    if (vArgs.size() > 0)
    {
      for (int i = 0; i < vArgs.size(); i++)
      {
        if ("--bc".equalsIgnoreCase(vArgs.elementAt(i)))
        {
          vArgs.removeElementAt(i);
          BC_PROCESS_CONTROLLED_ENABLED = true;
          break;
        }
      }
    }
    
    if (vArgs.size() > 0)
    {
      for (int i = 0; i < vArgs.size(); i++)
      {
        if ("--service".equalsIgnoreCase(vArgs.elementAt(i)))
        {
          vArgs.removeElementAt(i);
          SERVICE = true;
          break;
        }
      }
    }

    if (vArgs.size() > 0)
    {
      for (int i = 0; i < vArgs.size(); i++)
      {
        if (vArgs.elementAt(i).startsWith(SMETRAY_IP_INDICATOR))
        {
          // The address is kept only if it resolves. Otherwise the loopback default stays. The
          // switch is removed in both cases.
          String vIP = vArgs.elementAt(i).substring(SMETRAY_IP_INDICATOR.length());
          try
          {
            InetAddress.getByName(vIP);
            SMETRAY_IP = vIP;
          }
          catch (UnknownHostException ex)
          {
            ex.printStackTrace();
          }
          vArgs.removeElementAt(i);
          break;
        }
      }
    }

    if (vArgs.size() > 0)
    {
      for (int i = 0; i < vArgs.size(); i++)
      {
        if (vArgs.elementAt(i).startsWith(SMEUICLT_IP_INDICATOR))
        {
          String vIP = vArgs.elementAt(i).substring(SMEUICLT_IP_INDICATOR.length());
          try
          {
            InetAddress.getByName(vIP);
            SMEUICLT_IP = vIP;
          }
          catch (UnknownHostException ex)
          {
            ex.printStackTrace();
          }
          vArgs.removeElementAt(i);
          break;
        }
      }
    }

    if (vArgs.size() > 0)
    {
      for (int i = 0; i < vArgs.size(); i++)
      {
        if ("--nolaf".equalsIgnoreCase(vArgs.elementAt(i)))
        {
          vArgs.removeElementAt(i);
          NO_SYSTEM_LOOK_AND_FEEL = true;
          break;
        }
      }
    }

    if (vArgs.size() > 0)
    {
      for (int i = 0; i < vArgs.size(); i++)
      {
        if ("--noredir".equalsIgnoreCase(vArgs.elementAt(i)))
        {
          vArgs.removeElementAt(i);
          CONSOLE_REDIR = false;
          break;
        }
      }
    }
    
    if (vArgs.size() > 0)
    {
      for (int i = 0; i < vArgs.size(); i++)
      {
        if ("--netlog".equalsIgnoreCase(vArgs.elementAt(i)))
        {
          vArgs.removeElementAt(i);
          NETLOG_ACTIVE = true;
          break;
        }
      }
    }
    
    try
    {
      // The look and feel is installed after --nolaf has been parsed and before any Swing window
      // is created.
      if (!NO_SYSTEM_LOOK_AND_FEEL) UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
   
    if (vArgs.size() > 0)
    {
      for (int i = 0; i < vArgs.size(); i++)
      {
        if ("--nouif".equalsIgnoreCase(vArgs.elementAt(i)))
        {
          vArgs.removeElementAt(i);
          NO_UIFORM_INIT = true;
          break;
        }
      }
    }

    if (vArgs.size() > 0)
    {
      for (int i = 0; i < vArgs.size(); i++)
      {
        if (vArgs.elementAt(i).startsWith(INIT_DATA_PAR))
        {
          // The path follows "--data" with no separator. It is kept only if the file exists.
          String vFile = vArgs.elementAt(i).substring(INIT_DATA_PAR.length());
          if (new File(vFile).exists()) INIT_DATA_FILE = vFile;
          vArgs.removeElementAt(i);
          break;
        }
      }
    }

    // The named parameters are collected first and turned into positional values further down.
    String vAs4 = null;
    if (vArgs.size() > 0)
    {
      for (int i = 0; i < vArgs.size(); i++)
      {
        String vTmpArg = vArgs.elementAt(i);
        if (vTmpArg.startsWith(AS4_INDICATOR))
        {
          try
          {
        	vAs4 = vTmpArg.substring(AS4_INDICATOR.length());
          }
          catch (IndexOutOfBoundsException exc)
          {
          }
   
          vArgs.removeElementAt(i);
          break;
        }
      }
    }

    String vUsr = null;
    if (vArgs.size() > 0)
    {
      for (int i = 0; i < vArgs.size(); i++)
      {
        String vTmpArg = vArgs.elementAt(i);
        if (vTmpArg.startsWith(USR_INDICATOR))
        {
          try
          {
        	vUsr = vTmpArg.substring(USR_INDICATOR.length());
          }
          catch (IndexOutOfBoundsException exc)
          {
          }
   
          vArgs.removeElementAt(i);
          break;
        }
      }
    }

    String vPwd = null;
    if (vArgs.size() > 0)
    {
      for (int i = 0; i < vArgs.size(); i++)
      {
        String vTmpArg = vArgs.elementAt(i);
        if (vTmpArg.startsWith(PWD_INDICATOR))
        {
          try
          {
        	vPwd = vTmpArg.substring(PWD_INDICATOR.length());
          }
          catch (IndexOutOfBoundsException exc)
          {
          }
   
          vArgs.removeElementAt(i);
          break;
        }
      }
    }
    
    String vEnv = null;
    if (vArgs.size() > 0)
    {
      for (int i = 0; i < vArgs.size(); i++)
      {
        String vTmpArg = vArgs.elementAt(i);
        if (vTmpArg.startsWith(ENV_INDICATOR))
        {
          try
          {
        	vEnv = vTmpArg.substring(ENV_INDICATOR.length());
          }
          catch (IndexOutOfBoundsException exc)
          {
          }
   
          vArgs.removeElementAt(i);
          break;
        }
      }
    }
    
    boolean vSso = false;
    if (vArgs.size() > 0)
    {
      for (int i = 0; i < vArgs.size(); i++)
      {
        if (SSO_INDICATOR.equalsIgnoreCase(vArgs.elementAt(i)))
        {
          vArgs.removeElementAt(i);
          vSso = true;
          break;
        }
      }
    }

    if (vArgs.size() > 0)
    {
      // The loop walks backwards so that removing an element does not shift the ones not yet
      // visited. Unrecognised switches are dropped with a message instead of stopping startup.
      for (int i = vArgs.size() - 1; i >= 0; i--)
      {
        if (vArgs.elementAt(i).startsWith("--"))
        {
          String vUnhandled = vArgs.elementAt(i);
          vArgs.removeElementAt(i);
          System.out.println("PARAMETRO " + vUnhandled + " NON GESTITO.");
        }
      }
    }
    
    // If any named parameter is used, no positional value may remain. Otherwise an error dialog in
    // Italian or English (chosen by the default locale's country) is shown, and the process exits
    // with code -1.
    if (vAs4 != null || vUsr != null || vPwd != null || vEnv != null || vSso)
    {
      if (vArgs.size() > 0)
      {
	   if (Locale.ITALY.getCountry().equals(Locale.getDefault().getCountry()))
        ExtendedOptionPane.showErrorDialog(null, "ERRORE", "Parametri non validi: " + vParams.toString() + ".\nI parametri --as4, --usr, --pwd, --env, e --sso" +
    		   																				 								  " sono alternativi a quelli posizionali.");
	   else
	     ExtendedOptionPane.showErrorDialog(null, "ERROR", "Invalid command parameters: " + vParams.toString() + ".\nThe parameters --as4, --usr, --pwd, --env, and --sso" +
	                                                                                                             " are an alterntive to positional parameters.");  
        System.exit(-1); 	 
      }	
    }
    
    if (vAs4 != null || vUsr != null || vPwd != null || vEnv != null || vSso)
    {
      // SSO gives [system or *NONE, *SSO] plus the environment if one was given, so two or three
      // values. Without SSO, all four slots are filled, using *NONE for missing ones.
      if (vSso)
      {
        if (vAs4 != null) vArgs.add(vAs4);
        else vArgs.add("*NONE");
        
        vArgs.add(MainApplication.SSOUSER);
        if (vEnv != null) vArgs.add(vEnv);
      }	
      else
      {
        if (vAs4 != null) 	vArgs.add(vAs4);
        else vArgs.add("*NONE");
        if (vUsr != null)	vArgs.add(vUsr);
        else vArgs.add("*NONE");
        if (vPwd != null)   vArgs.add(vPwd);
        else vArgs.add("*NONE");
        if (vEnv != null)
        	vArgs.add(vEnv);
        else
      	  vArgs.add("*NONE");
      }	
    }   
    
    // Up to four positional values are accepted. Before construction, the helper executable names
    // are resolved from the jar name.
    if (vArgs.size() <= 4)
    {
      File vModuleFile = null;
      
      vModuleFile = new FileChecker(MainApplication.class.getProtectionDomain().getCodeSource().getLocation().toString()).getFile();
      
      if (vModuleFile != null)
      {
        System.out.println("Jar= " + vModuleFile.getName());
      	String vJarName = vModuleFile.getName();
      	if (vJarName != null && vJarName.toLowerCase().endsWith(".jar"))
      	{
        	// The suffix is the text between the last "_" and the last "." of the jar name. It is
        	// used only if "_" comes before the "." and the text between them is not empty.
        	int vUnderscoreIndex = vJarName.lastIndexOf("_");
        	int vPointIndex = vJarName.lastIndexOf(".");
        	if (vUnderscoreIndex > -1 && vPointIndex > -1 && vUnderscoreIndex < vPointIndex)
            {
          	  System.out.println("Cerco il suffisso del jar");
          	  String vSuffix = vJarName.substring(vUnderscoreIndex + 1, vPointIndex);
          	  System.out.println("Suffisso= " + vSuffix);
          	  if (vSuffix != null && !"".equalsIgnoreCase(vSuffix))
          	  {
               	 COMMON_EXE_SUFFIX = "_" + vSuffix;
               	 System.out.println("Suffisso comune= " + COMMON_EXE_SUFFIX);
          	  }	  
             } 
      	}	 
      }  	  

      SMETRAY_EXE = SMETRAY_EXE + COMMON_EXE_SUFFIX + ".exe";
      System.out.println("Provo " + SMETRAY_EXE);
      
      SMEUICLT_EXE = SMEUICLT_EXE + COMMON_EXE_SUFFIX + ".exe";
      System.out.println("Provo " + SMEUICLT_EXE);

      // If the suffixed executable does not exist, the plain default name is used.
      if (!new FileChecker(SMETRAY_EXE).getFile().exists())
      {
        System.out.println(SMETRAY_EXE + " non esiste, vado col default");
        SMETRAY_EXE = "Smetray.exe";
      }
      else
      {
        System.out.println("Override eseguibile Smetray= " + SMETRAY_EXE);
      }

      if (!new FileChecker(SMEUICLT_EXE).getFile().exists())
      {
        System.out.println(SMEUICLT_EXE + " non esiste, vado col default");
        SMEUICLT_EXE = "Smeuiclt.exe";
      }
      else
      {
        System.out.println("Override eseguibile Smeuiclt= " + SMEUICLT_EXE);
      }
      
      // Missing trailing values are passed as empty strings. With three values and *SSO in slot 1,
      // the third value is the environment, not the password.
      switch (vArgs.size())
      {
        case 0:
          new MainApplication("", "", "", "");
          break;
        case 1:
          new MainApplication(vArgs.elementAt(0), "", "", "");
          break;
        case 2:
          new MainApplication(vArgs.elementAt(0), vArgs.elementAt(1), "", "");
          break;
        case 3:
          if (SSOUSER.equals(vArgs.elementAt(1)))
          	new MainApplication(vArgs.elementAt(0), vArgs.elementAt(1), "", vArgs.elementAt(2));
          else	
            new MainApplication(vArgs.elementAt(0), vArgs.elementAt(1), vArgs.elementAt(2), "");
          break;
        case 4:
          new MainApplication(vArgs.elementAt(0), vArgs.elementAt(1), vArgs.elementAt(2), vArgs.elementAt(3));
          break;
      }
    }
    else
    {
	  // The usage text language follows the default locale's country. The exit goes through the
	  // session manager with code 1.
	  if (Locale.ITALY.getCountry().equals(Locale.getDefault().getCountry()))
	  {
        ExtendedOptionPane.showErrorDialog(null, "ERRORE", "I parametri di avvio non sono validi.");
        System.out.println("Errore sintattico nei parametri di avvio.");
        System.out.println("Sintassi: TelbetixGo.exe Sistema Utente Password Ambiente");
        System.out.println("                    Sistema: indirizzo/nome iSeries");
        System.out.println("                    Utente: codice utente");
        System.out.println("                    Password: password utente");
        System.out.println("                    Ambiente: codice ambiente Telbetix ");
        System.out.println("In alternativa ai parametri posizionali si possono usare i parametri " + AS4_INDICATOR + "iSeries, " + USR_INDICATOR + "utente");
        System.out.println(PWD_INDICATOR + "password, " + ENV_INDICATOR + "ambiente, " + SSO_INDICATOR);
        System.out.println("Opzioni --dbg per la modalita' di debug");
        System.out.println("        --server per la modalita' server");
        System.out.println("        --nologo per non visualizzare il logo");
        System.out.println("        --smeuicltip per specificare l'IP del modulo Emulatore");
        System.out.println("        --smetrayip per specificare l'IP del modulo Grafico");
      }
      else
      {
          ExtendedOptionPane.showErrorDialog(null, "ERROR", "Start parameters are not valid");
          System.out.println("Syntax error on starting parameters.");
          System.out.println("Syntax: TelbetixGo.exe System User Password Environment");
          System.out.println("                    System: AS/400 server IP address");
          System.out.println("                    User: user code");
          System.out.println("                    Password: user password");
          System.out.println("                    Environment: Telbetix environment code");
          System.out.println("The parameters " + AS4_INDICATOR + "iSeries, " + USR_INDICATOR + "user");
          System.out.println(PWD_INDICATOR + "password, " + ENV_INDICATOR + "environment, " + SSO_INDICATOR + " can be used as alternative to positional parameters.");
          System.out.println("Option --dbg for debug mode");
          System.out.println("       --server for server mode");
          System.out.println("       --nologo for no logo visualization");
          System.out.println("       --smeuicltip for Emulator Module external IP definition");
          System.out.println("       --smetrayip for Graphical Module external IP definition");	  
      }
     
      SessionManager.getInstance().manageSystemExit(1);
    }
  }

  /**
   * Finds the first ` CODE="` and returns the text up to the next double quote. The offset CODE
   * length + 3 skips the leading space, the '=' and the opening quote. The leading space stops
   * "SRV" from matching inside "CLISRV". It returns null when the key or the closing quote is
   * missing, and "" for CODE="".
   */
  private static String extractValue(String aFileContent, String aValueCode)
  {
    String vResult = null;
    int vStartIndex = aFileContent.indexOf(" " + aValueCode + "=\"");
    if (vStartIndex != -1)
    {
      int vEndIndex = aFileContent.indexOf('\"', vStartIndex + aValueCode.length() + 3);
      if (vEndIndex != -1) vResult = aFileContent.substring(vStartIndex + aValueCode.length() + 3, vEndIndex);
    }

    return vResult;
  }

  private static void redirectConsoleOutput()
  {
    Properties vProps = new Properties();
    vProps.setProperty("log4j.rootLogger", "DEBUG, R, C");

    vProps.setProperty("log4j.appender.C", "org.apache.log4j.ConsoleAppender");
    vProps.setProperty("log4j.appender.C.layout", "org.apache.log4j.PatternLayout");
    vProps.setProperty("log4j.appender.C.layout.ConversionPattern", "%d{dd MMM yyyy HH:mm:ss,SSS} - %m%n");

    vProps.setProperty("log4j.appender.R", "org.apache.log4j.RollingFileAppender");
    String vFileName = LogManager.getLogBasePath();
    if (MainGuiFrame.getSessionID() != null && MainGuiFrame.getUser() != null)
    {
      vFileName += MainGuiFrame.getSessionID() + "_" + MainGuiFrame.getUser();
    }
    else
    {
      vFileName += System.currentTimeMillis();
    }
    vFileName += "_JAVA_CONSOLE.log";
    vProps.setProperty("log4j.appender.R.File", vFileName);
    vProps.setProperty("log4j.appender.R.Append", "true");
    vProps.setProperty("log4j.appender.X1.MaxFileSize", "10MB");
    vProps.setProperty("log4j.appender.X1.MaxBackupIndex", "10");

    vProps.setProperty("log4j.appender.R.layout", "org.apache.log4j.PatternLayout");
    vProps.setProperty("log4j.appender.R.layout.ConversionPattern", "%d{dd MMM yyyy HH:mm:ss,SSS} - %m%n");

    PropertyConfigurator.configure(vProps);
    new SystemOutRedirectToLog4j();
  }

  /**
   * Synchronized so that concurrent shutdown calls run one at a time. The lock file is deleted
   * first and the method then waits up to 10 x 400 ms. Next, each helper is sent "|EXIT|" over a
   * new socket. A failed connection is only logged, and the remaining cleanup still runs.
   */
  public static synchronized void closeExternalModules()
  {
	if (BC_PROCESS_LOCK_FILE != null && BC_PROCESS_LOCK_FILE.exists())
    {
      BC_PROCESS_LOCK_FILE.delete();
      for (int vI = 0; vI < 10 && BC_PROCESS_LOCK_FILE.exists(); vI++)
      {
        try
		  {
			Thread.sleep(400L);
		  }
		  catch (InterruptedException vExc1)
		  {
			LogManager.error(vExc1);
		  }
      }	
    }	
    
    try
    {
      LogManager.logSYSOUT("MainApplication: MainApplication: Send close request to SmeTray on " + MainApplication.SMETRAY_IP + ":" + MainGuiFrame.SMETRAY_PORT);

      Socket vSocket = new Socket(MainApplication.SMETRAY_IP, MainGuiFrame.SMETRAY_PORT);
      PrintWriter vWriter = new PrintWriter(vSocket.getOutputStream(), true);

      vWriter.print("|EXIT|");
      vWriter.flush();
      vWriter.close();
      vSocket.close();

      if (LogManager.isLogComEnabled()) LogLoocup.log(LogManager.LOGGER.QUE, "1", "MainApplication", "WRITE", "IP=" + MainApplication.SMETRAY_IP + ", PORTA=" + MainGuiFrame.SMETRAY_PORT, "|EXIT|");
    }
    catch (IOException ex)
    {
      LogManager.error("MainApplication: SmeTray Server error: problems in closing procedure. ");
    	
      if (LogManager.isLogComEnabled()) LogLoocup.log(LogManager.LOGGER.QUE, "1", "MainApplication", "ERR", "IP=" + MainApplication.SMETRAY_IP + ", PORTA=" + MainGuiFrame.SMETRAY_PORT, "Socket error: " + ex.getMessage());
    }

    
    try
    {
      LogManager.logSYSOUT("MainApplication: Send close request to SmeuiClt on " + MainApplication.SMEUICLT_IP + ":" + MainGuiFrame.SMEUICTL_PORT);

      Socket vSocket = new Socket(MainApplication.SMEUICLT_IP, MainGuiFrame.SMEUICTL_PORT);
      PrintWriter vWriter = new PrintWriter(vSocket.getOutputStream(), true);

      vWriter.print("|EXIT|");
      vWriter.flush();
      vWriter.close();
      vSocket.close();

      if (LogManager.isLogComEnabled()) LogLoocup.log(LogManager.LOGGER.QUE, "1", "MainApplication", "WRITE", "IP=" + MainApplication.SMEUICLT_IP + ", PORTA=" + MainGuiFrame.SMEUICTL_PORT, "|EXIT|");
    }
    catch (IOException ex)
    {
      LogManager.error("MainApplication: SmeuiClt: problems in closing procedure.");

      if (LogManager.isLogComEnabled()) LogLoocup.log(LogManager.LOGGER.QUE, "1", "MainApplication", "ERR", "IP=" + MainApplication.SMEUICLT_IP + ", PORTA=" + MainGuiFrame.SMEUICTL_PORT, "Socket error: " + ex.getMessage());
    }

    // External modules, the tray icon and the PID file are handled after the two helpers. The PID
    // file step needs the zombie manager created in the constructor.
    if (UIExternalModulesManager.hasExternalModules())
      UIExternalModulesManager.sendStringToAllExternalModules("|EXIT|");

    if (TRAY_ICON != null) TRAY_ICON.exit();
    iZombieSessionsManager.deletePidFile();
    
    // The focus timeout is restored only when the helper library is loaded and the saved value was
    // not already "0".
    if (DelphiFunctions.DLL_LOADED && !ORIGINAL_TIMEOUT.equalsIgnoreCase("0"))
    {
      try
      {
    	DelphiFunctions.setLockFocusTimeout(ORIGINAL_TIMEOUT);
      }
      catch (Error exc)
      {
      }
    }
  }

  /**
   * Reserves the local ports, starts the Java socket server and then launches the helper
   * processes, giving each one the Java port and its own port. The hint dialog runs on a worker
   * thread and is skipped in server and batch runs.
   */
  public void initialize()
  { 
	// Dialogo suggerimenti solo se richiesto e non in modalita' server o batch
	if (SHOW_HINT_DIALOG && !SERVER && !BATCH)
    {
      LogManager.logStartup("TIM", "HNTREQ", "Richiesto dialogo suggerimenti", "");
      SwingWorker worker = new SwingWorker()
      {
        @Override
        public Object construct()
        {
          UIHintDialog vHintDlg = new UIHintDialog((Frame)null);
          if (vHintDlg.isHintTextEmpty())
          {
            vHintDlg.setVisible(false);
          }
          else
          {
            vHintDlg.setVisible(true);
          }
          return new Object();
        }
      };
      worker.start();
      if (LogManager.DBG_STARTUP) LogManager.logStartup("TIM", "HNTSTR", "Visualizzato dialogo suggerimenti", "");
    }	
    
	  TelbetixUtility.OBJ_CACHE_ACTIVATE = false;
	  UICacheUtility.getInstance().initCache(UICacheUtility.TYPE.IMG);
	  
	  
	  if (LogManager.DBG_STARTUP) LogManager.logStartup("TIM", "SCKSRVSTR", "Inizio ricerca porte socket", "");

	  // On Java 1.7 or newer, the IPv4 stack is preferred before any socket is opened.
	  if (SystemUtils.isJavaVersionAtLeast(1.7f))
		  System.setProperty("java.net.preferIPv4Stack" , "true");
	  
      if (START_APP_SERVER)
      {
        InternalAppServerManager.getInstance().setActive(START_APP_SERVER);
        SOCKETS_PORTS_NUMBER = 4;
      }
      else
      {  
    	  SOCKETS_PORTS_NUMBER = 3;
      }  

      int vExtModuleNr = UIExternalModulesManager.getNumberOfExternalModules();

      LogManager.logSYSOUT("MainApplication: Search for  " + (SOCKETS_PORTS_NUMBER + vExtModuleNr) + " free socket ports");

      // Port layout: [0] Java server, [1] SMETRAY, [2] SMEUICLT, [3] HTTP when the app server is
      // active, then one port per external module. For example, with the app server on and two
      // modules, five fixed-plus-module ports are needed and the modules get vPorts[4] and
      // vPorts[5].
      int vPorts[] = SocketUtility.findFreeSocket(6000, SOCKETS_PORTS_NUMBER + vExtModuleNr);
      
      if (LogManager.DBG_STARTUP) LogManager.logStartup("TIM", "SCKSRVSRC", "Fine ricerca porte socket", "");

      // Java server, SmeTray and SmeuiClt ports
      MainGuiFrame.JAVA_PORT   	  = vPorts[0];
      MainGuiFrame.SMETRAY_PORT   = vPorts[1];
      MainGuiFrame.SMEUICTL_PORT  = vPorts[2];
      
      // An explicit --http/--https port is kept, and only a value of 0 takes the reserved fourth
      // port.
      if (START_APP_SERVER && MainGuiFrame.HTTP_PORT == 0)  MainGuiFrame.HTTP_PORT = vPorts[3];  

      LogManager.logSYSOUT("MainApplication: Start Java module on port " + MainGuiFrame.JAVA_PORT);

      // While something still answers on the chosen Java port, it polls every 100 ms before
      // binding, so another server on that port has time to close.
      while (UISocketClient.isActiveServer(MainGuiFrame.JAVA_PORT, 2000))
      {
        try
        {
          LogManager.logSYSOUT("MainApplication: Wait for close....");
          Thread.sleep(100);
        }
        catch(Exception exc) { }
      }
      // The socket server starts before the helpers are launched, because each helper is told to
      // connect back on /SERVERPORT.
      vSocketServer = new UISocketServer();
      SessionManager.getInstance().getTransaction();
      vSocketServer.start();
      if (LogManager.DBG_STARTUP) LogManager.logStartup("TIM", "SCKSRVSTR", "Avviato socket server", "");
      
      // The readiness flags are cleared before launching, so stale values cannot start the process
      // controller early.
      TELNET5250_MODULE_READY = false;
      SMETRAY_MODULE_READY = false;
      try
      {
        LogManager.logSYSOUT("MainApplication: Start SmeTray module on port " + MainGuiFrame.SMETRAY_PORT);
        // The helper command line is "<exe> /SERVERPORT=<java port> /MYPORT=<own port>
        // --enc:<code>". A launch failure is logged and startup continues without that helper.
        String vPgm = SMETRAY_EXE + " /SERVERPORT=" + MainGuiFrame.JAVA_PORT + " /MYPORT=" + MainGuiFrame.SMETRAY_PORT + " " + ENC_INDICATOR + ENC_CODE;
        Runtime.getRuntime().exec(vPgm);
        
        if (LogManager.DBG_STARTUP) LogManager.logStartup("TIM", "SMTSTR", "Invio richiesta avvio SmeTray", "", vPgm);
      }
      catch (Exception exc)
      {
        LogManager.logSYSOUT("MainApplication: SmeTray start procedure failed");
        LogManager.error(exc);
      }

      try
      {
        LogManager.logSYSOUT("MainApplication: Start SmeuiClt module on port " + MainGuiFrame.SMEUICTL_PORT);
        String vPgm2 = SMEUICLT_EXE + " /profile=\"Java Proxy\" /SERVERPORT=" + MainGuiFrame.JAVA_PORT + " /MYPORT=" + MainGuiFrame.SMEUICTL_PORT +
        " " + ENC_INDICATOR + ENC_CODE;
        Runtime.getRuntime().exec(vPgm2);
        
        if (LogManager.DBG_STARTUP) LogManager.logStartup("TIM", "CLTSTR", "Invio richiesta avvio SmeuiClt", "", vPgm2);
      }
      catch (Exception exc)
      {
        LogManager.logSYSOUT("MainApplication: SmeuiClt start procedure failed");
        LogManager.error(exc);
      }

      if (START_APP_SERVER)
      {
      }  
      
      // External module ports are taken from after the fixed slots, so their offset depends on
      // SOCKETS_PORTS_NUMBER.
      int vExtModulesPort[] = new int[vExtModuleNr];
      for (int i = 0; i < vExtModuleNr; i++)
      {
        vExtModulesPort[i] = vPorts[SOCKETS_PORTS_NUMBER + i];
      }  
      UIExternalModulesManager.init(vExtModulesPort);
      
      if (LogManager.DBG_STARTUP) LogManager.logStartup("TIM", "DINMODSTR", "Avviati moduli esterni dinamici", "");
    
      // Non-interactive runs (server, batch, service) switch off the SMB check in FileChecker.
      if (SERVER || BATCH || SERVICE) 
    	  FileChecker.setDISABLE_SMB_TEST(true); 
  }     

  public static UILoocupServer getLoocupServer()
  {
    return MainApplication.LOOCUP_SERVER_OBJ;
  }

  public static UILoocupClient getLoocupClient()
  {
    return MainApplication.LOOCUP_CLIENT_OBJ;
  }

  public static UILoocupClient getBackupLoocupClient()
  {
    return MainApplication.BCBACKUP_CLIENT_OBJ;
  }
  
  /**
   * Registered in the constructor and run by the JVM at shutdown. It closes the helpers first,
   * then deletes the session's temporary folder.
   */
  public class CloseAppHook extends Thread
  {
    @Override
    public void run()
    {
      LogManager.logSYSOUT("MainApplication: Start closing hook for externals modules");
      closeExternalModules();
      LogManager.logSYSOUT("MainApplication: external module Closed");
      FileUtility.deleteLoocupTempDir(MainGuiFrame.getSessionID());
      LogManager.logSYSOUT("MainApplication: deleted Loocup Temp folder");
      LogManager.logSYSOUT("MainApplication: CloseAppHook Thread Terminated");
      LogManager.logSYSOUT("MainApplication: Loocup is closed");
    }
  }
  
  /**
   * Called when the emulator helper reports its state. On ready it registers the helper PID and
   * tries to start the controller. The controller starts only once both helpers are ready, so
   * whichever helper reports second triggers it.
   */
  public static void setTELNET5250_MODULE_READY(boolean aState)
  {
    TELNET5250_MODULE_READY = aState;
    if (aState)
    {
      if (LogManager.DBG_STARTUP) LogManager.logStartup("TIM", "CLTEND", "Modulo SmeUIClt inizializzato", "");
      iZombieSessionsManager.registerDelphiPID(false);
        
      startBCProcessController();
    }  
  }
  
  /**
   * Counterpart of the setter above, for the SMETRAY helper.
   */
  public static void setSMETRAY_MODULE_READY(boolean aState)
  {
    SMETRAY_MODULE_READY = aState;
      if (aState) 
      {
    	  if (LogManager.DBG_STARTUP) LogManager.logStartup("TIM", "SMTEND", "Modulo Smetray inizializzato", "");
    	  iZombieSessionsManager.registerDelphiPID(true);
        
    	  startBCProcessController();
      }  
  }

  /**
   * Runs only when the controller is enabled, both helpers are ready and both helper PIDs are
   * known. It passes the three PIDs, a fresh temporary lock file named after the session, and a
   * restart command to the controller. Deleting that lock file in closeExternalModules is the
   * shutdown step.
   */
  private static void startBCProcessController()
  {
    if (BC_PROCESS_CONTROLLED_ENABLED && SMETRAY_MODULE_READY && TELNET5250_MODULE_READY && SMEUICLT_PID != -1 && SMETRAY_PID != -1)
    {
      BC_PROCESS_LOCK_FILE = null;
      try
  	  {
      	BC_PROCESS_LOCK_FILE = File.createTempFile(MainGuiFrame.getSessionID(), ".lck");
  	  }
      catch (IOException vExc1)
  	  {
  	    LogManager.error(vExc1);
  	  }

      String vStartCmd = "";
      String vStartPar = "";
      // A service restarts through the batch file in the working directory with no parameters.
      // Otherwise the executable is restarted with the original ARGS joined by spaces.
      if (SERVICE)
      {
    	vStartCmd = SystemUtils.USER_DIR;
    	vStartCmd += "\\ServiceRestart.bat";
      }
      else
      {
        vStartCmd = SystemUtils.USER_DIR;
        vStartCmd += "\\TelbetixGo.exe";
      	for (int vI = 0; vI < MainApplication.ARGS.length; vI++)
      	{
        	vStartPar += MainApplication.ARGS[vI] + " ";
      	}	 
      }

      String[] vArgs = new String[7];
      vArgs[0] = "-Java:" + SystemUtils.getCurrentProcessPID();
      vArgs[1] = "-Smetray:" + SMETRAY_PID; 
      vArgs[2] = "-Smeuiclt:" + SMEUICLT_PID;   
      vArgs[3] = "-LockFile:\"" + BC_PROCESS_LOCK_FILE.getAbsolutePath() + "\"";
      vArgs[4] = "-StartCmd:\"" + vStartCmd + "\"";
      vArgs[5] = "-StartPar:\"" + vStartPar + "\"";
      vArgs[6] = "-Message:NO";

      int vResult = -1;

      String vPath = SystemUtils.USER_DIR + "\\BCProcessController.exe";

      try
	  {
    	LogManager.logSYSOUT("MainApplication: BCController start string: " + vStartCmd);  
	    vResult = RunProgram.run(vPath, vArgs, false);
	  }
      catch (Exception vExc)
	  {
  	   	 LogManager.error(vExc);
	  }
      
      if (LogManager.DBG_STARTUP) 
      {
    	  LogManager.logStartup("TIM", "BCEND", "Modulo BCProcessController avviato", "");
      }
    }
  }

  /*
   * Return true if the running instance is a server, a batch, a service or a web app
   */
  public static boolean isMessagesDisabled()  
  {
    return (SERVER || BATCH || SERVICE || WEBAPP);
  }
  
  /**
   * Only ping failures caused by a NetCommunicationException raise the connection-lost notice.
   * Other ping exceptions are ignored.
   */
  @Override
  public void managePingException(PingException exc) 
  {
   if (exc.getCause() instanceof NetCommunicationException)
	 MainGuiFrame.notifyConnectionLost();
  }  
  
}
