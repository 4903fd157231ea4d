/*
 * Keeps the variable table of the current session and replaces bracketed references such as [CODE]
 * in strings with variable values; the table is a TreeMap owned by the transaction that
 * SessionManager returns. setVariableList fills the table at startup from an XML element, fixed
 * client values, environment variables, JVM properties and folder paths, then sets up the image
 * paths and indexes. getVarValue is the single lookup used by resolveVariables and
 * resolveRemoteVariables. It computes clock, random, clipboard and prefixed dynamic codes (IMG:,
 * ICO:, FLR:, PRW:, MSG:, OAV:, SES:) on each call, and otherwise reads the map or, for server
 * variables, the server. Writes go through saveVar, which sends server variables to the server
 * instead of the map and passes IMG.001 to IMG.003 and FLR.001 to FLR.003 to the image and folder
 * utilities. The export methods render the table as tree, grid or plain XML.
 */
package Telbetix.smeui.uimainmodule.variables;

import Telbetix.smec_s.utility.DateTimeUtility;
import Telbetix.smec_s.utility.FileUtility;
import Telbetix.smec_s.utility.FrameUtilites;
import Telbetix.smec_s.utility.LogManager;
import Telbetix.smec_s.utility.TelbetixIconUtility;
import Telbetix.smec_s.utility.TelbetixUtility;
import Telbetix.smec_s.utility.StringUtility;
import Telbetix.smec_s.utility.SystemUtils;
import Telbetix.smec_s.utility.WindowsRegistry;
import Telbetix.smec_s.utility.lang.LangManager;
import Telbetix.smeui.uicommon.uixmlservice.UIXmlProvider;
import Telbetix.smeui.uidatastructure.uigridxml.UIGridColumn;
import Telbetix.smeui.uidatastructure.uigridxml.UIGridRow;
import Telbetix.smeui.uidatastructure.uigridxml.UIGridXmlObject;
import Telbetix.smeui.uimainmodule.EncodingManager;
import Telbetix.smeui.uimainmodule.MainApplication;
import Telbetix.smeui.uimainmodule.MainGuiFrame;
import Telbetix.smeui.uimainmodule.MainGuiFrame_AboutBox;
import Telbetix.smeui.uimainmodule.UIFunInputStructure;
import Telbetix.smeui.uimainmodule.session.LoocupSession;
import Telbetix.smeui.uimainmodule.session.SessionManager;
import Telbetix.smeui.uiresource.connector.ResourceURI;
import Telbetix.smeui.uiresource.utility.UIResourceUtility;
import Telbetix.smeui.uiutilities.LoocupFolderUtility;
import Telbetix.smeui.uiutilities.TelbetixImageUtility;
import Telbetix.smeui.uiutilities.UIFunctionDecoder;
import Telbetix.smeui.uiutilities.UIXmlUtilities;

import java.io.File;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.filechooser.FileSystemView;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

/**
 * Has no mutable state of its own: every call works on the map of whatever transaction
 * SessionManager returns at that moment.
 */
public class UIVariableManager {

    /**
     * Code whose value getVarValue reads from the system clipboard's current type on each call;
     * its map entry only carries the placeholder, and codes containing "*CLIP" are left out of
     * getVarListAsXML.
     */
    public static final String CLIPTYPE = "*CLIPTYPE";

    /**
     * Code whose value is the clipboard content, read with the type returned for CLIPTYPE; like
     * CLIPTYPE it is skipped by the table and XML exports.
     */
    public static final String CLIPBOARD = "*CLIPBOARD"; 

