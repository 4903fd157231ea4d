/*
 * Resolves the image for an object given by type, parameter, code and optional index, and returns
 * a local file path, a path produced by a remote service or, for a few object kinds, a URL. The
 * public getImageUrl overloads lead into a cache layer around getImageFileURL. getImageFileURL
 * tries special cases and an image service first, then searches the IMG.STD, IMG.003, IMG.002 and
 * IMG.001 roots at three levels of generality, and finally a generic default image. searchImage
 * probes each candidate with three extensions, and existImage looks in prebuilt directory-tree
 * indexes before it checks the file system directly. Those indexes are static state, rebuilt by
 * the setIMG and refresh methods, and most probes are appended to an optional caller-supplied
 * trail of ImageSearchPathInfo records.
 */
package Telbetix.smeui.uiutilities;

import Telbetix.smec_s.businnesObj.oggetti.Oggetto;
import Telbetix.smec_s.utility.FileUtility;
import Telbetix.smec_s.utility.ImageSearchPathInfo;
import Telbetix.smec_s.utility.LogManager;
import Telbetix.smec_s.utility.TelbetixUtility;
import Telbetix.smec_s.utility.StringUtility;
import Telbetix.smec_s.utility.SystemUtils;
import Telbetix.smec_s.utility.filesystemcache.FileSystemManager;
import Telbetix.smec_s.utility.filesystemcache.Node;
import Telbetix.smeui.uicommon.uixmlservice.UIXmlProvider;
import Telbetix.smeui.uiimage.UICalculatedImageProducer;
import Telbetix.smeui.uimainmodule.MainGuiFrame;
import Telbetix.smeui.uimainmodule.UIFunInputStructure;
import Telbetix.smeui.uimainmodule.session.LoocupSession;
import Telbetix.smeui.uimainmodule.session.SessionManager;
import Telbetix.smeui.uimainmodule.variables.UIVariableManager;
import Telbetix.smeui.uiresource.connector.ResourceURI;
import Telbetix.smeui.uiresource.utility.UIResourceUtility;
import Telbetix.smeui.uiutilities.cache.UICacheUtility;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JFileChooser;

import org.dom4j.Document;
import org.dom4j.Element;

/**
 * Gestisce le immagini di Telbetix (path dell'immagine dato il tipo oggetto e il
 * codice).
 */
public class TelbetixImageUtility {
    /** Enable debug logging */
    private static boolean DEBUG = false;

    /**
     * Returns the session's directory-tree index of the default image folder. A null index makes
     * existImage fall back to a direct file check.
     */
    private static Node<File> getDefaultImagePathIdx() {
	SessionManager.getInstance().getTransaction();
	return LoocupSession.getDefaultImagePathIdx();
    }

    /**
     * Returns the configured roots of the three image folders, taken from the current transaction.
     * Slot 2 holds IMG.001, slot 1 IMG.002 and slot 0 IMG.003; the setters below write into this
     * array in place.
     */
    private static String[] getImageDirsList() {
	return SessionManager.getInstance().getTransaction().getImageDirsList();
    }

    /** Root dell'indice delle 3 cartelle delle IMG PCM. */
    private static final Node<File>[] IMAGE_DIRS_LIST_IDX = new Node[3];

    private static JFileChooser FILE_CHOOSER = null;

    /** Estensioni delle immagini accettate dal motore. */
    public final static String[] IMAGE_EXT = { ".png", ".gif", ".jpg" };

    /**
     * Ottiene l'URL dell'immagine abbinata all'oggetto dato in input.
     * 
     * @param aTipo        Tipo dell'oggetto.
     * @param aParametro   Competenza (parametro) dell'oggetto.
     * @param aCodice      Codice dell'oggetto.
     * @param aIndex       Indice
     */
    public static String getImageUrl(String aTipo, String aParametro, String aCodice, String aIndex) {
	// No search trail is kept, and climbing (aConRisalita) is on by default.
	return getImageUrl(aTipo, aParametro, aCodice, aIndex, null);
    }

    public static String getImageUrl(String aTipo, String aParametro, String aCodice, String aIndex,
	    LinkedList<ImageSearchPathInfo> aInfo) {
	// Climbing is on, and the caller's list receives one record per probe.
	return getImageUrl(aTipo, aParametro, aCodice, aIndex, true, aInfo);
    }

    public static String getImageUrl(String aTipo, String aParametro, String aCodice, String aIndex,
	    boolean aConRisalita) {
	return getImageUrl(aTipo, aParametro, aCodice, aIndex, aConRisalita, null);
    }

    public static String getImageUrl(String aTipo, String aParametro, String aCodice, String aIndex,
	    boolean aConRisalita, LinkedList<ImageSearchPathInfo> aInfo) {
	// Every overload ends here, so each lookup passes through the UI cache.
	return getImageFileURLinCache(aTipo, aParametro, aCodice, aIndex, aConRisalita, aInfo);
    }

