/*
 * Turns XML data returned for a function call into a JasperReports PDF, HTML, XLS or copied
 * .jrprint file, then reports the outcome to the GUI event's finished listeners. The constructor
 * gets the data document. It either reads the document, following *NEXT pages, or uses the one it
 * is given. Documents holding Sez are used as they are; other documents are wrapped in a REP
 * script that carries titles, setup and cover. work() then runs buildReport and
 * endModuleCommunication, either on the caller's thread or on a ReportGenerationThread.
 * buildReport relies on buildReportFiles to compile and fill a ReportTemplate, and on createFile
 * to export. The folder paths set by init() and the generation key are static, so every instance
 * shares them.
 */
package Telbetix.smeui.uireportmodule;

import Telbetix.smec_s.utility.FileOpener;
import Telbetix.smec_s.utility.FileUtility;
import Telbetix.smec_s.utility.LogManager;
import Telbetix.smec_s.utility.RuntimeStreamGobbler;
import Telbetix.smec_s.utility.StringUtility;
import Telbetix.smedg.Utility;
import Telbetix.smeui.uicommand.uimessage.UIMessageInfo;
import Telbetix.smeui.uicommand.uimessage.UIMessageObject;
import Telbetix.smeui.uicommon.uixmlservice.UIXmlProvider;
import Telbetix.smeui.uidatastructure.uigridxml.UIGridXmlObject;
import Telbetix.smeui.uiform.UIDocGenerator;
import Telbetix.smeui.uiform.UIGeneratorInterface;
import Telbetix.smeui.uimainmodule.MainApplication;
import Telbetix.smeui.uimainmodule.MainGuiFrame;
import Telbetix.smeui.uimainmodule.UIFunInputStructure;
import Telbetix.smeui.uimainmodule.events.FileProducerEvent;
import Telbetix.smeui.uimainmodule.events.GenericGuiEvent;
import Telbetix.smeui.uimainmodule.events.GuiEventFinishedListener;
import Telbetix.smeui.uimainmodule.events.ReportEvent;
import Telbetix.smeui.uimainmodule.events.XMLErrorEvent;
import Telbetix.smeui.uimainmodule.variables.UIVariableManager;
import Telbetix.smeui.uiparg30.UIG30Utility;
import Telbetix.smeui.uisetup.UISetupIntegrator;
import Telbetix.smeui.uiutilities.UIFunctionDecoder;
import Telbetix.smeui.uiutilities.UIXmlUtilities;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperExportManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.export.JRXlsExporter;
import net.sf.jasperreports.engine.export.JRXlsExporterParameter;
import net.sf.jasperreports.engine.util.JRLoader;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;

public class UIReportGenerator implements UIGeneratorInterface {
        
    /**
     * Filled only by init(), and only while still null: it becomes the bin/startup.bat path next
     * to the executable found in the Windows registry uninstall entries.
     */
    public static String IREPORT_EXEC_PATH = null;
        private ReportTemplate iReportTemplate = null;
	private Document iEXBXmlDocument = null;
        private Element iSetupElement = null;
	Document iXMLDocument = null;
	MainGuiFrame iMainFrame = null;	
	UIFunInputStructure iFunInputStructure = null;
        /**
         * Defaults used until init() finds REP.SRC, REP.TMP or REP.OUT. The temporary and output
         * defaults are computed once at class load from the session id, the environment
         * description and the user.
         */
        public static String REP_SRC_FOLDER = "./LOOCUP_XML/REP/";
        public static String REP_TMP_FOLDER = FileUtility.getLoocupTempFolderPath(MainGuiFrame.getSessionID(), "REP") + "/"+ MainGuiFrame.getDescAmbiente() +"/" + MainGuiFrame.getUser() + "/";
        public static String REP_OUT_FOLDER = "./LOOCUP_OUT/REP/"+ MainGuiFrame.getDescAmbiente() + "/"+ MainGuiFrame.getUser() + "/";
	
	UIReportViewerModule iModule = null;
	private File iOutputFile = null;
	public boolean iBatchMode = false;
        /**
         * True by default, so work() builds the report on the caller's thread unless
         * setSerialExecution(false) is called first.
         */
        private boolean iIsSerialExecution = true;
        GenericGuiEvent iEvent = null;
        /**
         * Set by buildReport only when the template asks to open the produced document and the
         * event is not part of a volume.
         */
        boolean iOpenProduced = false;
        /**
         * Static keys shared by every generator; iGenerationKey is final and is taken from
         * newGenerationKey before the constructor body runs, so the temporary file and report code
         * of one instance keep the same number.
         */
        private static long GENERATION_KEY = -1;
        private static long LAST_GENERATION_KEY = -1;
        private final long iGenerationKey = newGenerationKey();
	
