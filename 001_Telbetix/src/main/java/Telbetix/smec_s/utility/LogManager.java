package Telbetix.smec_s.utility;

import Telbetix.smec_s.utility.log.LogAllFileInfo;
import Telbetix.smeui.uimainmodule.MainApplication;
import Telbetix.smeui.uimainmodule.MainGuiFrame;
import Telbetix.smeui.uimainmodule.MainGuiFrame_AboutBox;
import Telbetix.smeui.uimainmodule.session.LoocupSession;
import Telbetix.smeui.uimainmodule.session.SessionManager;

import com.ibm.icu.util.Calendar;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;

import org.apache.log4j.Appender;
import org.apache.log4j.FileAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.Priority;
import org.apache.log4j.RollingFileAppender;

/**
 *
 * Questa classe fornisce un helper per i log. I log vengono scritti su media
 * locale (file di testo).
 *
 * Esempio:
 *
 * // Init LOG LogManager.init(LOGGER.BAS, pcSessionId, pcUser);
 *
 * // Log LogManager.log(LOGGER.BAS, T_DBG, messaggio);
 *
 * // Reinizializza log LogManager.clearLog("BAS", pcSessionId, pcUser);
 */
public class LogManager {

	public final static String ALL_LOGGER = "*ALL";

	// standard codelog
	public enum LOGGER {
		/**
		 * Lookups accept either the constant name or its code (see normalizeLogCode).
		 */
		BAS("CBAS"), // business
		G53("CG53"), // globalizzazione
		G30("CG30"), // livelli log
		PING("PING"), // operazioni ping
		CHRONOCODE("DEFCHRONOCODE"), // cronocodici di default
		BATCH("BATCH"), // processi batch
		DBM("CDBM"),
		IMD("CIMD"),
		FLU("CFLU"),
		DOC("CDOC"),
		FRM("CFRM"),
		EVT("CEVT"),
		STARTUP("STARTUP"),
		QUE("QUE"),
		INFO("CINFO"), // informazioni (es. .properties)
		REP("CREP"), // date da replicare
		SET("CSET"),
		WFD("CWFD"), // workflows
		ALL("ALL"), // log generale
		ERR("ERR"), // log errori generale
		SERVICEPROVIDER("SPR");

		String code = null;

		LOGGER(String code) {
			this.code = code;
		}

		String getCode() {
			return code;
		}
	}

	// livelli di default
	public enum LEVEL {
		/**
		 * For every constant, level equals ordinal, and T_ALL..T_OFF repeat the same numbers. The
		 * code mixes .level, .ordinal() and LEVELS[index], so order and numbering must stay in
		 * step. FATAL (4) sorts below ERR (5), so ordinal comparisons treat ERR as the less
		 * verbose of the two.
		 */
		ALL(0, "ALL"), DEBUG(1, "DEBUG"), INFO(2, "INFO"), WARN(3, "WARN"), FATAL(4, "FATAL"), ERR(5, "ERR"), OFF(6, "OFF");

		int level;
		String levelStr;

		LEVEL(int level, String levelStr) {
			this.level = level;
			this.levelStr = levelStr;
		}
	}

	static final LEVEL LEVELS[] = LEVEL.values();

	public static final int T_ALL = 0;
	public static final int T_DBG = 1;
	public static final int T_INFO = 2;
	public static final int T_WARN = 3;
	public static final int T_FATAL = 4;
	public static final int T_ERR = 5;
	public static final int T_OFF = 6;

	// separatore colonne (tab)
	public static final char FIELD_SEP = '\t';

	// identificativo recordset
	public static final String RGCMN = "RGCMN";

	public static final String MSG_SIZE = "_MSG_SIZE_";

	// giorni di mantenimento di default
	public static final int DEFAULT_DURATION = 7;

	// Standard datetime,log_type,log_message
	protected static final String PATTERN_DATE_MSGTYPE_MESSAGE = RGCMN + FIELD_SEP + "%d{DATE}" + FIELD_SEP + "%p\t%-15.20t\t%m%n";

	// default appender
	public static final String DEFAULT_APPENDER = "FileAppender";

	private static final boolean DEBUG = false;
	/**
	 * In normalizeLogALLFiles, a line ending with this marker continues on the next line.
	 */
	private static final String EOF_MESSAGE = "\t\t__EOF_MESSAGE__";
	private static final String LINE_SEPARATOR = System.getProperty("line.separator");
	private static final String SESSION_ID = "SESSIONID=";
	private static final String USER_NAME = "USERNAME=";
	private static final String PATH = "PATH=";
	private static final String CLOSED_SESSION_AT = "Closed session at:";
	public static final String WRITE_LOG_END_LOADING = "END_LOADING";

	/*
	 * Flag per debug profiling della connessione
	 */
	public static boolean DBG_STARTUP = false;

	// CodLog,Log4JInfo
	private static Hashtable<String, Log4JInfo> iLog4JList = new Hashtable<String, Log4JInfo>();
	// default false prima dell'init (true per debug)
	private static boolean isDebugMode = false;

	private static String LOG_BASE_PATH = null;
	private static String LOG_PATH_GLOBAL = null;

	/**
	 * Shared formatter; log() locks on it while formatting.
	 */
	protected static SimpleDateFormat DF = new SimpleDateFormat("dd/MM/yyyy-HH.mm.ss.SSS");
	// 1 day in millis
	private static long ONE_DAY_MILLIS = 86400000;
	private static String iBaseName = null;

	// start time (startup)
	private static long iStart = 0;
	private static long iLast = 0;

	// global log ALL and ERR
	private static Log4JInfo iGlobalLog;
	private static Log4JInfo iErrorLog;

	// Static blocco
	static {
		TimeZone zone = TimeZone.getDefault();
		DF.setTimeZone(zone);
	}

  /**
   * Elenco delle chiavi dei logger
   * @return
   */
  public static Set<String> getLogsCode(){
    // The key set is backed by the Hashtable, so it changes as loggers are added or removed. Keys
    // are normalized codes.
    return iLog4JList.keySet();
  }
	public static void setLogBasePath(String aLogBasePath) {
		LOG_BASE_PATH = aLogBasePath;
	}

	/**
	 * Inizializza il log
	 *
	 * @param aLogCode   Identificatore del log (tipicamente = ping o chronocode)
	 * @param aSessionID Contiene sessionId ottenuto dal server
	 * @param aUser      Indica l'utente associato alla sessione
	 * @param aLogLevel  Livelli standard, LEVEL.ALL, LEVEL.DEBUG, LEVEL.INFO,
	 *                   LEVEL.WARN, LEVEL.ERROR, LEVEL.FATAL
	 */
	private static void init(LOGGER aLogCode, String aSessionID, String aUser, LEVEL aLogLevel) {
		init(aLogCode.getCode(), getLogBasePath(), aSessionID, aUser, DEFAULT_DURATION, aLogLevel.level, (String) null, DEFAULT_APPENDER, null, null);
	}
	/**
	 * Inizializza il log
	 *
	 * @param aLogCode   Identificatore del log (tipicamente = ping o chronocode)
	 * @param aSessionID Contiene sessionId ottenuto dal server
	 * @param aUser      Indica l'utente associato alla sessione
	 * @param aLogLevel  Livelli standard, LEVEL.ALL, LEVEL.DEBUG, LEVEL.INFO,
	 *                   LEVEL.WARN, LEVEL.ERROR, LEVEL.FATAL
	 */
	public static void init(String aLogCode, String aSessionID, String aUser, int aLogLevel) {
		init(aLogCode, getLogBasePath(), aSessionID, aUser, DEFAULT_DURATION, aLogLevel  , (String) null, DEFAULT_APPENDER, null, null);
	}


	/**
	 * Inizializza il log con livello log a INFO
	 *
	 * @param aLogCode   Identificatore del log (tipicamente = ping o chronocode)
	 * @param aSessionID Contiene sessionId ottenuto dal server
	 * @param aUser      Indica l'utente associato alla sessione
	 */
	public static void init(LOGGER aLogCode, String aSessionID, String aUser) {
		init(aLogCode.getCode(), getLogBasePath(), aSessionID, aUser, DEFAULT_DURATION, LEVEL.INFO.level, (String) null, DEFAULT_APPENDER, null, null);
	}

	/**
	 * Inizializza il log con livello log a INFO
	 *
	 * @param aLogCode   Identificatore del log (tipicamente = ping o chronocode)
	 * @param aSessionID Contiene sessionId ottenuto dal server
	 * @param aUser      Indica l'utente associato alla sessione
	 */
	public static void init(String aLogCode, String aSessionID, String aUser) {
		init(aLogCode, getLogBasePath(), aSessionID, aUser, DEFAULT_DURATION, LEVEL.INFO.level, (String) null, DEFAULT_APPENDER, null, null);
	}

	/**
	 * Inizializza il log
	 *
	 * @param aSessionID Contiene sessionId ottenuto dal server
	 * @param aUser      Indica l'utente associato alla sessione
	 * @param aLogCode   Identificatore del log (tipicamente = ping o chronocode)
	 * @param aLogFolder Path da utilizzare per i files di log
	 * @param aNumDaysLog
	 */
	public static void init(String aLogCode, String aLogFolder, String aSessionID, String aUser, int aNumDaysLog, int aLogLevel) {
		init(aLogCode, aLogFolder, aSessionID, aUser, aNumDaysLog, aLogLevel, (String) null, DEFAULT_APPENDER, null, null);
	}

	public static void init(String aLogCode, String aLogFolder, String aSessionID, String aUser, int aNumDaysLog, int aLogLevel, String aPattern, String aAppenderClassName,
	    String aRollingAppenderSize) {
		init(aLogCode, aLogFolder, aSessionID, aUser, aNumDaysLog, aLogLevel, aPattern, aAppenderClassName, aRollingAppenderSize, null);
	}