    /**
     * Wraps getImageFileURL with the UI image cache. A hit returns the stored path and replays the
     * stored trail into aInfo. A miss runs the full search and caches any non-null result together
     * with its trail.
     */
    private static String getImageFileURLinCache(String aTipo, String aParametro, String aCodice, String aIndex,
	    boolean aConRisalita, LinkedList<ImageSearchPathInfo> aInfo) {
	if (DEBUG) {
	    LogManager.logSYSOUT("Ricerca immagine per oggetto: " + aTipo + "-" + aParametro + "-" + aCodice);
	}

	/*
	 * Se non ho il codice dell'oggetto ritorno vuoto. Il codice
	 * dell'oggetto puo' essere vuoto se cerco sulle chiavi successive devo quindi
	 * tornare un path generico
	 */
	if (!aConRisalita) {
	    // Without climbing, a null or blank code returns "" instead of a generic image. With
	    // climbing the search continues, so a blank code can still end at the type-level or
	    // default image.
	    if (aCodice == null || StringUtility.isEmptyString(aCodice.trim())) {
		return "";
	    }
	}
	// Builds the cache key: the code, plus "_" and the index when an index is given. For example,
	// code "A1" with index "2" gives "A1_2"; without an index the key is the code alone.
	String vCodice = aCodice + (StringUtility.isNotEmpty(aIndex) ? '_' + aIndex : "");
	// Controllo se ho l'oggetto nella UI cache

	boolean isCacheEnabled = UICacheUtility.getInstance().isEnabled(aTipo, aParametro,
		UICacheUtility.TYPE.IMG);
	if (isCacheEnabled) {
	    // The cached entry stores both the path and the trail that produced it.
	    ImagePathInfo info = (ImagePathInfo) UICacheUtility.getInstance().getObject(aTipo, aParametro, vCodice,
		    UICacheUtility.TYPE.IMG);
	    if (info != null) {
		if (aInfo != null) {
		    aInfo.addAll(info.getImageSearchPathInfo());
		}
		return info.getPath();
	    } else if (aInfo == null) {
		// On a miss, a trail is created even when the caller passed none, so that the cached entry
		// records how the path was found.
		aInfo = new LinkedList<>();
	    }
	}
	// Cerco l'immagine e, se la cache e' abilitata, la salvo in cache
	String path = getImageFileURL(getImageDirsList(), aTipo, aParametro, aCodice, aIndex, aConRisalita, aInfo);
	if (isCacheEnabled && path != null) {
	    // Only non-null paths are cached, so a failed lookup is searched again on the next call. A
	    // "CAH" record is appended before the trail is stored.
	    addSearchInfo(aInfo, new ImageSearchPathInfo(aTipo + aParametro, "CAH", aCodice, path, "", true));
	    ImagePathInfo info = new ImagePathInfo(path, aInfo);
	    UICacheUtility.getInstance().putObject(aTipo, aParametro, vCodice, info, UICacheUtility.TYPE.IMG);
	}
	return path;
    }

    /**
     * Reads the trail of an earlier lookup from the cache only, using the same key rule as
     * getImageFileURLinCache. It returns null when nothing is cached, which includes lookups that
     * failed or that ran with the cache disabled.
     */
    public static LinkedList<ImageSearchPathInfo> getImageSearchPathInfo(String aTipo, String aParametro,
	    String aCodice, String aIndex) {
	String vCodice = aCodice + (StringUtility.isNotEmpty(aIndex) ? '_' + aIndex : "");
	ImagePathInfo info = (ImagePathInfo) UICacheUtility.getInstance().getObject(aTipo, aParametro, vCodice,
		UICacheUtility.TYPE.IMG);
	if (info != null) {
	    return info.getImageSearchPathInfo();
	}
	return null;
    }

    /**
     * Stores the raw path in slot 2. The index is rebuilt only when the path has no unresolved
     * variables, differs from the old value ignoring case, and the slot already holds an index. A
     * first index comes from refreshIMG001. An IllegalArgumentException clears the slot, and
     * existImage then checks files directly.
     */
    public static void setIMG001(String aPath) {
	String vPath = aPath;
	String vOldPath = getImageDirsList()[2];
	getImageDirsList()[2] = vPath;
	if (!UIVariableManager.hasVariablesInside(aPath)
		&& (!vPath.equalsIgnoreCase(vOldPath))) {
	    try {
		if (null != IMAGE_DIRS_LIST_IDX[2]) // significa che la
		// indicizzazione e' stata
		// gia' fatta
		{
		    // Indexes the resolved form of the value just stored in slot 2.
		    IMAGE_DIRS_LIST_IDX[2] = new FileSystemManager().getFileSystemStructure(new File(getIMG001()));
		}
	    } catch (IllegalArgumentException vExc) {
		LogManager.error(vExc);
		IMAGE_DIRS_LIST_IDX[2] = null;
		LogManager.logSYSOUT("WARNING: Indicizzazione cartella [IMG.001] disattivata");
	    }
	}
    }

    /**
     * Variables are resolved on every call; the stored value stays raw.
     */
    public static String getIMG001() {
	return UIVariableManager.resolveVariables(getImageDirsList()[2]);
    }

    /**
     * Applies the same rules as setIMG001 to slot 1 (IMG.002).
     */
    public static void setIMG002(String aPath) {
	String vPath = aPath;
	String vOldPath = getImageDirsList()[1];
	getImageDirsList()[1] = vPath;
	if (!UIVariableManager.hasVariablesInside(aPath)
		&& (!vPath.equalsIgnoreCase(vOldPath))) {
	    try {
		if (null != IMAGE_DIRS_LIST_IDX[1]) // significa che la
		// indicizzazione e' stata
		// gia' fatta
		{
		    IMAGE_DIRS_LIST_IDX[1] = new FileSystemManager().getFileSystemStructure(new File(getIMG002()));
		}
	    } catch (IllegalArgumentException vExc) {
		LogManager.error(vExc);
		IMAGE_DIRS_LIST_IDX[1] = null;
		LogManager.logSYSOUT("WARNING: Indicizzazione cartella [IMG.002] disattivata");
	    }
	}
    }

    public static String getIMG002() {
	return UIVariableManager.resolveVariables(getImageDirsList()[1]);
    }

