package Telbetix.smec_s.utility;

import java.awt.Desktop;
import java.io.File;
import java.net.URI;

/**
 * Apertura di file e indirizzi con il programma associato dal sistema, e avvio di eseguibili.
 */
public class FileOpener {

	/** Apre il file o, se il testo e' un indirizzo (http:, https:, mailto: ...), il browser */
	public static void openFile(String aPath) {
		try {
			if (aPath != null && aPath.matches("^[a-zA-Z][a-zA-Z0-9+.-]+:.*") && !aPath.matches("^[a-zA-Z]:[\\\\/].*"))
				Desktop.getDesktop().browse(new URI(aPath));
			else
				openFile(FileUtility.getFile(aPath));
		} catch (Exception e) {
			LogManager.error(LogManager.LOGGER.ALL, "FileOpener.openFile " + aPath, e);
		}
	}

	public static void openFile(File aFile) {
		try {
			Desktop.getDesktop().open(aFile);
		} catch (Exception e) {
			LogManager.error(LogManager.LOGGER.ALL, "FileOpener.openFile " + aFile, e);
		}
	}

	/** Avvia l'eseguibile con i parametri; con aWait attende che termini */
	public static void openFileWithParams(String aExecutable, String[] aParams, boolean aWait) {
		String[] vCmd = new String[aParams.length + 1];
		vCmd[0] = aExecutable;
		System.arraycopy(aParams, 0, vCmd, 1, aParams.length);
		try {
			Process vProc = Runtime.getRuntime().exec(vCmd);
			if (aWait)
				vProc.waitFor();
		} catch (Exception e) {
			LogManager.error(LogManager.LOGGER.ALL, "FileOpener.openFileWithParams " + aExecutable, e);
		}
	}
}