    /**
     * Value stored for codes that getVarValue computes on each call (*NOW, *NOWDAY, *NOWMILLIS,
     * *RANDOM, *RANDOM_S and the clipboard codes); it shows through readers that bypass
     * getVarValue, such as getVariable and the exports.
     */
    private static final String RUNTIME_DEF = "*RUNTIME";

    
    /**
     * Order matters: XML entries are saved first, and each later put replaces any entry with the
     * same upper-case key. A fixed code like *USER, an environment variable or a JVM property
     * therefore wins over an XML value with the same code. Only *BASEMNU checks for an existing
     * value before writing.
     */
    public static void setVariableList(Element aVariablesElem) {
        
        if (LogManager.DBG_STARTUP)
            LogManager.logStartup("TIM","LOVAR1","Inizio load variabili","");
        
        // Live map of the current transaction. The put calls below write straight into it,
        // bypassing saveVar, so they never reach the server and never run manageSpecialVariables,
        // unlike the XML entries and the addVar calls further down.
        TreeMap<String, UIVariable> VARIABLE_LIST = SessionManager.getInstance().getTransaction().getVarList();
        
        if (aVariablesElem != null) {
            // Only direct children named Variable are read, with the attributes Cod, Txt, Value,
            // TVal and PVal. These are the names getVarListAsXML writes, so its output can be
            // loaded back here; the Origine attribute it adds is not read, and reloaded entries
            // get ORIG_INI.
            List vNodes = aVariablesElem.elements("Variable");
            String vTmpCode = null;
            String vTmpDesc = null;
            String vTmpValue = null;
            String vTVal = null;
            String vPVal = null;
            Element vVarNode = null;
            // Walks the elements from last to first, so when two elements share a code the one
            // earlier in the document is saved last and replaces the other. With Cod="A" at
            // positions 0 and 1, position 1 is stored first and position 0 overwrites it.
            for (int i = vNodes.size() - 1; i >= 0; i--) {
                vVarNode = (Element)vNodes.get(i);
                vTmpCode = vVarNode.attributeValue("Cod");
                vTmpDesc = vVarNode.attributeValue("Txt");
                vTmpValue = vVarNode.attributeValue("Value");
                vTVal = vVarNode.attributeValue("TVal");
                vPVal = vVarNode.attributeValue("PVal");
                // Elements with a missing or empty Cod are skipped. The code is upper-cased
                // because map lookups use upper-case keys, while Txt, TVal and PVal may be null
                // when the attribute is absent.
                if (StringUtility.isNotEmptyString(vTmpCode)) {
                    saveVar(new UIVariable(vTmpCode.toUpperCase(), vTmpDesc, vTVal, vPVal, vTmpValue,UIVariable.ORIG_INI));
                }
            }
        }

        
        if (LogManager.DBG_STARTUP)
            LogManager.logStartup("TIM","LOVAR2","Variabili XML elaborate","");

        
        // Decodes the environment code with the arguments IU and the user; the result is logged on
        // the next line even when startup debugging is off.
        String vTotDecodeEnv = TelbetixUtility.decodeObject(MainGuiFrame.getCodiceConnessione(), "IU", MainGuiFrame.getUser(), MainGuiFrame.getCodiceAmbienteStatic());
        
        LogManager.logStartup("TIM","LODEC_IU","Dec IU-" + MainGuiFrame.getUser() + "-" + MainGuiFrame.getCodiceAmbienteStatic() ,vTotDecodeEnv );

        // Decoded texts longer than nine characters lose their first ten, so "0123456789Sales"
        // becomes "Sales". A text of exactly ten characters becomes "", and shorter or null
        // results are kept as they are.
        String vDecodeEnv = vTotDecodeEnv;
        if (vTotDecodeEnv != null && vTotDecodeEnv.length() > 9)
            vDecodeEnv = vTotDecodeEnv.substring(10);
        
        // Same decode for the user profile, kept whole with no prefix trimming.
        String vDecodeUser = TelbetixUtility.decodeObject(MainGuiFrame.getCodiceConnessione(), "OJ", "*USRPRF", MainGuiFrame.getUser());

        // The fixed client values below use origin ORIG_LOC; *IP is read once here and not
        // refreshed later.
        VARIABLE_LIST.put("*IP", new UIVariable("*IP", LangManager.getMsgDef("MSG.0617","IP locale"), SystemUtils.getIP(),UIVariable.ORIG_LOC));

        VARIABLE_LIST.put("*COD_CONN", new UIVariable("*COD_CONN", LangManager.getMsgDef("MSG.0618","Codice connessione AS/400"), MainGuiFrame.getCodiceConnessione(),UIVariable.ORIG_LOC));

        VARIABLE_LIST.put("*SESSION_ID", new UIVariable("*SESSION_ID", LangManager.getMsgDef("MSG.0619","Codice sessione"), MainGuiFrame.getSessionID(),UIVariable.ORIG_LOC));
        
        VARIABLE_LIST.put("*SYSTEM", new UIVariable("*SYSTEM", LangManager.getMsgDef("MSG.0620","Codice server AS/400"), MainGuiFrame.getSystem(),UIVariable.ORIG_LOC));

        // This constructor form also stores a type and a parameter (OJ and *USRPRF here), which
        // the tree and grid exports write out beside the value.
        VARIABLE_LIST.put("*USER", new UIVariable("*USER",LangManager.getMsgDef("MSG.0476","Utente"), "OJ","*USRPRF", MainGuiFrame.getUser(),UIVariable.ORIG_LOC));

        VARIABLE_LIST.put("*ENV", new UIVariable("*ENV",LangManager.getMsgDef("VAL.0065","Ambiente"), MainGuiFrame.getDescAmbiente(),UIVariable.ORIG_LOC));

        VARIABLE_LIST.put("*ENV_CODE", new UIVariable("*ENV_CODE",LangManager.getMsgDef("MSG.0621","Codice ambiente"), "IU",MainGuiFrame.getUser(), MainGuiFrame.getCodiceAmbienteStatic(),UIVariable.ORIG_LOC));

        VARIABLE_LIST.put("*VERSION", new UIVariable("*VERSION", LangManager.getMsgDef("MSG.0622","Versione client loocup"), MainGuiFrame_AboutBox.VERSION,UIVariable.ORIG_LOC));

        
        // *DATE and *DATEISO are fixed at load time and keep the same day for the rest of the
        // session, while *NOW, *NOWDAY and *NOWMILLIS are computed on each getVarValue call.
        VARIABLE_LIST.put("*DATE", new UIVariable("*DATE", LangManager.getMsgDef("MSG.0623","Data odierna"), DateTimeUtility.getDataOdierna(false, "-"),UIVariable.ORIG_LOC));
        VARIABLE_LIST.put("*DATEISO", new UIVariable("*DATEISO",LangManager.getMsgDef("MSG.0624","Data odierna formato ISO"), DateTimeUtility.getDataOdiernaISO(),UIVariable.ORIG_LOC));
        // Stored only so that the code appears in listings; getVarValue never reads this entry.
        VARIABLE_LIST.put("*NOW", new UIVariable("*NOW",LangManager.getMsgDef("XXX.0000", "Ora"), RUNTIME_DEF,UIVariable.ORIG_LOC));
        VARIABLE_LIST.put("*NOWDAY", new UIVariable("*NOWDAY",LangManager.getMsgDef("MSG.0625", "Data-Ora"), RUNTIME_DEF,UIVariable.ORIG_LOC));
        VARIABLE_LIST.put("*NOWMILLIS", new UIVariable("*NOWMILLIS",LangManager.getMsgDef("MSG.0626","Istante in millisecondi"), RUNTIME_DEF,UIVariable.ORIG_LOC));
        
        // Carries type V2 and parameter TCLP beside the placeholder; the value itself is computed
        // by getVarValue.
        VARIABLE_LIST.put(CLIPTYPE, new UIVariable(CLIPTYPE,LangManager.getMsgDef("MSG.0627", "Tipo del valore del Clipboard di sistema"), "V2","TCLP", RUNTIME_DEF,UIVariable.ORIG_LOC));
        
        VARIABLE_LIST.put(CLIPBOARD, new UIVariable(CLIPBOARD,LangManager.getMsgDef("MSG.0628","Valore del Clipboard di sistema"), RUNTIME_DEF,UIVariable.ORIG_LOC));
        
        
        // Holds the trimmed environment description from vDecodeEnv, typed ** with an empty
        // parameter.
        VARIABLE_LIST.put("*ENV_DEC", new UIVariable("*ENV_DEC",LangManager.getMsgDef("MSG.0629","Descrizione ambiente"), "**","", vDecodeEnv,UIVariable.ORIG_LOC));
        
        VARIABLE_LIST.put("*USER_DEC", new UIVariable("*USER_DEC",LangManager.getMsgDef("MSG.0630","Descrizione utente"), "**","", vDecodeUser,UIVariable.ORIG_LOC));
        
        VARIABLE_LIST.put("*RANDOM", new UIVariable("*RANDOM",LangManager.getMsgDef("MSG.0631","Numero casuale"), "**","", RUNTIME_DEF,UIVariable.ORIG_LOC));
        VARIABLE_LIST.put("*RANDOM_S", new UIVariable("*RANDOM_S", LangManager.getMsgDef("MSG.0632","Stringa casuale"), "**","", RUNTIME_DEF,UIVariable.ORIG_LOC));

        if (LogManager.DBG_STARTUP)
            LogManager.logStartup("TIM","LOVAR3","Variabili sistema salvate","");

        
        // Goes through getVarValue, so a *BASEMNU loaded from the XML or held on the server is
        // kept. Only when it is missing is "0" stored, described in Italian when the JVM default
        // language is it and in English otherwise.
        if (getVarValue("*BASEMNU") == null) {
            if (Locale.getDefault().getLanguage().equalsIgnoreCase("it"))
                VARIABLE_LIST.put("*BASEMNU", new UIVariable("*BASEMNU","Caricamento menu di base (0 per no, 1 per si)", "0",UIVariable.ORIG_LOC));
            else
                VARIABLE_LIST.put("*BASEMNU", new UIVariable("*BASEMNU","Loading base menu (0 for no, 1 for yes)", "0",UIVariable.ORIG_LOC));
        }
        // Con jre 1.4 le variabili d'ambiente (getenv) non vengono lette
        String vJavaVmVersion 	= System.getProperty("java.vm.version");
        // Either property starting with "1.4." is enough to skip the block; on later JVMs each
        // environment variable becomes an entry.
        String vJavaVersion 	= System.getProperty("java.version");
        if (!StringUtility.startsWith(vJavaVersion, "1.4.") && !StringUtility.startsWith(vJavaVmVersion, "1.4.")) {
	        Map<String, String> vGetEnvMap = System.getenv();
	        
	        Set<String> vEnvSet = vGetEnvMap.keySet();
	        
	        Iterator<String> i = vEnvSet.iterator();

	        while (i.hasNext()) {
	            String vKey = i.next();
	            String vEnvValue = vGetEnvMap.get(vKey);
	            
	            // Environment names get a "*" prefix and are upper-cased, so Path becomes *PATH
	            // with description "*Path". A name that matches a code set above, such as USER or
	            // DATE, replaces that entry because put overwrites.
	            vKey = "*" + vKey;
	            // Path-like values (see isPathVar) are typed J1/PATHDIR when they name an existing
	            // directory and J1/PATHFILE otherwise, including paths that do not exist. Other
	            // values are stored without a type and with origin ORIG_WIN.
	            if (isPathVar(vEnvValue)) {
	                java.io.File f = FileUtility.getFile(vEnvValue);
	                if (f != null && f.isDirectory())
	                    VARIABLE_LIST.put(vKey.toUpperCase(), new UIVariable(vKey.toUpperCase(), vKey, "J1","PATHDIR", vEnvValue,UIVariable.ORIG_WIN));
	                else                            
	                    VARIABLE_LIST.put(vKey.toUpperCase(), new UIVariable(vKey.toUpperCase(), vKey, "J1","PATHFILE", vEnvValue,UIVariable.ORIG_WIN));
	            } else {
	                VARIABLE_LIST.put(vKey.toUpperCase(), new UIVariable(vKey.toUpperCase(), vKey, vEnvValue,UIVariable.ORIG_WIN));
	            }
	            
	        }
	        
        }
        
        // *RES joins width and height, each formatted by StringUtility.toSizedString to four
        // characters with no decimals, so a 1920 by 1080 screen gives "19201080".
        String vValue = StringUtility.toSizedString(new Double(FrameUtilites.getScreenSize().getWidth()),4, 0) + StringUtility.toSizedString(new Double(FrameUtilites.getScreenSize().getHeight()),4, 0);
        VARIABLE_LIST.put("*RES", new UIVariable("*RES","Screen resolution", "**","**", vValue,UIVariable.ORIG_WIN));
        // *HRES and *VRES hold the plain integer size with the fraction dropped by intValue, e.g.
        // "1920" and "1080".
        VARIABLE_LIST.put("*HRES", new UIVariable("*HRES","Screen horizontal resolution", "**","", "" + new Double(FrameUtilites.getScreenSize().getWidth()).intValue(),UIVariable.ORIG_WIN));
        VARIABLE_LIST.put("*VRES", new UIVariable("*VRES","Screen vertical resolution", "**","", "" + new Double(FrameUtilites.getScreenSize().getHeight()).intValue(),UIVariable.ORIG_WIN));
        
        if (LogManager.DBG_STARTUP)
            LogManager.logStartup("TIM","LOVAR4","Variabili env salvate","");

        
        // JVM properties are upper-cased but get no "*" prefix, so user.home becomes USER.HOME.
        // They are written after the entries above and replace any earlier entry with the same
        // key, such as one loaded from the XML.
        java.util.Map vJavaMap = System.getProperties();
        
        Set vJavaSet = vJavaMap.keySet();
        java.util.Iterator i = vJavaSet.iterator();
        
        while (i.hasNext()) {
            String vKey = (String) i.next();
            
            String vEnvValue = (String)vJavaMap.get(vKey);
            
            // Path-like property values are typed J1/PATHDIR without the directory check used for
            // environment values and get origin ORIG_WIN; the rest get ORIG_JVM.
            if (isPathVar(vEnvValue))
                VARIABLE_LIST.put(vKey.toUpperCase(), new UIVariable(vKey.toUpperCase(), vKey, "J1","PATHDIR", vEnvValue,UIVariable.ORIG_WIN));
            else
                VARIABLE_LIST.put(vKey.toUpperCase(), new UIVariable(vKey.toUpperCase(), vKey, vEnvValue,UIVariable.ORIG_JVM));
            
        }
        
        if (LogManager.DBG_STARTUP)
            LogManager.logStartup("TIM","LOVAR5","Variabili prop salvate","");

        // Documents folder taken from Swing's FileSystemView default directory, stored as a
        // J1/PATHDIR entry.
        VARIABLE_LIST.put("*MYDOCUMENTS", new UIVariable("*MYDOCUMENTS", "User documents folder", "J1","PATHDIR", FileSystemView.getFileSystemView().getDefaultDirectory().getAbsolutePath(),UIVariable.ORIG_WIN));
        
        // The picture, video and music folders are read from the Shell Folders key of the Windows
        // registry through WindowsRegistry. They use the constructor form without an origin
        // argument.
        VARIABLE_LIST.put("*MYPICTURES", new UIVariable("*MYPICTURES", "My pictures folder", "J1","PATHDIR", WindowsRegistry.readRegistry("HKEY_CURRENT_USER\\Software\\Microsoft\\Windows\\CurrentVersion\\Explorer\\Shell Folders", "My Pictures")));
        
        VARIABLE_LIST.put("*MYVIDEO", new UIVariable("*MYVIDEO", "My video folder", "J1","PATHDIR", WindowsRegistry.readRegistry("HKEY_CURRENT_USER\\Software\\Microsoft\\Windows\\CurrentVersion\\Explorer\\Shell Folders", "My Video")));
        
        VARIABLE_LIST.put("*MYMUSIC", new UIVariable("*MYMUSIC", "My music folder", "J1","PATHDIR", WindowsRegistry.readRegistry("HKEY_CURRENT_USER\\Software\\Microsoft\\Windows\\CurrentVersion\\Explorer\\Shell Folders", "My Music")));

        // From here entries go through addVar, so saveVar decides between map and server and the
        // special-variable hook runs.
        addVar(new UIVariable("*LOOCUP_EXE_PTH", "Path eseguibile di lancio di Loocup", "J1","PATHFILE", MainApplication.LOOCUP_EXE_PATH,UIVariable.ORIG_LOC));
        
        java.io.File vExeFile = FileUtility.getFile(MainApplication.LOOCUP_EXE_PATH);
        
        // The executable name stays at the literal default unless the path points to an existing
        // regular file. In that case it is the file name without extension, e.g. a path ending in
        // app.exe gives "app".
        String vExeName = "Loocup";
        if (vExeFile != null && vExeFile.exists() && !vExeFile.isDirectory()) {
            vExeName = FileUtility.getFileNameNoExtension(vExeFile);
        }
        
        addVar(new UIVariable("*LOOCUP_EXE_NAM", "Nome eseguibile di lancio di Loocup", "","",vExeName,UIVariable.ORIG_LOC));
        
        addVar(new UIVariable("*LOOCUP_TMP_DIR", "Directory temporanea Loocup", "J1","PATHDIR", FileUtility.getLoocupTempFolderPath(MainGuiFrame.getSessionID(), null),UIVariable.ORIG_LOC));

        addVar(new UIVariable("*LOOCUP_TMP_ROT", "Root delle directory temporanee sessioni Loocup", "J1","PATHDIR", FileUtility.getLoocupTempRootFolder().getAbsolutePath(),UIVariable.ORIG_LOC));

        if (LogManager.DBG_STARTUP)
            LogManager.logStartup("TIM","LOVAR6","Variabili path salvate","");
        
        // *ISCONSOLE is "1" for a console session and the empty string otherwise, with type V2 and
        // parameter SI/NO.
        if (SystemUtils.isConsoleSession())
            addVar(new UIVariable("*ISCONSOLE", "Sessione console", "V2","SI/NO", "1",UIVariable.ORIG_WIN));
        else
            addVar(new UIVariable("*ISCONSOLE", "Sessione console", "V2","SI/NO", "",UIVariable.ORIG_WIN));
        
        
        
        // This runs after the whole load, so any IMG.001 to IMG.003 values from the XML have
        // already reached TelbetixImageUtility through saveVar.
        TelbetixImageUtility.initImagePath();
        
        TelbetixImageUtility.buildFileSystemIndexes();
        
        if (LogManager.DBG_STARTUP)
            LogManager.logStartup("TIM","LOVAR5","Indicizzate cartelle IMG","");
        
    }