	/**
	 * Inizializza il log
	 *
	 * @param aSessionID        Contiene sessionId ottenuto dal server
	 * @param aUser             Indica l'utente associato alla sessione
	 * @param aLogCode          Identificatore del log (tipicamente = ping o
	 *                          chronocode)
	 * @param aLogFolder        Path da utilizzare per i files di log
	 * @param aNumDaysLog
	 * @param aPattern          Pattern per l'appender (come possibile scrivere
	 *                          data,...)
	 * @param aAppenderClassName Classe dell'appender
	 * @param aRollingAppenderSize
	 */
	static void init(String aLogCode, String aLogFolder, String aSessionID, String aUser, int aNumDaysLog, int aLogLevel, String aPattern, String aAppenderClassName, String aRollingAppenderSize,
	    String aFileName) {
		// A null or empty code falls back to "STD".
		if (aLogCode == null || StringUtility.isEmpty(aLogCode)) {
			aLogCode = "STD";
		}

		if (StringUtility.isEmpty(aSessionID)) {
			aSessionID = null;
		}

		if (StringUtility.isEmpty(aUser)) {
			aUser = null;
		}

		// File name rules. An explicit aFileName wins. With neither session nor user, the name is
		// code + "_" + 10 random characters. Otherwise session "S1", user "U1" and code "CBAS"
		// give "S1_U1_LOCBAS". Then ".log" is appended, or ".ERR" for the ERR code.
		String vFileName = null;

		// set del nome del file
		if (StringUtility.isNotEmpty(aFileName)) {
			vFileName = aFileName;
		} else if (aSessionID == null && aUser == null) {
			vFileName = aLogCode + "_" + getRandomString();
		} else {
			vFileName = (aSessionID != null ? aSessionID + "_" : "") + (aUser != null ? aUser + "_" : "") + "LO" + aLogCode;
		}

		// Names already ending in ".log" or ".ERR" are only passed through validateStringAsPath
		// and get no second suffix.
		if (vFileName.endsWith(".log") || vFileName.endsWith("." + LOGGER.ERR.getCode())) {
			vFileName = FileUtility.validateStringAsPath(vFileName);
		} else {
			if (LOGGER.ERR.getCode().equals(aLogCode)) {
				vFileName = FileUtility.validateStringAsPath(vFileName) + "." + LOGGER.ERR.getCode();
			} else {
				vFileName = FileUtility.validateStringAsPath(vFileName) + ".log";
			}
		}

		String vLogFilePath = null;
		// A null folder means the LOG folder under the app data path. getLogBasePath is not
		// consulted here.
		if (aLogFolder != null) {
			vLogFilePath = aLogFolder;
		} else {
			vLogFilePath = FileUtility.getLoocupAPPDATAPath() + SystemUtils.FILE_SEPARATOR + "LOG" + SystemUtils.FILE_SEPARATOR;
		}

		Log4JInfo vLog = initLogger(aLogCode, vLogFilePath, vFileName, aPattern, aAppenderClassName, aRollingAppenderSize, LEVELS[normalizeLogLevel(aLogLevel)]);

		// Only the ALL code updates iGlobalLog, which logGlobal writes through. reinitGlobalLog
		// depends on this to reattach the global log.
		if (LOGGER.ALL.getCode().equals(aLogCode)) {
			System.out.println("------------  Global log file: ------------");
			System.out.println(vLogFilePath + SystemUtils.FILE_SEPARATOR + vFileName);
			System.out.println("-------------------------------------------");
			iGlobalLog = vLog;
		}

		// Session and user are overwritten even when null, replacing the static values that
		// initLogger copied in.
		if (vLog != null) {
			vLog.setSessionID(aSessionID);
			vLog.setUser(aUser);
		}

	}

	/**
	 * Elimina della memoria un logger per log code passato cancellando anche il
	 * file di riferimento (serve poi ad abilitare nuovamente il log con stesso log
	 * code)
	 *
	 * @param aLogCode
	 */
	public static void clearLog(String aLogCode, String aSessionID, String aUser) {
		// The entry is removed and its file deleted first, so the re-init below starts a fresh,
		// empty file under the same code.
		Log4JInfo vLogger = removeLogger(aLogCode);

		if (vLogger != null) {

			try {
				vLogger.iLogger.removeAllAppenders();
				File f = FileUtility.getFile(vLogger.getFilePath());
				if (f != null && f.exists()) {
					f.delete();
				}
			} catch (Exception exc) {
				exc.printStackTrace();
			}

			// ALL ed ERR vengono reinizializzati sul percorso globale
			if (!LOGGER.ALL.getCode().equals(aLogCode) && !LOGGER.ERR.getCode().equals(aLogCode)) {
				try {
					// Re-created under the same code (name or code, normalized by init) and level.
					init(aLogCode, aSessionID, aUser, vLogger.getLogLevel().level);
				} catch (Exception exc) {
					exc.printStackTrace();
				}
			} else {
				// ALL and ERR come back in the global folder with their previous file name and
				// level.
				reinitGlobalLog(vLogger);
			}
		}
	}

	/**
	 * Modifica il livello di log per il log cod passato come parametro
	 *
	 * @param aLogCode  Log Code
	 * @param aLogLevel Livello (LEVEL.ALL/DEG/INFO/WARN/ERR/FATAL/OFF)
	 */
	public static void changeLogLevel(String aLogCode, String aLogLevel) {
		// LEVEL.valueOf takes the exact constant name ("DEBUG", "ERR"); any other string throws.
		// getLogger creates the logger if it is missing.
		Log4JInfo vLogger = getLogger(aLogCode);
		vLogger.setLogLevel(LEVEL.valueOf(aLogLevel));

		Log4JInfo vLoggerALL = getLogger(LOGGER.ALL);
		// ALL is only lowered here, never raised, so it stays at least as verbose as the level
		// just set.
		if (!LOGGER.ALL.getCode().equalsIgnoreCase(aLogCode) && LEVEL.valueOf(aLogLevel).ordinal() < vLoggerALL.getLogLevel().ordinal()) {
			vLoggerALL.setLogLevel(LEVEL.valueOf(aLogLevel));
		}

	}

	/**
	 * Rimuove il logger associato al codice log associato a l parametro
	 *
	 * @param aLogCode
	 * @return il LoggerInfo associatogli se presente
	 */
	public static Log4JInfo removeLogger(String aLogCode) {
		if (aLogCode == null) {
			return null;
		} else {
			return iLog4JList.remove(normalizeLogCode(aLogCode));
		}
	}

	/**
	 * Scrive una riga di log
	 *
	 * @param aCodice  Codice di un log abilitato
	 * @param aMsg     Testo del messaggio
	 * @param aLogLevel Livello di log (DBG, INFO, WARN, ERROR, FATAL)
	 */
	public static void log(String aLogCode, int aLogLevel, String aMsg, Object aObject) {
		// The class name of aObject is appended to the message, not its content.
		if (aObject != null) {
			StringBuffer vMsg = new StringBuffer(aMsg);
			vMsg.append(" Class= ");
			vMsg.append(aObject.getClass().getName());
			vMsg.append(" ");
			log(aLogCode, aLogLevel, vMsg.toString());
		} else {
			log(aLogCode, aLogLevel, aMsg);
		}
	}

	/**
	 * Restituisce il logger associato ad un codice log. Se non lo trova lo
	 * inizializza (init)
	 *
	 * @param aLogCode
	 * @return
	 */
	public static Log4JInfo getLogger(LOGGER aLogCode) {
		return getLogger(aLogCode.getCode(), true);
	}

	/**
	 * Restituisce il logger associato ad un codice log. Se non lo trova lo
	 * inizializza solo se aInitLogger e' true
	 *
	 * @param aLogCode
	 * @return
	 */
	public static Log4JInfo getLogger(LOGGER aLogCode, boolean aInitLogger) {
		return getLogger(aLogCode.getCode(), aInitLogger);
	}

	/**
	 * Restituisce il logger associato ad un codice log. Se non lo trova lo
	 * inizializza (init)
	 *
	 * @param aLogCode
	 * @return
	 */
	public static Log4JInfo getLogger(String aLogCode) {
		return getLogger(aLogCode, true);
	}

	/**
	 * Restituisce il logger associato ad un codice log. Uso interno anche.
	 *
	 * @param aLogCode
	 * @param aInitLogger Se true, inizializza il log in caso non lo trovi.
	 * @return
	 */
	private static Log4JInfo getLogger(String aLogCode, boolean aInitLogger) {
		if (StringUtility.isEmpty(aLogCode)) {
			return null;
		}
		String vLogCode = normalizeLogCode(aLogCode);
		if (vLogCode == null) {
			return null;
		}
		Log4JInfo vInfo = iLog4JList.get(vLogCode);
		if (vInfo != null) {
			return vInfo;
		} else if (aInitLogger) {
			// The check uses the raw argument, so only "ERR" itself takes this branch. The ERR
			// file goes in the global folder as "ALL" + iBaseName + ".ERR", so initGlobalLog is
			// expected to have set iBaseName before this runs.
			if (LOGGER.ERR.code.equals(aLogCode)) {
				// ALL + baseName + .ERR
				init(LOGGER.ERR.getCode(), getLogPathGlobal(), null, null, DEFAULT_DURATION, LEVEL.DEBUG.level, (String) null, DEFAULT_APPENDER, null,
				    LOGGER.ALL.getCode() + iBaseName + "." + LOGGER.ERR.getCode());
			} else {
				init(aLogCode, as400SessionId, user);
			}
			return iLog4JList.get(vLogCode);
		} else {
			// Without aInitLogger, an unknown code gets a new Log4JInfo that is not stored in
			// iLog4JList, so changes made to it are not kept.
			vInfo = new Log4JInfo(null);
			vInfo.setCode(vLogCode);
		}
		return vInfo;
	}

	/**
	 * Normalizza il codice del log: se esiste un LOGGER con nome aLogCode o
	 * C+aLogCode restituisce il suo codice, altrimenti aLogCode.
	 *
	 * @param aLogCode
	 * @return
	 */
	private static String normalizeLogCode(String aLogCode) {
		// Accepts either a constant name or a code. "G30" → "CG30" and "BAS" → "CBAS". "CBAS"
		// stays "CBAS" because neither "CBAS" nor "CCBAS" is a constant. Unknown codes come back
		// unchanged and null comes back null. Every key of iLog4JList goes through here, so "BAS"
		// and "CBAS" share one entry.
		String vLogCode = null;
		try {
			vLogCode = LOGGER.valueOf(aLogCode).code;
			if (vLogCode != null) {
				return vLogCode;
			}
		} catch (Exception e) {
			vLogCode = null;
		}

		try {
			vLogCode = LOGGER.valueOf("C" + aLogCode).code;
			if (vLogCode != null) {
				return vLogCode;
			} else {
				return aLogCode;
			}
		} catch (Exception e) {
			vLogCode = null;
		}

		return aLogCode;
	}

	/**
	 * Al posto di usare costanti per i log normalizza un intero e restituisce il
	 * livello di log più adatto.
	 *
	 * @param aLogLevel
	 * @return
	 */
	private static int normalizeLogLevel(int aLogLevel) {
		// Levels 0 to 6 pass through unchanged. Larger values are read as tens: 20 → 2 (INFO), 45
		// → 4 (FATAL), 69 → 6, and 70 or more becomes OFF (6). Callers index LEVELS with the
		// result, so the input must not be negative.
		if (aLogLevel >= LEVELS.length) {
			// es. 20 => /10 = 2 => LEVELS[2]
			int vLogLevel = aLogLevel / 10;
			if (vLogLevel >= LEVELS.length) {
				vLogLevel = LEVEL.OFF.level;
			}
			return vLogLevel;
		}
		return aLogLevel;
	}