        /**
         * Read once at class load; true only when the FILE_LOCK_CHECKING variable is "1". It is
         * passed to FileUtility.getFile whenever buildReport builds a default output name.
         */
        public static final boolean FILE_LOCK_CHECKING = "1".equalsIgnoreCase(UIVariableManager.getVarValue("FILE_LOCK_CHECKING"));
        //recezione dei dati d'ingresso
	public UIReportGenerator(MainGuiFrame aMainGuiFrame, UIFunInputStructure aFunInputStructure, Document aXmlDocument, boolean aBatchMode) {
            // The batch flag is stored before anything else so that later steps can skip dialogs;
            // it is also passed on to ReportTemplate and createFile.
            iMainFrame = aMainGuiFrame;
            iBatchMode = aBatchMode;
            
            UIFunInputStructure vFunInpStr = null;
            iFunInputStructure = aFunInputStructure;
            
            // Refreshes the static folders from variables on every construction, before
            // REP_TMP_FOLDER is used for the temporary data file below.
            init();
            Document vXMLDocument = null;
            if (aXmlDocument == null) {
                try {
                    // With no document given, the data is read for the function. If that read
                    // fails, the constructor returns early, so iXMLDocument and the setup element
                    // stay null; readXMLDocument has already raised an XMLErrorEvent for the bad
                    // XML.
                    log(false, "Xml statico non presente, lo leggo con "+aFunInputStructure.toString());
                    vXMLDocument = readXMLDocument(aFunInputStructure);
                    log(false, "Letto Xml per report.");
                } catch(Exception exc) {
                    return;
                }
            } else {
                /*** trattazione particolare report da paginazione tabelle ***/
                if ((aXmlDocument.selectSingleNode("//Griglia") != null)
                    && (aXmlDocument.selectSingleNode("//UIPopup/Oggetto[@Tipo=\"J1\" and @Parametro=\"KEY\" and @Codice=\"*NEXT\"]") != null)) {
                    // A grid with a *NEXT popup holds only its first page. The Service's Funzione
                    // is decoded and read again through readXMLDocument so that all pages are
                    // merged. When Funzione is empty, the given document is used unchanged.
                    String vFunction = ((Element) aXmlDocument.selectSingleNode("//Service")).attributeValue("Funzione");
                    if (StringUtility.isNotEmptyString(vFunction)) {
                        log(false, "Ricevuto XML di tabella con Paginazione. Ripeto lettura della funzione "+vFunction);
                        vFunInpStr = new UIFunctionDecoder(vFunction).getFunInput();
                        try {
                            vXMLDocument = readXMLDocument(vFunInpStr);
                        } catch(Exception vExc) {
                            return;
                        }
                    } else
                        vXMLDocument = aXmlDocument;
                } else
                    vXMLDocument = aXmlDocument;
            }

            //file temporaneo contenente l'xml con i dati
            File vXmlFile = FileUtility.getFile(REP_TMP_FOLDER, "UIReportGenerator_" + iGenerationKey+ ".xml");
            // The data is written to a file named with this instance's key, so parallel
            // generations do not share a file. The file is removed when the JVM exits, and its
            // path appears in the log lines below.
            vXmlFile.deleteOnExit();
            UIXmlUtilities.buildXmlFileFromDocument(vXMLDocument, vXmlFile);
            
            // The XPath starts with //, so a Sez element anywhere in the document selects the
            // direct path; any other document goes through the REP script wrapping.
            if (vXMLDocument.getRootElement().selectSingleNode("//Sez") != null) {
                log(false, "Richiesto report di documento di scheda: "+vXmlFile.getAbsolutePath());
                setXMLDocument(vXMLDocument);
            }
            else {
                log(false, "Richiesto report di documento di matrice: "+vXmlFile.getAbsolutePath());
                //inizio trasformazione xml matrice in xml per report type=report
                
                String vOldProg = aFunInputStructure.getProgramma();

                // The program name is switched to EXB only while the REP script is prepared and is
                // restored once the script is built, so the caller's structure ends up unchanged.
                aFunInputStructure.setProgramma("EXB");
                Element vServiceNode = (Element)vXMLDocument.selectSingleNode("//Service");
                // Missing Titolo1 or Titolo2 attributes become empty strings, so the script always
                // gets two non-null titles.
                String vTitolo1 = vServiceNode.attributeValue("Titolo1") != null ? vServiceNode.attributeValue("Titolo1") : "";
                String vTitolo2 = vServiceNode.attributeValue("Titolo2") != null ? vServiceNode.attributeValue("Titolo2") : "";
                //se setvar trovare titolo1 e titolo2 da sch.var
                if(vXMLDocument.selectNodes("//SetVar").size()>0) {
                    // A Sch.Var value has the form NAME(value): "TITOLO1(Sales)" gives the name
                    // TITOLO1 and the title "Sales", taken between the first '(' and the last ')'.
                    // Names match case-insensitively, and a later SetVar overwrites an earlier
                    // one.
                    List<Element> vElements = vXMLDocument.selectNodes("//SetVar");
                    Iterator vIterator = vElements.iterator();
                    while (vIterator.hasNext()) {
                        Element vElement =(Element)vIterator.next();
                        String vTmpValue = vElement.attributeValue("Sch.Var");
                        if (StringUtility.isNotEmptyString(vTmpValue)) {
                            int vFirstIndex=StringUtility.indexOf(vTmpValue, '(');
                            int vLastIndex=StringUtility.lastIndexOf(vTmpValue, ')');
                            String vVarName = vTmpValue.substring(0,vFirstIndex);
                            if ("TITOLO1".equalsIgnoreCase(vVarName))                                                                
                                vTitolo1=vTmpValue.substring(vFirstIndex+1,vLastIndex);
                            if ("TITOLO2".equalsIgnoreCase(vVarName))
                                vTitolo2=vTmpValue.substring(vFirstIndex+1,vLastIndex);
                        }
                    }
                }

                //inserisco setup
                Element vDataSetupEl = vXMLDocument.getRootElement().element("Setup");
                // Only the Program child of the data Setup is kept. It is copied, so merging it
                // into the script leaves the data document untouched.
                Element vDataSetupProgramEl = null;
                if (vDataSetupEl != null) {
                    Element vEl = vDataSetupEl.element("Program");
                    if (vEl != null)
                        vDataSetupProgramEl = vEl.createCopy();
                }
                //copertina
                //Cover
                Element vDataCoverEl = null;
                // The Cover element is taken by reference here and copied only when it is added to
                // the script.
                if (vXMLDocument != null) {
                    vDataCoverEl = vXMLDocument.getRootElement().element("Cover");
                }

                // Builds the REP script skeleton from the two titles and the function string. The
                // lines below expect that skeleton to contain Setup/Program.
                Document vREPScriptDocument = EmptyREPScript.getAsDocument("", vTitolo1, vTitolo2, aFunInputStructure.toString());
                
                Element vSetupProgramEl = vREPScriptDocument.getRootElement().element("Setup").element("Program");

                // Each attribute of the data Program is cloned onto the script Program, and an FRM
                // child is copied along, so the script carries the caller's setup.
                if (vDataSetupProgramEl != null) {
                    List vAttrList = vDataSetupProgramEl.attributes();
                    Iterator iter = vAttrList.iterator();
                    while (iter.hasNext()) {
                        Attribute element = (Attribute) iter.next();
                        vSetupProgramEl.add((Attribute)element.clone());
                    }
                    if (vDataSetupProgramEl.element("FRM") != null &&
                            vSetupProgramEl != null) {
                        vSetupProgramEl.add(vDataSetupProgramEl.element("FRM").createCopy());
                    }
                }
                if (vDataCoverEl != null)
                    vREPScriptDocument.getRootElement().add(vDataCoverEl.createCopy());
                
                aFunInputStructure.setProgramma(vOldProg);
                //eseguo il report su oggetto REP
                setXMLDocument(vREPScriptDocument);
                //settiamo la parte exb
                setEXBXmlDocument(vXMLDocument);
            }
            
            // The setup is read from the data document in both branches, not from the script, and
            // is kept for getSetupElement.
            Element vSetupEl = vXMLDocument.getRootElement().element("Setup");
            log(false, "Elemento Setup trovato: \n"+(vSetupEl!=null?vSetupEl.asXML():"null"));
            setSetupElement(vSetupEl);
	}

        /**
         * Serial mode builds, notifies listeners and closes the wait dialog before returning.
         * Otherwise the thread does the build and the notification, and work() returns at once.
         */
        public void work() {
            if (isSerialExecution()) {
                buildReport();
                endModuleCommunication();
                MainGuiFrame.deactivateWaitDialog(true);
            } else {
                ReportGenerationThread vThread =
                    new ReportGenerationThread(this);
                vThread.start();
            }
            
            // Resets the shared key so the next getGenerationKey() call takes a fresh time; this
            // instance keeps its own iGenerationKey.
            GENERATION_KEY = -1;
        }

        public boolean isSerialExecution() {
            return iIsSerialExecution;
        }

        public void setSerialExecution(boolean aYesOrNo) {
            iIsSerialExecution = aYesOrNo;
        }
         