    /**
     * Fixed codes and prefixes are compared without regard to case, and the last branch
     * upper-cases the code before the map lookup, so "*now" and "*NOW" act alike. Unknown plain
     * codes return null, which resolveVariables relies on, while the IMG:, ICO:, FLR:, PRW: and
     * MSG: forms return "" when their resolver gives null. aCode must not be null, because the
     * last branch calls toUpperCase on it.
     */
    public static String getVarValue(String aCode) {
        String vResult = null;
               
        // Clock and random codes are computed here on every call and never read from the map.
        if ("*NOW".equalsIgnoreCase(aCode)) {
            vResult = DateTimeUtility.getOraAttuale();
        } else if("*NOWDAY".equalsIgnoreCase(aCode)) {
            vResult = DateTimeUtility.getDataOra(true, "-");
        } else if("*NOWMILLIS".equalsIgnoreCase(aCode)) {
            vResult = "" + System.currentTimeMillis();
        } else if ("*RANDOM".equalsIgnoreCase(aCode)) {
            // A new Random is created per call; the result is the decimal text of the absolute
            // value of one random long.
            vResult = "" + Math.abs(new Random().nextLong());
        } else if ("*RANDOM_S".equalsIgnoreCase(aCode)) {
            // Eight random letters from StringUtility.randomAlphabetic.
            vResult = StringUtility.randomAlphabetic(8);
        } else if (aCode != null && aCode.toUpperCase().startsWith("IMG:")) {
            // resolveIMGVariable returns null when the text after IMG: has fewer than three fields
            // or an empty code, which becomes "" here.
            UIVariable vVar = resolveIMGVariable(aCode); 
            if (vVar != null)
                vResult = vVar.getValore();
            else 
                vResult = "";
        } else if (aCode != null && aCode.toUpperCase().startsWith("ICO:")) {
            UIVariable vVar = resolveICOVariable(aCode); 
            if (vVar != null)
                vResult = vVar.getValore();
            else 
                vResult = "";
        } else if (aCode != null && aCode.toUpperCase().startsWith("FLR:")) {
            UIVariable vVar = resolveFLRVariable(aCode); 
            if (vVar != null)
                vResult = vVar.getValore();
            else 
                vResult = "";
        } else if (aCode != null && aCode.toUpperCase().startsWith("PRW:")) {
            UIVariable vVar = resolvePRWVariable(aCode); 
            if (vVar != null)
                vResult = vVar.getValore();
            else 
                vResult = "";
        } else if (aCode != null && aCode.toUpperCase().startsWith("MSG:")) {
            UIVariable vVar = resolveMSGVariable(aCode); 
            if (vVar != null)
                vResult = vVar.getValore();
            else 
                vResult = "";
        } else if (aCode != null && aCode.toUpperCase().startsWith("OAV:")) {
            // Expects at least four ;-separated fields after OAV:, read as vTipo, vPar, vCod and
            // vOAVName; with fewer, the array access throws. For "OAV:T;P;C;N" the request is
            // F(INT;JA_00_32;OAV) 1(T;P;C)2(;;N).
            String vObjElement = aCode.substring("OAV:".length());
            String[] vTokens = vObjElement.split(";");
            String vTipo = vTokens[0];
            String vPar = vTokens[1];
            String vCod = vTokens[2];
            String vOAVName = vTokens[3];
            String vXmlString = UIXmlProvider.readXml(UIFunInputStructure.getFunInputStructure("F(INT;JA_00_32;OAV) 1("+vTipo + ";" + vPar + ";" + vCod +")2(;;" + vOAVName + ")"));
            UIGridXmlObject vGrid = null;
            Document vDoc = UIXmlUtilities.buildDocumentFromXmlString( vXmlString);
            if (vDoc != null)
                vGrid = new UIGridXmlObject(vDoc);
            if (vGrid != null)
                vResult = vGrid.getValueForCell(0, "\u00a3OAVOV");
            else
                vResult = vXmlString;
        } else if (aCode != null && aCode.toUpperCase().startsWith("SES:")) {
            // Only the first field counts, and it must parse as a positive integer. "SES:3" gives
            // the toString of session 3, while "SES:abc", "SES:0" or an unknown ID leave the
            // result null.
            String vObjElement = aCode.substring("SES:".length());
            String[] vTokens = vObjElement.split(";");
            String vSessId = vTokens[0];
            int vSessProgID = -1;
            try {
                vSessProgID = Integer.parseInt(vSessId);
            } catch (Exception e) {
                vSessProgID = -1;
            }
            if (vSessProgID > 0) {
                LoocupSession ls = SessionManager.getInstance().getSessionByID(vSessProgID);
                if (ls != null) {
                    vResult =  ls.toString();
                }
            }
        } else if (CLIPBOARD.equalsIgnoreCase(aCode)) {
        	// Reads CLIPTYPE through this same method first, then asks SystemUtils for the
        	// clipboard value of that type.
        	vResult = SystemUtils.getClipboardValue(getVarValue(CLIPTYPE));
        } else if (CLIPTYPE.equalsIgnoreCase(aCode)) {
        	vResult = SystemUtils.getClipboardType();        	
        } else {
            // Everything else is a stored variable: readVar looks up the upper-cased code in the
            // map, or fetches it from the server on every call for server variables.
            UIVariable vTmpVar = readVar(new UIVariable(aCode.toUpperCase()));
            if (vTmpVar != null)
                vResult = vTmpVar.getValore();
        }
        
        return vResult;
    }



    /**
     * Strips the four-character prefix and splits the rest on ';' into type, parameter and code,
     * each "" when missing, so "FLR:A;B" gives type A, parameter B and code "". Any null answer
     * from the service triggers the fallback: an error reply, no usable Oggetto, or an exception.
     * The result is always typed J1/PATHDIR.
     */
    private static UIVariable resolveFLRVariable(String aVarName) 
    {
        String vResult = "";
        String vAttribString = aVarName.substring(4);
        String[] vSubs = StringUtility.words(vAttribString, ";");
        String tipo = "";
        String parametro = "";
        String codice = "";
        if (vSubs != null) {
            if (vSubs.length >= 1)  tipo        = vSubs[0];
            if (vSubs.length >= 2)  parametro   = vSubs[1];
            if (vSubs.length >= 3)  codice      = vSubs[2];
        }
        
        // Prima prova con il servizio, poi senza
        vResult = getFolderURLByService("OGG.FLR", tipo, parametro, codice);
        if(vResult==null)
            vResult = LoocupFolderUtility.getFolderURL(vSubs);
        
        return new UIVariable(aVarName, "Variabile dinamica", "J1","PATHDIR", vResult,UIVariable.ORIG_LOC);
    }
    
