package Telbetix.smec_s.utility;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Funzioni di servizio su file e cartelle (temporanei e APPDATA di Loocup compresi).
 */
public class FileUtility {

	/** Encoding dei file scritti/letti "alla Windows" */
	public static final String WINDOWS_ENCODING = "Cp1252";

	/**
	 * File del percorso dato; i '\' dei percorsi scritti per Windows diventano il separatore del
	 * sistema.
	 */
	public static File getFile(String aPath) {
		if (aPath == null)
			return null;
		if (File.separatorChar != '\\')
			aPath = aPath.replace('\\', File.separatorChar);
		return new File(aPath);
	}

	public static File getFile(String aDir, String aName) {
		return getFile(getFile(aDir), aName);
	}

	public static File getFile(File aDir, String aName) {
		if (aName != null && File.separatorChar != '\\')
			aName = aName.replace('\\', File.separatorChar);
		return new File(aDir, aName);
	}

	/**
	 * Con aLockCheck, se il file esiste ed e' bloccato (non apribile in scrittura), restituisce
	 * la prima variante nome_n.est libera.
	 */
	public static File getFile(String aPath, boolean aLockCheck) {
		File vFile = getFile(aPath);
		if (!aLockCheck)
			return vFile;
		String vName = vFile.getName();
		int vDot = vName.lastIndexOf('.');
		String vBase = vDot < 0 ? vName : vName.substring(0, vDot);
		String vExt = vDot < 0 ? "" : vName.substring(vDot);
		for (int i = 1; vFile.exists() && isLocked(vFile); i++)
			vFile = new File(vFile.getParentFile(), vBase + "_" + i + vExt);
		return vFile;
	}

	private static boolean isLocked(File aFile) {
		try {
			RandomAccessFile vRaf = new RandomAccessFile(aFile, "rw");
			vRaf.close();
			return false;
		} catch (IOException e) {
			return true;
		}
	}

	public static boolean fileExists(File aFile) {
		return aFile != null && aFile.exists();
	}

	public static boolean fileExists(String aPath) {
		return aPath != null && fileExists(getFile(aPath));
	}

	public static boolean isWritableDir(String aPath) {
		File vDir = getFile(aPath);
		return vDir != null && vDir.isDirectory() && vDir.canWrite();
	}

	/** Crea le cartelle superiori e restituisce il file */
	public static File getFileWithMkDirs(String aPath) {
		return getFileWithMkDirs(getFile(aPath));
	}

	public static File getFileWithMkDirs(File aFile) {
		if (aFile != null && aFile.getParentFile() != null)
			aFile.getParentFile().mkdirs();
		return aFile;
	}

	/** The folder aPath with its parent folders made (the folder itself is made by its caller). */
	public static File getDirectoryWithMkDirs(String aPath) {
		return getFileWithMkDirs(getFile(aPath));
	}

	// ---------------------------------------------------------------- scrittura

	public static void write(String aContent, File aFile) {
		write(aContent, aFile, false);
	}

	public static void write(String aContent, String aPath, boolean aAppend) {
		write(aContent, getFile(aPath), aAppend);
	}

	public static void write(String aContent, File aFile, boolean aAppend) {
		Writer vOut = null;
		try {
			getFileWithMkDirs(aFile);
			vOut = new OutputStreamWriter(new FileOutputStream(aFile, aAppend), "UTF-8");
			vOut.write(aContent == null ? "" : aContent);
		} catch (IOException e) {
			LogManager.error(LogManager.LOGGER.ALL, "FileUtility.write " + aFile + ": " + e.getMessage());
		} finally {
			close(vOut);
		}
	}

	// ---------------------------------------------------------------- lettura

	public static String readFile(String aPath) throws IOException {
		return readFile(getFile(aPath), "UTF-8");
	}

	public static String readFileInVar(String aPath) {
		return readFileInVar(getFile(aPath));
	}

	/** Contenuto del file, o null se non leggibile */
	public static String readFileInVar(File aFile) {
		try {
			return readFile(aFile, "UTF-8");
		} catch (IOException e) {
			return null;
		}
	}