    /**
     * Applies the same rules as setIMG001 to slot 0 (IMG.003).
     */
    public static void setIMG003(String aPath) {
	String vPath = aPath;
	String vOldPath = getImageDirsList()[0];
	getImageDirsList()[0] = vPath;
	if (!UIVariableManager.hasVariablesInside(aPath)
		&& (!vPath.equalsIgnoreCase(vOldPath))) {
	    try {
		if (null != IMAGE_DIRS_LIST_IDX[0]) // significa che la
		// indicizzazione e' stata
		// gia' fatta
		{
		    IMAGE_DIRS_LIST_IDX[0] = new FileSystemManager().getFileSystemStructure(new File(getIMG003()));
		}
	    } catch (IllegalArgumentException vExc) {
		LogManager.error(vExc);
		IMAGE_DIRS_LIST_IDX[0] = null;
		LogManager.logSYSOUT("WARNING: Indicizzazione cartella [IMG.003] disattivata");
	    }
	}
    }

    public static String getIMG003() {
	return UIVariableManager.resolveVariables(getImageDirsList()[0]);
    }

    /**
     * Imposta sulla variabile "IMG.STD" il path di default delle immagini di Telbetix.
     */
    public static void initImagePath() {
	// getAbsolutePath resolves a relative default path against the working directory, so IMG.STD
	// receives an absolute path.
	UIVariableManager.setVarValue("IMG.STD", new File(getDefaultImagePath()).getAbsolutePath());
    }

    public static String getDefaultImagePath() {
	return SessionManager.getInstance().getTransaction().getDefaultImagePath();
    }