    /**
     * Calls the TRE/JASER_12 service with aFunParam as method and the type, parameter and code as
     * object 1, then scans the Oggetto elements of the reply in order. The first whose resolved
     * Codice is a valid remote resource URL or an existing non-empty local file gives the answer.
     * An error Esito, no match, or any exception returns null. The "PRW:" log prefix is used for
     * FLR lookups too.
     */
    private static String getFolderURLByService(String aFunParam, String aTipo, String aParametro, String aCodice) 
    {
        UIFunInputStructure vFun =  new UIFunInputStructure();
        vFun.setCompServFunMetodo("TRE", "JASER_12", aFunParam );
        vFun.setOggetto(1, aTipo, aParametro, aCodice);
        try {
            String vXml = UIXmlProvider.readXml(vFun, true);
            LogManager.log(LogManager.LOGGER.ALL, "PRW:" + vXml);
            // A null document makes the next line throw, which the catch turns into a logged error
            // and a null result.
            Document vDoc = UIXmlUtilities.buildDocumentFromXmlString(vXml);
            if (vDoc.selectSingleNode("//Esito[@Stato='ERRORE']") != null) {
                return null;
            }
            List l = vDoc.selectNodes("//Oggetto");
            for (int i = 0; i < l.size(); i++) {
                Element e = (Element)l.get(i);
                String vTipo = e.attributeValue("Tipo");
                String vParam = e.attributeValue("Parametro");
                String vCodiceVar = e.attributeValue("Codice");
                // Codice may itself hold [CODE] references. Resolving them calls back into
                // getVarValue, and through FLR: or PRW: codes possibly into this method again.
                String vCodice = resolveVariables(vCodiceVar);
                LogManager.log(LogManager.LOGGER.ALL, "PRW: codice da servizio= "+vCodiceVar+" risolto in= "+vCodice);
                String vUrl = null;
                // Remote URLs have their path completed by validateStringAsCompletePath with the
                // flag true and are re-encoded into the URI text before return.
                if (UIResourceUtility.isValidTelbetixUrl(vCodice)) {
                	ResourceURI vResUri = UIResourceUtility.decodeFileUri(vCodice);
                	String vPath = FileUtility.validateStringAsCompletePath(vResUri.getPath(), true);
                	vResUri.setPath(vPath);
                	vCodice = vResUri.toString();
                	LogManager.log(LogManager.LOGGER.ALL, "PRW: PATH RISORSA REMOTA = "+vCodice);
                	return vCodice;
                } 
                // Local candidates must be regular files longer than zero bytes; directories,
                // empty files and missing paths move on to the next Oggetto.
                vCodice = FileUtility.validateStringAsCompletePath(vCodice);
                File f = FileUtility.getFile(vCodice);
                if (f != null && f.exists() && f.isFile() && f.length()>0) {
                	vUrl = f.getAbsolutePath();
                	LogManager.log(LogManager.LOGGER.ALL, "PRW: PATH RISORSA LOCALE = "+vUrl);
                	return vUrl;
                }
            }
        } catch (Exception exc) {
            LogManager.error(exc);
        }
        LogManager.log(LogManager.LOGGER.ALL, "PRW: PATH RISORSA = NON TROVATA!");
        return null;
    }
    
    /**
     * Same parsing and fallback as resolveFLRVariable, but the service method is OGG.PRW.
     */
    private static UIVariable resolvePRWVariable(String aVarName) 
    {
        String vResult = "";
        String vAttribString = aVarName.substring(4);
        String[] vSubs = StringUtility.words(vAttribString, ";");
        String tipo = "";
        String parametro = "";
        String codice = "";
        if (vSubs != null) {
            if (vSubs.length >= 1)  tipo        = vSubs[0];
            if (vSubs.length >= 2)  parametro   = vSubs[1];
            if (vSubs.length >= 3)  codice      = vSubs[2];
        }
        
        // Prima prova con il servizio, poi senza
        vResult = getFolderURLByService("OGG.PRW", tipo, parametro, codice);
        if(vResult==null)
            vResult = LoocupFolderUtility.getFolderURL(vSubs);
        
        return new UIVariable(aVarName, "Variabile dinamica", "J1","PATHDIR", vResult,UIVariable.ORIG_LOC);
    }
    
    /**
     * The text after the prefix is the message key: "MSG:MSG.0617" yields that message in the
     * current language, and an unknown key yields a fallback text naming the key. Type and
     * parameter are left empty.
     */
    private static UIVariable resolveMSGVariable(String aVarName) 
    {
        String vResult = "";
        String vAttribString = aVarName.substring(4);
        vResult = LangManager.getMsgDef(vAttribString, "Messaggio " + vAttribString +" non trovato: aggiorna membro SCP_CLO/LANGUAGE.");
        return new UIVariable(aVarName, "Variabile dinamica", "","", vResult,UIVariable.ORIG_LOC);
    }

    /**
     * Needs at least three ;-fields after the prefix. The code is everything after the first two
     * fields, so further ';' stay inside it: for "IMG:T;P;a;b" the prefix "T;P;" is four
     * characters long and the code is "a;b". An empty code returns null without asking the image
     * utility.
     */
    private static UIVariable resolveIMGVariable(String aVarName) {
        String vResult = "";
        String vAttribString = aVarName.substring(4);
        String[] vTPC = StringUtility.words(vAttribString, ";");
        UIVariable vVar = null;
        if (vTPC.length > 2) {
            String vTipPar = vTPC[0] + ";" + vTPC[1] + ";";
            String vCodice = vAttribString.substring(vTipPar.length());
            if (StringUtility.isEmpty(vCodice)) 
                return vVar;
            vResult = TelbetixImageUtility.getImageUrl(vTPC[0], vTPC[1], vCodice, "");
            vVar = new UIVariable(aVarName, "Variabile dinamica", "J1","PATHFILE", vResult,UIVariable.ORIG_LOC);
        }
        return vVar;
    }



    /**
     * Same field parsing as resolveIMGVariable but with no empty-code check, and the URL comes
     * from TelbetixIconUtility.getIconUrl.
     */
    private static UIVariable resolveICOVariable(String aVarName) {
        String vResult = "";
        String vAttribString = aVarName.substring(4);
        String[] vTPC = StringUtility.words(vAttribString, ";");
        UIVariable vVar = null;
        if (vTPC.length > 2) {
            String vTipPar = vTPC[0] + ";" + vTPC[1] + ";";
            String vCodice = vAttribString.substring(vTipPar.length());
            vResult = TelbetixIconUtility.getIconUrl(vTPC[0], vTPC[1], vCodice, "");
            vVar = new UIVariable(aVarName, "Variabile dinamica", "J1","PATHFILE", vResult,UIVariable.ORIG_LOC);
        }
        return vVar;
    }
    
    
    /**
     * Returns null when the variable is unknown, because resolveVariables hands back a value
     * without brackets, null included, unchanged. A stored value such as "[*ENV]_x" comes back as
     * the environment description followed by "_x".
     */
    public static String getSolvedVarValue(String aCode) {
        
        // Recupera il valore attuale della variabile specificata.
        String vVarValue = UIVariableManager.getVarValue(aCode);
        
        // Procedo alla risolzione di eventuali variabili contenute nel valore della variabile
        // specificata.
        String vVarSolvedValue = UIVariableManager.resolveVariables(vVarValue); 
        
        return vVarSolvedValue;
        
    }

    /**
     * Writes one Oggetto element per map entry in key order, with Tipo and Parametro from the
     * variable and the encoded stored value as Codice; computed codes show their placeholder. If
     * the built text fails to parse, the error is logged and null is returned.
     */
    public static Document getVarListAsTreeXML() {
        
        StringBuffer vXml = new StringBuffer();
        vXml.append("<UiTelbetix Testo=\"" + LangManager.getMessage("LAB.0306") + "\">\n");
        
        UIVariable vTmpVar = null;
        
        Iterator vIter= SessionManager.getInstance().getTransaction().getVarList().keySet().iterator();
        
        while (vIter.hasNext()) {
            
            Object vKey = vIter.next();
            vTmpVar = SessionManager.getInstance().getTransaction().getVarList().get(vKey);            
            vXml.append("<Oggetto Nome=\"\" Tipo=\""+vTmpVar.getTipoValore()+"\" Parametro=\""+vTmpVar.getParametroValore()+"\" Codice=\""+UIXmlUtilities.encodeString(vTmpVar.getValore())+"\" Testo=\"" + UIXmlUtilities.encodeString("Variabile " + vTmpVar.getCodVariabile() + " (" + vTmpVar.getDescrizione() + ")") + "\" Exec=\"\" />\n");            
            
        }        
        
        vXml.append("</UiTelbetix>\n");
        
        try {
            
            return DocumentHelper.parseText(vXml.toString());
            
        } catch (DocumentException exc) {
            
            LogManager.error(exc);
            
            return null;
            
        }
        
    }
    
