/*
 * Serves remote-resource requests for the UI and answers each one as an XML string. The requests
 * cover listing, fetching, uploading, creating folders, checking existence, deleting, renaming, an
 * attribute grid and provider authentication. manageRequest picks the handler whose FunzioneMetodo
 * name equals the request's method and invokes it reflectively. Every handler except manageAut
 * first calls checkProviderConnection, which runs manageAut while no ProviderConnInfo is stored. A
 * handler then decodes a ResourceURI from an object code, finds the ResourceConnector for that
 * URI's provider, calls it, and writes objects, popups or messages into a document built from the
 * request, with runtime failures graded by manageRuntimeException.
 */
package Telbetix.smeui.uiresource;

import Telbetix.smec_s.businnesObj.oggetti.Oggetto;
import Telbetix.smec_s.utility.FileUtility;
import Telbetix.smec_s.utility.LogManager;
import Telbetix.smec_s.utility.TelbetixUtility;
import Telbetix.smec_s.utility.StringUtility;
import Telbetix.smec_s.utility.lang.LangManager;
import Telbetix.smeui.uiannotation.FunzioneMetodo;
import Telbetix.smeui.uiannotation.InternalService;
import Telbetix.smeui.uiannotation.UITelbetixAnnotationManager;
import Telbetix.smeui.uicommand.uimessage.LoocupMessageOption;
import Telbetix.smeui.uicommand.uimessage.UIMessageObject;
import Telbetix.smeui.uicommon.uixmlservice.UIXmlProvider;
import Telbetix.smeui.uidatastructure.uigridxml.UIGridColumn;
import Telbetix.smeui.uidatastructure.uigridxml.UIGridRow;
import Telbetix.smeui.uidatastructure.uigridxml.UIGridXmlObject;
import Telbetix.smeui.uimainmodule.MainGuiFrame;
import Telbetix.smeui.uimainmodule.UIFunInputStructure;
import Telbetix.smeui.uimainmodule.internalappserver.ProviderConnInfo;
import Telbetix.smeui.uimainmodule.session.SessionManager;
import Telbetix.smeui.uimainmodule.variables.UIVariableManager;
import Telbetix.smeui.uiresource.connector.Resource;
import Telbetix.smeui.uiresource.connector.ResourceConnector;
import Telbetix.smeui.uiresource.connector.ResourceException;
import Telbetix.smeui.uiresource.connector.ResourceURI;
import Telbetix.smeui.uiresource.utility.UIResourceUtility;
import Telbetix.smeui.uiutilities.UIXmlUtilities;
import Telbetix.smeui.uiutilities.cache.UICacheUtility;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.ConnectException;
import java.net.UnknownHostException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dom4j.Document;
import org.dom4j.Element;

/**
 * Registers the class as an internal service under this name. The Exec strings built below, such
 * as F(INT;JA_00_55;NEW), and the request from getProviderAuthFun address the same name, so popup
 * commands and the authentication request come back to handlers of this class.
 */
@InternalService(name = "JA_00_55")
public class UIResourceServiceManager {

    private static final boolean SHOW_ERROR_EVER = true;

    /**
     * Shared instance, created lazily by getInstance. manageAut stores the authentication result
     * on this instance through getInstance().setProviderAuth, which is not necessarily the object
     * running the handler.
     */
    private static UIResourceServiceManager iResourceServiceManager;

    /**
     * Connection data from the last successful authentication, or null. While it is null,
     * checkProviderConnection triggers manageAut before each request. Once it is set, manageAut
     * returns at once, so authentication happens at most once until setProviderAuth(null) clears
     * it.
     */
    private ProviderConnInfo iProviderConnInfo;

    /**
     * Keys of the Properties handed to every ResourceConnector call. T, P and K with suffixes 1 to
     * 6 carry the type, parameter and code of the six input objects. P holds the parameter
     * variable list, P_STR the raw parameter string, INPUT the input text and FUN the whole
     * request.
     */
    public static enum PARAM {
        T1("T1"), P1("P1"), K1("K1"), T2("T2"), P2("P2"), K2("K2"), T3("T3"), P3("P3"), K3("K3"), T4("T4"), P4("P4"), K4("K4"), T5("T5"), P5("P5"), K5("K5"), T6("T6"), P6("P6"), K6("K6"), P("P", Map.class), P_STR("P_STR"), INPUT("INPUT"), FUN(
                "FUN", UIFunInputStructure.class);

        /**
         * Text form of the key; for every constant here it equals the constant name.
         */
        String param;

        /**
         * Expected class of the value stored under this key: String by default, Map for P and
         * UIFunInputStructure for FUN. creaParametri does not check it.
         */
        Class c;

        /**
         * Shorthand for keys whose value is a String.
         */
        PARAM(String p) {
            this(p, String.class);
        }

        PARAM(String p, Class ci) {
            param = p;
            c = ci;
        }
    }

    ;

    /**
     * Builds the connector parameter set from the request. The keys are the PARAM constants
     * themselves, not their text, so lookups must use the same constants;
     * Properties.getProperty(String) would not find them. Because Properties is a Hashtable, put
     * throws NullPointerException on a null value, so each getter must return non-null. Such an
     * exception is a RuntimeException and lands in the handlers' manageRuntimeException branch. A
     * fresh object is built on every call, so additions such as DESTYPE in uploadResource stay
     * local to that call.
     */
    private Properties creaParametri(UIFunInputStructure aFunInput) {
        Properties p = new Properties();
        p.put(PARAM.T1, aFunInput.getTipoOggetto1());
        p.put(PARAM.T2, aFunInput.getTipoOggetto2());
        p.put(PARAM.T3, aFunInput.getTipoOggetto3());
        p.put(PARAM.T4, aFunInput.getTipoOggetto4());
        p.put(PARAM.T5, aFunInput.getTipoOggetto5());
        p.put(PARAM.T6, aFunInput.getTipoOggetto6());
        p.put(PARAM.P1, aFunInput.getParametroOggetto1());
        p.put(PARAM.P2, aFunInput.getParametroOggetto2());
        p.put(PARAM.P3, aFunInput.getParametroOggetto3());
        p.put(PARAM.P4, aFunInput.getParametroOggetto4());
        p.put(PARAM.P5, aFunInput.getParametroOggetto5());
        p.put(PARAM.P6, aFunInput.getParametroOggetto6());
        p.put(PARAM.K1, aFunInput.getCodiceOggetto1());
        p.put(PARAM.K2, aFunInput.getCodiceOggetto2());
        p.put(PARAM.K3, aFunInput.getCodiceOggetto3());
        p.put(PARAM.K4, aFunInput.getCodiceOggetto4());
        p.put(PARAM.K5, aFunInput.getCodiceOggetto5());
        p.put(PARAM.K6, aFunInput.getCodiceOggetto6());
        p.put(PARAM.P, aFunInput.getParamVarList());
        p.put(PARAM.P_STR, aFunInput.getParametro());
        p.put(PARAM.INPUT, aFunInput.getInput());
        // The request itself is stored as well, so a connector can read values beyond the fixed
        // keys, such as the OVERWRITE value that uploadResource sets on its copy.
        p.put(PARAM.FUN, aFunInput);

        return p;
    }

    /**
     * Method codes of this service; fun holds the wire form. name() differs from fun where a dot
     * cannot appear in an identifier: LST_RIC.name() is LST_RIC while fun is LST.RIC.
     * manageRequest matches on FunzioneMetodo names, not on this enum.
     */
    public static enum FUN_MET {
        GET("GET"), PUT("PUT"), DEL("DEL"), LST("LST"), CHK("CHK"), NEW("NEW"), LST_RIC("LST.RIC"), OAV("OAV"), OAV_DE0("OAV.DE0"), REN("REN"), AUT("AUT");

        String fun;

        FUN_MET(String f) {
            fun = f;
        }

        ;

    }

    /**
     * Private so that callers go through getInstance; main is the one place that builds an
     * instance directly.
     */
    private UIResourceServiceManager() {
    }