    /**
     * Etrae l'URL dell'immagine dati il tipo e il parametro.
     * 
     * @param aTipo      Tipo
     * @param aParametro Parametro
     * @param aCodice    Codice
     * @param aIndex
     * @param aInfo
     * 
     * @return URL dell'immagine.
     */
    private static String getImageFileURL(String aDirsPathList[], String aTipoOgg, String aParametroOgg,
	    String aCodiceOgg, String aIndex, boolean aConRisalita, LinkedList<ImageSearchPathInfo> aInfo) {
	// Tries the sources in a fixed order and returns the first hit: J1 PATHFILE, J1 PATHDIR, V3
	// F.xxx, calculated images, MB DOC, IN WEB, the image service, then the file system at three
	// levels, and finally the default image. It returns null only if the default image is missing
	// too, or if the service answers null while K09_IMG is YES.
	String vTipo = aTipoOgg;
	String vParametro = aParametroOgg;
	String vCodice = aCodiceOgg;
	String vUrlImage = null;
	// --- cerco se esiste il codice di connessione gia'
	long t0 = System.currentTimeMillis();
	// Reads the connection code and logs how long the read took.
	String vCodConn = MainGuiFrame.getCodiceConnessione();
	long t1 = System.currentTimeMillis();
	LogManager.info(LogManager.LOGGER.ALL, "--> tempo per leggere il codice di connessione: " + vCodConn
		+ " tempo: " + (t1 - t0) + " ms");
	//
	String vDirSep = SystemUtils.FILE_SEPARATOR;
	String vIndex = "";
	// The "_index" suffix is added only to the type/parameter/code level, not to the OG fallbacks.
	if (!StringUtility.isEmptyString(aIndex)) {
	    vIndex = "_" + aIndex;
	}

	// --- casi speciali V2 SI/NO
	if ("V2".equalsIgnoreCase(vTipo) && "SI/NO".equalsIgnoreCase(vParametro)) {
	    if (StringUtility.isEmptyString(vCodice)) {
		vCodice = "-";
	    }
	    // For V2 SI/NO, any code other than "1" is mapped to "-". For example, "0", "" or null
	    // becomes "-", while "1" stays "1".
	    if (!"1".equalsIgnoreCase(vCodice)) {
		vCodice = "-";
	    }
	}

	// --- Cerco l'immagine a partire dalla J1 se e' specificato un file
	if (vTipo.equalsIgnoreCase("J1") && vParametro.equalsIgnoreCase("PATHFILE")
		&& StringUtility.isNotEmpty(vCodice)) {
	    // For J1 PATHFILE the code is itself a file path, with variables resolved. A positive icon
	    // width means Swing loaded it as an image, and the code is returned as is. A failure is
	    // recorded and the search continues.
	    if (UIVariableManager.hasVariablesInside(vCodice)) {
		vCodice = UIVariableManager.resolveVariables(vCodice);
	    }
	    try {
		if (StringUtility.isNotEmptyString(vCodice)) {
		    ImageIcon vImageIcon = new ImageIcon(vCodice);
		    if (vImageIcon.getIconWidth() > 0) {
			addSearchInfo(aInfo, new ImageSearchPathInfo("J1PATHFILE", "RIS", vCodice, vCodice, "", true));
			return vCodice;
		    } else {
			addSearchInfo(aInfo, new ImageSearchPathInfo("J1PATHFILE", "RIS", vCodice, vCodice, "", false));
		    }
		}
	    } catch (Exception exc) {
		LogManager.error(exc);
	    }
	}

	// Cerco l'immagine a partire dalla J1PATHDIR
	if (vTipo.equalsIgnoreCase("J1") && vParametro.equalsIgnoreCase("PATHDIR")) {
	    // For J1 PATHDIR, the code must name an existing directory. With an empty relative path,
	    // searchImage probes files named by the extension alone inside it, such as dir/.png. The
	    // trail records an empty search key.
	    if (FileUtility.getFile(vCodice).isDirectory()) {
		vUrlImage = searchImage(vCodice, "", "j1pathdir", aInfo);
		if (!StringUtility.isEmptyString(vUrlImage)) {
		    return vUrlImage;
		}
	    }
	}

	// V3 F.xxx: ricerca diretta nelle cartelle immagini personali o standard
	if (vTipo.equalsIgnoreCase("V3") && vParametro.startsWith("F.") && vCodice != null) {
	    String vRootPath = "";
	    String vRootPathVar = "";
	    // A parameter such as "F.ABCD" gives vApp "AB" and vMod "ABCD", so the parameter needs at
	    // least four characters. Codes starting with "X" are searched under PER.IMG, all others
	    // under SME.IMG.
	    String vApp = vParametro.substring(2, 4);
	    String vMod = vParametro.substring(2);

	    if (vCodice.startsWith("X")) {
		vRootPath = UIVariableManager.resolveVariables("[PER.IMG]");
		vRootPathVar = "PER.IMG";
	    } else {
		vRootPath = UIVariableManager.resolveVariables("[SME.IMG]");
		vRootPathVar = "SME.IMG";
	    }

	    // The relative path is TA£A/app/mod/code, with no index suffix.
	    vUrlImage = searchImage(vRootPath, vRootPathVar, "TA\u00a3A" + File.separator + vApp + File.separator + vMod
		    + File.separator + vCodice, aInfo);

	    if (StringUtility.isNotEmpty(vUrlImage)) {
		return vUrlImage;
	    }

	}

	String vRootPath = null;

	// The searches below run only when a type is given. Otherwise control goes straight to the
	// default image at the end.
	if (StringUtility.isNotEmptyString(vTipo)) {
	    // immagini calcolate (J4BRC, J4PIE, J4BAR, J1COL, J1FUN, NR)
	    if (TelbetixUtility.existObject(MainGuiFrame.getCodiceConnessione(), aTipoOgg, aParametroOgg, aCodiceOgg)
		    && (("J4".equalsIgnoreCase(aTipoOgg) && "BRC".equalsIgnoreCase(aParametroOgg))
			    || ("J4".equalsIgnoreCase(aTipoOgg) && "PIE".equalsIgnoreCase(aParametroOgg))
			    || ("J4".equalsIgnoreCase(aTipoOgg) && "BAR".equalsIgnoreCase(aParametroOgg))
			    || ("J1".equalsIgnoreCase(aTipoOgg) && "COL".equalsIgnoreCase(aParametroOgg))
			    || ("J1".equalsIgnoreCase(aTipoOgg) && "FUN".equalsIgnoreCase(aParametroOgg)
				    && StringUtility.isNotEmptyString(aCodiceOgg))
			    || "NR".equalsIgnoreCase(aTipoOgg))) {
		// A calculated image needs existObject to confirm the object and a type/parameter in the
		// listed set, or any NR type. It is built from the original arguments, not from the
		// V2-normalised code.
		Oggetto vOggetto = new Oggetto(aTipoOgg, aParametroOgg, aCodiceOgg, "");
		return new UICalculatedImageProducer().getImagePath(vOggetto);
	    } else if ("MB".equalsIgnoreCase(aTipoOgg) && StringUtility.isNotEmptyString(aParametroOgg)
		    && aParametroOgg.startsWith("DOC")) {
		// For MB DOC*, builds a documentation page URL without checking that it exists. The
		// uppercased type and parameter are followed by the code with £ replaced by X; for
		// example, "MB", "DOCx", "A£1" gives the suffix "MBDOCX-AX1".
		String vUrl = "http://docs.example/Wiki.jsp?page=" + aTipoOgg.toUpperCase()
			+ aParametroOgg.toUpperCase() + "-" + aCodiceOgg.replaceAll("\u00a3", "X");
		return vUrl;
	    } else if ("IN".equalsIgnoreCase(aTipoOgg) && StringUtility.isNotEmptyString(aParametroOgg)
		    && aParametroOgg.startsWith("WEB")) {
		String vUrl = aCodiceOgg;
		if (vUrl != null && !vUrl.toLowerCase().startsWith("http://") && !vUrl.toLowerCase().startsWith("https://")) {
		    vUrl = "http://" + vUrl;
		}
		return vUrl;
	    }
	    // K09_IMG controls the image service. "NO" skips it. "YES" returns its answer even when
	    // null, so no file search follows. Any other value asks the service first and searches
	    // files only when it returns null.
	    if (!"NO".equalsIgnoreCase(UIVariableManager.getVarValue("K09_IMG"))) {
		vUrlImage = getImageFileURLByService(aTipoOgg, aParametroOgg, aCodiceOgg, aConRisalita, aInfo);
	    }
	    if (vUrlImage != null || "YES".equalsIgnoreCase(UIVariableManager.getVarValue("K09_IMG"))) {
		return vUrlImage;
	    }
	    // Path validation is applied only to the file-system searches; the special cases and the
	    // service received the raw values.
	    vTipo = FileUtility.validateStringAsPath(vTipo);
	    vParametro = FileUtility.validateStringAsPath(vParametro);
	    vCodice = FileUtility.validateStringAsPath(vCodice);
	    // --- va prima standard se non e' un cliente
	    if (isStandardImage(vTipo, vParametro, vCodice)) {
		// se l'immagine e' standard la ricerca in IMG.STD precede
		// quella nelle altre cartelle
		vRootPath = UIVariableManager.getSolvedVarValue("IMG.STD");
		// Level one is type/parameter/code plus index. For standard images IMG.STD is tried before
		// the three folders, so the standard copy wins. For other images it is tried after them,
		// so a folder copy wins.
		vUrlImage = searchImage(vRootPath, "IMG.STD",
			vTipo + vDirSep + vParametro + vDirSep + StringUtility.rightTrim(vCodice) + vIndex, aInfo);
		if (!StringUtility.isEmptyString(vUrlImage)) {
		    return vUrlImage;
		}
	    }

	    // - Ricerca di standard in PCMDIR3 in main context
	    vRootPath = UIVariableManager.getSolvedVarValue("IMG.003");
	    // A root whose resolved value starts with the literal "\\_NON DEFINITA" is skipped. The
	    // folders are tried in the order IMG.003, IMG.002, IMG.001.
	    if (!StringUtility.startsWith(vRootPath, "\\\\_NON DEFINITA")) {
		vUrlImage = searchImage(vRootPath, "IMG.003",
			vTipo + vDirSep + vParametro + vDirSep + StringUtility.rightTrim(vCodice) + vIndex, aInfo);
		if (!StringUtility.isEmptyString(vUrlImage)) {
		    return vUrlImage;
		}
	    }
	    // - Ricerca di tipo id/id/file in PCMDIR2 in main context
	    vRootPath = UIVariableManager.getSolvedVarValue("IMG.002");
	    if (!StringUtility.startsWith(vRootPath, "\\\\_NON DEFINITA")) {
		vUrlImage = searchImage(vRootPath, "IMG.002",
			vTipo + vDirSep + vParametro + vDirSep + StringUtility.rightTrim(vCodice) + vIndex, aInfo);
		if (!StringUtility.isEmptyString(vUrlImage)) {
		    return vUrlImage;
		}
	    }

	    // - Ricerca di tipo id/id/file in PCMDIR1 in main context
	    vRootPath = UIVariableManager.getSolvedVarValue("IMG.001");
	    if (!StringUtility.startsWith(vRootPath, "\\\\_NON DEFINITA")) {
		vUrlImage = searchImage(vRootPath, "IMG.001",
			vTipo + vDirSep + vParametro + vDirSep + StringUtility.rightTrim(vCodice) + vIndex, aInfo);
		if (!StringUtility.isEmptyString(vUrlImage)) {
		    return vUrlImage;
		}
	    }

	    // The complement of the earlier test, so IMG.STD is searched exactly once at this level.
	    if (!isStandardImage(vTipo, vParametro, vCodice)) {
		vRootPath = UIVariableManager.getSolvedVarValue("IMG.STD");
		vUrlImage = searchImage(vRootPath, "IMG.STD",
			vTipo + vDirSep + vParametro + vDirSep + StringUtility.rightTrim(vCodice) + vIndex, aInfo);
		if (!StringUtility.isEmptyString(vUrlImage)) {
		    return vUrlImage;
		}
	    }

	    /*
	     * Cerco l'immagine del tipo/parametro sotto OG
	     */
	    if (isStandardImage("OG", vTipo, vParametro)) {
		// Level two is OG/type/parameter. Because isStandardImage returns true for type "OG",
		// IMG.STD is searched first at this level.
		vRootPath = UIVariableManager.getSolvedVarValue("IMG.STD");
		vUrlImage = searchImage(vRootPath, "IMG.STD", "OG" + vDirSep + vTipo + vDirSep + vParametro, aInfo);
		if (!StringUtility.isEmptyString(vUrlImage)) {
		    return vUrlImage;
		}
	    }
	    // - Ricerca di standard in PCMDIR3 in main context
	    vRootPath = UIVariableManager.getSolvedVarValue("IMG.003");
	    if (!StringUtility.startsWith(vRootPath, "\\\\_NON DEFINITA")) {
		vUrlImage = searchImage(vRootPath, "IMG.003", "OG" + vDirSep + vTipo + vDirSep + vParametro.trim(), aInfo);
		if (!StringUtility.isEmptyString(vUrlImage)) {
		    return vUrlImage;
		}
	    }
	    // - Ricerca di tipo id/id/file in PCMDIR2 in main context
	    vRootPath = UIVariableManager.getSolvedVarValue("IMG.002");
	    if (!StringUtility.startsWith(vRootPath, "\\\\_NON DEFINITA")) {
		vUrlImage = searchImage(vRootPath, "IMG.002", "OG" + vDirSep + vTipo + vDirSep + vParametro.trim(), aInfo);
		if (!StringUtility.isEmptyString(vUrlImage)) {
		    return vUrlImage;
		}
	    }

	    // - Ricerca di tipo id/id/file in PCMDIR1 in main context
	    vRootPath = UIVariableManager.getSolvedVarValue("IMG.001");
	    if (!StringUtility.startsWith(vRootPath, "\\\\_NON DEFINITA")) {
		vUrlImage = searchImage(vRootPath, "IMG.001", "OG" + vDirSep + vTipo + vDirSep + vParametro.trim(), aInfo);
		if (!StringUtility.isEmptyString(vUrlImage)) {
		    return vUrlImage;
		}
	    }
	    if (!isStandardImage("OG", vTipo, vParametro)) {
		vRootPath = UIVariableManager.getSolvedVarValue("IMG.STD");
		vUrlImage = searchImage(vRootPath, "IMG.STD", "OG" + vDirSep + vTipo + vDirSep + vParametro.trim(), aInfo);
		if (!StringUtility.isEmptyString(vUrlImage)) {
		    return vUrlImage;
		}
	    }
	    /*
	     * fine delle ricerche di secondo livello, cerco l'immagine del tipo oggetto
	     */
	    if (isStandardImage("OG", "OG", vTipo)) {
		// Level three is OG/OG/type, the generic image of the object type, with the same root
		// order as level two.
		vRootPath = UIVariableManager.getSolvedVarValue("IMG.STD");
		vUrlImage = searchImage(vRootPath, "IMG.STD", "OG" + vDirSep + "OG" + vDirSep + vTipo, aInfo);
		if (!StringUtility.isEmptyString(vUrlImage)) {
		    return vUrlImage;
		}
	    }
	    // - Ricerca di standard in PCMDIR3 in main context
	    vRootPath = UIVariableManager.getSolvedVarValue("IMG.003");
	    if (!StringUtility.startsWith(vRootPath, "\\\\_NON DEFINITA")) {
		vUrlImage = searchImage(vRootPath, "IMG.003", "OG" + vDirSep + "OG" + vDirSep + vTipo.trim(), aInfo);
		if (!StringUtility.isEmptyString(vUrlImage)) {
		    return vUrlImage;
		}
	    }
	    vRootPath = UIVariableManager.getSolvedVarValue("IMG.002");
	    if (!StringUtility.startsWith(vRootPath, "\\\\_NON DEFINITA")) {
		vUrlImage = searchImage(vRootPath, "IMG.002", "OG" + vDirSep + "OG" + vDirSep + vTipo.trim(), aInfo);
		if (!StringUtility.isEmptyString(vUrlImage)) {
		    return vUrlImage;
		}
	    }
	    vRootPath = UIVariableManager.getSolvedVarValue("IMG.001");
	    if (!StringUtility.startsWith(vRootPath, "\\\\_NON DEFINITA")) {
		vUrlImage = searchImage(vRootPath, "IMG.001", "OG" + vDirSep + "OG" + vDirSep + vTipo.trim(), aInfo);
		if (!StringUtility.isEmptyString(vUrlImage)) {
		    return vUrlImage;
		}
	    }
	    if (!isStandardImage("OG", "OG", vTipo)) {
		vRootPath = UIVariableManager.getSolvedVarValue("IMG.STD");
		vUrlImage = searchImage(vRootPath, "IMG.STD", "OG" + vDirSep + "OG" + vDirSep + vTipo.trim(), aInfo);
		if (!StringUtility.isEmptyString(vUrlImage)) {
		    return vUrlImage;
		}
	    }
	}
	// in default (e cmq nel caso non mi sia stato dato un tipo oggetto)
	vRootPath = UIVariableManager.getSolvedVarValue("IMG.STD");
	// The last resort is OG/OG/OG in IMG.STD, also reached when no type was given. If it is
	// missing, the method logs an error and returns null.
	vUrlImage = searchImage(vRootPath, "IMG.STD", "OG" + vDirSep + "OG" + vDirSep + "OG", aInfo);
	if (!StringUtility.isEmptyString(vUrlImage)) {
	    return vUrlImage;
	}
	LogManager.logSYSOUT(
		"ERRORE LOGICO: non trovata l'immagine di default: " + vRootPath + "OG" + vDirSep + "OG" + vDirSep + "OG"
			+ "(.gif, .jpg o .png)");

	return null;
    }