        /**
         * Refreshes the static folders and looks up the startup path; it returns 0 in every case.
         * Because REP_OUT_FOLDER is rebuilt from the variable on each call, repeated calls do not
         * stack the environment and user folders.
         */
        public static int init() {
            // A variable value without a trailing separator gets "/" appended: "C:\rep" becomes
            // "C:\rep/", while "C:\rep\" is kept as it is.
            String vSrcDir = UIVariableManager.getSolvedVarValue("REP.SRC");
            if (vSrcDir != null && !"".equalsIgnoreCase(vSrcDir)) {
                REP_SRC_FOLDER = vSrcDir;
                if (REP_SRC_FOLDER != null && !REP_SRC_FOLDER.endsWith("/") && !REP_SRC_FOLDER.endsWith("\\")) {
                    REP_SRC_FOLDER = REP_SRC_FOLDER + "/";
                }
            }            
            String vTmpDir = UIVariableManager.getSolvedVarValue("REP.TMP");
            if (vTmpDir != null && !"".equalsIgnoreCase(vTmpDir)) {                
                REP_TMP_FOLDER = vTmpDir;
                if (REP_TMP_FOLDER != null && !REP_TMP_FOLDER.endsWith("/") && !REP_TMP_FOLDER.endsWith("\\")) {
                    REP_TMP_FOLDER = REP_TMP_FOLDER + "/";                    
                }
            }

            // REP.OUT is also extended with the environment description and user: "D:/out" becomes
            // "D:/out/<ambiente>/<user>/".
            String vOutDir = UIVariableManager.getSolvedVarValue("REP.OUT");            
            if (vOutDir != null && !"".equalsIgnoreCase(vOutDir)) {
                REP_OUT_FOLDER = vOutDir;
                if (REP_OUT_FOLDER != null && !REP_OUT_FOLDER.endsWith("/") && !REP_OUT_FOLDER.endsWith("\\")) {
                    REP_OUT_FOLDER = REP_OUT_FOLDER + "/";
                }
                REP_OUT_FOLDER = REP_OUT_FOLDER + MainGuiFrame.getDescAmbiente() + "/" + MainGuiFrame.getUser() + "/";
            }

            if (IREPORT_EXEC_PATH == null) {
                // The uninstall key is the anchor inside the output of the recursive query. Later
                // searches start after it, so DisplayIcon is the first one under that entry.
                String vStartKey = "HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\iReport";
                String vResult = null;
                String vCommand = "reg query HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall /s";
                try {
                    // A RuntimeStreamGobbler thread drains the process output into memory. waitFor
                    // and then join make sure the whole text is captured before it is parsed.
                    Process process = Runtime.getRuntime().exec(vCommand);
                    ByteArrayOutputStream vWriter = new ByteArrayOutputStream();
                    RuntimeStreamGobbler reader = new RuntimeStreamGobbler(process.getInputStream(), "OUTPUT", vWriter);
                    reader.start();
                    process.waitFor();
                    reader.join();
                    vResult = new String(vWriter.toByteArray());
                } catch(Exception ex) {
                    LogManager.error(ex);
                    log(ex.toString(), false);
                }
                
                if (vResult != null) {
                    // Parsing runs in three steps. Find the key, then the first DisplayIcon after
                    // it, then the REG_SZ after that. The value is the rest of that line, trimmed.
                    int vKeyIndex = vResult.indexOf(vStartKey);
                    String vIReportPath = null;
                    if (vKeyIndex > -1) {
                        String vSubResult = new String(vResult.substring(vKeyIndex+vStartKey.length()));
                        String vSecondKey = "DisplayIcon";
                        int vSecondKeyIndex = vSubResult.indexOf(vSecondKey);
                        String vSubSubResult = new String(vSubResult.substring(vSecondKeyIndex+vSecondKey.length()));
                        String vThirdKey = "REG_SZ";
                        int vThirdKeyIndex = vSubSubResult.indexOf(vThirdKey);
                        String vSubSubSubResult = new String(vSubSubResult.substring(vThirdKeyIndex+vThirdKey.length()));
                        int vThirdKeyCloseIndex = vSubSubSubResult.indexOf("\n");
                        String vIReportPathStart = vSubSubSubResult.substring(0, vThirdKeyCloseIndex);
                        vIReportPath = vIReportPathStart.trim();
                        // Only a value ending in .exe is used. "C:\tool\app.exe" gives
                        // "C:\tool\bin\startup.bat", taken from the executable's parent folder.
                        if (vIReportPath.endsWith(".exe")) {
                            File vIReportExeFile = FileUtility.getFile(vIReportPath);
                            File vIReportStartupFile = FileUtility.getFile(
                                FileUtility.getFile(vIReportExeFile.getParentFile(), "bin"), "startup.bat");
                            IREPORT_EXEC_PATH = vIReportStartupFile.getAbsolutePath();
                        }
                    }                    
                }
            }
            return 0;
        }        
	public MainGuiFrame getMainFrame() {
            return iMainFrame;
	}
        
        //lettura documento XML corrispondente all'xml da visualizzare
	private Document readXMLDocument(UIFunInputStructure aFunInputStructure) throws Exception {
            //xml in ingresso
            Document vXMLDocument = null;
            Document vTempXMLDocument = null;
            // Reads the raw XML for the function. A parse failure raises an XMLErrorEvent with the
            // raw text to the main frame, logs it and is rethrown, so the constructor stops.
            String vXml = UIXmlProvider.readXml(getMainFrame(), aFunInputStructure);
            try {
                vTempXMLDocument = UIXmlUtilities.buildDocumentFromXmlString(vXml);
            } catch(Exception exc) {
                XMLErrorEvent vEvt = new XMLErrorEvent(this, vXml);
                getMainFrame().guiActionRequested(vEvt);
                LogManager.error(exc);
                throw exc;
            }
            
            // The result is a clone of the first page; vTempXMLDocument then always holds the page
            // read last, and the next *NEXT popup is looked up there.
            vXMLDocument = (Document) vTempXMLDocument.clone();
            
            //se è una matrice provo a reperire la paginazione: se presente re-eseguo la funzione per reperire le righe
            // e le aggiungo alla XMLDocument di matrice.
            if (vXMLDocument.selectSingleNode("//Griglia") != null) {
                //aggiungo qui le righe del primo foglio, il parsing viene fatto solo successivamente nel ciclo
                Element vRigheElementInResult = (Element)vXMLDocument.selectSingleNode("//Base/Righe");
                // The XPath is relative to the root, so only a UIPopup that is a direct child of
                // the root counts, unlike the // search in the constructor.
                String vXPath = "UIPopup/Oggetto[@Tipo=\"J1\" and @Parametro=\"KEY\" and @Codice=\"*NEXT\"]";
                // The loop stops when no popup is found, when the popup has no Exec, or when a
                // page comes back empty. For example, three pages of 50 rows end with 150 Riga
                // elements under the first page's Base/Righe.
                while(true) {
                    Element vNextPopupElem = (Element) vTempXMLDocument.getRootElement().selectSingleNode(vXPath);
                    if (vNextPopupElem != null) {
                        String vNextRowFunction = vNextPopupElem.attributeValue("Exec");
                        if (vNextRowFunction == null)
                            break;
                        // The popup's Exec string is decoded into a new function call that fetches
                        // the following page.
                        UIFunInputStructure vNextRowFunInpStr = new UIFunctionDecoder(vNextRowFunction).getFunInput();
                        vXml = UIXmlProvider.readXml(getMainFrame(), vNextRowFunInpStr);
                        if (StringUtility.isNotEmptyString(vXml)) {
                            try {
                                vTempXMLDocument = UIXmlUtilities.buildDocumentFromXmlString(vXml);
                            } catch(Exception exc) {
                                XMLErrorEvent vEvt = new XMLErrorEvent(this, vXml);
                                getMainFrame().guiActionRequested(vEvt);
                                LogManager.error(exc);
                                throw exc;
                            }
                            List vRowElements = vTempXMLDocument.selectNodes("//Base/Righe/Riga");
                            Iterator vIter = vRowElements.iterator();
                            Element vTempNode = null;
                            while (vIter.hasNext()) {
                                vTempNode = (Element)vIter.next();
                                // Each row is detached from its page before it is added, because
                                // dom4j does not accept an element that still has a parent.
                                vTempNode.detach();
                                vRigheElementInResult.add(vTempNode);
                            }
                        }
                        else {
                            break;
                        }                        
                    }
                    else
                        break;
                }
            }
            return vXMLDocument;
	}
	
	public String getModuleCode() {
            return null;
	}

	public boolean isMenuModule() {
            return true;
	}

	/**
	 * Both titles come from the template, which exists only after buildReportFiles; before that
	 * they are empty strings.
	 */
	public String getTitolo1() {
            if(iReportTemplate != null)
                return iReportTemplate.getTitolo1();
            return "";
	}
	
	public String getTitolo2() {
            if(iReportTemplate != null)
                return iReportTemplate.getTitolo2();
            return "";			
	}
        /**
         * Only swaps the arguments; see log(String, boolean).
         */
        public static void log(boolean aOnlyDebug, String aMessage) {
            log(aMessage, aOnlyDebug);
        }
        

	static File REP_LOG_DIR = null;
        /**
         * Export modes for createFile. Any value other than HTML_FILE or XLS_FILE produces a PDF.
         */
        public static final int PDF_FILE = 0;
        public static final int HTML_FILE = 1;
        public static final int XLS_FILE = 2;

        /**
         * Checks that a folder accepts new files by creating and deleting a probe named after the
         * current time, such as "1700000000000.tst".
         */
        public static boolean canWriteDir(String aDirPath) {
            return canWriteDir(FileUtility.getFile(aDirPath));
        }
        
        public static boolean canWriteDir(File aDir) {
            boolean vRet = true;
            
            File vOutputDir = aDir;
            long vNow = System.currentTimeMillis();
            File vTestOutputFile = FileUtility.getFile(vOutputDir, vNow+".tst");            
            
            try {
                // A leftover probe with the same name must be deletable first; if it is not, the
                // result is false, but the probe is still tried.
                if (FileUtility.fileExists(vTestOutputFile)) {
                    if (!vTestOutputFile.delete())
                        vRet = false;
                }
                vTestOutputFile.createNewFile();
                vTestOutputFile.delete();
            } catch (IOException e) {
                LogManager.error(e);
                vRet = false;
            }
            
            return vRet;
        }
        