	public static String readFileInWindowsEncodingVar(File aFile) {
		try {
			return readFile(aFile, WINDOWS_ENCODING);
		} catch (IOException e) {
			return null;
		}
	}

	public static String readFileInAsciiVar(File aFile) {
		try {
			return readFile(aFile, "US-ASCII");
		} catch (IOException e) {
			return null;
		}
	}

	/** Righe del file (senza terminatori), o array vuoto se non leggibile */
	public static String[] readFileRowsInVar(File aFile) {
		ArrayList<String> vRows = new ArrayList<String>();
		BufferedReader vIn = null;
		try {
			vIn = new BufferedReader(new InputStreamReader(new FileInputStream(aFile), "UTF-8"));
			String vRow;
			while ((vRow = vIn.readLine()) != null)
				vRows.add(vRow);
		} catch (IOException e) {
			LogManager.error(LogManager.LOGGER.ALL, "FileUtility.readFileRowsInVar " + aFile + ": " + e.getMessage());
		} finally {
			close(vIn);
		}
		return vRows.toArray(new String[vRows.size()]);
	}

	private static String readFile(File aFile, String aEncoding) throws IOException {
		InputStream vIn = new FileInputStream(aFile);
		try {
			byte[] vBytes = new byte[(int) aFile.length()];
			int vRead = 0;
			while (vRead < vBytes.length) {
				int n = vIn.read(vBytes, vRead, vBytes.length - vRead);
				if (n < 0)
					break;
				vRead += n;
			}
			return new String(vBytes, 0, vRead, aEncoding);
		} finally {
			vIn.close();
		}
	}

	/** Encoding del file: UTF-8 se ha il BOM o se e' UTF-8 valido, altrimenti quello Windows */
	public static String getEncoding(String aPath) {
		try {
			byte[] vBytes = readFile(getFile(aPath), "ISO-8859-1").getBytes("ISO-8859-1");
			if (vBytes.length >= 3 && (vBytes[0] & 0xFF) == 0xEF && (vBytes[1] & 0xFF) == 0xBB && (vBytes[2] & 0xFF) == 0xBF)
				return "UTF-8";
			Charset.forName("UTF-8").newDecoder().decode(java.nio.ByteBuffer.wrap(vBytes));
			return "UTF-8";
		} catch (IOException e) {
			return WINDOWS_ENCODING;
		}
	}

	// ---------------------------------------------------------------- copia

	/** Copia aSrc in aDst (cartelle comprese); true a copia fatta */
	public static boolean copy(File aSrc, File aDst) throws IOException {
		return copy(aSrc, aDst, new byte[8192]);
	}

	public static boolean copy(File aSrc, File aDst, byte[] aBuffer) throws IOException {
		getFileWithMkDirs(aDst);
		InputStream vIn = new FileInputStream(aSrc);
		OutputStream vOut = null;
		try {
			vOut = new FileOutputStream(aDst);
			int n;
			while ((n = vIn.read(aBuffer)) > 0)
				vOut.write(aBuffer, 0, n);
		} finally {
			vIn.close();
			close(vOut);
		}
		return true;
	}

	/** Comprime il contenuto di aFolder nel file aZipFile */
	public static void zipDirectory(File aFolder, File aZipFile) throws IOException {
		getFileWithMkDirs(aZipFile);
		ZipOutputStream vZip = new ZipOutputStream(new FileOutputStream(aZipFile));
		try {
			File[] vFiles = recursiveFileList(aFolder, null, false);
			int vBaseLen = aFolder.getAbsolutePath().length() + 1;
			byte[] vBuf = new byte[8192];
			for (File vFile : vFiles) {
				vZip.putNextEntry(new ZipEntry(vFile.getAbsolutePath().substring(vBaseLen).replace(File.separatorChar, '/')));
				InputStream vIn = new FileInputStream(vFile);
				try {
					int n;
					while ((n = vIn.read(vBuf)) > 0)
						vZip.write(vBuf, 0, n);
				} finally {
					vIn.close();
				}
				vZip.closeEntry();
			}
		} finally {
			vZip.close();
		}
	}