    private static boolean isChacheEnabled(String aTipo, String aParametro, String aCodice, String aIndex) {
	// Creo la stringa univoca comprensiva di indice (se presente)
	String vCodice = aCodice;
	if (StringUtility.isNotEmpty(aIndex)) {
	    vCodice += '_' + aIndex;
	}
	return UICacheUtility.getInstance().isEnabled(aTipo, aParametro, UICacheUtility.TYPE.IMG);
    }

    private static String getImageFileURLInCahce(String aTipo, String aParametro, String aCodice, String aIndex) {
	// Creo la stringa univoca comprensiva di indice (se presente)
	String vCodice = aCodice;
	if (StringUtility.isNotEmpty(aIndex)) {
	    vCodice += '_' + aIndex;
	}
	return UICacheUtility.getInstance().get(aTipo, aParametro, aCodice, UICacheUtility.TYPE.IMG);
    }

    /**
     * A null list means the caller wants no trail. All trail records go through this method.
     */
    private static void addSearchInfo(LinkedList<ImageSearchPathInfo> aInfo, ImageSearchPathInfo imageSearchPathInfo) {
	if (aInfo != null) {
	    aInfo.add(imageSearchPathInfo);
	}
    }

    private static String getImageFileURLByService(String aTipo, String aParametro, String aCodice,
	    boolean aConRisalita, LinkedList<ImageSearchPathInfo> aInfo) {

	UIFunInputStructure vFun = new UIFunInputStructure();
	// Asks the image service for candidate image objects of the given object. The four roots go in
	// the input string as IMG001(...) IMG002(...) IMG003(...) IMGSTD(...).
	vFun.setCompServFunMetodo("TRE", "JASER_12", "IMG.LIS");
	vFun.setOggetto(1, aTipo, aParametro, aCodice);
	StringBuilder vInput = new StringBuilder();
	// Uses getVarValue, not the getSolvedVarValue used by the file searches.
	vInput.append("IMG001(").append(UIVariableManager.getVarValue("IMG.001")).append(") ");
	vInput.append("IMG002(").append(UIVariableManager.getVarValue("IMG.002")).append(") ");
	vInput.append("IMG003(").append(UIVariableManager.getVarValue("IMG.003")).append(") ");
	vInput.append("IMGSTD(").append(UIVariableManager.getVarValue("IMG.STD")).append(") ");
	vFun.setInput(vInput.toString());
	try {
	    Document vDoc = UIXmlUtilities.buildDocumentFromXmlString(UIXmlProvider.readXml(vFun, true));
	    // An error outcome returns null, and the caller then falls back to the file search unless
	    // K09_IMG is YES.
	    if (vDoc.selectSingleNode("//Esito[@Stato='ERRORE']") != null) {
		return null;
	    }
	    // Candidates are tried in document order, and the first usable one is returned.
	    List l = vDoc.selectNodes("//Oggetto");
	    for (int i = 0; i < l.size(); i++) {
		Element e = (Element) l.get(i);
		String vTipo = e.attributeValue("Tipo");
		String vParametro = e.attributeValue("Parametro");
		String vCodiceVar = e.attributeValue("Codice");
		String vCodice = UIVariableManager.resolveVariables(vCodiceVar);
		String vUrl = null;
		// A Telbetix URL candidate gets its path normalised and is rebuilt. It must exist as a J9
		// FIL object and resolve through getRemoteImagePath.
		if (UIResourceUtility.isValidTelbetixUrl(vCodice)) {
		    ResourceURI vResUri = UIResourceUtility.decodeFileUri(vCodice);
		    String vPath = FileUtility.validateStringAsCompletePath(vResUri.getPath(), true);
		    vResUri.setPath(vPath);
		    vCodice = vResUri.toString();
		    if (TelbetixUtility.existObject(MainGuiFrame.getCodiceConnessione(), "J9", "FIL", vCodice, 4)) {
			vUrl = getRemoteImagePath(vCodice);
		    }
		    if (vUrl != null) {
			addSearchInfo(aInfo, new ImageSearchPathInfo("J9FIL", "SER", vCodiceVar, vUrl, "", true));
			return vUrl;
		    } else {
			addSearchInfo(aInfo, new ImageSearchPathInfo("J9FIL", "SER", vCodiceVar, vCodice, "", false));
		    }
		} else {
		    // A local candidate must exist, be a regular file and be non-empty. Its absolute path
		    // is returned.
		    vCodice = FileUtility.validateStringAsCompletePath(vCodice);
		    File f = FileUtility.getFile(vCodice);
		    if (f != null && f.exists() && f.isFile() && f.length() > 0) {
			vUrl = f.getAbsolutePath();
			addSearchInfo(aInfo,
				new ImageSearchPathInfo(vTipo + vParametro, "SER", vCodiceVar, vUrl, "", true));
			return vUrl;
		    }
		    addSearchInfo(aInfo,
			    new ImageSearchPathInfo(vTipo + vParametro, "SER", vCodiceVar, vCodice, "", false));
		}
	    }
	    return null;
	} catch (Exception exc) {
	    LogManager.error(exc);
	    return null;
	}
    }