	private static Log4JInfo initLogger(String aLogCode, String aLogFilePath, String aLogFileName, String aPattern, String aAppenderClassName, String aRollingAppenderSize, LEVEL aLogLevel) {
		String vLogCode = normalizeLogCode(aLogCode);
		Log4JInfo vLogInfo = iLog4JList.get(vLogCode);

		// An entry already in iLog4JList is returned as is. A second init with another folder,
		// file or level has no effect until removeLogger or clearLog drops the entry.
		if (vLogInfo == null && aLogFilePath != null) {

			boolean vIsInErrorState = false;
			try {
				File d = FileUtility.getFile(aLogFilePath);

				// il path deve essere una directory: se e' un file lo elimina
				try {
					// A plain file sitting at the folder path is deleted so that mkdirs can create
					// the directory.
					if (d != null) {
						if (d.exists()) {
							if (d.isFile()) {
								d.delete();
							}
						}
					}
				} catch (Exception exc) {
					vIsInErrorState = true;
				}

				if (!FileUtility.fileExists(d)) {
					if (!d.mkdirs()) {
						// errore...non riesce a lanciare il log
						vIsInErrorState = true;
					}
				}

				if (!vIsInErrorState) {

					Logger vLog = null;
					if (aAppenderClassName != null) {
						vLog = Logger.getLogger(vLogCode);
						// With additivity off, events go only to this logger's own appenders and
						// not to the root logger's. That happens while
						// MainApplication.CONSOLE_REDIR is true.
						vLog.setAdditivity(!MainApplication.CONSOLE_REDIR);
					}

					// aggiungo il logger se istanziato un log4j.Logger
					if (vLog != null) {
						if (aPattern == null) {
							aPattern = PATTERN_DATE_MSGTYPE_MESSAGE;
						}
						if (aRollingAppenderSize != null) {
							// The rolling appender writes to aLogFileName in aLogFilePath. The size
							// string follows log4j's format, e.g. "10MB".
							RollingFileAppender vRolFileApp = new RollingFileAppender(new PatternLayout(aPattern), new File(aLogFilePath, aLogFileName).getPath());

							vRolFileApp.setMaxFileSize(aRollingAppenderSize);
							// The appender is named with the raw code, while the map key is the
							// normalized one.
							vRolFileApp.setName(aLogCode);
							vLog.addAppender(vRolFileApp);

						} else {
							String p = null;
							if (aLogFilePath.endsWith(File.separator)) {
								p = aLogFilePath + aLogFileName;
							} else {
								p = aLogFilePath + File.separator + aLogFileName;
							}

							FileAppender vFileApp = new FileAppender(new PatternLayout(aPattern), p);
							vFileApp.setName(aLogCode);
							vLog.addAppender(vFileApp);
						}
					}

					vLogInfo = new Log4JInfo(vLog);
					vLogInfo.setFolderPath(aLogFilePath);
					// User and session here come from the static fields. init overwrites them with
					// its own arguments right after.
					vLogInfo.setUser(user);

					// SE DEBUG SOVRASCRIVO IL LIVELLO ...
					if (isDebugMode()) {
						// Debug mode forces ALL, whatever level was requested.
						vLogInfo.setLogLevel(LEVEL.ALL);
					} else {
						vLogInfo.setLogLevel(aLogLevel);
					}
					vLogInfo.setSessionID(as400SessionId);
					vLogInfo.setCode(aLogCode);
					vLogInfo.setFileName(aLogFileName);
					vLogInfo.setRollingAppenderMaxSize(aRollingAppenderSize);

					iLog4JList.put(vLogCode, vLogInfo);
				} // !vIsInErrorState
			} catch (Exception exc) {
				exc.printStackTrace();
			}

		}

		// apertura log fallita... registra un Log4JInfo senza logger
		if (vLogInfo == null) {
			// A failed open still registers an entry without a log4j logger. Later calls find it
			// and do not retry init, and log() then takes one of its fallback branches.
			vLogInfo = new Log4JInfo(null);
			iLog4JList.put(vLogCode, vLogInfo);
		}

		return vLogInfo;
	}

	public static void setIntialized(boolean aInitialized) {
		isInitialized = aInitialized;
	}

	/**
	 * Looks for startup.properties in LOOCUP_LOG/STARTUP under the working directory, then in
	 * LOOCUP_LOG. Startup logging turns on if DBG_STARTUP is already set or log_startup is "true".
	 */
	public static void initAndLogStartup() {
		String vLogBasePath = SystemUtils.USER_DIR + File.separator + "LOOCUP_LOG" + File.separator + LOGGER.STARTUP.getCode();
		File propsFile = new File(vLogBasePath + File.separator + "startup.properties");
		Properties p = null;
		try {
			p = PropsUtility.load(propsFile);
		} catch (Exception exc) {
			p = null;
		}

		if (p == null) {
			// prova nella directory superiore
			String vPropBasePath = SystemUtils.USER_DIR + File.separator + "LOOCUP_LOG";
			propsFile = new File(vPropBasePath + File.separator + "startup.properties");
			try {
				p = PropsUtility.load(propsFile);
			} catch (Exception exc) {
				p = null;
			}
		}

		if (DBG_STARTUP || Boolean.parseBoolean(p != null ? p.getProperty("log_startup") : null)) {
			// attivo il log della connessione
			DBG_STARTUP = true;

			// aggiunge timestamp
			String vFileName = "" + System.currentTimeMillis();

			// The install folder is used only when log_startup_in_install_folder is true and the
			// folder is writable; otherwise STARTUP under getLogBasePath() is used.
			if (!Boolean.parseBoolean(p != null ? p.getProperty("log_startup_in_install_folder") : null) || !FileUtility.isWritableDir(vLogBasePath)) {
				// aggiunge percorso sicurezza
				vLogBasePath = getLogBasePath() + File.separator + LOGGER.STARTUP.getCode() + File.separator;
			}
			// Pipe-separated line: "LOGDTA", thread, date ddMMyyyy, time HHmmss,SSS, message.
			String vPattern = "LOGDTA|%t|%d{ddMMyyyy|HHmmss,SSS|}%m%n";
			int vLevel = isDebugMode() ? LEVEL.DEBUG.level : LEVEL.INFO.level;
			// The file name is the current millis; init appends ".log" to it.
			init(LOGGER.STARTUP.getCode(), vLogBasePath, null, null, DEFAULT_DURATION, vLevel, vPattern, DEFAULT_APPENDER, null, vFileName);
		}
	}

	/**
	 * Passes "" as funzione, so these records end with an empty field.
	 */
	public static void logStartup(String aTipo, String aCodice, String aDescrizione, String aValore) {
		if (!DBG_STARTUP) {
			return;
		}
		logStartup(aTipo, aCodice, aDescrizione, aValore, "");
	}

	/**
	 * Record layout: tipo|codice|descrizione|valore|ms since iStart|ms since the previous
	 * call|funzione, with CR/LF in valore and funzione turned into spaces. For example, iStart
	 * 1000, iLast 3000 and now 4500 give "…|3500|1500|…", written at INFO because the gap exceeds
	 * 1000 ms. Shorter gaps are written at DEBUG unless funzione is END_LOADING.
	 */
	public static void logStartup(String aTipo, String aCodice, String aDescrizione, String aValore, String aFunzione) {
		if (!DBG_STARTUP) {
			return;
		}

		long vNow = System.currentTimeMillis();
		long timeElapsed = vNow - iLast;

		StringBuilder b = new StringBuilder(aTipo);
		b.append("|").append(aCodice).append("|").append(aDescrizione).append("|").append(StringUtility.replace(StringUtility.replace(aValore, "\r", " "), "\n", " ")).append("|")
		    .append(vNow - iStart).append("|").append(timeElapsed).append("|").append(StringUtility.replace(StringUtility.replace(aFunzione, "\r", " "), "\n", " "));
		iLast = vNow;

		if (timeElapsed > 1000 || WRITE_LOG_END_LOADING.equals(aFunzione)) {
			log(LOGGER.STARTUP.getCode(), LEVEL.INFO.level, b.toString(), null, -1);
		} else {
			log(LOGGER.STARTUP.getCode(), LEVEL.DEBUG.level, b.toString(), null, -1);
		}

	}

	/**
	 * Scrive una riga di log a livello DEBUG
	 *
	 * @param aLogCode      Codice di un log abilitato
	 * @param aMsg          Testo del messaggio
	 *
	 */
	public static void log(LOGGER aLogCode, String aMsg) {
		log(aLogCode.getCode(), LEVEL.DEBUG.ordinal(), aMsg, null, -1);
	}

	/**
	 * Scrive una riga di log a livello DEBUG
	 *
	 * @param aLogCode      Codice di un log abilitato
	 * @param aMsg          Testo del messaggio
	 */
	public static void log(String aLogCode, String aMsg) {
		log(aLogCode, LEVEL.DEBUG.ordinal(), aMsg, null, -1);
	}

	/**
	 * Scrive una riga di log
	 *
	 * @param aLogCode      Codice di un log abilitato
	 * @param aLogLevel     Livello (ALL * DEBUG * INFO * WARN * FATAL * ERROR * OFF)
	 * @param aMsg          Testo del messaggio
	 */
	public static void log(String aLogCode, int aLogLevel, String aMsg) {
		log(aLogCode, aLogLevel, aMsg, null, -1);
	}

	/**
	 * Scrive una riga di log
	 *
	 * @param aLogCode      Codice di un log abilitato
	 * @param aLogLevel     Livello (ALL * DEBUG * INFO * WARN * FATAL * ERROR * OFF)
	 * @param aMsg          Testo del messaggio
	 */
	public static void log(LOGGER aLogCode, int aLogLevel, String aMsg) {
		log(aLogCode.getCode(), aLogLevel, aMsg, null, -1);
	}

	/**
	 * Scrive una riga di log
	 *
	 * @param aCodice   Codice di un log abilitato
	 * @param aMsg      Testo del messaggio
	 */
	public static void info(String aLogCode, String aText) {
		log(aLogCode, LEVEL.INFO.level, aText, null, -1);
	}

	/**
	 * Scrive una riga di log
	 *
	 * @param aCodice Codice di un log abilitato
	 * @param aMsg    Testo del messaggio
	 */
	public static void debug(String aLogCode, String aText) {
		log(aLogCode, LEVEL.DEBUG.level, aText, null, -1);
	}

	/**
	 * Scrive una riga di log
	 *
	 * @param aCodice Codice di un log abilitato
	 * @param aMsg    Testo del messaggio
	 */
	public static void warn(String aLogCode, String aText) {
		log(aLogCode, LEVEL.WARN.level, aText, null, -1);
	}

	/**
	 * Scrive una riga di log
	 *
	 * @param aCodice Codice di un log abilitato
	 * @param aText   Testo del messaggio
	 */
	private static void error(String aLogCode, String aText) {
		log(aLogCode, LEVEL.ERR.level, aText, null, -1);
	}

	/**
	 * Scrive una riga di log
	 *
	 * @param aCodice Codice di un log abilitato
	 * @param aText   Testo del messaggio
	 * @param t       Exception
	 */
	public static void fatal(LOGGER aLogCode, String aText, Throwable t) {
		log(aLogCode.getCode(), LEVEL.FATAL.ordinal(), aText, t, -1);
	}

	/**
	 * Scrive una riga di log
	 *
	 * @param aCodice Codice di un log abilitato
	 * @param aText   Testo del messaggio
	 */
	public static void fatal(LOGGER aLogCode, String aText) {
		log(aLogCode.getCode(), LEVEL.FATAL.ordinal(), aText, null, -1);
	}

	/**
	 * Scrive una riga di log
	 *
	 * @param aCodice Codice di un log abilitato
	 * @param aMsg    Testo del messaggio
	 * @param t       Exception
	 */
	public static void fatal(String aLogCode, String aText, Throwable t) {
		log(aLogCode, LEVEL.FATAL.ordinal(), aText, t, -1);
	}