	// ---------------------------------------------------------------- nomi e percorsi

	/** Sostituisce con '_' i caratteri non ammessi in un nome di file */
	public static String validateStringAsPath(String aString) {
		if (aString == null)
			return null;
		return aString.replaceAll("[\\\\/:*?\"<>|]", "_");
	}

	public static String validateStringAsCompletePath(String aPath) {
		return validateStringAsCompletePath(aPath, false);
	}

	/**
	 * Valida ogni parte del percorso lasciando i separatori (e il ':' dell'unita');
	 * con aToSystemSeparator i separatori diventano quello del sistema.
	 */
	public static String validateStringAsCompletePath(String aPath, boolean aToSystemSeparator) {
		if (aPath == null)
			return null;
		StringBuilder vSb = new StringBuilder();
		for (int i = 0; i < aPath.length(); i++) {
			char c = aPath.charAt(i);
			if (c == '/' || c == '\\')
				vSb.append(aToSystemSeparator ? File.separatorChar : c);
			else if (c == ':' && i == 1)
				vSb.append(c);
			else
				vSb.append("*?\"<>|:".indexOf(c) >= 0 ? '_' : c);
		}
		return vSb.toString();
	}

	public static String getFileNameNoExtension(File aFile) {
		String vName = aFile.getName();
		int vDot = vName.lastIndexOf('.');
		return vDot < 0 ? vName : vName.substring(0, vDot);
	}

	/** Estensione del file, col punto se aWithDot */
	public static String getFileExtension(File aFile, boolean aWithDot) {
		String vName = aFile.getName();
		int vDot = vName.lastIndexOf('.');
		if (vDot < 0)
			return "";
		return aWithDot ? vName.substring(vDot) : vName.substring(vDot + 1);
	}

	// ---------------------------------------------------------------- elenchi

	/** Filtro per nome con i caratteri jolly '*' e '?' (senza distinzione maiuscole) */
	public static PatternFilenameFilter getPatternFileFilter(String aPattern) {
		return new PatternFilenameFilter(aPattern);
	}

	/** Filtro sul suffisso; con aAcceptDirs accetta anche le cartelle */
	public static FileFilter getFileFilterSuffix(final String aSuffix, final boolean aAcceptDirs) {
		return new FileFilter() {
			public boolean accept(File aFile) {
				if (aFile.isDirectory())
					return aAcceptDirs;
				return StringUtility.endsWith(aFile.getName(), aSuffix, true);
			}
		};
	}

	/** File (non cartelle) di aDir il cui nome finisce con aExt */
	public static File[] listFiles(File aDir, final String aExt) {
		File[] vFiles = aDir.listFiles(new FilenameFilter() {
			public boolean accept(File aD, String aName) {
				return StringUtility.endsWith(aName, aExt, true) && new File(aD, aName).isFile();
			}
		});
		return vFiles == null ? new File[0] : vFiles;
	}

	public static File[] listDirs(File aDir) {
		File[] vFiles = aDir == null ? null : aDir.listFiles(new FileFilter() {
			public boolean accept(File aFile) {
				return aFile.isDirectory();
			}
		});
		return vFiles == null ? new File[0] : vFiles;
	}

	/** File accettati da aFilter in aDir e sottocartelle; con aWithDirs anche le cartelle */
	public static File[] recursiveFileList(File aDir, FileFilter aFilter, boolean aWithDirs) {
		ArrayList<File> vList = new ArrayList<File>();
		addFiles(aDir, aFilter, aWithDirs, vList);
		return vList.toArray(new File[vList.size()]);
	}