    /**
     * Synchronized on the class, as is getVarListAsXML. The rows list each variable except the two
     * clipboard codes, sorted by each variable's own code.
     */
    public static synchronized Document getVarListAsTableXML() {
        
        Document vResult = null;
        
        UIGridColumn[] vColumns = new UIGridColumn[] { new UIGridColumn("CODVAR", LangManager.getMessage("LAB.0024"), "", "99", "", "J1VAR", "", ""),
                                                      new UIGridColumn("DESVAR", LangManager.getMessage("VAL.0031"), "", "99", "", "", "", ""),
                                                      new UIGridColumn("TIPO", LangManager.getMessage("LAB.0025"), "", "2", "H", "OGOG", "", ""),
                                                      new UIGridColumn("PARAMETRO", LangManager.getMessage("LAB.0027"), "", "10", "H", "OG[TIPO]", "", ""),
                                                      new UIGridColumn("VALORE", LangManager.getMessage("LAB.0023"), "", "50", "", "[TIPO][PARAMETRO]", "", ""),   
                                                      new UIGridColumn("VALNOVAR", LangManager.getMsgDef("MSG.0933", "Valore con variabili Risolte"), "", "256", "", "[TIPO][PARAMETRO]", "", ""),
                                                      // Colonna indicante l'origine delle variabili
                                                      new UIGridColumn("ORIGINE", LangManager.getMsgDef("LAB.0374", "Origine"), "", "15", "", "", "", "")
        };
        // Sized for the whole map, so the skipped clipboard entries leave the last slots null.
        UIGridRow[] vRows = new UIGridRow[SessionManager.getInstance().getTransaction().getVarList().size()];
        UIVariable vTmpVar = null;
        
        int vIndex = 0;
        
        LogManager.info(LogManager.LOGGER.ALL, "getVarListAsTableXML");
        
        TreeMap<String,UIVariable> vVarToSolve = new TreeMap<String,UIVariable>();
        
        // The copy is keyed by getCodVariabile rather than by the map key. The loop runs over this
        // copy, so changes to the live map while rows are being resolved do not affect it.
        for (UIVariable v : SessionManager.getInstance().getTransaction().getVarList().values()) {
        	vVarToSolve.put(v.getCodVariabile(),v);
        }
        
        
        Iterator<UIVariable> vIter = vVarToSolve.values().iterator();
                
        while (vIter.hasNext()) {

        	try {
	            vTmpVar = vIter.next();
	            
	            // Le variabili di clipboard sono escluse
	            if (!CLIPBOARD.equals(vTmpVar.getCodVariabile()) && !CLIPTYPE.equals(vTmpVar.getCodVariabile())) { 
		            
		            String vSolvedVar = "";
		            
		            // VALNOVAR is filled only for values containing '['. Resolving can reach the
		            // server or the folder services, and a failure leaves the cell empty with a
		            // warning.
		            if (StringUtility.indexOf(vTmpVar.getValore(), "[") >= 0) {
		                try {
		                    vSolvedVar = resolveVariables(vTmpVar.getValore());
		                } catch (Exception exc) {
		                    LogManager.warn(LogManager.LOGGER.ALL, "Attenzione: impossibile calcolare il valore della variabile \"" + vTmpVar.getValore() + "\"");
		                }
		            }
		
		            vRows[vIndex] = new UIGridRow(vTmpVar.getTipoValore(), vTmpVar.getParametroValore(), vTmpVar.getValore(),
		                                          new String[]{vTmpVar.getCodVariabile(), 
		                                                       vTmpVar.getDescrizione(), 
		                                                       vTmpVar.getTipoValore(), 
		                                                       vTmpVar.getParametroValore(),
		                                                       vTmpVar.getValore(),
		                                                       vSolvedVar,
		                                                       vTmpVar.getOrigine()
		            });

		            vIndex++;
		            
	            }
	            
        	} catch (Exception e) {
        		StringBuilder b = new StringBuilder();
        		b.append("Errore: durante la creazione della matrice delle variabili. ");
        		if (vTmpVar!=null)
        			b.append("la variabile ").append(vTmpVar.getCodVariabile()).append(" ha provocato un'errore.");
        		LogManager.error(LogManager.LOGGER.ALL,b.toString(), e);
        		throw new RuntimeException(e);
        	}
            
        }
        
        UIGridXmlObject vTableObj = new UIGridXmlObject(vColumns, vRows);
        
        try {
            
            // A parse failure returns null without logging, unlike getVarListAsTreeXML.
            vResult = DocumentHelper.parseText(vTableObj.getXml(LangManager.getMessage("LAB.0306"), "F(EXB;;)", LangManager.getMessage("LAB.0306"), ""));
            
        } catch (DocumentException exc) {
            
            vResult = null;
            
        }
        
        return vResult;
        
    }
    
    /**
     * Lists variables as a four-column search grid. The object-1 parameter of aFunction,
     * defaulting to VAR when absent or empty, chooses the rows: if it is recognised as a J1
     * directory object, only variables with a non-null value and a path-directory type and
     * parameter are listed, otherwise all. Null text arguments get defaults only for the XML
     * header; the decoder still receives aFunction as passed.
     */
    public static Document getVarListAsMatrixSearch(String aTesto, String aFunction, String aTitolo1, String aTitolo2) 
    {
        UIFunctionDecoder vFunDec = new UIFunctionDecoder(aFunction);
        
        UIFunInputStructure vFunInput = vFunDec.getFunInput();
        
        String vParamOgg1 = "VAR";
        
        if (vFunInput != null) {
            vParamOgg1 = vFunInput.getParametroOggetto1();
        }
        
        if (StringUtility.isEmpty(vParamOgg1)) {
            vParamOgg1 = "VAR";
        }
        
        Document vResult = null;
        UIGridColumn[] vColumns = new UIGridColumn[4];
        vColumns[0] = new UIGridColumn("K01", LangManager.getMessage("LAB.0024"), "", "99", "", "", "", ""); 
        vColumns[1] = new UIGridColumn("D01", LangManager.getMessage("LAB.0023"), "", "100", "", "[TIPO][PARAMETRO]", "", "");
        vColumns[2] = new UIGridColumn("TIPO", LangManager.getMessage("LAB.0025"), "", "2", "H", "OGOG", "", "");
        vColumns[3] = new UIGridColumn("PARAMETRO", LangManager.getMessage("LAB.0027"), "", "10", "H", "OG[TIPO]", "", "");                                                          
                                                  
        // Sized for the whole map, so rows filtered out leave null slots at the end.
        UIGridRow[] vRows = new UIGridRow[SessionManager.getInstance().getTransaction().getVarList().size()];
        
        UIVariable vTmpVar = null;
        
        int vIndex = 0;
        
        Iterator vIter= SessionManager.getInstance().getTransaction().getVarList().keySet().iterator();
        
        while (vIter.hasNext()) {
            
            Object vKey = vIter.next();
            
            vTmpVar = SessionManager.getInstance().getTransaction().getVarList().get(vKey);
            
            String vTipoVar = vTmpVar.getTipoValore();
            
            String vParaVar = vTmpVar.getParametroValore();
            
            String vValore = vTmpVar.getValore();
            
            boolean vAddVar = false;
            
            // This test depends only on vParamOgg1, not on the variable, so it gives the same
            // answer for every row.
            if (TelbetixUtility.isLoocupVarDirObject("J1", vParamOgg1)) {

                if(vValore != null && TelbetixUtility.isPathDirObject(vTipoVar, vParaVar)) vAddVar = true;
                
            } else {
                
                vAddVar = true;
                
            }
            
            if (!vAddVar) {
                continue;
            }
            
            // Each row carries type ** with empty parameter and value, and the cells K01 code, D01
            // value, TIPO and PARAMETRO in column order.
            vRows[vIndex] = new UIGridRow("**", "", "", new String[]{vTmpVar.getCodVariabile(), vValore, vTipoVar, vParaVar});
            vIndex++;
            
        }
        
        UIGridXmlObject vTableObj = new UIGridXmlObject(vColumns, vRows, false);
        
        try {
            
            if (aTesto == null) {
                aTesto = LangManager.getMessage("LAB.0306");
            }
            
            if (aFunction == null) {
                aFunction = "F(EXB;;)";
            }
            
            if (aTitolo1 == null) {
                aTitolo1 = LangManager.getMessage("LAB.0306");
            }
            
            if (aTitolo2 == null) {
                aTitolo2 = "";
            }
            
            vResult = DocumentHelper.parseText(vTableObj.getXml(aTesto, aFunction, aTitolo1, aTitolo2));
            
        } catch (DocumentException exc) {
            
            vResult = null;
            
        }
        
        return vResult;
        
    }
    
    /**
     * Characters that make isPathVar return false wherever they appear in the value.
     */
    private static final char[] INVALID_PATH_CHAR_LIST = new char[]{'"', '*', '?', '<', '>', '|'};
    