        /**
         * Every message goes to LogManager under getLogCode() at T_INFO level; aOnlyDebug takes no
         * part in the choice.
         */
        public static void log(String aMessage, boolean aOnlyDebug) {
            LogManager.log(getLogCode(), LogManager.T_INFO, aMessage);
	}
        
	/**
	 * Appends one time-stamped line to aLogFile. Debug-only messages are dropped unless
	 * MainApplication.DEBUG is set.
	 */
	public static void log(String aMessage, boolean aOnlyDebug, File aLogFile) {
            if (!MainApplication.DEBUG && aOnlyDebug)
                return;
            String vNow = GregorianCalendar.getInstance().getTime().toString();
            String vOut = vNow+ ": "+aMessage;
            
            // canWrite is false for a file that does not exist, so this method never creates the
            // log file.
            if (aLogFile != null && aLogFile.canWrite()) {
                try{				
                    aLogFile.length();
                    // Appends while the file is under 500000 bytes. At 500000 bytes or more, the
                    // file is overwritten with the single new line, which keeps it bounded.
                    FileWriter vFileWriter = new FileWriter(aLogFile, aLogFile.length() < 500000);
                    BufferedWriter out = new BufferedWriter(vFileWriter);
                    try {
                        out.write(vOut + "\r\n");
                    } finally {
                        out.close();
                    }
                }
                catch(IOException e){
                }
            }
	}
        