	/**
	 * Scrive una riga di log
	 *
	 * @param aCodice Codice di un log abilitato
	 * @param aMsg    Testo del messaggio
	 */
	public static void fatal(String aLogCode, String aText) {
		log(aLogCode, LEVEL.FATAL.ordinal(), aText, null, -1);
	}

	/**
	 * Scrive una riga di log su file di errore
	 *
	 * @param aMsg Testo del messaggio
	 */
	public static void error(String aText) {
		log(LOGGER.ERR.getCode(), LEVEL.ERR.level, aText, null, -1);
	}

	/**
	 * Scrive una riga di log su file di errore
	 *
	 * @param aMsg  Testo del messaggio
	 * @param aExc  Exception da dumpare
	 */
	public static void error(String aText, Throwable aExc) {
		log(LOGGER.ERR.getCode(), LEVEL.ERR.level, aText, aExc, -1);
	}

	/**
	 * Scrive una riga di log su file di errore
	 *
	 * @param aLogCode Codice del file
	 * @param aMsg     Testo del messaggio
	 * @param aExc     Exception da dumpare
	 */
	public static void error(String aLogCode, String aText, Throwable aExc) {
		log(aLogCode, LEVEL.ERR.level, aText, aExc, -1);
	}

	/**
	 * Scrive una riga di log
	 *
	 * @param aCodice Codice di un log abilitato
	 * @param aText   Testo del messaggio
	 */
	public static void info(LOGGER aLogCode, String aText) {
		log(aLogCode.code, LEVEL.INFO.level, aText, null, -1);
	}

	/**
	 * Scrive una riga di log
	 *
	 * @param aCodice Codice di un log abilitato
	 * @param aText   Testo del messaggio
	 */
	public static void debug(LOGGER aLogCode, String aText) {
		log(aLogCode.code, LEVEL.DEBUG.level, aText, null, -1);
	}

	/**
	 * Scrive una riga di log
	 *
	 * @param aCodice Codice di un log abilitato
	 * @param aText   Testo del messaggio
	 * @param t       Exception
	 */
	public static void debug(LOGGER aLogCode, String aText, Throwable t) {
		log(aLogCode.code, LEVEL.DEBUG.level, aText, t, -1);
	}

	/**
	 * Scrive una riga di log
	 *
	 * @param aCodice Codice di un log abilitato
	 * @param aText   Testo del messaggio
	 */
	public static void warn(LOGGER aLogCode, String aText) {
		log(aLogCode.getCode(), LEVEL.WARN.level, aText, null, -1);
	}

	/**
	 * Scrive una riga di log
	 *
	 * @param aCodice Codice di un log abilitato
	 * @param aText   Testo del messaggio
	 * @param t       Exception
	 */
	public static void warn(LOGGER aLogCode, String aText, Throwable t) {
		log(aLogCode, LEVEL.WARN, aText, t, -1);
	}

	/**
	 * Scrive una riga di log
	 *
	 * @param aCodice Codice di un log abilitato
	 * @param aText   Testo del messaggio
	 */
	public static void error(LOGGER aLogCode, String aText) {
		log(aLogCode.getCode(), LEVEL.ERR.level, aText, null, -1);
	}

	/**
	 * Scrive una riga di log
	 *
	 * @param aCodice Codice di un log abilitato
	 * @param aExc    Exception da dumpare
	 */
	public static void error(LOGGER aLogCode, Throwable aExc) {
		log(aLogCode.getCode(), LEVEL.ERR.level, "", aExc, -1);
	}

	/**
	 * Mostra errore su globale e su errori
	 *
	 * @param aExc
	 */
	public static void error(Throwable aExc) {
		log(LOGGER.ERR.getCode(), LEVEL.ERR.level, "", aExc, -1);
	}

	/**
	 * Scrive una riga di log
	 *
	 * @param aCodice Codice di un log abilitato
	 * @param aText   Testo del messaggio
	 * @param aExc    Exception da dumpare
	 */
	public static void error(LOGGER aLogCode, String aText, Throwable aExc) {
		log(aLogCode.code, LEVEL.ERR.level, aText, aExc, -1);
	}

	/**
	 * Logga l'exception su "global log"
	 *
	 * @param e
	 */
	public static void logSYSOUT(Exception e) {
		log(LOGGER.ALL.getCode(), LEVEL.ERR.level, "", e, -1);
	}

	/**
	 * Stampa info non formattata su "global log"
	 *
	 * @param aMessage
	 */
	public static void logSYSOUT(String aMessage) {
		log(LOGGER.ALL.getCode(), LEVEL.INFO.level, aMessage, null, -1);
	}

	/**
	 * Stampa su "global log"
	 *
	 * @param aMessage
	 */
	public static void logSYSOUT(int aMessage) {
		log(LOGGER.ALL.getCode(), LEVEL.INFO.level, "" + aMessage, null, -1);
	}

	/**
	 * Stampa su "global log"
	 *
	 * @param aMessage
	 */
	public static void logSYSOUT(Object aMessage) {
		log(LOGGER.ALL.getCode(), LEVEL.INFO.level, aMessage == null ? "" : aMessage.toString(), (Throwable) null, -1);
	}

	/**
	 * Scrive una riga di log
	 *
	 * @param aCodice     Codice di un log abilitato
	 * @param aText       Testo del messaggio
	 * @param aMaxLength  Limita la dimensione del messaggio (-1 ...)
	 */
	public static void log(LOGGER aLogCode, int aLogLevel, String aText, int aMaxLength) {
		log(aLogCode.getCode(), aLogLevel, aText, null, aMaxLength);
	}

	/**
	 * Scrive una riga di log
	 *
	 * @param aCodice   Codice di un log abilitato
	 * @param aText     Testo del messaggio
	 * @param aMaxLength Limita la dimensione del messaggio (-1 ...)
	 */
	public static void log(String aLogCode, int aLogLevel, String aText, int aMaxLength) {
		log(aLogCode, aLogLevel, aText, null, aMaxLength);
	}

	/**
	 * Scrive una riga di log
	 *
	 * @param aCodice     Codice di un log abilitato
	 * @param aText       Testo del messaggio
	 * @param aMaxLength  Limita la dimensione del messaggio (-1 ...)
	 */
	public static void log(LOGGER aLogCode, LEVEL aLogLevel, String aText, Throwable t, int aMaxLength) {
		log(aLogCode.getCode(), aLogLevel.level, aText, t, aMaxLength);
	}

	/**
	 * Scrive una riga di log
	 *
	 * @param aCodice   Codice di un log abilitato
	 * @param aText     Testo del messaggio
	 * @param t         Exception
	 * @param aMaxLength Limita la dimensione del messaggio (-1 ...)
	 */
	public static void log(String aLogCode, int aLogLevel, String aText, Throwable t, int aMaxLength) {

		aLogLevel = normalizeLogLevel(aLogLevel);

		// isInitialized defaults to true. Only after setIntialized(false) do messages go to the
		// console instead, with a throwable's message and frames printed on System.err.
		if (!isInitialized) {
			// log iniziali...
			StringBuffer msg = new StringBuffer(aLogCode).append('\t').append(aText).append('\t');
			if (t != null) {
				msg.append(t.getMessage());
				StackTraceElement[] st = t.getStackTrace();
				for (int i = 0; i < st.length; i++) {
					msg.append("\r\n");
					msg.append(st[i]);
				}
				System.err.println(msg);
			} else {
				System.out.println(msg);
			}
			return;
		}

		// ALL goes only to the global log. ERR goes to the error file and then to the global log.
		// Every other code continues below to its own logger and to the global log.
		if (LOGGER.ALL.getCode().equals(aLogCode)) {
			logGlobal(aLogCode, aLogLevel, aText, t, aMaxLength);
			return;
		}

		if (LOGGER.ERR.getCode().equals(aLogCode)) {
			logError(aLogCode, aText, t, LEVEL.ERR);
			logGlobal(aLogCode, aLogLevel, aText, t, aMaxLength);
			return;
		}

		// An unknown code is initialised here on demand, with the static as400SessionId and user.
		Log4JInfo vInfo = getLogger(aLogCode);

		String vMsg = null;

		// Only a positive aMaxLength truncates. The global copy gets the truncated text, but
		// logError receives the full aText.
		if (aMaxLength > 0) {
			vMsg = StringUtility.substring(aText, 0, aMaxLength);
		} else {
			vMsg = aText;
		}

		// There are three paths: a log4j logger, a folder with no logger (direct file write), or
		// neither (the log4j logger named ALL).
		if (vInfo != null && vInfo.iLogger != null) {

			logGlobal(aLogCode, aLogLevel, vMsg, t, aMaxLength);

			// T_OFF and any other value fall to the default branch and are written as debug. FATAL
			// and ERR are also copied to the error file.
			switch (aLogLevel) {
			case T_ALL:
			case T_DBG:
				if (t != null) {
					vInfo.iLogger.debug(vMsg, t);
				} else {
					vInfo.iLogger.debug(vMsg);
				}
				break;
			case T_INFO:
				if (t != null) {
					vInfo.iLogger.info(vMsg, t);
				} else {
					vInfo.iLogger.info(vMsg);
				}
				break;
			case T_WARN:
				if (t != null) {
					vInfo.iLogger.warn(vMsg, t);
				} else {
					vInfo.iLogger.warn(vMsg);
				}
				break;
			case T_FATAL:
				if (t != null) {
					vInfo.iLogger.fatal(vMsg, t);
					logError(aLogCode, aText, t, LEVEL.FATAL);
				} else {
					vInfo.iLogger.fatal(vMsg);
					logError(aLogCode, aText, t, LEVEL.FATAL);
				}
				break;
			case T_ERR:
				if (t != null) {
					vInfo.iLogger.error(vMsg, t);
					logError(aLogCode, aText, t, LEVEL.ERR);
				} else {
					vInfo.iLogger.error(vMsg);
					logError(aLogCode, aText, LEVEL.ERR);
				}
				break;
			default:
				if (t != null) {
					vInfo.iLogger.debug(vMsg, t);
				} else {
					vInfo.iLogger.debug(vMsg);
				}
			}
		} else if (vInfo != null && vInfo.iFolderPath != null) {
			// nessun logger log4j: scrittura diretta in append sul file

			StringBuffer vLogMsg = new StringBuffer();
			// The record has "RGLOG", then date and time as two columns (the '-' in DF's pattern
			// becomes a tab), then an empty column, then the message. Tabs in the message become
			// commas and CR/LF become spaces, so each record stays on one line.
			vLogMsg.append("RGLOG").append(FIELD_SEP);

			// SimpleDateFormat keeps state while formatting, so the shared DF is only used under
			// its own lock.
			synchronized (DF) {
				String vDateStr = DF.format(new Date());
				vLogMsg.append(vDateStr.replace('-', FIELD_SEP)).append(FIELD_SEP);
			}

			if (vMsg != null) {
				vMsg = vMsg.replace(FIELD_SEP, ',');
				vMsg = vMsg.replace('\r', ' ');
				vMsg = vMsg.replace('\n', ' ');
				vLogMsg.append(FIELD_SEP);
				vLogMsg.append(vMsg);
			} else {
				vLogMsg.append(FIELD_SEP);
			}

			vLogMsg.append(LINE_SEPARATOR);

			FileUtility.write(vLogMsg.toString(), vInfo.iFolderPath, true);

		} else {

			// log di base sul logger ALL
			String vLogType = ((aLogLevel == LEVEL.ERR.level) ? "Error" : "Std");
			// This "TypeLog= Time= MSG=" layout is the one convertLogFilesToCsvFiles and
			// mergeLogFiles split on.
			StringBuffer vLogMsg = new StringBuffer("TypeLog=").append(vLogType).append(" Time=").append(System.currentTimeMillis()).append(" MSG=").append(vMsg != null ? vMsg : "");

			// This is the same log4j logger that initLogger attaches the ALL file appender to, so
			// setting INFO here changes that logger's level as well. Non-error messages reaching
			// this branch are written at INFO.
			Logger l = Logger.getLogger(LOGGER.ALL.getCode());
			l.setLevel(Level.INFO);

			if (aLogLevel == LEVEL.ERR.level) {
				l.log(Priority.ERROR, vLogMsg.toString());
			} else {
				l.log(Priority.INFO, vLogMsg.toString());
			}

		}
	}