    public static boolean isPathVar(String aValore) {

        if (StringUtility.isEmpty(aValore)) return false;

        if (StringUtility.startsWith(aValore,"https://",true)) return false;
        if (StringUtility.startsWith(aValore,"http://",true)) return false;
        if (StringUtility.startsWith(aValore,"ftp://",true)) return false;
        if (StringUtility.contains(aValore,"::")) return false;
        
        for (int i=0;i<aValore.length();i++) 
            for (int j=0;j<INVALID_PATH_CHAR_LIST.length;j++)
                if (aValore.charAt(i) == INVALID_PATH_CHAR_LIST[j]) return false;
        
        // vPosB stays -1, so only the last ":\" decides: index 1 means a drive form like
        // "C:\temp", any other index rejects, and -1 falls to the backslash test.
        int vPosA = aValore.lastIndexOf(":\\");
        int vPosB = -1;
        
        // Without ":\" at index 1, "x:\a:\b" has its last ":\" at 4 and is rejected.
        // "\\server\share" has none and is accepted because it holds a backslash and no '/', while
        // "/usr/bin" and "a\b/c" are rejected.
        if (vPosA != 1 && vPosB != 1) {
            if ((vPosA >= 0 && vPosA != 1) || (vPosB >= 0 && vPosB != 1)) return false;
            
            if (aValore.indexOf('\\') >= 0) {
                if (aValore.indexOf('/') >= 0) return false;
                return true;
            }
            
            return false;
            
        }
           
        // In the drive form the value is accepted only if the first character is an ASCII letter,
        // so "C:\temp" passes and "1:\temp" fails.
        char d = aValore.charAt(0);
        
        if ((d >= 'A' && d <= 'Z') || (d >= 'a' && d <= 'z')) return true;
        
        return false;   
     
    }
    
    
    /**
     * Builds the same Variables XML as getVarListAsXML, but from an array of the keys taken up
     * front, reading each value from the live map.
     */
    private static String getVarListAsXML_OLD() {
        StringBuffer vXml = new StringBuffer();
        vXml.append("<Variables>\n");
        UIVariable vTmpVar = null;
        Object[] vArr = SessionManager.getInstance().getTransaction().getVarList().keySet().toArray(new Object[SessionManager.getInstance().getTransaction().getVarList().keySet().size()]);
        for (int vI=0;vI<vArr.length;vI++) {
        	Object vKey = vArr[vI];
        	if (vKey==null) continue;
            vTmpVar = SessionManager.getInstance().getTransaction().getVarList().get(vKey);
            
            if (vTmpVar.getCodVariabile().indexOf("*CLIP")<0)
                vXml.append("<Variable Cod=\"" + vTmpVar.getCodVariabile() + "\" " + 
                        "Txt=\"" + UIXmlUtilities.encodeString(vTmpVar.getDescrizione()) + "\" " + 
                        "TVal=\"" + vTmpVar.getTipoValore() + "\" " +
                        "PVal=\"" + vTmpVar.getParametroValore() +"\" " +
                        "Value=\"" + UIXmlUtilities.encodeString(vTmpVar.getValore()) + "\" " +
                        "Origine=\"" + UIXmlUtilities.encodeString(vTmpVar.getOrigine()) + "\"" +
                        "/>\n");
        }
        vXml.append("</Variables>\n");
        return vXml.toString();
    }
    
    
    /**
     * Uses the element and attribute names that setVariableList reads, so the output can be saved
     * and loaded back; it is synchronized on the class like getVarListAsTableXML.
     */
    public static synchronized String getVarListAsXML() {
        StringBuilder vXml = new StringBuilder();
        vXml.append("<Variables>\n");
        // TreeMap.clone is shallow: the map structure is copied, so later changes to the live map
        // do not disturb this loop, but the UIVariable objects are shared and their current values
        // are read.
        TreeMap<String,UIVariable> t = (TreeMap<String, UIVariable>) SessionManager.getInstance().getTransaction().getVarList().clone();
        Collection<UIVariable> c = t.values();
        for (UIVariable vTmpVar : c) {
            // Le variabili di clipboard non vengono salvate
            if (vTmpVar.getCodVariabile().indexOf("*CLIP")<0)
                vXml.append("<Variable Cod=\"" + vTmpVar.getCodVariabile() + "\" " + 
                        "Txt=\"" + UIXmlUtilities.encodeString(vTmpVar.getDescrizione()) + "\" " + 
                        "TVal=\"" + vTmpVar.getTipoValore() + "\" " +
                        "PVal=\"" + vTmpVar.getParametroValore() +"\" " +
                        "Value=\"" + UIXmlUtilities.encodeString(vTmpVar.getValore()) + "\" " +
                        "Origine=\"" + UIXmlUtilities.encodeString(vTmpVar.getOrigine()) + "\"" +
                        "/>\n");
        }
        vXml.append("</Variables>\n");
        return vXml.toString();
    }

    /**
     * Null variables and those with a null or empty code are ignored; the rest go through saveVar.
     */
    public static void addVar(UIVariable aVariable) {
        if (aVariable != null) {
            if (StringUtility.isNotEmptyString(aVariable.getCodVariabile())) {
                saveVar(aVariable);
            }
        }
    }
    
    
    
    /**
     * Delegates with an empty description, which is used only when the code is new.
     */
    public static void setVarValue(String aVarCode, String aValue) {
        setVarValue(aVarCode,aValue,"");
    }
    