        /**
         * Creates the ReportTemplate, compiles it and fills it, returning the fill result. Every
         * branch except the compile-and-fill one returns false, which buildReport treats as a
         * failure.
         */
        private boolean buildReportFiles() {
            log("Costruisco template nel generatore ", false);
            
            // The report code shares this instance's key, for example REP1234 for key 1234.
            String vReportCode = "REP" + iGenerationKey;

            // Takes the first /Base/Sez/Sub/MAT/Setup whose _Type is MAT, ignoring case. A missing
            // _Type reads as empty and is skipped, and with none found the template gets null.
            Element vOverrideDataSetup = null;
            // primo Setup di tipo MAT nelle sezioni della scheda
            if(iXMLDocument!=null) {
                @SuppressWarnings("unchecked")
                ArrayList<Node> vSetupList = new ArrayList<Node>(iXMLDocument.getRootElement().selectNodes("/Base/Sez/Sub/MAT/Setup"));
                for(Node vSetupNode : vSetupList){
                    Element vSetupEl = (Element) vSetupNode;
                    if(vSetupEl!=null&&vSetupEl.attributeValue("_Type","").equalsIgnoreCase("MAT")) {
                        vOverrideDataSetup = vSetupEl;
                        break;
                    }
                }
            }
            // The in-volume flag needs the event to be a FileProducerEvent; without an event it is
            // false.
            iReportTemplate = new ReportTemplate(vReportCode, iFunInputStructure.toString(), iXMLDocument, iEXBXmlDocument, getMainFrame(), vOverrideDataSetup, iBatchMode, (iEvent!=null)?((FileProducerEvent)iEvent).isInVolume():false);
            boolean vFillResult = false;
            
            log("Compilo report nel generatore", false);
            // The && binds first, so compile() runs only when isProcessOK() is true. A template in
            // error condition is still filled when the document has a Cover, so a cover-only
            // output can be produced.
            if(iReportTemplate.isProcessOK() && iReportTemplate.compile() ||
                    (iReportTemplate.isInErrorCondition() && iXMLDocument != null&& iXMLDocument.getRootElement().element("Cover") != null)) {
                try {
                    Element vCoverEl = null;
                    Element vRoot = iXMLDocument.getRootElement();
                    
                    if (vRoot != null)
                        vCoverEl = vRoot.element("Cover");                
                    // trattamento copertina e retro-copertina
                    if(vCoverEl != null && (!isNewSetup() || iReportTemplate.isCovered() || iReportTemplate.isInErrorCondition())) {
                        // The cover and back-cover paths are kept on the template; buildReport
                        // later merges them around the PDF. Covers are prepared unless the setup
                        // is new, the template is not covered and no error is present.
                        String vCoverPath = iReportTemplate.prepareCover(vCoverEl);
                        log("Copertina richiesta generata in " + vCoverPath, false);
                        iReportTemplate.setCoverPath(vCoverPath);                        
                        String vBackCoverPath = iReportTemplate.prepareBack(vCoverEl);
                        log("Retrocopertina richiesta generata in " + vBackCoverPath, false);
                        iReportTemplate.setBackCoverPath(vBackCoverPath);
                    }
                    
                    File vJRXMLFile = iReportTemplate.getCompiledDesignFile();
                    // The compiled design is left on disk in debug mode only.
                    if (!MainApplication.DEBUG)
                        vJRXMLFile.deleteOnExit();
                }
                catch(Exception vExce) {
                    // Failures while preparing covers are only logged; the fill below still runs.
                    log(false, "JasperReport compile error: "+vExce.getMessage());
                }
                
                log("Fill reports in UIReportGenerator", false);
                vFillResult = iReportTemplate.fill();
            }
            else if (iReportTemplate.isOnlyXml()) {
                // Only-XML templates skip Jasper output. The grid XML is written as
                // "<millis>_onlyXml.xml" in the session's temporary REP folder and opened, but
                // only if that folder already exists.
                UIGridXmlObject vObj = iReportTemplate.getGridXmlObject();
                if (vObj != null) {
                    File vDir = FileUtility.getLoocupTempFolder(MainGuiFrame.getSessionID(), "REP"+File.separator+MainGuiFrame.getSessionID());
                    if (vDir != null && vDir.exists()) {
                        File vWorkFile = FileUtility.getFile(vDir, System.currentTimeMillis()+"_onlyXml.xml");
                        UIXmlUtilities.buildXmlFileFromDocument(vObj.getXmlDocument(), vWorkFile);
                        FileOpener.openFile(vWorkFile);
                    }
                }
            }
            else if (iReportTemplate.isProcessOK() || iReportTemplate.isInErrorCondition()) { 
                // The error path is reached when neither of the branches above applies but the
                // template is processOK or in error, for example when compile() failed. The dialog
                // appears only outside batch mode, and both texts are always logged.
                String vErrorSignal = "Errore in compilazione Jasper";
                String vErrorStatus = iReportTemplate.getErrorStatus();
                if (!iReportTemplate.isBatchMode()) {
                    UIMessageInfo vMsg = new UIMessageInfo(60, getClass(), "Errore di generazione report", vErrorSignal+", "+vErrorStatus);
                    log("Errore di generazione report, "+vErrorSignal+", "+vErrorStatus, false);
                    vMsg.showMessage(iMainFrame);
                }

                LogManager.logSYSOUT(vErrorSignal);
                LogManager.error(vErrorStatus);
            }
            
            return vFillResult;
        }        
	/**
	 * Turns the filled print file into the requested output and sets iOutputFile and
	 * iOpenProduced. It needs iEvent to be a ReportEvent, because the output branches cast it.
	 */
	private void buildReport() {
            // The wait dialog opens here only when a template was already set before the build,
            // for example through setReportTemplate, since buildReportFiles creates the template
            // afterwards.
            if (iReportTemplate != null) {
                if (!iReportTemplate.isBatchMode())
                    MainGuiFrame.activateWaitDialog(iMainFrame);
            }
            String vGeneratedFile = null;
            log("Costruisco il report nel generatore", false);
            boolean vExistSetup = (getSetupElement() != null && getSetupElement().element("Program") != null &&
                                    getSetupElement().element("Program").element("FRM") != null &&
                                    getSetupElement().element("Program").element("FRM").element("REP") != null);
            // The result is kept in iFillResult; endModuleCommunication reads it to send a failure
            // response when the fill failed.
            iFillResult = buildReportFiles();
            if (!iFillResult) {
                log(false, "JasperReport filling error.");
                if(MainGuiFrame.isActiveWaitDialog())
                    MainGuiFrame.deactivateWaitDialog();
                return;
            }
            
            vGeneratedFile = null;
            
            // The filled print file path. createFile acts only when this path ends in .jrprint.
            String vCompiled = iReportTemplate.getReportFilePath();
            boolean vOpenProduced = iReportTemplate.isOpenProducedDoc();
            if (vCompiled != null) {
                log("Produco il file definitivo nel generatore", false);
                int vDot = vCompiled.lastIndexOf(".");
                // The template output value is either a bare format name such as "pdf", which
                // means a default name in REP_OUT_FOLDER, or a full path that is used as it is.
                // Its suffix, ignoring case, picks the branch, and any other suffix goes to PDF.
                String vOutVar = iReportTemplate.getOutputFile();
                            
                if (vOutVar.toLowerCase().endsWith("html")) {
                    if (vDot > -1) {
                        if (vOutVar.equalsIgnoreCase("html")) {
                            File vCompiledFile = FileUtility.getFile(vCompiled);
                            String vCompiledName = vCompiledFile.getName();
                            vDot = vCompiledName.indexOf(".");
                            // The default name is the compiled file name cut at its first dot plus
                            // "_<user>.html", so "C:/tmp/REP1234.jrprint" gives
                            // "<REP_OUT_FOLDER>REP1234_<user>.html", resolved through
                            // FileUtility.getFile with FILE_LOCK_CHECKING.
                            vGeneratedFile = FileUtility.getFile(FileUtility.getFile(REP_OUT_FOLDER, vCompiledName.substring(0, vDot).concat("_" + MainGuiFrame.getUser()+".html")).getAbsolutePath(), FILE_LOCK_CHECKING).getAbsolutePath();
                        }
                        else {
                            vGeneratedFile = vOutVar;
                        }
                    }

                    log(": JasperExportManager.exportReportToHtmlFile start", false);
                    // HTML export; the returned path is not read back, and iOutputFile is set from
                    // vGeneratedFile at the end of the method.
                    createFile(vCompiled, vGeneratedFile, 1, iBatchMode);                                
                    log(": JasperExportManager.exportReportToHtmlFile end", false);                	
                    iOpenProduced = vOpenProduced && !((ReportEvent)iEvent).isInVolume();
                } else if(vOutVar.toLowerCase().endsWith("jrprint")){
                    if (vDot > -1) {
                        if (vOutVar.equalsIgnoreCase("jrprint")) {
                            File vCompiledFile = FileUtility.getFile(vCompiled);
                            String vCompiledName = vCompiledFile.getName();
                            vDot = vCompiledName.indexOf(".");
                            // Same default naming as HTML, with the .jrprint suffix.
                            vGeneratedFile = FileUtility.getFile(FileUtility.getFile(REP_OUT_FOLDER, vCompiledName.substring(0, vDot).concat("_" + MainGuiFrame.getUser()+".jrprint")).getAbsolutePath(), FILE_LOCK_CHECKING).getAbsolutePath();
                        }
                        else if(!"".equalsIgnoreCase(vOutVar)) {
                            vGeneratedFile = vOutVar;
                        } else {
                            vGeneratedFile = FileUtility.getFile(FileUtility.getFile(FileUtility.getFile(REP_OUT_FOLDER, FileUtility.getFile(vCompiled).getName()).getAbsolutePath(), FILE_LOCK_CHECKING).getAbsolutePath(), FILE_LOCK_CHECKING).getAbsolutePath();
                        }
                        
                        // For jrprint output the filled file itself is the result. It is copied to
                        // the target unless source and target are the same file, and copy errors
                        // are only logged.
                        try {
                            File vSrc = FileUtility.getFile(vCompiled);
                            File vDst = FileUtility.getFile(vGeneratedFile);
                            vDst.getParentFile().mkdirs();
                            long length = vSrc.length();
                            // The buffer is sized to the file length, capped at Integer.MAX_VALUE
                            // because an array index is an int.
                            byte[] bytes = new byte[(int) Math.min(length, Integer.MAX_VALUE)];
                            if(!vSrc.equals(vDst))
                              FileUtility.copy(vSrc, vDst, bytes);
                        }
                        catch(IOException ex) {
                            LogManager.error(ex);
                            log(ex.toString(), false);
                        }
                    }
                    iOpenProduced = vOpenProduced && !((ReportEvent)iEvent).isInVolume();
                }
                else if (vOutVar.toLowerCase().endsWith("xls")) {
                    if (vDot > -1) {
                        // A bare "xls" builds the default name
                        // "<REP_OUT_FOLDER><name>_<user>.xls"; any other value ending in xls is
                        // used as the target path.
                        if (vOutVar.equalsIgnoreCase("xls") || vOutVar == null || "".equalsIgnoreCase(vOutVar)) {
                            File vCompiledFile = FileUtility.getFile(vCompiled);
                            String vCompiledName = vCompiledFile.getName();
                            vDot = vCompiledName.indexOf(".");
                            vGeneratedFile = FileUtility.getFile(FileUtility.getFile(REP_OUT_FOLDER, vCompiledName.substring(0, vDot).concat("_" + MainGuiFrame.getUser()+".xls")).getAbsolutePath(), FILE_LOCK_CHECKING).getAbsolutePath();
                        }
                        else {
                            vGeneratedFile = vOutVar;
                        }
                    }

                    log(": Exportation to Excel start", false);
                    // When createFile returns null, vGeneratedFile keeps the requested path even
                    // though no file was written there.
                    String vCreatedFilePath = createFile(vCompiled, vGeneratedFile, 2, iBatchMode);                                
                    if (vCreatedFilePath != null)
                        vGeneratedFile=vCreatedFilePath;                    
                    iOutputFile = FileUtility.getFile(vGeneratedFile);
                    // DELETE_ON_EXIT marks the output for removal when the JVM exits.
                    // STORE_ON_EXIT moves the output into REP_OUT_FOLDER under a time-stamped
                    // name.
                    if (iReportTemplate.getGeneratedDeleteOnExit() == ReportTemplate.DELETE_ON_EXIT) {
                        if (iOutputFile != null)
                            iOutputFile.deleteOnExit();
                    } else if (iReportTemplate.getGeneratedDeleteOnExit() == ReportTemplate.STORE_ON_EXIT) {
                        if (iOutputFile != null) {
                            // The stored name follows the pattern REP_yyyy_MM_dd_HH_mm_ss_SSS.xls,
                            // so two stores in one millisecond would share a name.
                            SimpleDateFormat vDateFormatter = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss_SSS");
                            String vSuffix = vDateFormatter.format(GregorianCalendar.getInstance().getTime());
                            String vNameFile = "REP_" + vSuffix + ".xls";
                            File vDestStoreFile = FileUtility.getFile(REP_OUT_FOLDER, vNameFile);
                            File vTempFile = FileUtility.getFile(UIVariableManager.getVarValue("*TEMP"), iGenerationKey + ".xls");
                            // The file goes through a copy named "<key>.xls" in the *TEMP folder
                            // before reaching the store. The temporary file and the original are
                            // then deleted and iOutputFile points at the stored copy. On an
                            // IOException, the original stays the output.
                            try {
                                FileUtility.copy(iOutputFile, vTempFile);
                                log(false, "Copiato file " + iOutputFile.getAbsolutePath() + " in temporaneo " + vTempFile.getAbsolutePath());
                                FileUtility.copy(vTempFile, vDestStoreFile);
                                log(false, "Copiato temporaneo " + vTempFile.getAbsolutePath() + " in archiviato " + vDestStoreFile.getAbsolutePath());
                                vTempFile.deleteOnExit();
                                vTempFile.delete(); log(false, "Eliminato " + vTempFile.getAbsolutePath());
                                iOutputFile.deleteOnExit();
                                iOutputFile.delete(); log(false, "Eliminato " + iOutputFile.getAbsolutePath());
                                iOutputFile = vDestStoreFile;
                                vGeneratedFile = iOutputFile.getAbsolutePath();
                            }
                            catch(IOException ex) {
                                LogManager.error(ex);
                            }
                        }
                    }
                    log("Richiesto "+(iOutputFile != null ? iOutputFile.getAbsolutePath() : null), false);
                    log("Generato "+vCreatedFilePath, false);
                    log(": Exportatione to Excel end", false);
                    
                    ((ReportEvent)iEvent).addGeneratedFile(iOutputFile);
                    
                    // With a non-empty wait parameter, the output path is also handed to the event
                    // as the originated result.
                    String vWaitString = iFunInputStructure.getWaitParameter();
                    if (vWaitString != null && !"".equalsIgnoreCase(vWaitString)) {
                        ((ReportEvent)iEvent).setOriginatedResult(iOutputFile.getAbsolutePath());
                    }
                    iOpenProduced = vOpenProduced && !((ReportEvent)iEvent).isInVolume();
                }
                else {
                    if (vDot > -1) {
                        if (vOutVar.equalsIgnoreCase("pdf") || vOutVar == null || "".equalsIgnoreCase(vOutVar)) {
                            File vCompiledFile = FileUtility.getFile(vCompiled);
                            String vCompiledName = vCompiledFile.getName();
                            vDot = vCompiledName.indexOf(".");
                            // A bare "pdf", or a value with a suffix the other branches do not
                            // handle, falls here. Only a bare "pdf" builds the default
                            // "<name>_<user>.pdf" name; any other value is used as the target
                            // path.
                            vGeneratedFile = FileUtility.getFile(FileUtility.getFile(REP_OUT_FOLDER, vCompiledName.substring(0, vDot).concat("_" + MainGuiFrame.getUser()+".pdf")).getAbsolutePath(), FILE_LOCK_CHECKING).getAbsolutePath();
                        }
                        else {
                            vGeneratedFile = vOutVar;
                        }
                    }

                    log(": JasperExportManager.exportReportToPdfFile start", false);
                    String vCreatedFilePath = createFile(vCompiled, vGeneratedFile, 0, iBatchMode);                                
                    if (vCreatedFilePath != null) {
                        vGeneratedFile=vCreatedFilePath;
                        // The cover merge runs only when the export succeeded and buildReportFiles
                        // stored a cover path.
                        if (iReportTemplate.getCoverPath() != null) {
                            File vCover = FileUtility.getFile(iReportTemplate.getCoverPath());
                            String vBackPath = iReportTemplate.getBackCoverPath();
                            File vBackCover = null;
                            if(vBackPath != null)
                                vBackCover = FileUtility.getFile(vBackPath);
                            
                            if (FileUtility.fileExists(vCover)) {
                                // The report PDF is copied to "copy_<name>" in the same folder,
                                // because the concatenation writes its result over the original
                                // name.
                                File vCopyGenerated = FileUtility.getFile(FileUtility.getFile(vGeneratedFile).getParent(), "copy_" + FileUtility.getFile(vGeneratedFile).getName());
                                try {
                                    FileUtility.copy(FileUtility.getFile(vGeneratedFile), vCopyGenerated);
                                    vCopyGenerated.deleteOnExit();
                                } catch (IOException ex) {
                                    vCopyGenerated = null;
                                    LogManager.error(ex);
                                }
                                String[] arguments = null;
                                // A non-empty error status merges the cover alone. Otherwise the
                                // list is cover, report copy and, when one exists, the back cover.
                                // If the copy failed, the list stays null and the PDF is left
                                // unmerged.
                                if(!"".equalsIgnoreCase(iReportTemplate.getErrorStatus()) && iReportTemplate.getErrorStatus() != null) {
                                    arguments = new String[] {vCover.getAbsolutePath()};
                                }
                                else if (vCopyGenerated != null) {
                                    if(vBackCover != null)
                                        arguments = new String[] {vCover.getAbsolutePath(), vCopyGenerated.getAbsolutePath(), vBackCover.getAbsolutePath()};
                                    else
                                        arguments = new String[] { vCover.getAbsolutePath(), vCopyGenerated.getAbsolutePath() };
                                }
                                if (arguments != null)
                                Utility.concatenate(arguments, vGeneratedFile);                            
                                // The copy and the front cover are deleted after the merge;
                                // failures are only printed, and the back cover file is not
                                // deleted here.
                                try {
                                    if (vCopyGenerated != null && !vCopyGenerated.delete())
                                        LogManager.logSYSOUT("Problemi ad eliminare " + vCopyGenerated.getAbsolutePath());
                                    if (!vCover.delete())
                                        LogManager.logSYSOUT("Problemi ad eliminare " + vCover.getAbsolutePath());
                                } catch(RuntimeException ex) {
                                    LogManager.error(ex);
                                }	
                            }
                        }
                    }
                                
                    iOutputFile = FileUtility.getFile(vGeneratedFile);
                                
                    // A non-empty password makes an encrypted copy named "<name>_pwd.pdf", for
                    // example "R_u.pdf_pwd.pdf". The original is then deleted and the encrypted
                    // copy is copied over the original path, so the output name does not change.
                    String vPassword = iReportTemplate.getPassword();
                    if (vPassword != null && !"".equalsIgnoreCase(vPassword)) {
                        String vOutFileDir = iOutputFile.getParentFile().getAbsolutePath();
                        String vOutFileName = iOutputFile.getName();
                        File vNewOutFile = FileUtility.getFile(vOutFileDir, vOutFileName.concat("_pwd.pdf"));
                        // Encryption must finish before the delete below, because encryptPdf reads
                        // the original file.
                        try {
                            UIDocGenerator.encryptPdf(iOutputFile,
                                new FileOutputStream(vNewOutFile),
                                vPassword,
                                "",
                                new int[] {
                                    16,
                                    2052
                                },
                                true
                            );
                            iOutputFile.delete();
                            FileUtility.copy(vNewOutFile, iOutputFile);
                        } 
                        catch(FileNotFoundException ex) {
                            LogManager.error(ex);
                        }
                        catch(IOException ex) {
                            LogManager.error(ex);
                        }                    
                    }
                    // Same delete-or-store handling as for XLS, applied to the encrypted file when
                    // a password was set, with a REP_<timestamp>.pdf store name and a "<key>.pdf"
                    // temporary file.
                    if (iReportTemplate.getGeneratedDeleteOnExit() == ReportTemplate.DELETE_ON_EXIT) {
                        if (iOutputFile != null)
                            iOutputFile.deleteOnExit();
                    } else if (iReportTemplate.getGeneratedDeleteOnExit() == ReportTemplate.STORE_ON_EXIT) {
                        if (iOutputFile != null) {
                            SimpleDateFormat vDateFormatter = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss_SSS");
                            String vSuffix = vDateFormatter.format(GregorianCalendar.getInstance().getTime());
                            String vNameFile = "REP_" + vSuffix + ".pdf";
                            File vDestStoreFile = FileUtility.getFile(REP_OUT_FOLDER, vNameFile);
                            File vTempFile = FileUtility.getFile(UIVariableManager.getVarValue("*TEMP"), iGenerationKey + ".pdf");
                            try {
                                FileUtility.copy(iOutputFile, vTempFile);
                                log(false, "Copiato file " + iOutputFile.getAbsolutePath() + " in temporaneo " + vTempFile.getAbsolutePath());
                                FileUtility.copy(vTempFile, vDestStoreFile);
                                log(false, "Copiato temporaneo " + vTempFile.getAbsolutePath() + " in archiviato " + vDestStoreFile.getAbsolutePath());
                                vTempFile.deleteOnExit();
                                vTempFile.delete(); log(false, "Eliminato " + vTempFile.getAbsolutePath());
                                iOutputFile.deleteOnExit();
                                iOutputFile.delete(); log(false, "Eliminato " + iOutputFile.getAbsolutePath());
                                iOutputFile = vDestStoreFile;
                                vGeneratedFile = iOutputFile.getAbsolutePath();
                            }
                            catch(IOException ex) {
                                LogManager.error(ex);
                            }
                        }
                    }
                    log("Richiesto "+(iOutputFile != null ? iOutputFile.getAbsolutePath() : null), false);
                    log("Generato "+vCreatedFilePath, false);
                                    
                    log(": JasperExportManager.exportReportToPdfFile end", false);

                    ((ReportEvent)iEvent).addGeneratedFile(iOutputFile);
            
                    // As for XLS, a non-empty wait parameter hands the final output path to the
                    // event.
                    String vWaitString = iFunInputStructure.getWaitParameter();
                    if (vWaitString != null && !"".equalsIgnoreCase(vWaitString)) {
                        ((ReportEvent)iEvent).setOriginatedResult(iOutputFile.getAbsolutePath());
                    }
                    iOpenProduced = vOpenProduced && !((ReportEvent)iEvent).isInVolume();
                }
            }
            // Every branch ends here, so HTML and jrprint outputs also reach iOutputFile; for PDF
            // and XLS this repeats the same path.
            if (vGeneratedFile != null)
                iOutputFile = FileUtility.getFile(vGeneratedFile);
            if(MainGuiFrame.isActiveWaitDialog())
                MainGuiFrame.deactivateWaitDialog();
            log("Exit buildReport in generator", false);
	}
        private boolean iFillResult = false;
        