	private static void addFiles(File aDir, FileFilter aFilter, boolean aWithDirs, ArrayList<File> aList) {
		File[] vFiles = aDir == null ? null : aDir.listFiles();
		if (vFiles == null)
			return;
		for (File vFile : vFiles) {
			if (vFile.isDirectory()) {
				if (aWithDirs && (aFilter == null || aFilter.accept(vFile)))
					aList.add(vFile);
				addFiles(vFile, aFilter, aWithDirs, aList);
			} else if (aFilter == null || aFilter.accept(vFile)) {
				aList.add(vFile);
			}
		}
	}

	// ---------------------------------------------------------------- cartelle di Loocup

	/** Cartella dei dati dell'applicazione: %APPDATA%/Loocup, o ~/.loocup fuori da Windows */
	public static String getLoocupAPPDATAPath() {
		String vAppData = System.getenv("APPDATA");
		File vDir = vAppData != null ? new File(vAppData, "Loocup") : new File(SystemUtils.USER_HOME, ".loocup");
		vDir.mkdirs();
		return vDir.getAbsolutePath();
	}

	public static String getLoocupAPPDATASubpath(String aSub) {
		File vDir = getFile(getLoocupAPPDATAPath() + File.separator + aSub);
		vDir.mkdirs();
		return vDir.getAbsolutePath();
	}

	/** Radice dei temporanei: <tmp>/LOOCUP/TMP */
	public static File getLoocupTempRootFolder() {
		File vDir = new File(SystemUtils.getJavaIoTmpDir(), "LOOCUP" + File.separator + "TMP");
		vDir.mkdirs();
		return vDir;
	}

	public static File getLoocupTempFolder(String aSessionId) {
		return getLoocupTempFolder(aSessionId, null);
	}

	/** <radice>/<sessione>[/<sottocartella>], creata se manca */
	public static File getLoocupTempFolder(String aSessionId, String aSub) {
		File vDir = new File(getLoocupTempRootFolder(), validateStringAsPath(String.valueOf(aSessionId)));
		if (StringUtility.isNotEmpty(aSub))
			vDir = getFile(vDir, aSub);
		vDir.mkdirs();
		return vDir;
	}

	public static String getLoocupTempFolderPath(String aSessionId, String aSub) {
		return getLoocupTempFolder(aSessionId, aSub).getAbsolutePath() + File.separator;
	}

	public static File getLoocupTempFile(String aSessionId, String aSub, String aName) {
		return new File(getLoocupTempFolder(aSessionId, aSub), aName);
	}

	/** File temporaneo aName (anche con sottocartelle, create se mancano) */
	public static File createTempFile(String aSessionId, String aSub, String aName) {
		File vFile = getLoocupTempFile(aSessionId, aSub, aName);
		vFile.getParentFile().mkdirs();
		return vFile;
	}

	public static File createTempFile(String aSessionId, String aSub, String aPrefix, String aSuffix) throws IOException {
		return File.createTempFile(aPrefix, aSuffix, getLoocupTempFolder(aSessionId, aSub));
	}

	/** Cancella la cartella temporanea della sessione */
	public static void deleteLoocupTempDir(String aSessionId) {
		delete(new File(getLoocupTempRootFolder(), validateStringAsPath(String.valueOf(aSessionId))));
	}

	/** Cancella i temporanei piu' vecchi di aDays giorni */
	public static void deleteLoocupTempFiles(int aDays) {
		long vLimit = System.currentTimeMillis() - aDays * 24L * 3600 * 1000;
		for (File vFile : recursiveFileList(getLoocupTempRootFolder(), null, false)) {
			if (vFile.lastModified() < vLimit && !vFile.delete())
				LogManager.warn(LogManager.LOGGER.ALL, "Impossibile cancellare " + vFile.getAbsolutePath());
		}
	}

	private static void delete(File aFile) {
		File[] vFiles = aFile.listFiles();
		if (vFiles != null)
			for (File vFile : vFiles)
				delete(vFile);
		aFile.delete();
	}

	private static void close(java.io.Closeable aStream) {
		try {
			if (aStream != null)
				aStream.close();
		} catch (IOException e) {
			// niente da fare
		}
	}
}