	/**
	 * Scrive una riga di log con prefisso dell'Exception, e stack trace
	 *
	 * @param aLogCode   tipo di log su cui scrivere
	 * @param aMsg       messaggio di default
	 * @param aExc       l'exception
	 */
	public static void log(LOGGER aLogCode, String aMsg, Throwable aExc) {
		log(aLogCode.getCode(), aMsg, aExc);
	}

	/**
	 * Scrive una riga di log con prefisso dell'Exception, e stack trace
	 *
	 * @param aLogCode   tipo di log su cui scrivere
	 * @param aMsg       messaggio di default
	 * @param aExc       l'exception
	 */
	public static void log(String aLogCode, String aMsg, Throwable aExc) {
		log(aLogCode, LEVEL.ERR.level, aMsg, aExc, -1);
	}

	/**
	 * Costruisce una linea di testo con l'exception completo di stack trace
	 *
	 * @param aExc
	 * @return
	 */
	public static StringBuffer printExceptionOnBuffer(Exception aExc) {
		// With a cause, only the cause's full trace follows the exception text. Otherwise the
		// exception's own frames are listed.
		StringBuffer vBuffer = new StringBuffer(aExc.toString());
		if (aExc.getCause() != null) {
			Writer writer = new StringWriter();
			PrintWriter printWriter = new PrintWriter(writer);
			aExc.getCause().printStackTrace(printWriter);
			vBuffer.append(SystemUtils.LINE_SEPARATOR).append(writer.toString());
		} else {
			StackTraceElement[] vST = aExc.getStackTrace();
			for (int i = 0; i < vST.length; i++) {
				StackTraceElement vSTE = vST[i];
				vBuffer.append(SystemUtils.LINE_SEPARATOR).append(vSTE.toString());
			}
		}
		return vBuffer;
	}

	/**
	 * Scrive i messaggi per concatenzione in una unica linea di log
	 *
	 * @param aCodice   Codice di un log abilitato
	 * @param aMsg      Array di stringhe
	 * @param aLogLevel Livello di log (DBG, INFO, WARN, ERROR, FATAL)
	 */
	public static void log(String aLogCode, String aMsg[], int aLogLevel) {
		// Null or empty arrays write nothing. Null elements are skipped, and the rest are joined
		// with no separator.
		if (aMsg == null || aMsg.length == 0) {
			return;
		}

		StringBuffer b = new StringBuffer();
		for (int i = 0; i < aMsg.length; i++) {
			if (aMsg[i] != null) {
				b.append(aMsg[i]);
			}
		}
		log(aLogCode, aLogLevel, b.toString());
	}