        /**
         * Short form: the target name comes from the input by swapping the suffix, and errors may
         * show a dialog since batch mode is off.
         */
        public static String createFile(String aJRPrintFile, int aMode) {
            return createFile(aJRPrintFile, null, aMode, false);
        }
        
        
        /**
         * Exports a .jrprint file as PDF, HTML or XLS and returns the created path. It returns
         * null when the input does not end in .jrprint, ignoring case, or when the export fails.
         */
        public static String createFile(String aJRPrintFile, String aFileToCreate, int aMode, boolean aIsBatchMode) {
            String vCompiled = aJRPrintFile;
            String vSuffix =".pdf";
            switch(aMode) {
            case HTML_FILE:
                    vSuffix=".html";
            break;
            case XLS_FILE:
                    vSuffix = ".xls";
                    break;
            default:
                    vSuffix = ".pdf";
            break;			
            }
            
            if (vCompiled != null && vCompiled.toLowerCase().endsWith(".jrprint")) {
                // Without a target, ".jrprint" in the input path is replaced by the mode's suffix:
                // "out/R1.jrprint" with XLS_FILE gives "out/R1.xls".
                if (aFileToCreate == null) {
                    aFileToCreate = StringUtility.replace(vCompiled, ".jrprint", vSuffix);
                }
                
                File vFileToCreate = FileUtility.getFile(aFileToCreate);                
                // An existing target is deleted before the export; otherwise its parent folders
                // are created so the exporter can write.
                if (FileUtility.fileExists(vFileToCreate))
                    vFileToCreate.delete();
                else
                    vFileToCreate.getParentFile().mkdirs();                                        
                
                try {
                    if(HTML_FILE==aMode) 
                            JasperExportManager.exportReportToHtmlFile(vCompiled,aFileToCreate);
                    else if (XLS_FILE ==aMode) {
                            // XLS output is built in memory from the loaded print and then written
                            // to the target in one step, so a failed export writes no partial
                            // file. All pages go into one sheet, with no white page background and
                            // with empty space between rows removed.
                            JasperPrint vPrint = (JasperPrint)JRLoader.loadObject(new File(vCompiled));
                            try {
                                ByteArrayOutputStream output = new ByteArrayOutputStream();
                                JRXlsExporter exporterXLS = new JRXlsExporter();
                                exporterXLS.setParameter(JRXlsExporterParameter.JASPER_PRINT, vPrint);
                                exporterXLS.setParameter(JRXlsExporterParameter.OUTPUT_STREAM, output);
                                exporterXLS.setParameter(JRXlsExporterParameter.IS_ONE_PAGE_PER_SHEET, Boolean.FALSE);
                                exporterXLS.setParameter(JRXlsExporterParameter.IS_WHITE_PAGE_BACKGROUND, Boolean.FALSE);
                                exporterXLS.setParameter(JRXlsExporterParameter.IS_REMOVE_EMPTY_SPACE_BETWEEN_ROWS, Boolean.TRUE);
                                exporterXLS.exportReport();
                                OutputStream outputfile = new FileOutputStream(aFileToCreate);
                                try {
                                    outputfile.write(output.toByteArray());
                                } finally {
                                    outputfile.close();
                                }
                                output.close();
                            } catch (JRException ex) {
                                    // XLS export errors are printed, any partial target is
                                    // removed, and null is returned.
                                    ex.printStackTrace();
                                    vFileToCreate.delete();
                                    aFileToCreate = null;
                            } catch (FileNotFoundException ex) {
                                    ex.printStackTrace();
                                    vFileToCreate.delete();
                                    aFileToCreate = null;
                            } catch (IOException ex) {
                                    ex.printStackTrace();
                                    vFileToCreate.delete();
                                    aFileToCreate = null;
                            }
                    }
                    else
                            JasperExportManager.exportReportToPdfFile(vCompiled, aFileToCreate);                    
                    } catch (JRException ex) {
                        // Load errors from the XLS path, and any error from HTML or PDF export,
                        // end here: they are logged, a message is built unless in batch mode, and
                        // null is returned.
                        LogManager.error(ex);
                        log(ex.toString(), false);
                        if (!aIsBatchMode)
                            new UIMessageInfo(60, MainGuiFrame.getFocusedGuiFrame(), "Errore di generazione report", ex.getMessage());
                        aFileToCreate = null;
                    }
                    // The requested or derived path is returned; the XLS handlers above set it to
                    // null after a failure.
                    return aFileToCreate;
            }
            return null;
        }	
	public UIReportViewerModule getModule() {
		return iModule;
	}
	
