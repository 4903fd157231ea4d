/*
 * Reads system properties once into constants and offers helpers for the Java version, local IP,
 * process id, process listing and killing, and the system clipboard. Process listing and killing
 * pick Windows or Unix commands from the os.name property. The process and clipboard helpers log
 * failures and return an empty result instead of throwing.
 */
package Telbetix.smec_s.utility;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.util.Hashtable;
import java.util.List;

/**
 * Proprieta' e servizi del sistema (processi, appunti, indirizzo IP).
 */
public class SystemUtils {

	public static final String FILE_SEPARATOR = System.getProperty("file.separator");
	public static final String LINE_SEPARATOR = System.getProperty("line.separator");
	public static final String USER_DIR = System.getProperty("user.dir");
	public static final String USER_HOME = System.getProperty("user.home");
	public static final String USER_NAME = System.getProperty("user.name");
	public static final String JAVA_IO_TMPDIR = System.getProperty("java.io.tmpdir");

	/**
	 * A missing os.name defaults to "" and counts as non-Windows.
	 */
	private static final boolean IS_WINDOWS = System.getProperty("os.name", "").toLowerCase().startsWith("windows");

	public static File getJavaIoTmpDir() {
		return new File(JAVA_IO_TMPDIR);
	}

	/** Versione di Java (es. 1.7) almeno pari a quella data */
	public static boolean isJavaVersionAtLeast(float aVersion) {
		// Keeps at most the first two dot-separated parts, so "1.8" reads as 1.8 and "11" as 11.
		String[] vParts = StringUtility.words(System.getProperty("java.specification.version"), ".");
		float vVersion = Float.parseFloat(vParts.length > 1 ? vParts[0] + "." + vParts[1] : vParts[0]);
		return vVersion >= aVersion;
	}

	public static String getIP() {
		try {
			return InetAddress.getLocalHost().getHostAddress();
		} catch (Exception e) {
			// Falls back to the loopback address when the local host cannot be resolved.
			return "127.0.0.1";
		}
	}

	/** Sessione della console di Windows (non una sessione remota) */
	public static boolean isConsoleSession() {
		// Compares the SESSIONNAME environment variable; when it is unset the result is false.
		return "Console".equalsIgnoreCase(System.getenv("SESSIONNAME"));
	}

	/** PID del processo corrente (parte prima della '@' del nome della JVM) */
	public static String getCurrentProcessPID() {
		String vName = ManagementFactory.getRuntimeMXBean().getName();
		int vAt = vName.indexOf('@');
		// The runtime name is commonly "pid@host". Without an '@' the whole name is returned, and
		// getCurrentProcessPIDAsInt then gives -1 if it is not a number.
		return vAt > 0 ? vName.substring(0, vAt) : vName;
	}

	public static int getCurrentProcessPIDAsInt() {
		try {
			return Integer.parseInt(getCurrentProcessPID());
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	/** PID -> nome dell'eseguibile dei processi attivi */
	public static Hashtable<Integer, String> listRunningProcesses() {
		Hashtable<Integer, String> vResult = new Hashtable<Integer, String>();
		try {
			// tasklist prints CSV rows with no header, and ps with empty column headers prints no
			// header line either, so every row is data.
			Process vProc = IS_WINDOWS ? Runtime.getRuntime().exec("tasklist /FO CSV /NH")
					: Runtime.getRuntime().exec(new String[] { "ps", "-eo", "pid=,comm=" });
			BufferedReader vIn = new BufferedReader(new InputStreamReader(vProc.getInputStream()));
			String vRow;
			while ((vRow = vIn.readLine()) != null) {
				// Each row is parsed on its own, so a malformed row is skipped without stopping
				// the listing.
				try {
					if (IS_WINDOWS) {
						// Splitting on "," leaves a quote only on the outer columns: the row
						// "java.exe","1234",... gives "java.exe with a leading quote, removed
						// below, and 1234.
						String[] vCols = StringUtility.words(vRow, "\",\"");
						vResult.put(Integer.valueOf(vCols[1]), vCols[0].replace("\"", ""));
					} else {
						vRow = vRow.trim();
						int vSp = vRow.indexOf(' ');
						// After trimming, the pid is the text up to the first space and the
						// command name is the trimmed rest.
						vResult.put(Integer.valueOf(vRow.substring(0, vSp)), vRow.substring(vSp).trim());
					}
				} catch (RuntimeException e) {
					// riga non interpretabile
				}
			}
			vIn.close();
		} catch (Exception e) {
			LogManager.error(LogManager.LOGGER.ALL, "SystemUtils.listRunningProcesses: " + e.getMessage());
		}
		return vResult;
	}

	public static void killProcess(int aPid) {
		// Zero and negative ids are ignored before any command is run.
		if (aPid <= 0)
			return;
		try {
			// Both branches force termination (taskkill /F, kill -9), and the call does not wait
			// for the command to finish.
			if (IS_WINDOWS)
				Runtime.getRuntime().exec("taskkill /F /PID " + aPid);
			else
				Runtime.getRuntime().exec(new String[] { "kill", "-9", "" + aPid });
		} catch (Exception e) {
			LogManager.error(LogManager.LOGGER.ALL, "SystemUtils.killProcess " + aPid + ": " + e.getMessage());
		}
	}

	/** Tipo del contenuto degli appunti: TXT, FILE, IMG o "" */
	public static String getClipboardType() {
		try {
			Clipboard vClip = Toolkit.getDefaultToolkit().getSystemClipboard();
			// Flavors are checked in this order, so content offered both as a file list and as
			// text reports FILE.
			if (vClip.isDataFlavorAvailable(DataFlavor.javaFileListFlavor))
				return "FILE";
			if (vClip.isDataFlavorAvailable(DataFlavor.imageFlavor))
				return "IMG";
			if (vClip.isDataFlavorAvailable(DataFlavor.stringFlavor))
				return "TXT";
		} catch (Exception e) {
			LogManager.error(LogManager.LOGGER.ALL, "SystemUtils.getClipboardType: " + e.getMessage());
		}
		return "";
	}

	/** Valore degli appunti nel tipo dato: il testo, o i percorsi dei file separati da ';' */
	public static String getClipboardValue(String aType) {
		try {
			Clipboard vClip = Toolkit.getDefaultToolkit().getSystemClipboard();
			if ("FILE".equals(aType)) {
				StringBuilder vSb = new StringBuilder();
				// Absolute paths are joined with ';' and no trailing separator, e.g. two files
				// give "/tmp/a;/tmp/b".
				for (Object vFile : (List<?>) vClip.getData(DataFlavor.javaFileListFlavor))
					vSb.append(vSb.length() > 0 ? ";" : "").append(((File) vFile).getAbsolutePath());
				return vSb.toString();
			}
			// IMG and any other type fall through to the empty result.
			if ("TXT".equals(aType))
				return (String) vClip.getData(DataFlavor.stringFlavor);
		} catch (Exception e) {
			LogManager.error(LogManager.LOGGER.ALL, "SystemUtils.getClipboardValue: " + e.getMessage());
		}
		return "";
	}
}