    private static boolean isStandardImage(String aTipo, String aParametro, String aCodice) {
	// && binds before ||, so the rules are: OG, V2, VO unless the parameter starts with COD_SEL,
	// and TA with a parameter starting "B£A" and a code not starting with "X". For example, TA /
	// B£Axx / X01 is not standard, so IMG.STD is searched last.
	return ("OG".equalsIgnoreCase(aTipo) || "TA".equalsIgnoreCase(aTipo) && aParametro.startsWith("B\u00a3A")
		&& !aCodice.startsWith("X") || "TA".equalsIgnoreCase(aTipo) && aParametro.startsWith("B\u00a3AMO")
		&& !aCodice.startsWith("X") || "V2".equalsIgnoreCase(aTipo)
		|| ("VO".equalsIgnoreCase(aTipo) && !aParametro.startsWith("COD_SEL")));
    }

    private static String searchImage(String aRootPath, String aRootPathVar, String aRelativeImagePath,
	    LinkedList<ImageSearchPathInfo> aInfo) {
	System.currentTimeMillis();

	String vPath = null;

	String vSubPath = null;
	// Avoids a doubled separator. For example, root "C:\img\" with "OG\OG\OG" gives
	// "C:\img\OG\OG\OG.png", and root "C:\img" gives the same path.
	if (aRootPath.endsWith(SystemUtils.FILE_SEPARATOR)) {
	    vSubPath = aRelativeImagePath;
	} else {
	    vSubPath = SystemUtils.FILE_SEPARATOR + aRelativeImagePath;
	}

	// Extensions are tried in IMAGE_EXT order (.png, .gif, .jpg), and the first one found wins.
	for (int i = 0; i < IMAGE_EXT.length; i++) {
	    String vUrl = aRootPath + vSubPath + IMAGE_EXT[i];
	    vPath = null;

	    // Telbetix URLs are resolved through the remote service. Everything else is checked on the
	    // local file system.
	    if (UIResourceUtility.isValidTelbetixUrl(vUrl) && TelbetixUtility.existObject(
		    MainGuiFrame.getCodiceConnessione(), "J9", "FIL", vUrl, 4)) {
		// A Telbetix URL known to the server as a J9 FIL object is resolved remotely. Every other
		// candidate is checked as a local path.
		vPath = getRemoteImagePath(vUrl);
		if (vPath != null) {
		    addSearchInfo(aInfo, new ImageSearchPathInfo("J9FIL", "RIS",
			    StringUtility.isEmptyString(aRootPathVar) ? ""
				    : "[" + aRootPathVar + "]" + SystemUtils.FILE_SEPARATOR + vSubPath,
			    vPath, IMAGE_EXT[i], true));
		    return vPath;
		} else {
		    addSearchInfo(aInfo, new ImageSearchPathInfo("J9FIL", "RIS",
			    StringUtility.isEmptyString(aRootPathVar) ? ""
				    : "[" + aRootPathVar + "]" + SystemUtils.FILE_SEPARATOR + vSubPath,
			    vUrl, IMAGE_EXT[i], false));
		}

	    } else {
		// The candidate is normalised before the lookup, and the normalised form is what gets
		// returned and recorded.
		vPath = FileUtility.validateStringAsCompletePath(vUrl);
		System.currentTimeMillis();
		if (existImage(vPath)) {
		    addSearchInfo(aInfo, new ImageSearchPathInfo("J1PATHFILE", "RIS",
			    StringUtility.isEmptyString(aRootPathVar) ? ""
				    : "[" + aRootPathVar + "]" + SystemUtils.FILE_SEPARATOR + vSubPath,
			    vPath, IMAGE_EXT[i], true));
		    return vPath;
		} else {
		    addSearchInfo(aInfo, new ImageSearchPathInfo("J1PATHFILE", "RIS",
			    StringUtility.isEmptyString(aRootPathVar) ? ""
				    : "[" + aRootPathVar + "]" + SystemUtils.FILE_SEPARATOR + vSubPath,
			    vPath, IMAGE_EXT[i], false));
		    vPath = null;
		}
	    }
	}
	// Returns null when no extension matched, since each failed probe leaves vPath null.
	return vPath;
    }