	/**
	 * Elimina i file vecchi di mantenimento mantenendo solo i più recenti
	 *
	 * @param aPath    path in cui distruggere i log
	 * @param aPattern Pattern file da distruggere
	 * @param aNumMax  Numero di file di log nella directory da mantenere. Gli altri
	 *                 vengono cancellati
	 */
	public static void deleteOldLogFiles(String aPath, String aPattern, int aNumMax) {

		if (StringUtility.isEmpty(aPattern)) {
			aPattern = "*";
		}

		PatternFilenameFilter vFileFilter = new PatternFilenameFilter(aPattern);

		if (aPath == null) {
			aPath = getLogBasePath();
		}

		File[] vFileList;
		File d = FileUtility.getFile(aPath);

		if (!FileUtility.fileExists(d)) {
			return;
		}
		vFileList = d.listFiles(vFileFilter);
		if (vFileList == null) {
			return;
		}
		// Nothing is deleted when fewer than aNumMax files match. With exactly aNumMax, the delete
		// loop below does not run either.
		if (vFileList.length < aNumMax) {
			return;
		}

		// Selection-style sort, newest first by lastModified, quadratic in the file count.
		// Afterwards, indexes from aNumMax on are the oldest files.
		for (int i = 0; i < vFileList.length - 1; i++) {
			for (int j = (i + 1); j < vFileList.length; j++) {
				if (vFileList[j].lastModified() > vFileList[i].lastModified()) {
					File t = vFileList[i];
					vFileList[i] = vFileList[j];
					vFileList[j] = t;
				}
			}
		}

		// lista ordinata per data...
		for (int i = aNumMax; i < vFileList.length; i++) {
			try {
				if (!vFileList[i].delete()) {
					logSYSOUT("Warning - Cannot delete: " + vFileList[i].getAbsolutePath());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Elimina i file vecchi di mantenimento basandosi sulle date
	 *
	 * @param aBasePath path in cui distruggere i log
	 * @param aMaxDays  Numero di giorni da mantenenere
	 */
	public static void deleteOldLogFiles(String aBasePath, int aMaxDays) {
		if (StringUtility.isEmpty(aBasePath)) {
			aBasePath = getLogBasePath();
		}
		// The global folder is always cleaned too, whatever aBasePath was.
		deleteLogFiles(aBasePath, aMaxDays);
		aBasePath = getLogPathGlobal();
		deleteLogFiles(aBasePath, aMaxDays);
	}

	private static void deleteLogFiles(String aBasePath, int aMaxDays) {

		File d = FileUtility.getFile(aBasePath);
		if (!FileUtility.fileExists(d)) {
			return;
		}
		File[] vFileList = d.listFiles();
		if (vFileList == null) {
			return;
		}

		// A negative day count deletes nothing.
		if (aMaxDays < 0) {
			return;
		}

		long vMaxTime = System.currentTimeMillis();
		// The cutoff is aMaxDays + 1 days back. With 7, files last modified more than 8 × 86400000
		// = 691200000 ms ago are deleted. The product is computed as long because ONE_DAY_MILLIS
		// is long.
		vMaxTime -= ((aMaxDays + 1) * ONE_DAY_MILLIS);

		for (int i = 0; i < vFileList.length; i++) {
			// Only plain files directly in the folder are deleted; subfolders such as GLOBAL are
			// skipped.
			if (vFileList[i].lastModified() < vMaxTime && vFileList[i].isFile()) {
				try {
					if (!vFileList[i].delete()) {
						logSYSOUT("Warning - Cannot delete: " + vFileList[i].getAbsolutePath());
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

	}

	public static void main(String[] args) {
		// Prints 0 days, 0 hours, 0 minutes, 5 seconds for 5600 ms. The hour patterns below format
		// 3600560 ms in the default time zone.
		long diff = 5600;
		long diffSeconds = diff / 1000 % 60;
		long diffMinutes = diff / (60 * 1000) % 60;
		long diffHours = diff / (60 * 60 * 1000) % 24;
		long diffDays = diff / (24 * 60 * 60 * 1000);

		System.out.print(diffDays + " days, ");
		System.out.print(diffHours + " hours, ");
		System.out.print(diffMinutes + " minutes, ");
		System.out.print(diffSeconds + " seconds.");

		SimpleDateFormat vFormatter = new SimpleDateFormat("dd/MM/yyyy - HH:mm:ss:SS");
		Date d = new Date(System.currentTimeMillis());

		d = new Date(3600 * 1000 + 560);
		vFormatter = new SimpleDateFormat(" HH' hour,' mm 'minutes,' ss 'seconds'");
		System.out.println(vFormatter.format(d));
		vFormatter = new SimpleDateFormat(" hh' hour,' mm 'minutes,' ss 'seconds'");
		System.out.println(vFormatter.format(d));
		vFormatter = new SimpleDateFormat(" KK' hour,' mm 'minutes,' ss 'seconds'");
		System.out.println(vFormatter.format(d));
		vFormatter = new SimpleDateFormat(" kk' hour,' mm 'minutes,' ss 'seconds'");
		System.out.println(vFormatter.format(d));
	}

	// test di unicita' delle chiavi random
	private static void testRandom() {
		// Each length runs until the first duplicate key, which is reported by throwing. The catch
		// then moves to the next length, stopping after 11.
		int l = 10;
		while (l < 12) {
			System.out.println("ricerca con chiave lunga: " + l);
			try {

				Hashtable<String, Boolean> h = new Hashtable<String, Boolean>();

				int i = 0;
				while (true) {
					i++;
					String r = StringUtility.random(l, "1234567890QWERTYUIOPASDFGHJKLZXCVBNM");
					if (h.get(r) != null) {
						// trovato un doppione
						break;
					} else {
						h.put(r, Boolean.TRUE);
					}
					if (i % 50000 == 0) {
						System.out.println("ciclo: " + i);
					}
				}

				System.err.println("trovata chiave duplicata in " + i + " tentativi - lunghezza:" + l);
				throw new RuntimeException("tentativi: " + i);
			} catch (Exception e) {
				e.printStackTrace();
				l++;
			}
		}
	}

	private static void testHastable() {
		try {
			int max = 1000;
			int max2 = 1000;

			File aFile = new File("c:\\aaa.rnd");
			OutputStream vOut = new FileOutputStream(aFile, true);
			Writer vWriter = new BufferedWriter(new OutputStreamWriter(vOut));

			GregorianCalendar t1 = new GregorianCalendar();

			Hashtable<String, String> rnd = new Hashtable<String, String>();

			GregorianCalendar t2 = new GregorianCalendar();
			System.out.println("delta T1=" + (t2.getTimeInMillis() - t1.getTimeInMillis()));

			// ---------- test su chiamata --------------

			rnd = new Hashtable<String, String>();
			t1 = new GregorianCalendar();
			for (int i = 0; i < max; i++) {
				for (int j = 0; j < max2; j++) {
					String s = StringUtility.randomNumeric(9);
					if (rnd.containsKey(s)) {
						System.err.println("chiave duplicata:" + s + " in " + (((i * max2) + j)));
					} else {
						vWriter.write(s);
						vWriter.write('\n');
					}
				}
			}

			vWriter.flush();
			vWriter.close();

		} catch (Exception e) {
			e.printStackTrace();
		}

		SessionManager.getInstance().manageSystemExit(-1);

		log("A", 0, "messaggio!!!!");
		log("A", 10, "messaggio!!!!");
		log("A", 20, "messaggio!!!!");
		log("A", 30, "messaggio!!!!");
		log("A", 40, "messaggio!!!!");
		log("A", 50, "messaggio!!!!");
		log("A", 60, "messaggio!!!!");

		log("A", 1, "messaggio!!!!");
		log("A", 11, "messaggio!!!!");
		log("A", 21, "messaggio!!!!");
		log("A", 31, "messaggio!!!!");
		log("A", 41, "messaggio!!!!");
		log("A", 51, "messaggio!!!!");
		log("A", 61, "messaggio!!!!");

		System.out.println("path=" + getLogger("A").getFilePath());

		System.out.println("G30:" + LOGGER.valueOf("G30").code);
		System.out.println("CG30" + LOGGER.valueOf("CG30").code);

		SessionManager.getInstance().manageSystemExit(-1);

		boolean initGlobal = false;
		String aLogCode = "T2";
		String aUser = null;
		String vSessionID = null;
		init(aLogCode, getLogBasePath(), vSessionID, aUser, DEFAULT_DURATION, LEVEL.INFO.level);
		log(aLogCode, T_INFO, " -- prova -- \n seconda riga ");

		if (initGlobal) {
			initGlobalLog("TEST", LEVEL.INFO.name());

			log("T", LEVEL.INFO.level, "TEST - INFO");
			logSYSOUT("level:" + getLogger("T").getLogLevel());
			changeLogLevel("T", "DEBUG");
			log("T", LEVEL.DEBUG.level, "TEST DEBUG");
			logSYSOUT("PATH:" + getLogger("T").getFilePath());
			logSYSOUT("level:" + getLogger("T").getLogLevel());
		}
	}

	/**
	 * Converts files in aPath whose names contain JAVA into ';'-separated .csv files.
	 */
	public static void convertLogFilesToCsvFiles(String aPath) {

		File d = FileUtility.getFile(aPath);
		if (FileUtility.fileExists(d)) {
			File[] fs = d.listFiles(FileUtility.getPatternFileFilter("*JAVA*"));

			for (int i = 0; i < fs.length; i++) {
				FileWriter w = null;
				try {
					String s = FileUtility.readFileInWindowsEncodingVar(fs[i]);
					// Existing ';' become ',' before the key markers become ';', so every ';'
					// afterwards is a separator. "TypeLog=Std Time=1234 MSG=x" ends up as the line
					// "Std Time=1234;x" before the millis are converted.
					s = s.replace(';', ',');
					s = s.replace(" Level=", ";");
					s = s.replace(" Key1=", ";");
					s = s.replace(" Key2=", ";");
					s = s.replace(" Counter=", ";");
					s = s.replace(" AttrList=", ";");
					s = s.replace(" MSG=", ";");
					s = s.replace('\r', ' ');
					s = s.replace('\n', ' ');
					// Each TypeLog= starts a new output line; any text before the first one
					// becomes the first line.
					String[] ls = s.split("TypeLog=");
					StringBuffer b = new StringBuffer();
					for (int j = 0; j < ls.length; j++) {
						b.append(ls[j]);
						b.append(LINE_SEPARATOR);
					}
					s = b.toString();
					File fn = FileUtility.getFile(aPath + File.separator + fs[i].getName() + ".csv");
					w = new FileWriter(fn);

					if (s != null && s.length() > 0) {
						int p1 = 0, p2 = -1;

						p1 = s.indexOf("Time=");
						if (p1 < 0) {
							continue;
						}
						if (p1 > 0) {
							p2 = s.indexOf(';', p1);
						}
						String t = null;
						if (p2 > 0) {
							t = s.substring(p1 + 5, p2);
						} else {
							t = s.substring(p1 + 5);
						}
						if (t != null) {
							t = timeInMillisToString(t);
							w.write(s.substring(0, p1 + 5));
							w.write(t);
						}

						int p0 = p2;
						while (p1 > 0 && p2 > 0) {
							p1 = s.indexOf("Time=", p2);
							if (p1 > 0) {
								p2 = s.indexOf(';', p1);
								t = null;
								if (p2 > 0) {
									t = s.substring(p1 + 5, p2);
								} else {
									t = s.substring(p1 + 5);
								}
								if (t != null) {
									t = timeInMillisToString(t);
									w.write(s.substring(p0, p1 + 5));
									w.write(t);
								}
								p0 = p2;
							} else {
								break;
							}
						}
						if (p2 > 0) {
							w.append(s.substring(p2));
						}
					}
					w.flush();
					w.close();
				} catch (Exception exc) {
					exc.printStackTrace();
				} finally {
					if (w != null) {
						try {
							w.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
	}

	/**
	 * Returns "" when t is not a number of millis.
	 */
	protected static String timeInMillisToString(String t) {
		try {
			long l = Long.parseLong(t);
			Date d = new Date(l);
			return DateTimeUtility.toString(d, true);
		} catch (Exception exc) {
			exc.printStackTrace();
		}
		return "";
	}

	public static void copyFile(String aLogCode) {
		if (StringUtility.isEmpty(aLogCode)) {
			return;
		}
		// Unregisters the logger and detaches its appenders; no file is copied here.
		Log4JInfo vLog = removeLogger(aLogCode);
		if (vLog == null) {
			return;
		}
		vLog.iLogger.removeAllAppenders();

	}

	/**
	 * Mette assieme tutti i file di log dandogli un "tipo" e l'estensione
	 *
	 * @param aType tipo di file da fondere (prendendo i file log terminati "*"+aType
	 */
	public static void mergeLogFiles(String aPath, String aType) {
		mergeLogFiles(aPath, aType, false);
	}

	/**
	 * Merges every file in aPath ending in aType. Without aOnlyOnFirstRow, each line is prefixed
	 * with session and user and Time= millis are made readable. With it, a banner naming user and
	 * session precedes the unchanged content.
	 */
	public static void mergeLogFiles(String aPath, String aType, boolean aOnlyOnFirstRow) {
		File d = FileUtility.getFile(aPath);
		if (d == null) {
			return;
		}

		File[] fs = d.listFiles(FileUtility.getPatternFileFilter("*" + aType));
		File m = FileUtility.getFile(aPath + File.separator + "merge" + File.separator + aType); // aType == estensione
		if (m == null) {
			return;
		}
		String s, t;
		for (int i = 0; i < fs.length; i++) {
			try {
				// sessionid_user_log.log
				t = fs[i].getName();

				// Expects names of the form session_user_...; a name without two underscores
				// throws, and that file is skipped.
				int vPos = t.indexOf('_');
				String vUser = t.substring(vPos + 1, t.indexOf('_', vPos + 1));
				String vSession = t.substring(0, vPos);

				s = FileUtility.readFileInWindowsEncodingVar(fs[i]);

				if (s.length() != 0) {

					if (!aOnlyOnFirstRow) {
						s = vSession + FIELD_SEP + vUser + FIELD_SEP + s;
						String r = LINE_SEPARATOR + vSession + FIELD_SEP + vUser + FIELD_SEP;
						StringBuffer b = new StringBuffer();
						// esegue una replace "\r\n"
						int l = s.length();
						// Every line gets the session and user prefix. A '\r' also consumes the
						// character after it, taken to be '\n'. A trailing CRLF adds no prefix,
						// but a trailing lone '\n' does.
						for (int j = 0; j < l; j++) {
							if (s.charAt(j) == '\r') {
								j++;
								if (j + 1 < l) {
									b.append(r);
								}
							} else if (j < l && s.charAt(j) == '\n') {
								b.append(r);
							} else if (j < l) {
								b.append(s.charAt(j));
							}
						}
						s = b.toString();

						int p1 = 0, p2 = -1;

						p1 = s.indexOf("Time=");
						// Content with no Time= is not written to the merge file.
						if (p1 < 0) {
							continue;
						}
						s = StringUtility.replace(s, "TypeLog=", "");
						s = StringUtility.replace(s, "Counter=", FIELD_SEP + "");
						s = StringUtility.replace(s, "Level=", FIELD_SEP + "");
						s = StringUtility.replace(s, "Key1=", FIELD_SEP + "");
						s = StringUtility.replace(s, "Key2=", FIELD_SEP + "");
						s = StringUtility.replace(s, "AttrList=", FIELD_SEP + "");
						s = StringUtility.replace(s, "MSG=", FIELD_SEP + "");

						b = new StringBuffer();

						if (p1 > 0) {
							// Here the Time= value ends at the next space: "Time=1234 MSG=x" has
							// become "Time=1234 \tx" by this point.
							p2 = s.indexOf(' ', p1);
						}
						t = null;
						if (p2 > 0) {
							t = s.substring(p1 + 5, p2);
						} else {
							t = s.substring(p1 + 5);
						}
						if (t != null) {
							t = timeInMillisToString(t);
							b.append(s.substring(0, p1 + 5));
							b.append(t);
						}

						int p0 = p2;
						while (p1 > 0 && p2 > 0) {
							p1 = s.indexOf("Time=", p2);
							if (p1 > 0) {
								p2 = s.indexOf(' ', p1);
								t = null;
								if (p2 > 0) {
									t = s.substring(p1 + 5, p2);
								} else {
									t = s.substring(p1 + 5);
								}
								if (t != null) {
									t = timeInMillisToString(t);
									b.append(s.substring(p0, p1 + 5));
									b.append(t);
								}
								p0 = p2;
							} else {
								break;
							}
						}
						if (p2 > 0) {
							b.append(s.substring(p2));
						}
						s = b.toString();
					} else {
						s = "\r\n\r\n*****************************************************\r\n     UTENTE   = " + vUser + "\r\n     SESSIONE = " + vSession + LINE_SEPARATOR + s;
					}

					// Output goes to merge/<aType> under aPath and is appended, so repeated runs
					// accumulate.
					FileUtility.write(s, m, true);

				}
			} catch (Exception exc) {
				exc.printStackTrace();
			}
		} // for
	}

	/**
	 * Imposta la modalita debug
	 *
	 * @param aIsDebugMode
	 */
	public static void setDebugMode(boolean aIsDebugMode) {
		isDebugMode = aIsDebugMode;
	}

	/**
	 * Restituisce true se si e' in modalita debug
	 *
	 * @return
	 */
	public static boolean isDebugMode() {
		return isDebugMode;
	}

	/**
	 * Restituisce true se e' abilitato il log COM (per vedere i messaggi di messaggistica) o debug
	 *
	 * @return
	 */
	public static boolean isLogComEnabled() {
		// Before the QUE logger exists, the application flags decide. Afterwards, only its level
		// (DEBUG or ALL) decides.
		Log4JInfo info = iLog4JList.get(LOGGER.QUE.code);
		// non c'è ancora il logger
		if (info == null) {
			return MainApplication.LOG_COM || MainApplication.DEBUG || isDebugMode();
		} else {
			return LEVEL.DEBUG.equals(info.getLogLevel()) || LEVEL.ALL.equals(info.getLogLevel());
		}
	}

	/**
	 * Restituisce il livello del logger associato al log code passato come parametro o di "default"
	 *
	 * @param aLogger
	 * @return
	 */
	public static LEVEL getLogLevel(LOGGER aLogger) {
		// A null logger means ALL. A logger not yet created reports INFO, or DEBUG when any debug
		// flag is set; nothing is created here.
		LOGGER vLogger = LOGGER.ALL;
		if (aLogger != null) {
			vLogger = aLogger;
		}
		Log4JInfo info = iLog4JList.get(vLogger.code);
		// non c'è ancora il logger...
		if (info == null){
			if (!MainApplication.LOG_COM && !MainApplication.DEBUG && !isDebugMode()){
				return LEVEL.INFO;
			}else{
				return LEVEL.DEBUG;
			}
		}else{
			return info.getLogLevel();
		}
	}

	public static boolean isDebugLevel(LOGGER aLogger) {
		LEVEL l = getLogLevel(aLogger);
		return LEVEL.ALL.equals(l) || LEVEL.DEBUG.equals(l);
	}

	/**
	 * Permette di impostare il livello di log di un particolare codice log senza riferirsi agli enum
	 *
	 * @param aLogCode
	 * @param aLogLevel
	 */
	public static void setLogLevel(String aLogCode, int aLogLevel) {
		try {
			getLogger(aLogCode).setLogLevel(LEVELS[normalizeLogLevel(aLogLevel)]);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Permette di impostare il livello di log di un particolare codice log
	 *
	 * @param aLogCode
	 * @param aLogLevel
	 */
	public static void setLogLevel(LOGGER aLogCode, LEVEL aLogLevel) {
		try {
			getLogger(aLogCode).setLogLevel(aLogLevel);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Permette di impostare il livello di log di un particolare codice log
	 *
	 * @param aLogCode
	 * @param aLogLevel
	 */
	public static void setLogLevel(LOGGER aLogCode, LEVEL aLogLevel, boolean aInitLogger) {
		// With aInitLogger false and no registered logger, the level goes to an instance that is
		// not kept in iLog4JList.
		try {
			getLogger(aLogCode, aInitLogger).setLogLevel(aLogLevel);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Il livello puo' essere inesistente
	 *
	 * @param aLogCode
	 * @param aLogLevel
	 */
	public static void setLogLevel(LOGGER aLogCode, String aLogLevel) {
		try {
			LEVEL l = LEVEL.valueOf(aLogLevel);
			setLogLevel(aLogCode, l);
		} catch (Exception exc) {
			exc.printStackTrace();
		}
	}

	/**
	 * Crea una riga di testata anche con colonne "senza senso", nella ulteriori
	 * righe vengono utilizzate le colonne con il dato reale
	 *
	 * @param aLogCode
	 * @param aNumCol  numero di colonne da scrivere nella riga finta
	 */
	public static void writeDummyHeader(String aLogCode, int aNumCol) {
		Log4JInfo vInfo = getLogger(aLogCode);
		if (vInfo == null || vInfo.isWriteDummyHeader()) {
			return;
		}
		StringBuffer vMsg = new StringBuffer();
		// Column names are "C" plus a two-character index, tab-separated. The header is written
		// once per Log4JInfo, as recorded by its flag.
		for (int i = 1; i <= aNumCol; i++) {
			vMsg.append("C").append(StringUtility.toSizedString(i, 2));
			if (i < aNumCol) {
				vMsg.append(FIELD_SEP);
			}
		}
		log(aLogCode, LogManager.T_INFO, vMsg.toString());
		vInfo.setWriteDummyHeader(true);
	}

	/** ************* START GESTIONE LOOCUP *********** */
	private static boolean isInitialized = true;
	/**
	 * These static values are used when a logger is created on demand and for temp and status file
	 * names.
	 */
	private static String as400SessionId = "";
	private static String user = "";
	private static File iStatusFile = null;

	/**
	 * Inizializza il global log...
	 */
	public static void initGlobalLog(String aInfo, String aLogLevel) {
		SimpleDateFormat s = new SimpleDateFormat("yyyyMMdd-HH.mm.ss");
		Date date = Calendar.getInstance().getTime();

		// The base name is aInfo + "_" + yyyyMMdd-HH.mm.ss + "_" + 10 random characters. The ALL
		// file is "ALL" + base (plus ".log"), and the ERR file reuses the same base.
		iBaseName = aInfo + "_" + s.format(date) + "_" + getRandomString();
		String vFileName = LOGGER.ALL.getCode() + iBaseName;
		// aLogLevel must be an exact LEVEL name; null means INFO.
		int vLogLevel = (aLogLevel == null ? LEVEL.INFO.ordinal() : LEVEL.valueOf(aLogLevel).ordinal());
		init(LOGGER.ALL.getCode(), getLogPathGlobal(), null, null, DEFAULT_DURATION, vLogLevel, (String) null, "FileAppender", null, vFileName);

		log(LOGGER.ALL, "Informazioni connessione:" + aInfo);
	}

	private static void reinitGlobalLog(Log4JInfo logger) {
		int vLogLevel = logger.getLogLevel().ordinal();
		// Reuses the stored file name and level, so the global file keeps its name after clearLog.
		init(logger.getCode(), getLogPathGlobal(), null, null, DEFAULT_DURATION, vLogLevel, (String) null, "FileAppender", null, logger.getFileName());
	}

	/**
	 * Genera un stringa random
	 */
	public static String getRandomString() {
		// 10 characters from digits and upper-case letters, used to keep file names apart.
		return StringUtility.random(10, "1234567890QWERTYUIOPASDFGHJKLZXCVBNM");
	}

	public static String getAs400SessionId() {
		return as400SessionId;
	}

	/**
	 * I log di codice gia' aperti per l'utente sotto un'altra sessione (o prima che la sessione
	 * fosse nota) si riaprono, con il loro livello, nel file della nuova sessione.
	 */
	public static void setAs400SessionId(String as400SessionId) {
		LogManager.as400SessionId = as400SessionId;
		for (String vCode : new ArrayList<String>(iLog4JList.keySet())) {
			Log4JInfo vInfo = iLog4JList.get(vCode);
			if (vInfo.isInitialized() && vInfo.getUser() != null && StringUtility.isNotEmpty(as400SessionId)
					&& !as400SessionId.equals(vInfo.getSessionID())) {
				removeLogger(vCode).iLogger.removeAllAppenders();
				init(vCode, as400SessionId, vInfo.getUser(), vInfo.getLogLevel().level);
			}
		}
	}

	public static String getUser() {
		return user;
	}

	public static void setUser(String user) {
		LogManager.user = user;
	}

	/**
	 * The global record holds the code (3-character codes padded to 4, e.g. "ERR" → "ERR "), then
	 * the user, server and connection code of the current transaction (empty when there is none),
	 * then the text.
	 */
	private static void logGlobal(String aLogCode, int aLogLevel, String aText, Throwable t, int aMaxLength) {

		// The global log is cached on first use. Afterwards, only init with the ALL code replaces
		// it.
		if (iGlobalLog == null) {
			iGlobalLog = getLogger(LOGGER.ALL);
		}

		if (iGlobalLog != null && iGlobalLog.iLogger != null) {

			StringBuilder vMsg = new StringBuilder(aLogCode);

			if (aLogCode != null && aLogCode.length() == 3) {
				vMsg.append(" ");
			}

			vMsg.append('\t');

			LoocupSession ls = null;
			try {
				if (SessionManager.getInstance().getTransactionCount() > 0) {
					ls = SessionManager.getInstance().getTransaction();
				}
			} catch (Exception e) {
				// nulla...
			}

			if (ls != null) {
				vMsg.append(ls.getUser());
			}

			vMsg.append('\t');

			if (ls != null) {
				vMsg.append(ls.getServer());
			}

			vMsg.append('\t');

			if (ls != null) {
				vMsg.append(ls.getCodiceConnessione());
			}

			vMsg.append('\t').append(aText).append('\t');

			// STARTUP: livello fuori range, scritto come debug
			if (aLogCode.equals(LOGGER.STARTUP.getCode())) {
				// 10000 matches no case, so STARTUP lines always land in the default branch and
				// are written as debug.
				aLogLevel = 100 * 100;
			}

			// An empty or "NULL" text without a throwable gets the current thread's stack
			// attached, so the caller can still be traced.
			if (t == null && (StringUtility.isEmpty(aText) || "NULL".equalsIgnoreCase(aText))) {
				// messaggio vuoto: allega lo stack trace corrente
				try {
					StackTraceElement[] ste = Thread.currentThread().getStackTrace();

					t = new Throwable();
					t.setStackTrace(ste);

				} catch (Exception exc) {
					aText = "LogManager: chiesto di loggare un messaggio nullo. Impossibile recuperare lo stack trace del thread corrente";
				}
			}

			switch (aLogLevel) {
			case T_ALL:
			case T_DBG:
				if (t != null) {
					iGlobalLog.iLogger.debug(vMsg, t);
				} else {
					iGlobalLog.iLogger.debug(vMsg);
				}
				break;
			case T_INFO:
				if (t != null) {
					iGlobalLog.iLogger.info(vMsg, t);
				} else {
					iGlobalLog.iLogger.info(vMsg);
				}
				break;
			case T_WARN:
				if (t != null) {
					iGlobalLog.iLogger.warn(vMsg, t);
				} else {
					iGlobalLog.iLogger.warn(vMsg);
				}
				break;
			case T_FATAL:
				if (t != null) {
					iGlobalLog.iLogger.fatal(vMsg, t);
				} else {
					iGlobalLog.iLogger.fatal(vMsg);
				}
				break;
			case T_ERR:
				if (t != null) {
					iGlobalLog.iLogger.error(vMsg, t);
				} else {
					iGlobalLog.iLogger.error(vMsg);
				}
				break;
			default:
				if (t != null) {
					iGlobalLog.iLogger.debug(vMsg, t);
				} else {
					iGlobalLog.iLogger.debug(vMsg);
				}
			}
		}
	}

	private static void logError(String aLogCode, String aText, LEVEL aLevel) {

		// iErrorLog is fetched once and reused; it is only looked up again while it is null.
		if (iErrorLog == null) {
			iErrorLog = getLogger(LOGGER.ERR);
		}

		if (iErrorLog == null || iErrorLog.iLogger == null) {
			return;
		}

		StringBuffer vMsg = new StringBuffer(aLogCode).append('\t').append(aText);
		// FATAL is written as fatal and every other level as error.
		if (aLevel.equals(LEVEL.FATAL)) {
			iErrorLog.iLogger.fatal(vMsg);
		} else {
			iErrorLog.iLogger.error(vMsg);
		}

	}

	private static void logError(String aLogCode, String aText, Throwable t, LEVEL aLevel) {

		if (iErrorLog == null) {
			iErrorLog = getLogger(LOGGER.ERR);
		}

		if (iErrorLog == null || iErrorLog.iLogger == null) {
			return;
		}

		StringBuffer vMsg = new StringBuffer(aLogCode).append('\t').append(aText);
		if (aLevel.equals(LEVEL.FATAL)) {
			iErrorLog.iLogger.fatal(vMsg, t);
		} else {
			iErrorLog.iLogger.error(vMsg, t);
		}

	}

	/**
	 * Converte i log ALL in CSV...
	 *
	 */
	public static void normalizeLogALLFiles() {
		File dir = FileUtility.getDirectoryWithMkDirs(getLogPathGlobal());
		File[] fl = FileUtility.listFiles(dir, ".log");
		for (int i = 0; i < fl.length; i++) {
			String filePath = fl[i].getAbsolutePath();
			String encoding = FileUtility.getEncoding(filePath);
			BufferedReader bufferedReader = null;
			FileOutputStream fos = null;
			BufferedWriter w = null;

			// Replaces the 4-character ".log" extension with ".csv".
			String path = filePath.substring(0, filePath.length() - 4) + ".csv";
			try {
				fos = new FileOutputStream(FileUtility.getFile(path));
				w = new BufferedWriter(new OutputStreamWriter(fos, encoding));

				bufferedReader = new BufferedReader(new InputStreamReader(new FileInputStream(fl[i]), encoding));

				String vStr = null;
				StringBuffer b = new StringBuffer();
				boolean vLineIsFinisched = true;
				// Lines ending with EOF_MESSAGE are joined to the following line; all others keep
				// their line break. The .csv is written next to the .log, in the encoding detected
				// for it.
				while ((vStr = bufferedReader.readLine()) != null) {
					w.append(vStr);
					// le righe terminate da EOF_MESSAGE proseguono sulla riga successiva
					if (!vStr.endsWith(EOF_MESSAGE)){
						w.append(LINE_SEPARATOR);
					}
				}

				w.flush();
				w.close();

			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (bufferedReader != null) {
					try {
						bufferedReader.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if (w != null) {
					try {
						w.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				} else if (fos != null) {
					try {
						fos.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}

	}

	/**
	 * Restituisce il nome del file che tiene traccia dei dati del log
	 *
	 * @return
	 */
	public static String getInfoNameFile() {
		return "_LO_" + LOGGER.ALL.getCode() + ".log";
	}

	/**
	 * Crea il file che traccia lo stato di connessione.
	 *
	 * @param aFileName
	 */
	private static void createConnectionInfoFile(String aFileName) {
		iStatusFile = FileUtility.getFile(getLogBasePath() + File.separator + aFileName);
	}

	/** Tipi di informazioni di connessione */
	public enum CONN_INFO {
		START, STOP, VERSION_SMETRAY, VERSION_SMEUICLT
	}

	/**
	 * Salva informazioni connessione
	 *
	 * @param aConnectionInfo
	 */
	public static void saveConnectionInfo(CONN_INFO aConnectionInfo) {

		if (getLogger(LOGGER.ALL) == null) {
			return;
		}
		File f = FileUtility.getFile(getLogger(LOGGER.ALL).getFilePath());
		// The status file is session_user + "_LO_ALL.log" under getLogBasePath(), and every call
		// appends to it.
		String vFileName = FileUtility.validateStringAsPath(as400SessionId + "_" + user + getInfoNameFile());
		createConnectionInfoFile(vFileName);

		StringBuffer vMsg = new StringBuffer();
		SimpleDateFormat vFormatter;
		Date date;

		switch (aConnectionInfo) {

		case START:
			vFormatter = new SimpleDateFormat("dd/MM/yyyy - HH:mm:ss:SS");
			date = new Date(MainApplication.START_TIME.getTimeInMillis());
			vMsg.append("STARTED_TIME= ").append(vFormatter.format(date)).append(LINE_SEPARATOR).append(SESSION_ID).append(as400SessionId).append(LINE_SEPARATOR).append(USER_NAME).append(user)
			    .append(LINE_SEPARATOR).append(PATH).append(f.getAbsolutePath()).append(LINE_SEPARATOR);
			vMsg.append("SMEBASE__VERSION= ").append(MainGuiFrame_AboutBox.getJavaModuleVersion()).append(LINE_SEPARATOR);
			break;
		case VERSION_SMETRAY:
			vMsg.append("SMETRAY__VERSION= ").append(MainGuiFrame.SMETRAY_VERSION).append(LINE_SEPARATOR);
			break;
		case VERSION_SMEUICLT:
			vMsg.append("SMEUICLT_VERSION= ").append(MainGuiFrame.SMEUICLT_VERSION).append(LINE_SEPARATOR);
			break;
		case STOP:
			long vStopTime = System.currentTimeMillis();
			vFormatter = new SimpleDateFormat("dd/MM/yyyy - HH:mm:ss:SS");
			date = new Date(vStopTime);

			vMsg.append(LINE_SEPARATOR).append(LINE_SEPARATOR).append(CLOSED_SESSION_AT).append(vFormatter.format(date)).append(LINE_SEPARATOR);

			long diff = vStopTime - MainApplication.START_TIME.getTimeInMillis();

			try {

				vMsg.append("Session up time  :\t");

				// For example, diff 93784000 gives 1 day, 2 hours, 3 minutes, 4 seconds. The days
				// part is left out when it is zero.
				long diffSeconds = diff / 1000 % 60;
				long diffMinutes = diff / (60 * 1000) % 60;
				long diffHours = diff / (60 * 60 * 1000) % 24;
				long diffDays = diff / (24 * 60 * 60 * 1000);

				if (diffDays > 0) {
					vMsg.append(diffDays).append(" days,");
				}
				vMsg.append(diffHours).append(" hours, ").append(diffMinutes).append(" minutes,").append(diffSeconds).append(" seconds").append(LINE_SEPARATOR);

			} catch (Exception exc) {
				exc.printStackTrace();
			}

			vMsg.append(SESSION_ID).append(as400SessionId).append(" _IS_CLOSED_").append(LINE_SEPARATOR);
			break;

		default:
		}
		FileUtility.write(vMsg.toString(), iStatusFile, true);
	}

	/**
	 * Restitusce le info della sessione client-server da utilizzare per cancellare la riga corrispondente dal file di stato
	 *
	 * @param aFile
	 * @return
	 */
	public static LogAllFileInfo getLogSessionInfo(File aFile) {
		try {
			String c = FileUtility.readFile(aFile.getCanonicalPath());

			LogAllFileInfo vInfo = new LogAllFileInfo();
			// A session counts as closed once the text written by STOP is present. Each key's
			// value runs to the next "\n" after it. A missing key or newline throws, and null is
			// returned.
			vInfo.setClosed(c.indexOf(CLOSED_SESSION_AT) > -1);

			int pos = c.indexOf(SESSION_ID);
			int posEnd = c.indexOf("\n", pos + SESSION_ID.length());
			vInfo.setSessionId(c.substring(pos + SESSION_ID.length(), posEnd));
			// USER_NAME
			pos = c.indexOf(USER_NAME);
			posEnd = c.indexOf("\n", pos + USER_NAME.length());
			vInfo.setUserName(c.substring(pos + USER_NAME.length(), posEnd));

			pos = c.indexOf(PATH);
			posEnd = c.indexOf("\n", pos + PATH.length());
			vInfo.setAllFilePath(c.substring(pos + PATH.length(), posEnd));

			return vInfo;
		} catch (Exception exc) {
			exc.printStackTrace();
		}
		return null;
	}

	/**
	 * Restituisce un file temporaneo con associato il dump del contenuto.
	 *
	 * @param aLogCode
	 * @return
	 */
	public static File dumpLog(String aLogCode) {

		// getLogger creates the logger if it is missing. null is returned when the copy fails.
		Log4JInfo vLog4JInfo = getLogger(aLogCode);

		if (vLog4JInfo == null) {
			return null;
		}

		File src = FileUtility.getFile(vLog4JInfo.getFilePath());
		File dst = FileUtility.getLoocupTempFile(as400SessionId, user, vLog4JInfo.getFileName());
		try {
			FileUtility.copy(src, dst);
			return dst;
		} catch (IOException e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Decodifica il livello del log
	 *
	 * @param l
	 * @return
	 */
	public static String decodeLogLevel(LEVEL l) {
		return l.levelStr;
	}

	/**
	 * Restituisce il percorso per i backup dei files di log
	 *
	 * @return
	 */
	public static String getArchiveLogPath() {
		String aFilePath = getLogBasePath() + File.separator + "ARCHIVE";
		File f = FileUtility.getFileWithMkDirs(aFilePath);
		if (f != null) {
			try {
				return f.getCanonicalPath();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * Restituisce il log base, il percorso principale di riferimento per i log
	 *
	 * @return
	 */
	public static String getLogBasePath() {
		// Computed once. Falls back to loocup/LOG under java.io.tmpdir only when reading the app
		// data path throws.
		if (LOG_BASE_PATH == null) {
			try {
				LOG_BASE_PATH = FileUtility.getLoocupAPPDATAPath() + SystemUtils.FILE_SEPARATOR + "LOG";
			} catch (Exception e) {
				e.printStackTrace();
			}

			if (LOG_BASE_PATH == null) {
				LOG_BASE_PATH = SystemUtils.getJavaIoTmpDir() + SystemUtils.FILE_SEPARATOR + "loocup" + SystemUtils.FILE_SEPARATOR + "LOG";
			}
		}
		return LOG_BASE_PATH;
	}

	public static String getLogPathGlobal() {
		// Cached on first call, so a later setLogBasePath does not move the global folder.
		if (LOG_PATH_GLOBAL == null) {
			LOG_PATH_GLOBAL = getLogBasePath() + SystemUtils.FILE_SEPARATOR + "GLOBAL";
		}
		return LOG_PATH_GLOBAL;
	}
	/**
	 * t0 == 0 sets iStart to now but leaves iLast at 0. The first logStartup gap then equals the
	 * current epoch millis and is written at INFO.
	 */
	public static void setStartTime(long t0) {
		iStart = t0;
		iLast = t0;
		if (iStart == 0) {
			iStart = System.currentTimeMillis();
		}
	}

	/**
	 * Aggiunge al logger passato l'appender del globale
	 *
	 * @param logger
	 */
	public static void addAppender(Logger logger) {
		if (logger == null) {
			return;
		}
		Appender newAppender = getLogger(LOGGER.ALL).getAppender();
		logger.addAppender(newAppender);
	}

	/**
	 * Scrive il risultato dell'esecuzione xml in debug
	 *
	 * @param aLogCode
	 * @param aText    testo descrittivo
	 * @param aResult  Xml restituito
	 */
	public static void logXml(LOGGER aLogCode, String aText, String aResult) {
		// Passes name(), e.g. "BAS", which normalizeLogCode maps to "CBAS".
		logXml(aLogCode.name(), aText, aResult);
	}

	public static void logXml(String aLogCode, String aText, String aResult) {
		// bisogna che sia abilitato il debug
		Log4JInfo l = getLogger(aLogCode, false);
		// Nothing is created here: the XML is saved only if the logger already exists at DEBUG or
		// ALL.
		if (l !=null && (l.getLogLevel() == LEVEL.DEBUG || l.getLogLevel() == LEVEL.ALL)){
			File f = FileUtility.createTempFile(as400SessionId, "LOG_XML", aLogCode + ".xml");
			FileUtility.write(aResult, f);
			log(aLogCode, aText + "XML salvato nel file:" + f.getAbsolutePath());
		}
	}

}