    /**
     * Codes are upper-cased. A server variable, or a code not yet in the map, is saved as a new
     * ORIG_LOC entry with this description. An existing local entry keeps its description, type,
     * parameter and origin and only gets the new value, after the IMG/FLR hook has run. For
     * example, setVarValue("img.001", "x") on an existing IMG.001 first passes "x" to the image
     * utility, then updates the entry. aVarCode must not be null.
     */
    public static void setVarValue(String aVarCode, String aValue, String aVarDescription) {
        UIVariable vTmpVar = new UIVariable(aVarCode.toUpperCase(), aVarDescription, aValue,UIVariable.ORIG_LOC);        
        if (vTmpVar.isServerVar() || !SessionManager.getInstance().getTransaction().getVarList().containsKey(aVarCode.toUpperCase())) {
            addVar(vTmpVar);
        } else {
            manageSpecialVariables(vTmpVar);
            SessionManager.getInstance().getTransaction().getVarList().get(aVarCode.toUpperCase()).setValore(aValue);
        }
        // In debug mode each assignment is printed with a *NOWMILLIS timestamp.
        if(MainApplication.DEBUG)
            LogManager.logSYSOUT(UIVariableManager.getVarValue("*NOWMILLIS") + ": Settata variabile " + aVarCode + "= " + aValue);
        
    }
    
    
    /**
     * Server variables are cleared by writing "" through setVarValue instead of being removed.
     * Local entries are removed by their upper-cased code, and unknown codes are ignored. Removal
     * does not run manageSpecialVariables, so an IMG.00x or FLR.00x value already passed to the
     * utilities stays there.
     */
    public static void deleteVar(String aVarCode){
        if (new UIVariable(aVarCode).isServerVar())
            setVarValue(aVarCode, "");
        else if(SessionManager.getInstance().getTransaction().getVarList().containsKey(aVarCode.toUpperCase()))
                SessionManager.getInstance().getTransaction().getVarList().remove(aVarCode.toUpperCase());
    }

    
    /**
     * Looks only at the first '[' and the first ']'. "a[b]" is true, but "a]b[c]" is false because
     * the first ']' at index 1 comes before the first '[' at index 3.
     */
    public static boolean hasVariablesInside(String aValue) {
        if (aValue != null) {
            int vParStart = aValue.indexOf("[");
            int vParEnd = aValue.indexOf("]");
            if ((vParStart > -1) && (vParEnd > -1) && (vParStart < vParEnd)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only [IMG:, [ICO:, [FLR: and [MSG: count, matched in exactly this upper case. PRW:, OAV:,
     * SES: and the clock or random codes are not treated as dynamic here, even though getVarValue
     * computes them too.
     */
    public static boolean hasDynamicVariablesInside(String aValue) {
        if (aValue != null) {
            if (hasVariablesInside(aValue)) {
                int vImgIndex = aValue.indexOf("[IMG:");
                int vIcoIndex = aValue.indexOf("[ICO:");
                int vFlrIndex = aValue.indexOf("[FLR:");
                int vMsgIndex = aValue.indexOf("[MSG:");
                if (vImgIndex > -1) return true;
                if (vIcoIndex > -1) return true;
                if (vFlrIndex > -1) return true;
                if (vMsgIndex > -1) return true;
            }
        }
        return false;
    }
    
    
    
    /**
     * Picks the innermost reference: the last '[' and the first ']' after it, so "A[B[C]D]" gives
     * "C". When the last '[' has no ']' after it, as in "[x] [", the result is null even though
     * [x] is present, which ends the loop in resolveVariables.
     */
    public static String getVariableInside(String aString) {
        String vVarName = null;
        if (aString != null && UIVariableManager.hasVariablesInside(aString)) {
            
            // Si prende la variabile più interna: l'ultima '[' e la prima ']' successiva
            int vParStart = StringUtility.lastIndexOf(aString, '[');
            int vParEnd = StringUtility.indexOf(aString, "]", vParStart);
            
            if ((vParStart != -1) && (vParEnd != -1)){
                vVarName = aString.substring(vParStart + 1, vParEnd);
            }
                
        }
        
        return vVarName;
    
    }

    /**
     * Verifica se all'interno della stringa aValue sia contenuto la variabile aVariableToSearch
     * @param aValue la stringa da analizzare
     * @param aVariableToSearch la variabile da cercare  (il valore va passato senza [])
     * @return la stringa corrispondente alla variabile se esiste, null altrimenti
     */
    public static String getSpecificVariableInside(String aValue, String aVariableToSearch) {
        // Searches for the exact, case-sensitive text "[" + aVariableToSearch + "]", and only
        // after hasVariablesInside passes, so "x]y[N]" returns null for N.
        if (!UIVariableManager.hasVariablesInside(aValue))
            return null;
        if (aValue != null) {
            String vVarName = null;
            if (aValue.indexOf("["+aVariableToSearch+"]") > -1) {
                vVarName = aVariableToSearch;
            }
            return vVarName;
        }
        return null;
    }
    
    
    /**
     * Resolves with unknown references not preserved and no replacement.
     */
    public static String resolveVariables(String aValue) {
        return resolveVariables(aValue,false);
    }
    
    
    public static String resolveVariables(String aValue,boolean aPreserveNullVariable) {
        return resolveVariables(aValue,aPreserveNullVariable,null,null);
    }

    /**
     * A null Boolean is treated as false.
     */
    public static String resolveVariables(String aValue,Boolean aPreserveNullVariable) {
    	boolean vValue = false;
    	if (aPreserveNullVariable!=null) vValue = aPreserveNullVariable;
        return resolveVariables(aValue,vValue);
    }
    
    // Risolve le variabili contenute in aValue; se aReplace è valorizzato, nei valori risolti lo sostituisce con aWith
    public static String resolveVariables(String aValue,boolean aPreserveNullVariable, String aReplace, String aWith) {

        String vUnsolved_Tag        = "####UNSOLVED_VAR####";
        String vUnsolved_Tag_Pre    = "####";
        String vUnsolved_Tag_Post   = "####";
        String vUnsolved_Tag_In     = "UNSOLVED_VAR";
        
        
        // Text with no '[' before its first ']', including null, is returned unchanged.
        if (!UIVariableManager.hasVariablesInside(aValue)) return aValue;
        Hashtable<String,String> vVarUnsolvedTable = new Hashtable<String,String>();
        String vVar             = UIVariableManager.getVariableInside(aValue);
        int vCounter = 0;
        // Each pass resolves the innermost reference and rescans the whole string, so nested codes
        // resolve inside out and brackets brought in by a value are resolved too. With RST=1,
        // OPQ1=2, GHI=3 and DEF3LMN2=4, "ABC[DEF[GHI]LMN[OPQ[RST]]]UVZ" becomes
        // "ABC[DEF[GHI]LMN[OPQ1]]UVZ", then "ABC[DEF[GHI]LMN2]UVZ", then "ABC[DEF3LMN2]UVZ", and
        // finally "ABC4UVZ".
        while (vVar != null) {
            String vSolvedVariable = UIVariableManager.getVarValue(vVar);
            // Le variabili non risolte vengono sostituite da un segnaposto, ripristinato alla fine
            if (vSolvedVariable == null && aPreserveNullVariable) {
                // With "a[X]b" and X unknown, the string reads a####UNSOLVED_VAR0####b during the
                // loop, so the same brackets are not picked again, and a[X]b again after it.
                String vKey = vUnsolved_Tag_Pre + vUnsolved_Tag_In +  vCounter + vUnsolved_Tag_Post;
            	vVarUnsolvedTable.put(vKey, vVar);
            	vSolvedVariable = vKey;
                vCounter++;
            }
            // L'eventuale espressione presente in aReplace la sostituisce con aWith
            if (vSolvedVariable!=null && aReplace!=null && !"".equalsIgnoreCase(aReplace)) {
                vSolvedVariable = StringUtility.replace(vSolvedVariable, aReplace, aWith);
            }
            
            aValue = StringUtility.replaceOnce(aValue, "[" + vVar + "]", vSolvedVariable);

            /*
             *  Ricerca sempre la variabile successiva nel valore. Se non trova niente 
             *  getVariableInside restituisce null
             */
            vVar = UIVariableManager.getVariableInside(aValue);
        }
        
        // Restores the placeholders from the highest number down; the restored brackets are not
        // resolved again because the loop has finished.
        for (int i = vCounter - 1; i >= 0; i--) {
            String vSingleKey = vUnsolved_Tag_Pre + vUnsolved_Tag_In + i + vUnsolved_Tag_Post;
            String vKeyValue = vVarUnsolvedTable.get(vSingleKey);
            aValue = StringUtility.replaceOnce(aValue, vSingleKey, "["+vKeyValue+"]");
        }
        return aValue;
    }
    
    
    
    /**
     * Splits a string into literal text and whole "[code]" tokens, in order, taking at each step
     * the first ']' and the nearest '[' before it. "x[A]y[B]" gives x, [A], y, [B], and "[A[B]]"
     * gives "[A", "[B]" and "]". A trailing remainder that is only whitespace is dropped, and when
     * nothing is collected the result is the single input value, null included.
     */
    public static String[] splitValue(String aValue) {
        
        String[] vToken = null;
        
        if (!UIVariableManager.hasVariablesInside(aValue)) {
            
            vToken = new String[1];
            vToken[0] = aValue;
            
        }
        
        ArrayList vTokenList = new ArrayList();
        String vVar             = getFirstVariableInside(aValue);
        
        int vPosVar = -1;
        while (vVar != null) {
            
            String vFullVarName = "[" + vVar + "]";
            
            vPosVar = aValue.indexOf(vFullVarName);
            
            if (vPosVar == 0) {
                
                vTokenList.add(vFullVarName);
                
            } else {
                
                String vNonVar = aValue.substring(0, vPosVar);
                vTokenList.add(vNonVar);
                vTokenList.add(vFullVarName);
                
            }
            
            // After the token only the text that follows it is kept, or "" when the token ends the
            // string.
            if (aValue.length() > vPosVar + vFullVarName.length()) {
                
                aValue = aValue.substring(vPosVar + vFullVarName.length());
                
            } else {
                
                aValue = "";
                
            }

            vVar = getFirstVariableInside(aValue);
            
        }
        
        if (aValue != null && !"".equalsIgnoreCase(aValue.trim())) {
            vTokenList.add(aValue);
        }
        
        vToken = null;
        
        if (vTokenList.size() > 0) {
            
            vToken = new String[vTokenList.size()];
            for (int i = 0; i < vTokenList.size(); i++) {
                vToken[i] = (String)vTokenList.get(i);
            }
            
        } else {
            
            vToken = new String[1];
            vToken[0] = aValue;
            
        }
        
        return vToken;
        
    }
    
    
    /**
     * Uses the first ']' and the last '[' before it, so "[a[b]c]" gives "b"; returns null when
     * there is no ']' or no '[' before it.
     */
    private static String getFirstVariableInside(String aString) {
        if (aString == null) return null;
        int vParEnd = aString.indexOf(']');
        if (vParEnd < 0) return null;
        int vParStart = aString.lastIndexOf('[', vParEnd);
        if (vParStart < 0) return null;
        return aString.substring(vParStart + 1, vParEnd);
    }
    
    /**
     * Pairs each token with its resolved form; literal tokens resolve to themselves, so "x[A]"
     * with A=1 gives {"x","x"} and {"[A]","1"}.
     */
    public static String[][] splitVarValue(String aValue) {
        
        String[] vToken = splitValue(aValue);
        
        String[][] vVarValue = new String[vToken.length][2];
        
        for (int i=0; i<vToken.length; i++) {
            vVarValue[i][0] = vToken[i];
            vVarValue[i][1] = UIVariableManager.resolveVariables(vToken[i]);
        }
        
        return vVarValue;
        
    }

    
    
    
    /**
     * Matches type and parameter without regard to case, and an empty type or parameter counts as
     * absent. ("J1", "") returns every J1 variable, ("J1", "PATHDIR") only those with both, and
     * ("", "PATHDIR") nothing, because a type is needed for any match. Both empty gives an empty
     * list. An exception is logged and the list found so far is returned.
     */
    public static ArrayList<UIVariable> getVarListPerTipoParametro(String aTipo, String aParametro) {
        ArrayList<UIVariable> vResult = new ArrayList<UIVariable>();
        try {
            if (StringUtility.isNotEmpty(aTipo) || StringUtility.isNotEmpty(aParametro)) {
                if (StringUtility.isEmpty(aTipo)) aTipo = null;
                if (StringUtility.isEmpty(aParametro)) aParametro = null;
                Iterator<String> vKeys = SessionManager.getInstance().getTransaction().getVarList().keySet().iterator();
                while (vKeys.hasNext()) {
                    UIVariable vVar = SessionManager.getInstance().getTransaction().getVarList().get(vKeys.next());
                    if (aTipo != null && aTipo.equalsIgnoreCase(vVar.getTipoValore())) {
                        if (aParametro != null) {
                            if (aParametro.equalsIgnoreCase(vVar.getParametroValore()))
                                vResult.add(vVar);    
                        } else {
                            vResult.add(vVar);
                        }
                    }       
                }
            }            
        } catch (Exception exc) {
            LogManager.error(exc);
        }
        return vResult;
    }


    
    /**
     * Replaces every exact "[aVariableName]" with aVariableValue and leaves other references
     * alone, looping until none is left. Strings that fail hasVariablesInside, such as "]x[N]",
     * come back unchanged.
     */
    public static String resolveSpecificVariable(String aStringToParse, String aVariableName, String aVariableValue) {
        if (!UIVariableManager.hasVariablesInside(aStringToParse))
            return aStringToParse;
        
        String vVar = UIVariableManager.getSpecificVariableInside(aStringToParse, aVariableName);
        while(vVar != null && vVar.equalsIgnoreCase(aVariableName)) {
            String vSolvedVariable = aVariableValue;
            aStringToParse = StringUtility.replace(aStringToParse, "[" + vVar + "]", vSolvedVariable);
            vVar = UIVariableManager.getSpecificVariableInside(aStringToParse, aVariableName);                
        }
            
        return aStringToParse;
    }
    
    
    /**
     * Returns the live map itself, so changes made through it skip saveVar: no server write and no
     * IMG/FLR hook.
     */
    public static TreeMap<String,UIVariable> getVariableList() {
        return SessionManager.getInstance().getTransaction().getVarList();
    }
    
    /**
     * Iterator over the live keys; like any TreeMap iterator it throws
     * ConcurrentModificationException if the map is changed structurally other than through it.
     */
    public static Iterator<String> getKeyIterator() {
        return SessionManager.getInstance().getTransaction().getVarList().keySet().iterator();
    }
    
    
    
    /**
     * Prints each code with its stored value in key order, so computed codes show their
     * placeholder.
     */
    public static void printVarList() {
        UIVariable vTmpVar = null;
        LogManager.logSYSOUT("Lista variabili");
        LogManager.logSYSOUT("===========================================");
        Iterator vIter= SessionManager.getInstance().getTransaction().getVarList().keySet().iterator();        
        while (vIter.hasNext()) {
            
            Object vKey = vIter.next();
            vTmpVar = SessionManager.getInstance().getTransaction().getVarList().get(vKey);
            LogManager.logSYSOUT(vTmpVar.getCodVariabile() + ": \"" + vTmpVar.getValore() + "\"");          
            
        }        
        
    }

    /**
     * Unlike getVarValue, only IMG:, FLR: and ICO: are resolved here. Every other code, including
     * *NOW or MSG: forms, is read as a stored variable through readVar, so *NOW returns its map
     * entry holding the placeholder. A null code gives null.
     */
    public static UIVariable getVariable(String aVarCode) {
        UIVariable vVar = null;
        if (aVarCode != null && aVarCode.toUpperCase().startsWith("IMG:")) {
            vVar = resolveIMGVariable(aVarCode); 
        } else if (aVarCode != null && aVarCode.toUpperCase().startsWith("FLR:")) {
            vVar = resolveFLRVariable(aVarCode); 
        } else if (aVarCode != null && aVarCode.toUpperCase().startsWith("ICO:")) {
            vVar = resolveICOVariable(aVarCode); 
        } else if (aVarCode != null) {
            vVar = readVar(new UIVariable(aVarCode.toUpperCase()));
        }
        return vVar;
    }
    
    
    /**
     * Server variables are written to the server and not kept in the map. Local ones are keyed by
     * the upper-cased code while the variable keeps its code as given, so an addVar with code
     * "abc" sits under key ABC but still reports "abc". The IMG/FLR hook runs in both cases.
     */
    private static void saveVar(UIVariable aVariable) {
        if (aVariable.isServerVar()) 
            writeToServer(aVariable);
        else
            SessionManager.getInstance().getTransaction().getVarList().put(aVariable.getCodVariabile().toUpperCase(), aVariable);
        manageSpecialVariables(aVariable);
    }
    
    
    /**
     * Codes match without regard to case. IMG.001 to IMG.003 go to the image utility, FLR.001 to
     * FLR.003 go to the folder utility, and any other code is ignored.
     */
    private static void manageSpecialVariables(UIVariable aVariable) {
        if (aVariable.getCodVariabile().equalsIgnoreCase("IMG.001"))
            TelbetixImageUtility.setIMG001(aVariable.getValore());
        else if (aVariable.getCodVariabile().equalsIgnoreCase("IMG.002"))
            TelbetixImageUtility.setIMG002(aVariable.getValore());
        else if (aVariable.getCodVariabile().equalsIgnoreCase("IMG.003"))
            TelbetixImageUtility.setIMG003(aVariable.getValore());
        else if (aVariable.getCodVariabile().equalsIgnoreCase("FLR.001"))
            LoocupFolderUtility.setFLR001(aVariable.getValore());
        else if (aVariable.getCodVariabile().equalsIgnoreCase("FLR.002"))
            LoocupFolderUtility.setFLR002(aVariable.getValore());
        else if (aVariable.getCodVariabile().equalsIgnoreCase("FLR.003"))
            LoocupFolderUtility.setFLR003(aVariable.getValore());
    }
    
    
    /**
     * The lookup uses the code exactly as held in aVariable. Map keys are upper case, so callers
     * must pass an upper-case code, as getVarValue and getVariable do.
     */
    private static UIVariable readVar(UIVariable aVariable) {
        // Server variables are fetched on each call, and readFromServer fills in and returns the
        // same object. Local lookups return the map's own instance, so a caller that changes it
        // changes the table.
        if (aVariable.isServerVar())
            aVariable = readFromServer(aVariable);
        else
            aVariable = SessionManager.getInstance().getTransaction().getVarList().get(aVariable.getCodVariabile());
        return aVariable;
    }

    
    /**
     * Sends method VAR.WRI with the variable's code as object 1 and its value as input; the reply
     * is not checked.
     */
    private static void writeToServer(UIVariable aVariable) {
        UIFunInputStructure vSaveFun = new UIFunInputStructure();
        vSaveFun.setMessaggio("FUN");
        vSaveFun.setProgramma("FBK");
        vSaveFun.setFunzione(EncodingManager.filterForbiddenChars("B\u00a3SER_15"));
        vSaveFun.setMetodo("VAR.WRI");
        vSaveFun.setCodiceOggetto1(aVariable.getCodVariabile());
        vSaveFun.setInput(aVariable.getValore());
        UIXmlProvider.readXml(vSaveFun);
    }
    
    
    /**
     * Sends method VAR.LET for the code and takes the text of the first Contenuto element in the
     * reply. No such element, a reply that does not parse, or a parser that rejects one of the
     * features below each leave the value as "".
     */
    private static UIVariable readFromServer(UIVariable aVariable) {
        UIFunInputStructure vReadFun = new UIFunInputStructure();
        vReadFun.setMessaggio("FUN");
        vReadFun.setProgramma("FBK");
        vReadFun.setFunzione(EncodingManager.filterForbiddenChars("B\u00a3SER_15"));
        vReadFun.setMetodo("VAR.LET");
        vReadFun.setCodiceOggetto1(aVariable.getCodVariabile());
        String vVarValue = UIXmlProvider.readXml(vReadFun);
        Document vVarValueAsDoc = null;
        try {
            // Parser senza risoluzione di entità esterne
            SAXReader vReader = new SAXReader();
            vReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            vReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            vReader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            vVarValueAsDoc = vReader.read(new StringReader(vVarValue));
            Element vValueEl = (Element) vVarValueAsDoc.getRootElement().selectSingleNode("//Contenuto");
            String vTmpValue = "";
            if (vValueEl != null) {
                vTmpValue = vValueEl.getText();
            }
            aVariable.setValore(vTmpValue);
        } catch (DocumentException ex) {
            aVariable.setValore("");
        } catch (SAXException ex) {
            aVariable.setValore("");
        }
        return aVariable;
    }
    
    
    /**
     * Runs resolveRemoteVariables over sample strings and prints each input with its result; the
     * lookups go through getVarValue and so through the current transaction.
     */
    public static final void main(String[] args) {
        String[] a = new String[] {"aaaas(bbb) varb([bbbb]) ${*APP}$ ggg(fff) ${*APP2}$ ${*APP3}$",
                                   "${ddd}$ aaaas(bbb) varb([bbbb]) ${*APP}$ ggg(fff) ${*APP2}$ ${*APP3}$",
                                   "${*APP}$\\g{g}g\\${*APP2}$\\dddd\\${*APP3}$\\ffff.ggg",
                                   "${*APP\\ggg\\RmtVar*APP2}$\\{1234567.456}dddd\\${*APP3}$\\ffff.ggg",
                                   "[asdasd]\\ffff\\RmtVar\\[yyy]" };
	    for (int i=0;i<a.length;i++) {
	        String b = resolveRemoteVariables(a[i]);
	        System.out.println("RmtVar=" + a[i]);
	        System.out.println("LocVar=" + b);
	    }
    }
    
    
    /**
     * Sets four variables and prints whether three sample strings resolve to the expected text;
     * the first sample is traced at the loop in resolveVariables.
     */
    private static void test() {
        UIVariableManager.setVarValue("RST", "1");
        UIVariableManager.setVarValue("OPQ1", "2");
        UIVariableManager.setVarValue("GHI", "3");
        UIVariableManager.setVarValue("DEF3LMN2", "4");
        String vExample = "ABC[DEF[GHI]LMN[OPQ[RST]]]UVZ";
        LogManager.logSYSOUT(UIVariableManager.resolveVariables(vExample, false).equals("ABC4UVZ"));
        vExample = "ABC[RST]EFG[GHI]LMN";
        LogManager.logSYSOUT(UIVariableManager.resolveVariables(vExample, false).equals("ABC1EFG3LMN"));
        vExample = "ABC[DEF[GHI]LMNOPQ[RST]]]UVZ";
        LogManager.logSYSOUT(UIVariableManager.resolveVariables(vExample, false).equals("ABC]UVZ"));
    }

    
    /**
     * Replaces remote references from left to right. The regex takes the text before the first
     * "${", the shortest code up to "}$", and the rest. It appends the text, then the value from
     * getVarValue (nothing when the code is empty or unknown), then recurses on the rest. With A =
     * "c:" and B unknown, "${A}$\x\${B}$" gives "c:\x\". Empty or null paths come back unchanged,
     * and plain [code] brackets are not touched.
     */
    public static String resolveRemoteVariables(String aPath) {

    	if (StringUtility.isEmpty(aPath)) return aPath;

    	// Variabili remote nella forma ${codice}$
    	String pattern = "(.*?)([$][{])(.*?)([}][$])(.*)";

    	Pattern r = Pattern.compile(pattern);

    	Matcher m = r.matcher(aPath);

    	StringBuilder b = new StringBuilder();

		// find searches anywhere in aPath; with no "${...}$" pair the path is appended as it is,
		// which also ends the recursion.
		if (m.find()) {
    		b.append(m.group(1));
    		String vVarCode = m.group(3);
    		if (StringUtility.isNotEmpty(vVarCode)) {
    			String vVarValue = getVarValue(vVarCode);
    			if (vVarValue != null) {
    				b.append(vVarValue);
    			}
    		}
    		b.append(resolveRemoteVariables(m.group(5)));
    	} else {
    		b.append(aPath);
    	}

        return b.toString();

    }
    
}