    /**
     * ottiene l'url per la visualizzazione
     * 
     * @param aRemoteImageURL
     * @return path locale dell'immagine, null se non trovata
     */
    private static String getRemoteImagePath(String aRemoteImageURL) {
	// Asks the TRE/JA_00_55/GET service to resolve the URL. The Codice attribute of the response's
	// Oggetto element is used only if it names a non-empty local file.
	UIFunInputStructure vFun = new UIFunInputStructure();
	vFun.setCompServFunMetodo("TRE", "JA_00_55", "GET");
	vFun.setCodiceOggetto1(aRemoteImageURL);
	try {
	    Document v = UIXmlUtilities.buildDocumentFromXmlString(UIXmlProvider.readXml(vFun, true));
	    // A missing Oggetto element throws here and is handled by the catch block, which returns
	    // null.
	    String vPath = v.getRootElement().element("Oggetto").attributeValue("Codice");
	    if (!StringUtility.isNotEmpty(vPath))
		return null;
	    File f = FileUtility.getFile(vPath);
	    if (f != null && f.isFile() && f.length() > 0) {
		return vPath;
	    } else {
		return null;
	    }
	} catch (Exception e) {
	    StringBuilder b = new StringBuilder("getRemoteImagePath(");
	    b.append(aRemoteImageURL).append(" ) NOT FOUND.");
	    LogManager.debug(LogManager.LOGGER.BAS, b.toString(), e);
	}
	return null;
    }