    /**
     * Standalone console driver. It reads two key files, calls manageSystemExit on the session
     * manager, and generates and saves a DSA key pair. It then builds a request with three
     * successive methods and checks URI decoding on sample strings.
     */
    public static void main(String[] args) {
        try {
            // available() sizes each buffer and a single read fills it. Any failure, such as a
            // missing file, is printed and the run continues.
            FileInputStream keypriv = new FileInputStream("c:\\tmp\\privKey");
            byte[] privKey = new byte[keypriv.available()];
            keypriv.read(privKey);
            keypriv.close();
            FileInputStream keypub = new FileInputStream("c:\\tmp\\pubKey");
            byte[] pubKey = new byte[keypub.available()];
            keypub.read(pubKey);
            keypub.close();
        } catch (Exception exc) {
            exc.printStackTrace();
        }
        SessionManager.getInstance().manageSystemExit(-1);

        try {
            // Asks the SUN provider for a DSA generator with 1024-bit keys. A missing algorithm or
            // provider raises the checked exceptions caught below.
            KeyPairGenerator kpg = KeyPairGenerator.getInstance("DSA", "SUN");
            kpg.initialize(1024);
            KeyPair kp = kpg.generateKeyPair();
            System.err.println("private: " + kp.getPrivate().toString());
            System.out.println("Public: " + kp.getPublic().toString());

            // getEncoded returns the standard encodings: PKCS#8 for the private key and X.509
            // SubjectPublicKeyInfo for the public key. These are the bytes written to the two
            // files that the first block reads.
            byte[] key = kp.getPrivate().getEncoded();
            FileOutputStream keyfos = new FileOutputStream("c:\\tmp\\privKey");
            keyfos.write(key);
            keyfos.close();
            byte[] keyP = kp.getPublic().getEncoded();
            FileOutputStream keyfosP = new FileOutputStream("c:\\tmp\\pubKey");
            keyfosP.write(keyP);
            keyfosP.close();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchProviderException e) {
            e.printStackTrace();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        SessionManager.getInstance().manageSystemExit(-1);
        UIResourceServiceManager r = new UIResourceServiceManager();
        UIFunInputStructure aFunInputStructure = new UIFunInputStructure();
        // Three successive calls set component, service and method on the same structure; name()
        // yields the constant names GET, PUT and LST.
        aFunInputStructure.setCompServFunMetodo("", "", FUN_MET.GET.name());
        aFunInputStructure.setCompServFunMetodo("", "", FUN_MET.PUT.name());
        aFunInputStructure.setCompServFunMetodo("", "", FUN_MET.LST.name());

        // Sample URIs whose round trip through decodeFileUri and toString is checked below. They
        // vary the trailing colon, a query part after ? and the separator after the drive letter.
        String[] s = {  "telbetix:files.example:8000:c:Users\\appuser.CORP\\Documents:", 
                        "telbetix:files.example:8000:c:Users\\appuser.CORP\\Documents",
                        "telbetix:files.example:8000:c:Users\\appuser.CORP\\Documents:aaa?bbbb",
                        "telbetix:files.example:8000:c:Users\\appuser.CORP\\Documents?aaa=bbbb;ccc=ddd",
                        "telbetix:files.example:8000:c\\Users\\appuser.CORP\\Documents?aaa=bbbb;ccc=ddd"};

        for (int i = 0; i < s.length; i++) {
            ResourceURI ri = UIResourceUtility.decodeFileUri(s[i]);
            // Prints a sample only when decoding returns null or the rebuilt text differs from the
            // input, so silent output means every sample survived the round trip unchanged.
            if (ri == null || !ri.toString().equals(s[i])) {
                System.out.println(s[i]);
                if (ri != null) {
                    System.out.println(ri.toString());
                } else {
                    System.out.println("URI NULLA");
                }
            }
            // split drops trailing empty strings, so a trailing colon adds no token. The first two
            // samples give 5 tokens, the third gives 6 because of its extra part, the fourth gives
            // 5, and the last gives 4 because no colon follows its drive letter.
            System.out.println(s[i] + " num tokens:" + s[i].split("[:]").length);
        }

    }

    /**
     * Handles OAV by returning an attribute grid for object 1. On success the grid XML from getXml
     * is returned directly and the request document is discarded. That document is serialized only
     * when an exception has left a message in it.
     */
    @FunzioneMetodo(name = "OAV")
    public String manageOAV(UIFunInputStructure aFunInput) {
        //per forzare il collegamento iniziale del telbetixLoocup in http
        checkProviderConnection();

        String vRet = null;
        // Built before the try so that every catch branch below has a document carrying the
        // request to attach its message to.
        Document vXmlDoc = UIXmlUtilities.buildLoocupDocument(aFunInput);
        String fun = aFunInput.getMetodo();
        try {
            // Object 1's code is mandatory. A missing code raises a UIResourceServiceException,
            // which the first catch turns into a message at level 90.
            if (StringUtility.isEmpty(aFunInput.getCodiceOggetto1())) {
                UIResourceServiceException e = new UIResourceServiceException(aFunInput);
                e.setMessage(LangManager.getMsgDef("MSG.0682", "Errore: l'oggetto 1 non è definito!"));
                throw e;
            }

            // Object 2's code selects which attribute group is wanted.
            String aOAVCode = aFunInput.getCodiceOggetto2();
            UIGridXmlObject vOAVTable = UIXmlUtilities.createOAVTable();

            // A row is added only for an empty code or J/01, compared ignoring case; that row
            // carries code 1 in both code positions. Any other code yields a grid with no rows.
            if (StringUtility.isEmptyString(aOAVCode) || "J/01".equalsIgnoreCase(aOAVCode)) { //attributi
                vOAVTable.addRow(UIXmlUtilities.getOAVGridRow("Attributo1", "", aFunInput.getCodiceOggetto1(), aFunInput.getCodiceOggetto1(), "", "J/01", "", ""));
                //TODO inserire gli attributi
            }

            vRet = vOAVTable.getXml("OAV", aFunInput.toString(), LangManager.getMessage("LAB.0404"), "J8-FIL", LangManager.getMessage("LAB.0022"));
            return vRet;
        } catch (UIResourceServiceException e) {
            UIXmlUtilities.addMessage(vXmlDoc, e.getMessage(), e.getFun(), e, 90, UIMessageObject.TYPE.INFORMATION);
            LogManager.error(LogManager.LOGGER.ERR, e.getMessage(), e);
        } catch (RuntimeException e) {
            // Runtime failures go through the grading in manageRuntimeException with a null URI,
            // because this handler decodes none.
            UIResourceServiceManager.this.manageRuntimeException(e, vXmlDoc, aFunInput, null);
        } catch (Exception e) {
            UIXmlUtilities.addMessage(vXmlDoc, e.getMessage(), aFunInput, e, 90, UIMessageObject.TYPE.INFORMATION);
            LogManager.error(LogManager.LOGGER.ERR, e.getMessage(), e);
        }
        // Reached only after a catch. If serialization itself fails, the handler returns null, as
        // every handler here does.
        try {
            return UIXmlUtilities.writeToStringFromDocument(vXmlDoc);
        } catch (IOException e) {
            LogManager.error(e);
            return null;
        }
    }

    /**
     * Triggers authentication only while no connection info is stored. manageAut catches and logs
     * its own failures, so a failed attempt leaves the info null and the next handler call tries
     * again.
     */
    private void checkProviderConnection() {
        final ProviderConnInfo vConnInfo = getProviderConnInfo();
        if (vConnInfo == null) {
            UIFunInputStructure aFunInput = getProviderAuthFun();
            manageAut(aFunInput);
        }
    }

    /**
     * Builds the synthetic authentication request: component INT, this service, method AUT, with
     * parameter initenv set to NO. manageAut also uses it when it is called with null.
     */
    private UIFunInputStructure getProviderAuthFun() {
        UIFunInputStructure vFun = new UIFunInputStructure();
        vFun.setCompServFunMetodo("INT", "JA_00_55", "AUT");
        vFun.setParamValue("initenv", "NO");
        return vFun;
    }

    /**
     * @param aFunInput
     * @return XML con la lista delle risorse relative alla Fun passata in ingresso
     */
    @FunzioneMetodo(name = "LST")
    public String manageList(UIFunInputStructure aFunInput) throws UIResourceServiceException {
        //per forzare il collegamento iniziale del telbetixLoocup in http
        checkProviderConnection();

        // Handles LST in four steps: object 1's code must be present, it must decode to a URI, the
        // URI's provider must have a connector, and the connector's list is then turned into a
        // grid. A non-empty list returns the grid XML directly. An empty or null list leads to a
        // second existence check, which gives an empty grid for an existing empty folder or a
        // popup offering to create a missing one.
        Document vXmlDoc = UIXmlUtilities.buildLoocupDocument(aFunInput);
        String fun = aFunInput.getMetodo();
        ResourceURI myUri = null;
        try {
            if (StringUtility.isEmpty(aFunInput.getCodiceOggetto1())) {
                UIResourceServiceException e = new UIResourceServiceException(aFunInput);
                e.setMessage(LangManager.getMsgDef("MSG.0682", "Errore: l'oggetto 1 non è definito!"));
                throw e;
            }

            // decodeFileUri returns null for text it cannot parse. The error message then names
            // the object's type and parameter, not its code.
            myUri = UIResourceUtility.decodeFileUri(aFunInput.getCodiceOggetto1());
            if (myUri == null) {
                UIResourceServiceException e = new UIResourceServiceException(aFunInput);
                e.setMessage(LangManager.getMsgDef("MSG.0832", "Errore: La uri %0 non è valida", aFunInput.getTipoOggetto1() + aFunInput.getParametroOggetto1()));
                throw e;
            }

            ResourceConnector rc = getResourceConnector(myUri.getProvider());
            if (rc == null) {
                UIResourceServiceException e = new UIResourceServiceException(aFunInput);
                e.setMessage(LangManager.getMsgDef("MSG.0683", "Errore: Non è stato possibile recuperare il gestore delle risorse di tipo %0", myUri.getProvider()));
                throw e;
            }

            // creaParametri builds a fresh Properties for each connector call, both here and again
            // for existResource below.
            List<Resource> resouceList = rc.getResourceList(myUri, creaParametri(aFunInput));

            // Twelve columns, matched by position to the twelve values in each row below. RES01
            // holds type plus parameter and RES02 the URI. RES03 and RES10 name other columns in
            // brackets, and RES09 and RES10 repeat the type and parameter separately.
            UIGridColumn[] vColumns = { new UIGridColumn("OP01", "Op", "", "1", "O", "VOCOD_VER", "", ""), new UIGridColumn("OP02", "Sel", "", "1", "O", "VOCOD_VER", "", ""),
                    new UIGridColumn("RES01", LangManager.getMsgDef("VAL.0001", "Tipo"), "", "15", "H", "OG" + aFunInput.getTipoOggetto1() + aFunInput.getParametroOggetto1(), "", ""),
                    new UIGridColumn("RES02", LangManager.getMsgDef("VAL.0003", "Codice"), "", "512", "H", "[RES01]", "", ""),
                    new UIGridColumn("RES03", LangManager.getMsgDef("LAB.0046", "Nome"), "", "512", "", "[RES01]|[RES02]", "", ""),
                    new UIGridColumn("RES04", LangManager.getMsgDef("LAB.0359", "Data ultima|modifica"), "", "8", "", "D8*YYMD", "", ""),
                    new UIGridColumn("RES05", LangManager.getMsgDef("LAB.0360", "Ora ultima|modifica"), "", "12", "", "I12", "", ""),
                    new UIGridColumn("RES06", LangManager.getMsgDef("LAB.0168", "Dimensione"), "", "20", "", "NR", "", ""),
                    new UIGridColumn("RES07", LangManager.getMsgDef("VAL.0031", "Descrizione"), "", "50", "", "", "", ""),
                    new UIGridColumn("RES08", LangManager.getMsgDef("LAB.0170", "Categoria"), "", "20", "", "", "", ""),
                    new UIGridColumn("RES09", LangManager.getMsgDef("VAL.0001", "Tipo"), "", "2", "H", "OG", "", ""),
                    new UIGridColumn("RES10", LangManager.getMsgDef("VAL.0002", "Parametro"), "", "15", "H", "OG|[RES09]", "", "") };
            UIGridXmlObject vGrid = null;
            if (resouceList != null && !resouceList.isEmpty()) {
                // Rows are sized from the list and filled in iteration order, so the grid keeps
                // the connector's ordering.
                UIGridRow[] vRows = new UIGridRow[resouceList.size()];
                int count = 0;
                for (Resource res : resouceList) {
                    UIGridRow vRow;
                    String vName = res.getName();
                    // A resource without a display name falls back to the name part of its URI.
                    if (StringUtility.isEmpty(vName)) {
                        vName = res.getUri().getName();
                    }

                    // Leaves become J9 rows whose parameter comes from
                    // getRemoteResourceParam(category), so RES01 reads J9 followed by that
                    // parameter; their first two values fill the Op and Sel columns. Non-leaves
                    // become rows with empty Op, Sel and size. For example, a folder gets RES01
                    // J8DIR, RES09 J8 and RES10 DIR.
                    if (res.isLeaf()) {
                        //file
                        String vJ9Param = UIResourceUtility.getRemoteResourceParam(res.getCategory());
                        vRow = new UIGridRow("", "", "",
                                new String[] { "000102", "000025", "J9" + vJ9Param, res.getUri().toString(), vName, res.getDateLastModified(), res.getTimeLastModified(), res.getSize(), res.getDescription(),
                                        res.getCategory(), "J9", vJ9Param });
                    } else {
                        //directory
                        vRow = new UIGridRow("", "", "",
                                new String[] { "", "", "J8DIR", res.getUri().toString(), vName, res.getDateLastModified(), res.getTimeLastModified(), "", res.getDescription(), res.getCategory(), "J8",
                                        "DIR" });
                    }
                    vRows[count] = vRow;
                    count++;
                }
                vGrid = new UIGridXmlObject(vColumns, vRows);
                return vGrid.getXml("", aFunInput.toString(), "", "");

            } else {
                // The list alone cannot tell an empty folder from a missing one, so existence is
                // asked separately.
                if (rc.existResource(myUri, creaParametri(aFunInput))) {
                    //la risorsa esiste ma è vuota (una cartella vuota)
                    vGrid = new UIGridXmlObject(vColumns);
                    return vGrid.getXml("", aFunInput.toString(), "", "");
                } else {
                    //la risorsa non esiste
                    //proposta di creazione della cartella non esistente
                    Element vPopupNode = UIXmlUtilities.buildElementFromString("<UIPopup/>");
                    // The Exec string calls this service's NEW method with the decoded URI as a J8
                    // DIR object, so clicking the entry creates exactly the folder that was
                    // listed. The popup reaches the caller inside the request document serialized
                    // after the try.
                    Element e = UIXmlUtilities.oggettoToXmlElement("", "J1", "KEY", "*F06", LangManager.getMsgDef("MSG.0833", "La cartella non esiste. Premi qui per crearla..."),
                            "F(INT;JA_00_55;NEW) 1(J8;DIR;" + myUri.toString() + ") NOTIFY(*SUB)", true, "", false, true, new Oggetto("VO", "COD_VER", "000111", ""));
                    vPopupNode.add(e);
                    vXmlDoc.getRootElement().add(vPopupNode);
                }
            }

        } catch (UIResourceServiceException e) {
            UIXmlUtilities.addMessage(vXmlDoc, e.getMessage(), e.getFun(), e, 90, UIMessageObject.TYPE.INFORMATION);
            LogManager.error(LogManager.LOGGER.ERR, e.getMessage(), e);
        } catch (RuntimeException e) {
            manageRuntimeException(e, vXmlDoc, aFunInput, myUri);
        } catch (Exception e) {
            UIXmlUtilities.addMessage(vXmlDoc, e.getMessage(), aFunInput, e, 90, UIMessageObject.TYPE.INFORMATION);
            LogManager.error(LogManager.LOGGER.ERR, e.getMessage(), e);
        }
        try {
            return UIXmlUtilities.writeToStringFromDocument(vXmlDoc);
        } catch (IOException e) {
            LogManager.error(e);
            return null;
        }
    }

    /**
     * @param aFunInput
     * @return XML con il contenuto della risorsa
     */

    @FunzioneMetodo(name = "GET")
    public String manageGet(UIFunInputStructure aFunInput) {
        //per forzare il collegamento iniziale del telbetixLoocup in http
        checkProviderConnection();

        // Handles GET. Link mode applies when the program is TXT or the HTM_LINK parameter is Yes,
        // both compared ignoring case. In link mode the answer is a Links element whose URL is the
        // local path of the fetched file; otherwise it is a J1 PATHFILE object holding that path.
        // A file unknown to TelbetixUtility yields a popup offering an upload through PUT instead.
        Document vXmlDoc = UIXmlUtilities.buildLoocupDocument(aFunInput);
        String fun = aFunInput.getMetodo();
        ResourceURI myUri = null;
        try {
            if (StringUtility.isEmpty(aFunInput.getCodiceOggetto1())) {
                UIResourceServiceException e = new UIResourceServiceException(aFunInput);
                e.setMessage(LangManager.getMsgDef("MSG.0682", "Errore: l'oggetto 1 non è definito!"));
                throw e;
            }

            //recupero la risorsa remota in base al tipo se sono nel browser allora creo un anchor
            boolean vCreaLink = "TXT".equalsIgnoreCase(aFunInput.getProgramma()) || "Yes".equalsIgnoreCase(aFunInput.getParamValue("HTM_LINK"));

            myUri = UIResourceUtility.decodeFileUri(aFunInput.getCodiceOggetto1());
            if (myUri == null) {
                UIResourceServiceException e = new UIResourceServiceException(aFunInput);
                e.setMessage(LangManager.getMsgDef("MSG.0832", "Errore: La uri %0 non è valida", aFunInput.getTipoOggetto1() + aFunInput.getParametroOggetto1()));
                throw e;
            }

            //see if it exists, if not add "menu" link to allow the insertion of file on telbetixRes
            if (!TelbetixUtility.existObject(MainGuiFrame.getCodiceConnessione(), "J9", "FIL", aFunInput.getCodiceOggetto1(), 4)) {

                //reset cache telbetixRes
                UICacheUtility.getInstance().delObject(aFunInput.getOggetto(1), UICacheUtility.TYPE.RESOURCE_HTTP);

                // When the existence check fails, the cached local path for object 1 has just been
                // dropped so that a later GET does not reuse it. The popup's Exec calls PUT:
                // object 1 asks the user for a local file and object 2 is the same remote URI.
                Element vPopupNode = UIXmlUtilities.buildElementFromString("<UIPopup/>");
                Element e = UIXmlUtilities.oggettoToXmlElement("", "J1", "KEY", "*F06", LangManager.getMsgDef("MSG.0834", "Il file non esiste. Premi qui per aggiungiungere."),
                        "F(INT;JA_00_55;PUT) 1(J1;PATHFILE;#(O;;J1PATHFILE;" + LangManager.getMsgDef("MSG.0835", "Seleziona un file da caricare") + ")) 2(J9;FIL;" + myUri.toString() + ")", true, "", false, true,
                        new Oggetto("VO", "COD_VER", "000111", ""));
                vPopupNode.add(e);
                vXmlDoc.getRootElement().add(vPopupNode);
            } else {
                // The connector is needed only when the file exists; if there is none, the message
                // names the object's type and parameter.
                ResourceConnector rc = getResourceConnector(myUri.getProvider());
                if (rc == null) {
                    UIResourceServiceException e = new UIResourceServiceException(aFunInput);
                    e.setMessage(LangManager.getMsgDef("MSG.0684", "Errore: Non è stato possibile recuperare il gestore delle risorse per l'oggetto %0", aFunInput.getTipoOggetto1() + aFunInput.getParametroOggetto1()));
                    throw e;
                }
                Properties p = creaParametri(aFunInput);

                ResourceURI uri = UIResourceUtility.decodeFileUri(aFunInput.getCodiceOggetto1());
                Resource resource = null;
                String codice = uri.toString();
                // The cache holds the local path of the downloaded copy; null is a miss.
                String pathFile = UICacheUtility.getInstance().get(aFunInput.getOggetto(1), UICacheUtility.TYPE.RESOURCE_HTTP);
                // Output object for the non-link case: type J1, parameter PATHFILE, the local path
                // as code, and empty text.
                String aTipo = "J1";
                String aParametro = "PATHFILE";
                String aTesto = "";
                // On a cache miss, the file is downloaded through the connector and the absolute
                // path of the data file is cached under object 1. A failed download removes the
                // entry so that the next call retries. For example, a first GET misses and
                // downloads, and a second GET for the same object reuses the cached path without
                // contacting the connector.
                if (pathFile == null) {
                    resource = rc.getResource(uri, p);
                    if (resource != null && resource.getData() != null) {
                        pathFile = resource.getData().getAbsolutePath();
                        UICacheUtility.getInstance().put(aFunInput.getOggetto(1), pathFile, UICacheUtility.TYPE.RESOURCE_HTTP);
                    } else {
                        //reset cache telbetixRes
                        UICacheUtility.getInstance().delObject(aFunInput.getOggetto(1), UICacheUtility.TYPE.RESOURCE_HTTP);
                        //se è richiesto il link esplodo
                        if (vCreaLink) {
                            // Link mode has nothing to link to, so the failure becomes an error
                            // message; otherwise the upload popup is offered. This throw also
                            // guarantees that pathFile is non-null when the link branch below
                            // runs.
                            UIResourceServiceException e = new UIResourceServiceException(aFunInput);
                            e.setMessage(LangManager.getMsgDef("MSG.0685", "Errore: La risorsa %0 non è stata recuperata.", aFunInput.getCodiceOggetto1()));
                            throw e;
                        } else {
                            Element vPopupNode = UIXmlUtilities.buildElementFromString("<UIPopup/>");
                            Element e = UIXmlUtilities.oggettoToXmlElement("", "J1", "KEY", "*F06", LangManager.getMsgDef("MSG.0834", "Il file non esiste. Premi qui per aggiungiungere."),
                                    "F(INT;JA_00_55;PUT) 1(J1;PATHFILE;#(O;;J1PATHFILE;" + LangManager.getMsgDef("MSG.0835", "Seleziona un file da caricare") + ")) 2(J9;FIL;" + myUri.toString() + ")", true, "",
                                    false, true, new Oggetto("VO", "COD_VER", "000111", ""));
                            vPopupNode.add(e);
                            vXmlDoc.getRootElement().add(vPopupNode);
                        }
                    }
                }

                //prepara l'output che può essere un link o un J1PATHFILE
                if (vCreaLink) {
                    // pathFile is non-null here, because a failed download in link mode has
                    // already thrown.
                    Element vLinks = vXmlDoc.getRootElement().addElement("Links");
                    vLinks.addElement("Link").addAttribute("URL", pathFile);
                } else {
                    // Non-link mode can reach here with pathFile null after the popup, so the
                    // object is added only when a path exists.
                    if (pathFile != null) {
                        UIXmlUtilities.addOggetto(vXmlDoc.getRootElement(), aTipo, aParametro, pathFile, aTesto);
                    }
                }
            }

        } catch (UIResourceServiceException e) {
            UIXmlUtilities.addMessage(vXmlDoc, e.getMessage(), e.getFun(), e, 90, UIMessageObject.TYPE.INFORMATION);
            LogManager.error(LogManager.LOGGER.ERR, e.getMessage(), e);
        } catch (RuntimeException e) {
            // A ResourceException with HTTP code 404 means the file is not on the server yet, and
            // it is answered with the same upload popup instead of an error. myUri must be set,
            // since the popup's Exec embeds it; a 404 raised before decoding falls through to
            // normal grading.
            if (myUri != null && e instanceof ResourceException && ((ResourceException)e).getHttpErrorCode() == 404) {
                //file non esiste ancora su server
                //file non esiste. Aggiungo al manu il comando per aggiungerlo
                Element vPopupNode = UIXmlUtilities.buildElementFromString("<UIPopup/>");
                Element element = UIXmlUtilities.oggettoToXmlElement("", "J1", "KEY", "*F06", LangManager.getMsgDef("MSG.0834", "Il file non esiste. Premi qui per aggiungiungere."),
                        "F(INT;JA_00_55;PUT) 1(J1;PATHFILE;#(O;;J1PATHFILE;" + LangManager.getMsgDef("MSG.0835", "Seleziona un file da caricare") + ")) 2(J9;FIL;" + myUri.toString() + ")", true, "", false, true,
                        new Oggetto("VO", "COD_VER", "000111", ""));
                vPopupNode.add(element);
                vXmlDoc.getRootElement().add(vPopupNode);
            } else {
                UIResourceServiceManager.this.manageRuntimeException(e, vXmlDoc, aFunInput, myUri);
            }
        } catch (Exception e) {
            UIXmlUtilities.addMessage(vXmlDoc, e.getMessage(), aFunInput, e, 90, UIMessageObject.TYPE.INFORMATION);
            LogManager.error(LogManager.LOGGER.ERR, e.getMessage(), e);
        }
        try {
            return UIXmlUtilities.writeToStringFromDocument(vXmlDoc);
        } catch (IOException e) {
            LogManager.error(e);
            return null;
        }
    }

    /**
     * Handles PUT by uploading one or more local files or folders, listed in object 1's code, to
     * the remote destination in object 2's code. A J9 destination is a single file and accepts
     * exactly one source; any other type is treated as a folder. uploadResource uploads each
     * source in turn and appends one object and one message per uploaded file to the document.
     */
    @FunzioneMetodo(name = "PUT")
    public String managePut(UIFunInputStructure aFunInput) {
        //per forzare il collegamento iniziale del telbetixLoocup in http
        checkProviderConnection();

        Document vXmlDoc = UIXmlUtilities.buildLoocupDocument(aFunInput);
        ResourceURI myUri = null;
        try {
            if (StringUtility.isEmpty(aFunInput.getCodiceOggetto2())) {
                UIResourceServiceException e = new UIResourceServiceException(aFunInput);
                e.setMessage(LangManager.getMsgDef("MSG.0687", "Errore: non è stata specificata la risorsa"));
                throw e;
            }

            List<String> vElencoFileOrigine = new LinkedList<String>();
            // Sources are split on semicolons only when one appears after the first character.
            // a.txt;b.txt gives two entries, and so does a.txt;b.txt; because split drops trailing
            // empties. ;a.txt stays a single entry with the semicolon kept.
            if (StringUtility.isNotEmpty(aFunInput.getCodiceOggetto1()) && aFunInput.getCodiceOggetto1().indexOf(';') > 0) {
                String[] fileList = aFunInput.getCodiceOggetto1().split("[;]");
                for (int i = 0; i < fileList.length; i++) {
                    vElencoFileOrigine.add(fileList[i]);
                }
            } else if (StringUtility.isNotEmpty(aFunInput.getCodiceOggetto1())) {
                vElencoFileOrigine.add(aFunInput.getCodiceOggetto1());
            }

            // An empty code leaves the list empty and is rejected here.
            if (vElencoFileOrigine.size() == 0) {
                UIResourceServiceException e = new UIResourceServiceException(aFunInput);
                e.setMessage(LangManager.getMsgDef("MSG.0686", "Errore: Non è stato fornito il file da caricare"));
                throw e;
            }

            // More than one source into a J9 file destination is refused before any upload starts.
            if (vElencoFileOrigine.size() > 1 && "J9".equals(aFunInput.getTipoOggetto2())) {
                UIResourceServiceException e = new UIResourceServiceException(aFunInput);
                e.setMessage(LangManager.getMsgDef("MSG.0836", "Errore: impossibile eseguire un'upoload multiplo su un file. Specificare una cartella."));
                throw e;
            }

            myUri = UIResourceUtility.decodeFileUri(aFunInput.getCodiceOggetto2());
            if (myUri == null) {
                UIResourceServiceException e = new UIResourceServiceException(aFunInput);
                e.setMessage(LangManager.getMsgDef("MSG.0832", "Errore: La uri %0 non è valida", aFunInput.getTipoOggetto2() + aFunInput.getParametroOggetto2()));
                throw e;
            }

            ResourceConnector rc = getResourceConnector(myUri.getProvider());
            if (rc == null) {
                UIResourceServiceException e = new UIResourceServiceException(aFunInput);
                e.setMessage(LangManager.getMsgDef("MSG.0684", "Errore: Non è stato possibile recuperare il gestore delle risorse per l'oggetto %0", aFunInput.getTipoOggetto1() + aFunInput.getParametroOggetto1()));
                throw e;
            }
            Resource resource = new Resource(myUri);
            resource.setLeaf("J9".equals(aFunInput.getTipoOggetto2()));

            for (String vFileToPut : vElencoFileOrigine) {
                // A source that is itself a Telbetix URL is refused. The check runs per entry, so
                // earlier entries may already be uploaded when a later one fails.
                if (UIResourceUtility.isValidTelbetixUrl(vFileToPut)) {
                    UIResourceServiceException e = new UIResourceServiceException(aFunInput);
                    e.setMessage(LangManager.getMsgDef("MSG.0837", "Errore. Non è possibile caricare risorse remote, selezionare un file locale.", aFunInput.getTipoOggetto1() + aFunInput.getParametroOggetto1()));
                    throw e;
                }
                // The same URI object goes to every call; uploadResource extends its path for
                // folders and restores it afterwards.
                File sourceFile = FileUtility.getFile(vFileToPut);
                uploadResource(rc, sourceFile, myUri, vXmlDoc, "J9".equals(aFunInput.getTipoOggetto2()), aFunInput);
            }

            StringBuilder m = new StringBuilder();
            // One Messaggio is added per uploaded file. With two or more, their texts are joined
            // into the detail text, separated by <br> and a newline. The Messaggi element is then
            // detached and a single summary carrying the count is added; with only one message, it
            // stays as it is.
            List vMsgList = UIXmlUtilities.getMessaggi(vXmlDoc).elements("Messaggio");
            if (vMsgList.size() > 1) {
                //I don't want show 20 messages, so if there are more than 1 I will show one summary and details
                for (int i = 0; i < vMsgList.size(); i++) {
                    Element vMsg = (Element)vMsgList.get(i);
                    m.append(vMsg.attributeValue("Testo")).append("<br>\n");
                }
                vXmlDoc.getRootElement().element("Messaggi").detach();
                UIXmlUtilities.addMessage(vXmlDoc, LangManager.getMsgDef("MSG.XXXX", "Upload compleato! Caricati %0 file. F22 per i dettagli.", "" + vMsgList.size()), m.toString(),
                        90, UIMessageObject.TYPE.INFORMATION);
            }

        } catch (UIResourceServiceException e) {
            UIXmlUtilities.addMessage(vXmlDoc, e.getMessage(), e.getFun(), e, 90, UIMessageObject.TYPE.INFORMATION);
            LogManager.error(LogManager.LOGGER.ERR, e.getMessage(), e);
        } catch (RuntimeException e) {
            // PUT, NEW, DEL and REN pass true, so a ResourceException is always reported at level
            // 90 whatever its own level.
            UIResourceServiceManager.this.manageRuntimeException(e, vXmlDoc, aFunInput, myUri, true);
        } catch (Exception e) {
            UIXmlUtilities.addMessage(vXmlDoc, e.getMessage(), aFunInput, e, 90, UIMessageObject.TYPE.INFORMATION);
            LogManager.error(LogManager.LOGGER.ERR, e.getMessage(), e);
        }
        try {
            return UIXmlUtilities.writeToStringFromDocument(vXmlDoc);
        } catch (IOException e) {
            LogManager.error(e);
            return null;
        }
    }

    /**
     * Uploads one local file, or recursively a folder tree, into the remote location in myUri. For
     * a folder it appends the folder name and a separator to myUri's path, uploads each child with
     * isLeaf false so it lands inside that remote folder, then restores the old path. With / as
     * separator, path /docs and folder img give /docs/img/ during the recursion. The URI object is
     * shared with the caller and the recursion, which is why the path is restored both after the
     * loop and before the error throw.
     */
    private void uploadResource(ResourceConnector rc, File sourceFile, ResourceURI myUri, Document aXmlDoc, boolean isLeaf, UIFunInputStructure aFunInput) throws UIResourceServiceException {
        boolean overwrite = false;
        if (sourceFile.isDirectory()) {
            String name = sourceFile.getName();
            String path = myUri.getPath();
            myUri.setPath(path + File.separator + name + File.separator);
            File[] fl = sourceFile.listFiles();
            // listFiles returns null when the folder cannot be read; the path is restored before
            // the error leaves.
            if (fl == null) {
                myUri.setPath(path);
                UIResourceServiceException e = new UIResourceServiceException(aFunInput);
                e.setMessage(LangManager.getMsgDef("MSG.0839", "Errore. Impossibile uplodare il file %0", sourceFile.getName()));
                throw e;
            }
            for (int i = 0; i < fl.length; i++) {
                uploadResource(rc, fl[i], myUri, aXmlDoc, false, aFunInput);
            }
            myUri.setPath(path);
        } else {
            Resource resource = new Resource(myUri);
            resource.setLeaf(isLeaf);
            UIFunInputStructure vFunInput = new UIFunInputStructure(aFunInput);
            // An empty OVERWRITE parameter or ASK means the destination is probed first. Any other
            // value skips the probe and uploads directly.
            String vOverwriteMode = aFunInput.getParamValue("OVERWRITE");
            if (StringUtility.isEmpty(vOverwriteMode) || "ASK".equalsIgnoreCase(vOverwriteMode)) {
                overwrite = false;
                Properties aParams = null;
                // The probe URI copies provider, server and path. For a file destination the path
                // is the file itself; for a folder it is the folder path plus separator plus the
                // source name, so /docs and a.pdf give /docs/a.pdf with / as separator. The probe
                // is called with null parameters.
                ResourceURI aUri = new ResourceURI();
                aUri.setPath(myUri.getPath());
                aUri.setProvider(myUri.getProvider());
                aUri.setServer(myUri.getServer());
                if (isLeaf) {
                    aUri.setPath(myUri.getPath());
                } else {
                    aUri.setPath(myUri.getPath() + File.separator + sourceFile.getName());
                }
                // Any exception from the probe is swallowed, and the upload goes ahead as if the
                // target did not exist.
                try {
                    if (rc.existResource(aUri, aParams)) {
                        // An existing target prompts the user. A refusal returns without uploading
                        // and without any message. An acceptance marks the request copy with
                        // OVERWRITE=YES so that the connector receives it in the parameters.
                        overwrite = askOverwrite(sourceFile);
                        if (!overwrite) {
                            return;
                        } else {
                            vFunInput.setParamValue("OVERWRITE", "YES");
                        }
                    }
                } catch (Exception e) {//non faccio nulla
                }
            }
            // Parameters come from the copy, so an OVERWRITE=YES set above reaches the connector
            // without altering the caller's request, which other files share.
            Properties p = creaParametri(vFunInput);

            // DESTYPE is a plain String key beside the PARAM keys; it records whether the
            // destination is a file or a folder.
            p.put("DESTYPE", isLeaf ? "FILE" : "DIR");

            resource.setData(sourceFile);

            // getData is checked after setData; when it comes back null, the upload is reported as
            // failed, naming the source.
            if (resource.getData() == null) {
                //errore impossibile leggere la risorsa da caricare
                UIResourceServiceException e = new UIResourceServiceException(aFunInput);
                e.setMessage(LangManager.getMsgDef("MSG.0839", "Errore. Impossibile uplodare il file %0", sourceFile.getName()));
                throw e;
            } else {
                String vEsito = rc.putResource(resource, p);
                String vTipo = "J9";
                String vParametro = "FIL";
                String vCodice = resource.getUri().toString();
                String vTesto = "";
                // Each upload adds a J9 FIL object whose code is the destination URI text. For a
                // folder destination that is the folder, not the uploaded file.
                UIXmlUtilities.addOggetto(aXmlDoc.getRootElement(), vTipo, vParametro, vCodice, vTesto);

                vEsito = LangManager.getMsgDef("MSG.0838", "Caricato file %0 su server remoto.", sourceFile.getName());
                UIXmlUtilities.addMessage(aXmlDoc, vEsito, aFunInput, null, 90, UIMessageObject.TYPE.INFORMATION);

                //eliminare dalla cache telbetixRes la risorsa caricata
                //(se la destinazione è una cartella remota, la risorsa dentro la cartella)
                String vRemoteResourceUri = vCodice;
                // Cache entries are keyed by the file's own URI, so for a remote-folder
                // destination the file name is appended, adding a separator first when missing.
                // For example, a code ending in /docs becomes one ending in /docs/a.pdf.
                if (TelbetixUtility.isRemoteFolder(aFunInput.getTipoOggetto2(), aFunInput.getParametroOggetto2())) {
                    if (!vRemoteResourceUri.endsWith(File.separator)) {
                        vRemoteResourceUri = vRemoteResourceUri + File.separator;
                    }
                    vRemoteResourceUri = vRemoteResourceUri + sourceFile.getName();
                }
                UICacheUtility.getInstance().delObject(vTipo, vParametro, vRemoteResourceUri, UICacheUtility.TYPE.RESOURCE_HTTP);
                // The cache is cleared a second time with the upper-cased extension as parameter.
                // An extension requires pos > 0 and at least one character after the dot:
                // report.final.pdf gives PDF, while .profile and notes. give null, and null is
                // then passed as the parameter.
                int pos = sourceFile.getName().lastIndexOf('.');
                String vExtension = null;
                if (pos > 0 && pos + 1 < sourceFile.getName().length()) {
                    vExtension = sourceFile.getName().substring(pos + 1);
                    if (vExtension != null) {
                        vExtension = vExtension.toUpperCase();
                    }
                }
                UICacheUtility.getInstance().delObject(vTipo, vExtension, vRemoteResourceUri, UICacheUtility.TYPE.RESOURCE_HTTP);
            }
        }
    }

    /**
     * Shows a confirm dialog with the options Si/No/Annulla; true only when Si is chosen.
     */
    private boolean askOverwrite(File sourceFile) {
        // Builds a standalone UITelbeTix document holding one confirm message with three options
        // and hands it to UIXmlProvider.readXml; the reply is compared with the first option's
        // function. That function is the serialized request for this service with an empty method,
        // while the other two options use their key codes *F03 and *F12. Only a reply equal to the
        // first option's function gives true; any other reply, including null, gives false.
        boolean overwrite = false;
        Document vDoc = UIXmlUtilities.buildDocumentFromXmlString("<UITelbeTix/>");
        UIXmlUtilities.addMessage(vDoc, LangManager.getMsgDef("MSG.0949", "Il file %0  esiste già: vuoi sovrascrivere?", sourceFile.getName()), "", 80,
                UIMessageObject.TYPE.CONFIRM);
        UIFunInputStructure vFunInput = new UIFunInputStructure();
        vFunInput.setCompServFunMetodo("INT", "JA_00_55", "");
        // Labels for the first two options come from decodeObject on V2 SI/NO with codes 1 and
        // blank; the third comes from MSG.0001.
        final String DOMANDA_1 = TelbetixUtility.decodeObject(MainGuiFrame.getCodiceConnessione(), "V2", "SI/NO", "1");
        final String DOMANDA_2 = TelbetixUtility.decodeObject(MainGuiFrame.getCodiceConnessione(), "V2", "SI/NO", " ");
        final String DOMANDA_3 = LangManager.getMessage("MSG.0001");
        final String DOMANDA_1_EXEC = "*ENTER";
        final String DOMANDA_2_EXEC = "*F03";
        final String DOMANDA_3_EXEC = "*F12";
        LoocupMessageOption vOpt1 = new LoocupMessageOption(DOMANDA_1_EXEC, DOMANDA_1, vFunInput.toString());
        LoocupMessageOption vOpt2 = new LoocupMessageOption(DOMANDA_2_EXEC, DOMANDA_2, DOMANDA_2_EXEC);
        LoocupMessageOption vOpt3 = new LoocupMessageOption(DOMANDA_3_EXEC, DOMANDA_3, DOMANDA_3_EXEC);
        // Options are attached under the single Messaggio added above, which selectSingleNode
        // finds anywhere in the document.
        Element vOptions = ((Element) vDoc.selectSingleNode("//Messaggio")).addElement("Opzioni");
        vOptions.add(vOpt1.getOptionAsXml());
        vOptions.add(vOpt2.getOptionAsXml());
        vOptions.add(vOpt3.getOptionAsXml());
        String vResponse = UIXmlProvider.readXml(null, vDoc);
        if (vOpt1.getFunzione().equals(vResponse)) {
            overwrite = true;
        }
        return overwrite;
    }

    /**
     * Handles NEW by creating a remote folder. Object 1's code is either a complete Telbetix URL,
     * used on its own, or a folder name appended with a separator to the folder URL in object 2's
     * code. With / as separator, a parent URL ending in /docs and the name img give a URL ending
     * in /docs/img. The connector's outcome text becomes the message shown, and the new folder is
     * returned as a J8 DIR object.
     */
    @FunzioneMetodo(name = "NEW")
    public String manageNew(UIFunInputStructure aFunInput) {
        //per forzare il collegamento iniziale del telbetixLoocup in http
        checkProviderConnection();

        Document vXmlDoc = UIXmlUtilities.buildLoocupDocument(aFunInput);
        String fun = aFunInput.getMetodo();
        ResourceURI myUri = null;
        try {
            // This check fails only when both codes are empty. The finer checks below run only
            // when code 1 is not a full URL.
            if (StringUtility.isEmpty(aFunInput.getCodiceOggetto1()) && StringUtility.isEmpty(aFunInput.getCodiceOggetto2())) {
                UIResourceServiceException e = new UIResourceServiceException(aFunInput);
                e.setMessage(LangManager.getMsgDef("MSG.0840", "Errore: manca il nome della cartella da caricare o il path completo"));
                throw e;
            } else {
            	if (UIResourceUtility.isValidTelbetixUrl(aFunInput.getCodiceOggetto1()))
            		myUri = UIResourceUtility.decodeFileUri(aFunInput.getCodiceOggetto1());
            	else
            	{
                    if (StringUtility.isEmpty(aFunInput.getCodiceOggetto1())) {
                        UIResourceServiceException e = new UIResourceServiceException(aFunInput);
                        e.setMessage(LangManager.getMsgDef("MSG.0841", "Errore: Non è stato fornito il nome della cartella da caricare"));
                        throw e;
                    }
                    
                    if (StringUtility.isEmpty(aFunInput.getCodiceOggetto2())) {
                        UIResourceServiceException e = new UIResourceServiceException(aFunInput);
                        e.setMessage(LangManager.getMsgDef("MSG.0842", "Errore: non è stata specificata la cartella remota"));
                        throw e;
                    }

            		//costruisco il percorso completo
                    myUri = UIResourceUtility.decodeFileUri(aFunInput.getCodiceOggetto2()+File.separator+aFunInput.getCodiceOggetto1());
            	}
            }
            if (myUri == null) {
                UIResourceServiceException e = new UIResourceServiceException(aFunInput);
                e.setMessage(LangManager.getMsgDef("MSG.0832", "Errore: La uri %0 non è valida", aFunInput.getTipoOggetto2() + aFunInput.getParametroOggetto2()));
                throw e;
            }

            ResourceConnector rc = getResourceConnector(myUri.getProvider());
            if (rc == null) {
                UIResourceServiceException e = new UIResourceServiceException(aFunInput);
                e.setMessage(LangManager.getMsgDef("MSG.0684", "Errore: Non è stato possibile recuperare il gestore delle risorse per l'oggetto %0", aFunInput.getCodiceOggetto2()));
                throw e;
            }
            Properties p = creaParametri(aFunInput);

            // The text returned by newRemoteFolder is shown unchanged as an information message at
            // level 90.
            String vEsito = rc.newRemoteFolder(myUri, p);

            String vTipo = "J8";
            String vParametro = "DIR";
            String vCodice = myUri.toString();
            String vTesto = "";

            // After the object is added, the J8 DIR entry for the same URI is removed from the
            // resource cache.
            UIXmlUtilities.addOggetto(vXmlDoc.getRootElement(), vTipo, vParametro, vCodice, vTesto);
            UIXmlUtilities.addMessage(vXmlDoc, vEsito, aFunInput, null, 90, UIMessageObject.TYPE.INFORMATION);
            //eliminare dalla cache telbetixRes
            UICacheUtility.getInstance().delObject(vTipo, vParametro, vCodice, UICacheUtility.TYPE.RESOURCE_HTTP);
        } catch (UIResourceServiceException e) {
            UIXmlUtilities.addMessage(vXmlDoc, e.getMessage(), e.getFun(), e, 90, UIMessageObject.TYPE.INFORMATION);
            LogManager.error(LogManager.LOGGER.ERR, e.getMessage(), e);
        } catch (RuntimeException e) {
            UIResourceServiceManager.this.manageRuntimeException(e, vXmlDoc, aFunInput, myUri, true);
        } catch (Exception e) {
            UIXmlUtilities.addMessage(vXmlDoc, e.getMessage(), aFunInput, e, 90, UIMessageObject.TYPE.INFORMATION);
            LogManager.error(LogManager.LOGGER.ERR, e.getMessage(), e);
        }
        try {
            return UIXmlUtilities.writeToStringFromDocument(vXmlDoc);
        } catch (IOException e) {
            LogManager.error(e);
            return null;
        }
    }

    /**
     * Handles CHK by reporting whether the resource in object 1 exists. The answer is an Esito
     * element with Stato OK or ERRORE, the schema variables ESIV (1 or 0), ESIC and ESID, and an
     * object describing the resource. Object 1's parameter chooses between the folder form (DIR,
     * any case) and the file form. It must be non-null, since equalsIgnoreCase is called on it.
     */
    @FunzioneMetodo(name = "CHK")
    public String manageCheck(UIFunInputStructure aFunInput) {
        //per forzare il collegamento iniziale del telbetixLoocup in http
        checkProviderConnection();

        Document vXmlDoc = UIXmlUtilities.buildLoocupDocument(aFunInput);
        String fun = aFunInput.getMetodo();
        ResourceURI myUri = null;
        try {
            if (StringUtility.isEmpty(aFunInput.getCodiceOggetto1())) {
                UIResourceServiceException e = new UIResourceServiceException(aFunInput);
                e.setMessage(LangManager.getMsgDef("MSG.0682", "Errore: l'oggetto 1 non è definito!"));
                throw e;
            }

            myUri = UIResourceUtility.decodeFileUri(aFunInput.getCodiceOggetto1());
            if (myUri == null) {
                UIResourceServiceException e = new UIResourceServiceException(aFunInput);
                e.setMessage(LangManager.getMsgDef("MSG.0832", "Errore: La uri %0 non è valida", aFunInput.getTipoOggetto1() + aFunInput.getParametroOggetto1()));
                throw e;
            }

            ResourceConnector rc = getResourceConnector(myUri.getProvider());
            if (rc == null) {
                UIResourceServiceException e = new UIResourceServiceException(aFunInput);
                e.setMessage(LangManager.getMsgDef("MSG.0683", "Errore: Non è stato possibile recuperare il gestore delle risorse di tipo %0", myUri.getProvider()));
                throw e;
            }

            // The connector's answer is unboxed where the if below tests it.
            Boolean existResource = false;
            existResource = rc.existResource(myUri, creaParametri(aFunInput));

            //vengono riportati direttamente gli oggetti con il prefisso e il server dell'uri originale
            String aPar = aFunInput.getParametroOggetto1();

            if (existResource) {
                //file o directory esistente: ritorna
                vXmlDoc.getRootElement().addElement("Messaggi").addElement("Esito").addAttribute("Stato", "OK");

                UIXmlUtilities.addSchVar(vXmlDoc, "ESIV", "1");
                UIXmlUtilities.addSchVar(vXmlDoc, "ESIC", "R000G204B000");
                // Existing resources are echoed as J8 DIR or J9 FIL objects with the original
                // code, so the caller gets back the prefix and server it sent.
                if (aPar.equalsIgnoreCase("DIR")) {
                    UIXmlUtilities.addOggetto(vXmlDoc.getRootElement(), "J8", "DIR", aFunInput.getCodiceOggetto1(), UIXmlUtilities.encodeString(LangManager.getMessage("MSG.0385", aFunInput.getCodiceOggetto1())));
                    UIXmlUtilities.addSchVar(vXmlDoc, "ESID", LangManager.getMessage("MSG.0385", ""));
                } else {
                    UIXmlUtilities.addOggetto(vXmlDoc.getRootElement(), "J9", "FIL", aFunInput.getCodiceOggetto1(), UIXmlUtilities.encodeString(LangManager.getMessage("MSG.0386", aFunInput.getCodiceOggetto1())));
                    UIXmlUtilities.addSchVar(vXmlDoc, "ESID", LangManager.getMessage("MSG.0386", ""));
                }
            } else {
                //file o directory non esistente
                vXmlDoc.getRootElement().addElement("Messaggi").addElement("Esito").addAttribute("Stato", "ERRORE");
                UIXmlUtilities.addSchVar(vXmlDoc, "ESIV", "0");
                UIXmlUtilities.addSchVar(vXmlDoc, "ESIC", "R255G000B000");
                // A missing folder gets an object whose Exec calls NEW through the FBK component
                // on the same code. A missing file gets an object with no Exec, only text built
                // from the URI path.
                if (aPar.equalsIgnoreCase("DIR")) {
                    //proponi di crearla la direttoria
                    vXmlDoc.getRootElement().addElement("Oggetto").addAttribute("Tipo", "J8").addAttribute("Parametro", "DIR").addAttribute("Codice", aFunInput.getCodiceOggetto1())
                            .addAttribute("Testo", LangManager.getMessage("MSG.0387", myUri.getPath())).addAttribute("Exec", "F(FBK;JA_00_55;NEW) 1(J8;DIR;" + aFunInput.getCodiceOggetto1() + ") NOTIFY(*SUB)");
                    UIXmlUtilities.addSchVar(vXmlDoc, "ESID", LangManager.getMessage("MSG.0388"));
                } else {
                    //chiedi upload file
                    vXmlDoc.getRootElement().addElement("Oggetto").addAttribute("Tipo", "J9").addAttribute("Parametro", "FIL").addAttribute("Codice", aFunInput.getCodiceOggetto1())
                            .addAttribute("Testo", LangManager.getMessage("MSG.0389", myUri.getPath()));
                    UIXmlUtilities.addSchVar(vXmlDoc, "ESID", LangManager.getMessage("MSG.0390"));
                }
            }

        } catch (UIResourceServiceException e) {
            UIXmlUtilities.addMessage(vXmlDoc, e.getMessage(), e.getFun(), e, 90, UIMessageObject.TYPE.INFORMATION);
            LogManager.error(LogManager.LOGGER.ERR, e.getMessage(), e);
        } catch (RuntimeException e) {
            UIResourceServiceManager.this.manageRuntimeException(e, vXmlDoc, aFunInput, myUri);
        } catch (Exception e) {
            UIXmlUtilities.addMessage(vXmlDoc, e.getMessage(), aFunInput, e, 90, UIMessageObject.TYPE.INFORMATION);
            LogManager.error(LogManager.LOGGER.ERR, e.getMessage(), e);
        }
        try {
            return UIXmlUtilities.writeToStringFromDocument(vXmlDoc);
        } catch (IOException e) {
            LogManager.error(e);
            return null;
        }
    }

    @FunzioneMetodo(name = "DEL")
    public String manageDelete(UIFunInputStructure aFunInput) {
        //per forzare il collegamento iniziale del telbetixLoocup in http
        checkProviderConnection();

        // Handles DEL by asking the connector to delete object 1's resource. The listener entry
        // for the URI is removed whatever the result, while the cached copy under object 1 is
        // dropped only when deletion succeeded. A false result gives Stato ERRORE with no message
        // text.
        Document vXmlDoc = UIXmlUtilities.buildLoocupDocument(aFunInput);
        String fun = aFunInput.getMetodo();
        ResourceURI myUri = null;
        try {
            if (StringUtility.isEmpty(aFunInput.getCodiceOggetto1())) {
                UIResourceServiceException e = new UIResourceServiceException(aFunInput);
                e.setMessage(LangManager.getMsgDef("MSG.0682", "Errore: l'oggetto 1 non è definito!"));
                throw e;
            }

            myUri = UIResourceUtility.decodeFileUri(aFunInput.getCodiceOggetto1());
            if (myUri == null) {
                UIResourceServiceException e = new UIResourceServiceException(aFunInput);
                e.setMessage(LangManager.getMsgDef("MSG.0832", "Errore: La uri %0 non è valida", aFunInput.getTipoOggetto1() + aFunInput.getParametroOggetto1()));
                throw e;
            }

            ResourceConnector rc = getResourceConnector(myUri.getProvider());
            if (rc == null) {
                UIResourceServiceException e = new UIResourceServiceException(aFunInput);
                e.setMessage(LangManager.getMsgDef("MSG.0683", "Errore: Non è stato possibile recuperare il gestore delle risorse di tipo %0", myUri.getProvider()));
                throw e;
            }

            Boolean deleteResource = false;

            deleteResource = rc.deleteResource(myUri, creaParametri(aFunInput));
            //remove from cache and listener
            UIResourceListener.getInstance().remove(myUri);
            String aPar = aFunInput.getParametroOggetto1();

            if (deleteResource) {
                //risorsa eliminata
                vXmlDoc.getRootElement().addElement("Messaggi").addElement("Esito").addAttribute("Stato", "OK");
                //eliminare la risorsa dalla cache
                UICacheUtility.getInstance().delObject(aFunInput.getOggetto(1), UICacheUtility.TYPE.RESOURCE_HTTP);
            } else {
                //risorsa non eliminata
                vXmlDoc.getRootElement().addElement("Messaggi").addElement("Esito").addAttribute("Stato", "ERRORE");
            }
        } catch (UIResourceServiceException e) {
            UIXmlUtilities.addMessage(vXmlDoc, e.getMessage(), e.getFun(), e, 90, UIMessageObject.TYPE.INFORMATION);
            LogManager.error(LogManager.LOGGER.ERR, e.getMessage(), e);
        } catch (RuntimeException e) {
            UIResourceServiceManager.this.manageRuntimeException(e, vXmlDoc, aFunInput, myUri, true);
        } catch (Exception e) {
            UIXmlUtilities.addMessage(vXmlDoc, e.getMessage(), aFunInput, e, 90, UIMessageObject.TYPE.INFORMATION);
            LogManager.error(LogManager.LOGGER.ERR, e.getMessage(), e);
        }
        try {
            return UIXmlUtilities.writeToStringFromDocument(vXmlDoc);
        } catch (IOException e) {
            LogManager.error(e);
            return null;
        }
    }
    
    /**
     * Rename
     * @param aFunInput
     * @return
     */
    @FunzioneMetodo(name = "REN")
    public String manageRename(UIFunInputStructure aFunInput) {
        //per forzare il collegamento iniziale del telbetixLoocup in http
        checkProviderConnection();

        // Handles REN: object 1's code is the resource and object 2's code is the new name. Only
        // myUri and the parameters reach the connector, so the new name travels as K2 in the
        // Properties. A non-null returned string counts as success. As with DEL, the listener
        // entry is removed in any case and the old cache entry only on success.
        Document vXmlDoc = UIXmlUtilities.buildLoocupDocument(aFunInput);
        String fun = aFunInput.getMetodo();
        ResourceURI myUri = null;
        try {
            // Both codes empty get their own message before the two single checks.
            if (StringUtility.isEmpty(aFunInput.getCodiceOggetto1()) && StringUtility.isEmpty(aFunInput.getCodiceOggetto2())) {
                UIResourceServiceException e = new UIResourceServiceException(aFunInput);
                e.setMessage(LangManager.getMsgDef("MSG.0950", "Errore: non posso ridenominare. La risorsa di origine e il nuovo nome non sono specificati!"));
                throw e;
            }

            if (StringUtility.isEmpty(aFunInput.getCodiceOggetto1())) {
                UIResourceServiceException e = new UIResourceServiceException(aFunInput);
                e.setMessage(LangManager.getMsgDef("MSG.0868", "Errore: non e' stata specificata la risorsa (codice 1 vuoto)!"));
                throw e;
            }
            
            if (StringUtility.isEmpty(aFunInput.getCodiceOggetto2())) {
                UIResourceServiceException e = new UIResourceServiceException(aFunInput);
                e.setMessage(LangManager.getMsgDef("MSG.0869", "Errore: non e' stato indicato il nuovo nome (codice 2 vuoto)!"));
                throw e;
            }

            myUri = UIResourceUtility.decodeFileUri(aFunInput.getCodiceOggetto1());
            if (myUri == null) {
                UIResourceServiceException e = new UIResourceServiceException(aFunInput);
                e.setMessage(LangManager.getMsgDef("MSG.0832", "Errore: La uri %0 non è valida", aFunInput.getTipoOggetto1() + aFunInput.getParametroOggetto1()));
                throw e;
            }

            ResourceConnector rc = getResourceConnector(myUri.getProvider());
            if (rc == null) {
                UIResourceServiceException e = new UIResourceServiceException(aFunInput);
                e.setMessage(LangManager.getMsgDef("MSG.0683", "Errore: Non è stato possibile recuperare il gestore delle risorse di tipo %0", myUri.getProvider()));
                throw e;
            }

            String renameResource = rc.renameResource(myUri, creaParametri(aFunInput));
            //remove from cache and listener
            UIResourceListener.getInstance().remove(myUri);
            
            String aPar = aFunInput.getParametroOggetto1();

            if (renameResource != null) {
                //risorsa rinominata
                vXmlDoc.getRootElement().addElement("Messaggi").addElement("Esito").addAttribute("Stato", "OK");
                //eliminare la vecchia risorsa dalla cache
                UICacheUtility.getInstance().delObject(aFunInput.getOggetto(1), UICacheUtility.TYPE.RESOURCE_HTTP);
            } else {
                //risorsa non rinominata
                vXmlDoc.getRootElement().addElement("Messaggi").addElement("Esito").addAttribute("Stato", "ERRORE");
            }
        } catch (UIResourceServiceException e) {
            UIXmlUtilities.addMessage(vXmlDoc, e.getMessage(), e.getFun(), e, 90, UIMessageObject.TYPE.INFORMATION);
            LogManager.error(LogManager.LOGGER.ERR, e.getMessage(), e);
        } catch (RuntimeException e) {
            UIResourceServiceManager.this.manageRuntimeException(e, vXmlDoc, aFunInput, myUri, true);
        } catch (Exception e) {
            UIXmlUtilities.addMessage(vXmlDoc, e.getMessage(), aFunInput, e, 90, UIMessageObject.TYPE.INFORMATION);
            LogManager.error(LogManager.LOGGER.ERR, e.getMessage(), e);
        }
        try {
            return UIXmlUtilities.writeToStringFromDocument(vXmlDoc);
        } catch (IOException e) {
            LogManager.error(e);
            return null;
        }
    }

    /**
     * Connectors are looked up by the provider name from the decoded URI. Every caller treats a
     * null result as an unsupported provider and raises its own message.
     */
    private ResourceConnector getResourceConnector(String providerName) {
        return UIResourceConnectorProvider.getInstance().getResourceConnector(providerName);
    }

    /**
     * Overload used by LST, GET, CHK, OAV and manageAut. Passing false lets the exception's own
     * level decide how prominently it is shown.
     */
    private void manageRuntimeException(RuntimeException e, Document aXmlDoc, UIFunInputStructure aFunInput, ResourceURI uri) {
        manageRuntimeException(e, aXmlDoc, aFunInput, uri, false);
    }

    /**
     * Turns a runtime failure into one message in aXmlDoc and one log entry. It first derives
     * readable text from the exception chain. It then picks a message level from the exception's
     * class and level, from whether errors must always show, and for GRAVE_ONETIME from whether
     * the same error was already shown.
     */
    private void manageRuntimeException(RuntimeException e, Document aXmlDoc, UIFunInputStructure aFunInput, ResourceURI uri, boolean aShowErrorEver) {
        Throwable t = e.getCause();
        String message = null;
        String orginalMessage = null;
        Boolean isConnectException = false;
        // Only the direct cause is tested. A ConnectException or UnknownHostException yields the
        // unreachable-server message naming uri's server, so uri must be non-null on this path.
        if (t instanceof ConnectException || t instanceof UnknownHostException) {
            message = LangManager.getMsgDef("MSG.0862", "Non è possibile operare su file/cartelle del server %0, in quanto non raggiungibile.", uri.getServer());
            isConnectException = true;
        } else {
            // Walks the chain and keeps the message of the last throwable that still has a cause.
            // If e is caused by A, which is caused by B, A's message is used. If e's cause has no
            // cause, or e has no cause at all, message stays null and e's own message is used.
            while (t != null && t.getCause() != null) {
                message = t.getMessage();
                t = t.getCause();
            }
            if (message == null) {
                message = e.getMessage();
            }
            orginalMessage = message;
            if (message != null) {
                // Line breaks are removed first because . does not match them by default; a match
                // keeps the text inside Reason:<pre>...</pre> after an HTTP ERROR code. HTTP ERROR
                // 500 x Reason:<pre> Disk full</pre></body> gives Disk full. Without a match,
                // message keeps its original line breaks.
                String mm = StringUtility.replace(StringUtility.replace(message, "\r", ""), "\n", "");
                Pattern p = Pattern.compile("(.*?HTTP ERROR [0-9]{3})(.*?)(Reason:<pre>[ ]*)(.*?)(</pre>.*)");
                Matcher m = p.matcher(mm);
                if (m.find()) {
                    String g0 = m.group(1);
                    String g1 = m.group(2);
                    String g2 = m.group(3);
                    message = m.group(4);
                }
            }

            if (message != null) {
                // Text between <h2> and </h2> is kept only when <h2> is not at the very start,
                // since both indexOf results must be greater than 0.
                if (message.indexOf("<h2>") > 0 && message.indexOf("</h2>") > 0) {
                    message = message.substring(message.indexOf("<h2>") + 4, message.indexOf("</h2>"));
                }
            }
            if (message != null) {
                // A remaining HTTP ERROR prefix with its three-digit code is dropped and the rest
                // is kept. Error HTTP ERROR 404 Not Found gives Not Found preceded by a space.
                Pattern p = Pattern.compile("(.*?HTTP ERROR [0-9]{3})(.*)");
                Matcher m = p.matcher(message);
                if (m.find()) {
                    message = m.group(2);
                }
            }
            // Exception text is shortened when Exception: is preceded by at least one character:
            // everything up to it is replaced by the MSG.0002 text and a dot. java.io.IOException:
            // denied becomes that text, a dot, a space and denied, because the 10 skipped
            // characters cover Exception: but not the space after it.
            if (message != null && message.indexOf("Exception: ") > 0) {
                message = LangManager.getMessage("MSG.0002") + "." + message.substring(message.indexOf("Exception:") + 10);
            }
        }
        if (e instanceof ResourceException) {
            int messageLevel = 20;
            // aShowErrorEver or a GRAVE level always shows the error at level 90 with an error
            // log. Otherwise GRAVE_ONETIME shows at 90 only the first time, MEDIUM at 30 with a
            // warning log, and any other level at 20 with a debug log.
            if (!aShowErrorEver && ((ResourceException)e).getExceptionLevel() != ResourceException.LEVEL.GRAVE) {
                if (((ResourceException)e).getExceptionLevel() == ResourceException.LEVEL.GRAVE_ONETIME) {
                    // A GRAVE_ONETIME error is remembered in the ERR_MSG cache under a J1 MSG_EXC
                    // object. The key is the request text, or the server for connection failures,
                    // so all requests to one unreachable server share a single shown error. For
                    // example, the first failing LST against a server that is down shows at 90,
                    // and later ones against the same server show at 20.
                    String key = aFunInput.toString();
                    if (isConnectException)
                        key = uri.getServer();
                    Oggetto oggetto = new Oggetto("J1", "MSG_EXC", key, "");
                    ResourceException ex = (ResourceException)UICacheUtility.getInstance().getObject(oggetto, UICacheUtility.TYPE.ERR_MSG);
                    if (ex == null) {
                        UICacheUtility.getInstance().putObject(oggetto, e, UICacheUtility.TYPE.ERR_MSG);
                        //fai vedere l'errore
                        messageLevel = 90;
                        LogManager.error(LogManager.LOGGER.ALL, e.getMessage(), e);
                    } else {
                        messageLevel = 20;
                        LogManager.debug(LogManager.LOGGER.ALL, e.getMessage(), e);
                    }
                } else if (((ResourceException)e).getExceptionLevel() == ResourceException.LEVEL.MEDIUM) {
                    messageLevel = 30;
                    LogManager.warn(LogManager.LOGGER.ALL, e.getMessage(), e);
                } else {
                    messageLevel = 20;
                    LogManager.debug(LogManager.LOGGER.ALL, e.getMessage(), e);
                }
            } else {
                messageLevel = 90;
                LogManager.error(LogManager.LOGGER.ALL, e.getMessage(), e);
            }
            UIXmlUtilities.addMessage(aXmlDoc, message, aFunInput, e, messageLevel, UIMessageObject.TYPE.INFORMATION);
        } else {
            // A runtime exception that is not a ResourceException is always shown at level 20 and
            // logged at debug, regardless of aShowErrorEver.
            UIXmlUtilities.addMessage(aXmlDoc, message, aFunInput, e, 20, UIMessageObject.TYPE.INFORMATION);
            LogManager.debug(LogManager.LOGGER.ALL, e.getMessage(), e);
        }
    }

    private String getMessage(RuntimeException e) {
        Throwable t = e.getCause();
        String message = null;
        while (t.getCause() != null) {
            message = t.getMessage();
            t = t.getCause();
        }
        if (message == null) {
            message = e.getMessage();
        }
        if (message != null) {
            if (message.indexOf("<h2>") > 0 && message.indexOf("</h2>") > 0) {
                message = message.substring(message.indexOf("<h2>") + 4, message.indexOf("</h2>"));
            }
        }
        if (message != null && message.indexOf("Exception: ") > 0) {
            message = LangManager.getMessage("MSG.0002") + "." + message.substring(message.indexOf("Exception:") + 10);
        }
        return message;
    }

    @FunzioneMetodo(name = "AUT")
    public void manageAut(UIFunInputStructure aFunInput) {
        // Once connection info is stored, the method returns at once and contacts nothing.
        if (iProviderConnInfo != null) {
            return;//solo uno per la sessione di telbetix
        }
        // A null request, as passed by direct callers, is replaced by the synthetic AUT request.
        if (aFunInput == null) {
            aFunInput = getProviderAuthFun();
        }

        Document vXmlDoc = UIXmlUtilities.buildLoocupDocument(aFunInput);
        ResourceURI uri = null;
        try {
            //la variabile J8_SERVER contiene il default per il loocup service
            String vProvider = aFunInput.getParamValue("PROVIDER");
            // The PROVIDER parameter wins; without it, the J8_SERVER variable supplies the
            // default. Variables inside either value are resolved before decoding.
            if (vProvider == null) {
                vProvider = UIVariableManager.getVarValue("J8_SERVER");
            }
            vProvider = UIVariableManager.resolveVariables(vProvider);

            uri = UIResourceUtility.decodeFileUri(vProvider);
            // The decoded URI must name a provider; otherwise there is no connector to
            // authenticate against.
            if (uri == null || StringUtility.isEmpty(uri.getProvider())) {
                UIResourceServiceException e = new UIResourceServiceException(aFunInput);
                e.setMessage(LangManager.getMsgDef("MSG.0844", "Errore: non è stato specificato il loocup service provider da testare"));
                throw e;
            }
            String vProviderName = uri.getProvider();

            ResourceConnector rc = getResourceConnector(vProviderName);
            if (rc == null) {
                UIResourceServiceException e = new UIResourceServiceException(aFunInput);
                e.setMessage(LangManager.getMsgDef("MSG.0951", "Errore: Non è stato possibile autenticare l'utente sul server remoto."));
                throw e;
            }
            Properties p = creaParametri(aFunInput);

            // The result of authenticateUser is wrapped in a ProviderConnInfo, whose connection
            // code and provider time are then logged.
            ProviderConnInfo vResult = new ProviderConnInfo(rc.authenticateUser(uri, p));

            LogManager.info(LogManager.LOGGER.ALL, "Autenticazione riuscita. Codice connessione= " + vResult.getCodConn() + " , providerTime= " + vResult.getProviderTime());

            // The result goes to the singleton through setProviderAuth, which also computes the
            // clock offset. From then on, checkProviderConnection on that instance no longer calls
            // this method.
            getInstance().setProviderAuth(vResult);
        } catch (UIResourceServiceException e) {
            // Failures are only logged. The method returns nothing, so a message that
            // manageRuntimeException adds stays in the local vXmlDoc and its log entry is the
            // lasting trace. Connection info stays null, so a later request retries.
            LogManager.error(LogManager.LOGGER.ERR, e.getMessage(), e);
        } catch (RuntimeException e) {
            UIResourceServiceManager.this.manageRuntimeException(e, vXmlDoc, aFunInput, uri);
        } catch (Exception e) {
            LogManager.error(LogManager.LOGGER.ERR, e.getMessage(), e);
        }
    }

    /**
     * Creates the shared instance on first use and returns that same instance afterwards.
     */
    public static UIResourceServiceManager getInstance() {
        if (iResourceServiceManager == null) {
            iResourceServiceManager = new UIResourceServiceManager();
        }
        return iResourceServiceManager;
    }

    /**
     * @param fun
     * @return
     */
    public String manageRequest(UIFunInputStructure fun) {
        // Annotated methods of this class are fetched on each call, and the first whose
        // FunzioneMetodo name equals the request's method exactly, case included, is invoked with
        // the request. LST runs manageList, while lst matches nothing and the method returns null.
        // A void handler such as manageAut makes invoke return null, so the cast gives null too.
        List<Method> methodList = UITelbetixAnnotationManager.getInstance().getAnnotatedMethodList(this.getClass(), FunzioneMetodo.class);
        for (Method m : methodList) {
            if (fun.getMetodo().equals(m.getAnnotation(FunzioneMetodo.class).name())) {
                try {
                    // Each reflection failure produces an error document at level 90 built from
                    // the request. InvocationTargetException wraps anything the handler itself
                    // throws.
                    return (String)m.invoke(this, fun);
                } catch (IllegalAccessException e) {
                    Document vXmlDoc = UIXmlUtilities.buildLoocupDocument(fun);
                    UIXmlUtilities.addMessage(vXmlDoc, e.getMessage(), fun, e, 90, UIMessageObject.TYPE.INFORMATION);
                    LogManager.error(LogManager.LOGGER.ERR, e.getMessage(), e);
                    try {
                        return UIXmlUtilities.writeToStringFromDocument(vXmlDoc);
                    } catch (IOException ex) {
                        LogManager.error(ex);
                        return null;
                    }
                } catch (IllegalArgumentException e) {
                    Document vXmlDoc = UIXmlUtilities.buildLoocupDocument(fun);
                    UIXmlUtilities.addMessage(vXmlDoc, e.getMessage(), fun, e, 90, UIMessageObject.TYPE.INFORMATION);
                    LogManager.error(LogManager.LOGGER.ERR, e.getMessage(), e);
                    try {
                        return UIXmlUtilities.writeToStringFromDocument(vXmlDoc);
                    } catch (IOException ex) {
                        LogManager.error(ex);
                        return null;
                    }
                } catch (InvocationTargetException e) {
                    Document vXmlDoc = UIXmlUtilities.buildLoocupDocument(fun);
                    UIXmlUtilities.addMessage(vXmlDoc, e.getMessage(), fun, e, 90, UIMessageObject.TYPE.INFORMATION);
                    LogManager.error(LogManager.LOGGER.ERR, e.getMessage(), e);
                    try {
                        return UIXmlUtilities.writeToStringFromDocument(vXmlDoc);
                    } catch (IOException ex) {
                        LogManager.error(ex);
                        return null;
                    }
                }
            }
        }
        return null;
    }

    /**
     * @param providerConnInfo
     */
    public void setProviderAuth(ProviderConnInfo providerConnInfo) {
        // Stores the info and records the provider clock offset as provider time minus local time,
        // in milliseconds. A provider time decoding to 1,000,500 and a local time of 1,000,000
        // give a delta of 500, a provider half a second ahead. Passing null clears the info, so
        // the next handler call authenticates again.
        iProviderConnInfo = providerConnInfo;
        if (iProviderConnInfo != null) {
            final long providerTime = UIResourceUtility.decodeTimestamp(iProviderConnInfo.getProviderTime());
            Date vProviderDate = new Date(providerTime);
            final long clientTime = GregorianCalendar.getInstance(Locale.ENGLISH).getTimeInMillis();
            Date vClientDate = new Date(clientTime);
            iProviderConnInfo.setDeltaTime(providerTime - clientTime);
        }
    }

    /**
     * Null until manageAut succeeds on this instance.
     */
    public ProviderConnInfo getProviderConnInfo() {
        return iProviderConnInfo;
    }

    /**
     * Add resource to listener
     *
     * @param f
     * @param aUri
     */
    public void addListener(File f, ResourceURI aUri) {
        // Registers a local file against a remote URI with the shared listener; DEL and REN remove
        // the URI's entry from that same listener.
        UIResourceListener.getInstance().add(f, aUri);
    }
}