	/**
	 * The EXB document holds the raw data when the main document is a REP script built by the
	 * constructor; for Sez documents it stays null.
	 */
	public synchronized Document getEXBXmlDocument() {
		return iEXBXmlDocument;
	}
	public synchronized void setEXBXmlDocument(Document aXmlDocument) {
		iEXBXmlDocument = aXmlDocument;
	}
	public Document getXMLDocument() {
		return iXMLDocument;
	}
	public void setXMLDocument(Document xmlDocument) {
		iXMLDocument = xmlDocument;
	}
	public UIFunInputStructure getFunInputStruct() {
		return iFunInputStructure;
	}
	public void setFunInputStruct(UIFunInputStructure funInputStruct) {
		iFunInputStructure = funInputStruct;
	}
	
        /**
         * The absolute path of the final output, or null when nothing was produced;
         * endModuleCommunication decides from its suffix.
         */
        public String getGeneratedFile() {
            String vRet = null;
            if (iOutputFile != null)
                vRet = iOutputFile.getAbsolutePath();
            return vRet;
        }
        
	public ReportTemplate getReportTemplate() {
		return iReportTemplate;
	}
	public void setReportTemplate(ReportTemplate reportTemplate) {
		iReportTemplate = reportTemplate;
	}

        /**
         * Runs the outer generator's build and notification on its own thread. Unlike the serial
         * path in work(), it does not pass true to deactivateWaitDialog; buildReport closes an
         * active dialog itself.
         */
        class ReportGenerationThread extends Thread {
            UIReportGenerator iModule = null;
            
            public ReportGenerationThread(UIReportGenerator aModule) {
                iModule = aModule;
            }
            
            @Override
            public void run() {
                buildReport();
                endModuleCommunication();
            }
        }

        /**
         * Holds the value stored by buildReport. It stays false until a build completes a fill.
         */
        public boolean isFillResult() {
            return iFillResult;
        }
        
        public void setFillResult(boolean fillResult) {
            this.iFillResult = fillResult;
        }
        
        /**
         * The event must be set before work(). buildReport casts it to ReportEvent and
         * buildReportFiles to FileProducerEvent.
         */
        @Override
        public void setGuiEvent(GenericGuiEvent aEvent) {
            iEvent = aEvent;
        }
        