    /**
     * Verifica se nella directory dell'indice di immagini c'e' il file <code>aURL</code>.
     * 
     * @param aURL Path del file immagine.
     * @return true se l'immagine c'e', false altrimenti.
     */
    private static boolean existImage(String aURL) {
	// vOldSearch records that at least one index is absent, so a miss in the indexes cannot prove
	// the file is missing.
	boolean vResult = false;
	boolean vOldSearch = false;

	if (DEBUG) {
	    LogManager.logSYSOUT("TelbetixImageUtility: looking for.. " + aURL);
	}

	FileSystemManager vFileSystemManager = new FileSystemManager();

	// The default-folder index is checked first, then the three folder indexes.
	if (null != getDefaultImagePathIdx()) {
	    if (null != vFileSystemManager.findFile(getDefaultImagePathIdx(), new File(aURL))) {
		vResult = true;
	    }
	} else {
	    vOldSearch = true;
	}

	if (!vResult) {
	    for (Node<File> vRootFile : IMAGE_DIRS_LIST_IDX) {
		if (null != vRootFile) // l'albero e' stato costruito anche se
		// uno solo dei 3 path e' definito
		{
		    if (null != vFileSystemManager.findFile(vRootFile, new File(aURL))) {
			vResult = true;
			break;
		    }
		} else {
		    vOldSearch = true;
		}
	    }
	}

	// A direct file-system check runs only when the indexes missed and some index was null. When
	// all four indexes exist, their answer is final.
	if (!vResult && vOldSearch) {
	    vResult = FileUtility.fileExists(aURL);
	}

	return vResult;
    }

    /**
     * Aggiorna l'indice per la definizione aImgVar.
     * 
     * @param index   Albero.
     * @param aImgVar Definizione PCMDIR da aggiornare.
     * @return il nuovo albero (quello dato se la definizione contiene variabili).
     */
    private static Node<File> refreshIMG(Node<File> index, String aImgVar) {

	// Rebuilds the tree only if the resolved value has no variables left; otherwise the given
	// index is returned unchanged. A failure returns null, which disables indexing for that root.
	String vIMG = UIVariableManager.getSolvedVarValue(aImgVar);
	if (!UIVariableManager.hasVariablesInside(vIMG)) {
	    try {
		index = new FileSystemManager().getFileSystemStructure(new File(vIMG));
	    } catch (Exception vExc) {
		index = null;
		LogManager.logSYSOUT("WARNING: Indicizzazione cartella [" + aImgVar + "] disattivata");
	    }
	}
	return index;
    }

    public static void refreshIMGSTD() {
	// The rebuilt default index is stored in the session, not in the static array.
	LoocupSession.setDefaultImagePathIdx(refreshIMG(getDefaultImagePathIdx(), "IMG.STD"));
    }

    public static void refreshIMG001() {
	// A slot whose configured root is null keeps its current index.
	if (null != getImageDirsList()[2]) {
	    IMAGE_DIRS_LIST_IDX[2] = refreshIMG(IMAGE_DIRS_LIST_IDX[2], "IMG.001");
	}
    }

    public static void refreshIMG002() {
	if (null != getImageDirsList()[1]) {
	    IMAGE_DIRS_LIST_IDX[1] = refreshIMG(IMAGE_DIRS_LIST_IDX[1], "IMG.002");
	}
    }

    public static void refreshIMG003() {
	if (null != getImageDirsList()[0]) {
	    IMAGE_DIRS_LIST_IDX[0] = refreshIMG(IMAGE_DIRS_LIST_IDX[0], "IMG.003");
	}
    }

    /**
     * 
     * Indicizza i path del img.001, img.002 e img.003.
     */
    public static void buildFileSystemIndexes() {

	// Runs in the background, so the call returns at once. Until the refreshes finish, existImage
	// works with whatever indexes exist, and falls back to direct checks where one is null.
	Thread vRefreshThread = new Thread() {
	    @Override
	    public void run() {
		refreshIMGSTD();
		refreshIMG003();
		refreshIMG002();
		refreshIMG001();
	    }
	};
	vRefreshThread.start();

    }

    public static boolean isDefaultImages() {
	// Reads the default-images flag from the current transaction.
	return SessionManager.getInstance().getTransaction().isDefaultImages();
    }

}