        /**
         * Sends a response document to each finished listener of the event. One branch handles PDF
         * or HTML outputs; the other handles a failed fill.
         */
        public void endModuleCommunication() {
            // The || and && group as "no output, or output neither .pdf nor .html". A filled
            // report with .xls or .jrprint output therefore matches neither branch, and its
            // listeners get no call.
            boolean vIsOpenViewerCondition = getGeneratedFile()==null||(!getGeneratedFile().toLowerCase().endsWith(".pdf"))&&(!getGeneratedFile().toLowerCase().endsWith(".html"));
            if (iEvent != null && !vIsOpenViewerCondition) {                
                ArrayList vList = iEvent.getGuiEventFinishedListenerList();
                Iterator iter = vList.iterator();
                while (iter.hasNext()) {                    
                    GuiEventFinishedListener vListener = (GuiEventFinishedListener)iter.next();
                    LogManager.logSYSOUT("ENDCOMMUNICATION UIREPORTGENERATOR "+vListener.getClass().getName());
                    // The response is rebuilt for each listener. Its outcome is whether the output
                    // file exists, so an export that failed after a successful fill is reported as
                    // a failure.
                    Document vNullDoc = UIXmlUtilities.buildNullResponseAsDocument("Generazione Report", "", iFunInputStructure);
                    boolean vEsito = FileUtility.fileExists(iOutputFile);
                    UIXmlUtilities.setEsito(vNullDoc, vEsito);

                    if (!vEsito) {
                        String vMsg = "Fallita o annullata generazione";
                        if (iOutputFile != null)
                            vMsg += " file " + iOutputFile.getAbsolutePath();
                        UIXmlUtilities.addMessage(vNullDoc, "Generazione report", vMsg + " da funzione " + iFunInputStructure, 90, UIMessageObject.TYPE.INFORMATION);
                    }
                    else {
                        // Success path: the setup the template used is sent to UISetupIntegrator
                        // under the template's context, once for each listener.
                        Document vSetupDoc = UIXmlUtilities.buildDocumentFromXmlString("<UiTelbetix/>");
                        Element vUsedSetup = null;
                        
                        // The setup is cloned, so adding it to vSetupDoc leaves the template's own
                        // element untouched.
                        if(iReportTemplate.getReportSetupElement() != null)
                            vUsedSetup = (Element)iReportTemplate.getReportSetupElement().clone();
                        
                        /*** Setup Element documentale, può essere un elemento <Sec/> o un elemento <Risposta/> ***/
                        Document vTransformedSetupDoc = null;
                        if (vUsedSetup != null) {
                            // The report setup is either a Sec element, which is wrapped in
                            // UiTelbetix/SecList and turned into a Setup attribute string, or a
                            // Risposta element, which is renamed to Setup and used as the root.
                            // Any other element name sends nothing to the setup integrator.
                            if (vUsedSetup.getName().equalsIgnoreCase("Sec")) {
                                vSetupDoc.getRootElement().addElement("SecList").add(vUsedSetup);
                                LogManager.logSYSOUT("Sto per proporre al server "+vSetupDoc.asXML());
                                // UIG30Utility turns the SecList wrapper into an attribute string,
                                // which becomes the attributes of a new Setup root.
                                vTransformedSetupDoc = UIXmlUtilities.buildDocumentFromXmlString("<Setup "+UIG30Utility.setupDoc2String(vSetupDoc, 1)+"/>");
                            }
                            else if (vUsedSetup.getName().equalsIgnoreCase("Risposta")) {
                                Element vEl = vUsedSetup.createCopy();
                                vEl.setName("Setup");
                                vSetupDoc.setRootElement(vEl.createCopy());
                                LogManager.logSYSOUT("Sto per proporre al server "+vSetupDoc.asXML());
                                vTransformedSetupDoc = vSetupDoc;
                            }                            
                        }
                        if (vTransformedSetupDoc != null) {
                            LogManager.logSYSOUT("Prima lo trasformo in "+vTransformedSetupDoc.asXML());
                            UISetupIntegrator.setCompletedFun(iMainFrame,
                                                        "FRM", 
                                                        iReportTemplate.getContext(),
                                                        vTransformedSetupDoc.getRootElement());
                        }
                        // The success message carries the output path and the function that
                        // requested it.
                        UIXmlUtilities.addMessage(vNullDoc, "Generazione report", "Eseguita generazione file " + iOutputFile.getAbsolutePath() + " da funzione " + iFunInputStructure, 20, UIMessageObject.TYPE.INFORMATION);                    
                    }
                    Document vRespDoc = vNullDoc;
                    String vFormattedResponse = null;
                    if (vRespDoc != null)
                        vFormattedResponse = vRespDoc.asXML();

                    // Each listener receives the same event and the response as an XML string.
                    vListener.onFinishedGuiEvent(iEvent, vFormattedResponse);
                }                
            }   else if (iEvent != null && !isFillResult()) {                
                // Failed fill: the outcome is fixed to false. The message names the output file
                // when one was set earlier and otherwise reports an abandoned generation.
                ArrayList vList = iEvent.getGuiEventFinishedListenerList();
                Iterator iter = vList.iterator();
                while (iter.hasNext()) {                    
                    GuiEventFinishedListener vListener = (GuiEventFinishedListener)iter.next();
                    LogManager.logSYSOUT("ENDCOMMUNICATION UIREPORTGENERATOR "+vListener.getClass().getName());
                    Document vNullDoc = UIXmlUtilities.buildNullResponseAsDocument("Generazione Report", "", iFunInputStructure);
                    boolean vEsito = false;
                    UIXmlUtilities.setEsito(vNullDoc, vEsito);
                    if (!vEsito) {
                        if (iOutputFile != null) {
                            UIXmlUtilities.addMessage(vNullDoc, "Generazione report", "Fallita generazione file " + iOutputFile.getAbsolutePath() + " da funzione " + iFunInputStructure, 90, UIMessageObject.TYPE.INFORMATION);
                        }
                        else {
                            UIXmlUtilities.addMessage(vNullDoc, "Generazione report", "Abbandonata generazione file da funzione " + iFunInputStructure, 90, UIMessageObject.TYPE.INFORMATION);
                        }
                    }  
                    else 
                        UIXmlUtilities.addMessage(vNullDoc, "Generazione report", "Eseguita generazione file " + iOutputFile.getAbsolutePath() + " da funzione " + iFunInputStructure, 30, UIMessageObject.TYPE.INFORMATION);
                    
                    Document vRespDoc = vNullDoc;
                    String vFormattedResponse = null;
                    if (vRespDoc != null)
                        vFormattedResponse = vRespDoc.asXML();
                    vListener.onFinishedGuiEvent(iEvent, vFormattedResponse);
                }                                
            }
        }

        @Override
        public File getOutputFile() {
            return iOutputFile;
        }
        
        @Override
        public boolean isOpenProduced() {
            return iOpenProduced;
        }

        /**
         * Returns null; this generator takes no part in setup management through this interface
         * method.
         */
        @Override
        public Element manageSetup(MainGuiFrame aMainGuiFrame, Document aDocument) {
            return null;
        }

        /**
         * Entry point through the interface; the serial setting decides whether the work happens
         * on this thread.
         */
        @Override
        public void run() {
            work();
        }

        @Override
        public void setOpenProduced(boolean aFlag) {
            this.iOpenProduced = aFlag;
        }
        
        /**
         * Delegates to the template, so it can only be called after buildReportFiles has created
         * it.
         */
        @Override
        public boolean isNewSetup() {
            return iReportTemplate.isNewSetup();
        }
        
        /**
         * The fixed code under which log(String, boolean) writes every message.
         */
        public static String getLogCode() {
            return "CREP";
        }

        /**
         * Every file name and report code in one generation shares this key. It is the current
         * time in milliseconds, taken on the first call after a reset. For example, the temporary
         * data file becomes UIReportGenerator_<key>.xml and the report code becomes REP<key>. The
         * field is static; each generator takes its own key when built (newGenerationKey).
         */
        public static long getGenerationKey() {
            if (GENERATION_KEY < 0)
                GENERATION_KEY = System.currentTimeMillis();
            return GENERATION_KEY;
        }

        /** A key later than any given before, so two generators never share one; it becomes the shared key. */
        private static synchronized long newGenerationKey() {
            // If the clock reads 5000 and the last key was 5000, the new key is 5001; if the clock
            // reads 6000, the key is 6000.
            LAST_GENERATION_KEY = Math.max(System.currentTimeMillis(), LAST_GENERATION_KEY + 1);
            GENERATION_KEY = LAST_GENERATION_KEY;
            return GENERATION_KEY;
        }

        /**
         * The Setup element of the data document, or null when the data has none or the read in
         * the constructor failed.
         */
        public Element getSetupElement() {
            return iSetupElement;
        }

        public void setSetupElement(Element aSetupElement) {
            iSetupElement=aSetupElement;
        }
}
