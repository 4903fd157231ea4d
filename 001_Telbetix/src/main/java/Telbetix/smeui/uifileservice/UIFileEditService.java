/*
 * Runs one file operation picked by the method code of a function input, all inside the
 * constructor, and keeps the resulting XML string for getResult. The operations read or write a
 * plain file, read an XML file, list the sheets of an Excel file, turn a sheet into grid XML
 * (returned or saved as an S01 file), and load grid XML into an AS400 library or a JDBC database
 * through the migration classes. The Excel path goes through readXLStoGrid, which extracts the
 * cells and builds columns from a header row, a script definition or generated C_ codes. It then
 * formats each cell by its column's type. The per-column format caches df and decfh, the code
 * table colHash and the iShowMsg flag are the state these steps share; iShowMsg decides whether
 * confirmation dialogs appear and whether messages are copied into the result.
 */
package Telbetix.smeui.uifileservice;

import Telbetix.smec_s.businnesObj.oggetti.Oggetto;
import Telbetix.smec_s.utility.DateTimeUtility;
import Telbetix.smec_s.utility.FileUtility;
import Telbetix.smec_s.utility.LogManager;
import Telbetix.smec_s.utility.NumberUtils;
import Telbetix.smec_s.utility.TelbetixUtility;
import Telbetix.smec_s.utility.StringUtility;
import Telbetix.smec_s.utility.lang.LangManager;
import Telbetix.smeui.uicommand.uimessage.LoocupMessage;
import Telbetix.smeui.uicommand.uimessage.UIMessageObject;
import Telbetix.smeui.uicommand.uimessage.UIMessageShower;
import Telbetix.smeui.uicommon.uixmlservice.UIXmlProvider;
import Telbetix.smeui.uidatastructure.uigridxml.UIGridColumn;
import Telbetix.smeui.uidatastructure.uigridxml.UIGridRow;
import Telbetix.smeui.uidatastructure.uigridxml.UIGridXmlObject;
import Telbetix.smeui.uidbmigration.ExcelUtils;
import Telbetix.smeui.uidbmigration.UIDBMigrationManager;
import Telbetix.smeui.uidbmigration.UIDBMigrationModule;
import Telbetix.smeui.uidbmigration.UIDBMigrationUtility;
import Telbetix.smeui.uimainmodule.MainGuiFrame;
import Telbetix.smeui.uimainmodule.UIFunInputStructure;
import Telbetix.smeui.uimainmodule.session.SessionManager;
import Telbetix.smeui.uireportmodule.ReportUtility;
import Telbetix.smeui.uiutilities.UIFunctionDecoder;
import Telbetix.smeui.uiutilities.UIXmlUtilities;
import Telbetix.smeui.uiutilities.database.export.exceptions.DBCreatorException;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;

/**
 * Every operation runs from the constructor, so one instance serves one request; callers build it
 * and then read getResult.
 */
public class UIFileEditService{
	/**
	 * Method codes compared with equals against getMetodo(), so the case must match exactly; a
	 * code matching none of them leaves the result null.
	 */
	public static final String XMLREAD                 ="XML.REA";
	public static final String XLSREAD                 ="XLS.REA";
	public static final String XLSMAT                  ="XLS.MAT";
	public static final String XLSINF                  ="XLS.INF";
	public static final String XLSWRITE_TOAS           ="XLS.WAS";
	public static final String CSVWRITE_TOAS           ="CSV.WAS";
	public static final String READ    	     		   ="FIL.REA";
	public static final String WRITE                   ="FIL.WRI";
	public static final String WRITEAS400              ="AS4.WRF";
	public static final String WRITE_XML_AS400         ="AS4.WRT";
	public static final String WRITE_XML_DB            ="DBE.WRT";
	public static final String UPDATE_XML_DB           ="DBE.UPD";
	public static final String INSERT_XML_DB           ="DBE.INS";

	public enum Database {
		MYSQL("jdbc:mysql://{0}/{1}","com.mysql.jdbc.Driver"),
		POSTGRE("jdbc:postgresql://{0}/{1}","org.postgresql.Driver"),
		MSSQL("jdbc:jtds:sqlserver://{0}/{1}", "net.sourceforge.jtds.jdbc.Driver"),
		DB2400("jdbc:as400://{0}/{1};date format=iso;database name={2};","com.ibm.as400.access.AS400JDBCDriver","create alias {0}{1}{2} for {3}({4})"),
		HSQL("jdbc:hsqldb:hsql://{0}/{1}","org.hsqldb.jdbcDriver"),
		ODBC("jdbc:odbc://{0}","sun.jdbc.odbc.JdbcOdbcDriver","create alias {0}{1}{2} for {3}({4})");

		String pattern ;
		String driverClass;
		/**
		 * Set only by the three-argument constructor, so DB2400 and ODBC have an alias pattern and
		 * the other four keep null, which getAlias rejects.
		 */
		String aliasPattern;

		/**
		 * Two-argument form for databases that have no alias statement.
		 */
		Database(String urlPattern, String driverClass){
			this(urlPattern,driverClass,null);
		}
		Database(String urlPattern, String driverClass,String aliasPattern){
			this.pattern = urlPattern;
			this.driverClass = driverClass;
			this.aliasPattern = aliasPattern;
		}
		public String getDriverClass(){
			return driverClass;
		}
	}

	/**
	 * Size threshold in bytes from MAXSZMSG; above it the Excel readers ask for confirmation
	 * first. Zero or any negative value, including the -1 used when the parameter does not parse,
	 * disables the question.
	 */
	private long iMaxFileSizeMessage = -1;
	private UIFunInputStructure iFunInput;
	/**
	 * Value handed back by getResult; it stays null for FIL.WRI and AS4.WRF, for an unknown method
	 * code and for operations the user cancelled.
	 */
	private String iResult;
	/**
	 * False when NOMSG is "1" or the graphic mode is BCH; then no confirmation dialog is shown and
	 * service messages are not copied into the result.
	 */
	private boolean iShowMsg = true;
	/**
	 * Replaced by a new table on every readXLStoGrid call; getObjectGrid registers each column
	 * code here so that repeated header codes get a suffix.
	 */
	private Hashtable<String,UIGridColumn> colHash ;

	private MainGuiFrame iMainGuiFrame;

	/**
	 * Date formats cached by column code, so each column builds its format once for all rows; both
	 * callers build it from the same D8*YYMD column, so all entries share one pattern.
	 */
	private Hashtable<String,SimpleDateFormat> df=new Hashtable<String,SimpleDateFormat>();
	/**
	 * Number formats cached by column code and shared by readXLStoGrid and getValueFromString;
	 * whichever first formats a cell of a column fixes the pattern used for the rest of that
	 * column.
	 */
	private Hashtable<String,DecimalFormat> decfh=new Hashtable<String,DecimalFormat>();

	/**
	 * Object 1 holds the file path and the input text is the content for FIL.WRI; parameters such
	 * as TABLE, UPDATE and LMAXCOL are read inside the branch that needs them.
	 */
	public UIFileEditService(MainGuiFrame aMainFrame, UIFunInputStructure aFun) {
		iMainGuiFrame = aMainFrame;
		iFunInput = aFun;
		String vPath = iFunInput.getCodiceOggetto1();
		File vFile = FileUtility.getFile(vPath);
		String vInput = iFunInput.getInput();
		iFunInput.getParametro();
		// Messages are shown unless switched off explicitly with NOMSG=1 or by running in BCH
		// mode.
		iShowMsg = !"1".equals(iFunInput.getParamValue("NOMSG", "")) && !"BCH".equals(iFunInput.getModoGrafico());
		iMaxFileSizeMessage = -1;
		// A MAXSZMSG that is not a number falls back to -1 and turns the size check off.
		try {
			iMaxFileSizeMessage = Long.parseLong(iFunInput.getParamValue("MAXSZMSG","-1"));
		}catch(Exception exc) {
			iMaxFileSizeMessage = -1;
		}
		// The whole file is read as one string and wrapped in a single-cell grid.
		if (iFunInput.getMetodo().equals(READ)) {
			iResult= createReadResult(readFile(vFile));
		}else if (iFunInput.getMetodo().equals(XMLREAD)) {
			Document vXmlDoc = UIXmlUtilities.buildDocumentFromXmlFile(vFile);
			// An unreadable XML file gives a null document and therefore a null result.
			iResult= vXmlDoc != null ? vXmlDoc.asXML() : null;
		}else if (iFunInput.getMetodo().equals(XLSREAD)) {
			String vS01Path = iFunInput.getCodiceOggetto2();
			File vS01File = FileUtility.getFile(vS01Path);
			String vTab = iFunInput.getParamValue("TABLE");
			try {
				iResult = writeXLStoS01(vFile, vS01File, iFunInput.getOggetto(5), vTab);
			}catch(Exception exc) {
				iResult = exc.getMessage();
			}
		}else if (iFunInput.getMetodo().equals(XLSMAT)) {
			String vTab = iFunInput.getParamValue("TABLE");
			// Unlike XLS.REA, the grid XML is returned directly and no file is written.
			iResult = readXLStoMAT(vFile, iFunInput.getOggetto(5),vTab);
		}else if (iFunInput.getMetodo().equals(XLSINF)) {
			iResult = readXLSInfo(vFile);
		}else if (iFunInput.getMetodo().equals(XLSWRITE_TOAS)) {
			// The intermediate S01 file is a temporary file named from the session and the current
			// time in milliseconds, so consecutive calls do not reuse one.
			String vS01Path = FileUtility.createTempFile(MainGuiFrame.getSessionID(), "TRE", Calendar.getInstance().getTime().getTime() + ".s01").getAbsolutePath();
			File vS01File = FileUtility.getFile(vS01Path);
			String vTab = iFunInput.getParamValue("TABLE");
			try {
				// A null return means the user declined the size question; the method then stops
				// with no result.
				if(writeXLStoS01(vFile, vS01File, iFunInput.getOggetto(5), vTab) == null) return;
			}catch(Exception e) {
				iResult = e.getMessage();
				return;
			}
			iResult = writeS01FileToAS400(iFunInput.getOggetto(6), vTab, vS01File,null);
		}else if (iFunInput.getMetodo().equals(CSVWRITE_TOAS)) {
			// A nested function input (REA.CSV) reads the CSV file named by object 1 and returns
			// it as grid XML, which is passed on as a string rather than through a file.
			UIFunInputStructure vFun = new UIFunInputStructure();
			vFun.setCompServFunMetodo("EXB","JA_00_05","REA.CSV");
			vFun.setOggetto(1,"J1","PATHFILE", iFunInput.getCodiceOggetto1());
			String vSepa = iFunInput.getParamValue("DBMSEP");
			// DBMSEP is forwarded as SEPA only when given, leaving the reader's default separator
			// otherwise.
			if(vSepa != null)vFun.setParamValue("SEPA", vSepa);
			vFun.setModoGrafico("BCH");//non deve gestire i messaggi
			String vXml = UIXmlProvider.readXml(vFun) ;
			// No XML back from the reader ends the operation with an informational message at
			// level 80 naming the file.
			if(vXml == null) {
				Document vXML =UIXmlUtilities.buildDocumentFromXmlString(UIXmlUtilities.buildNullResponse("", "", iFunInput));
				UIXmlUtilities.addMessage(vXML, LangManager.getMsgDef("MSG.0881","Non sono stati recuperati dati dal file %0", iFunInput.getCodiceOggetto1()),"",80, UIMessageObject.TYPE.INFORMATION);
				try {
					iResult = UIXmlUtilities.writeToStringFromDocument(vXML);
				} catch (IOException e) {
					LogManager.error(e);
				}
				return;
			}
			String vTab = iFunInput.getParamValue("TABLE");
			// Object 6 is the destination library object, as in the other AS400 branches.
			iResult = writeS01FileToAS400(iFunInput.getOggetto(6), vTab, null,vXml);
		}
		else if (iFunInput.getMetodo().equals(WRITE)) {
			// Writes the input text to the file; nothing is set as result.
			writeFile(vFile,vInput);
		}else if (iFunInput.getMetodo().equals(WRITEAS400)) {
			String vTab = iFunInput.getParamValue("TABLE");
			// Streams the file line by line to the remote service; errors are only logged and no
			// result is set.
			writeFileToAS400(iFunInput.getOggetto(5), iFunInput.getOggetto(6), vTab,vFile, iFunInput.getParametro(), iFunInput.getInput());
		}else if (iFunInput.getMetodo().equals(WRITE_XML_AS400)) {
			String vTab = iFunInput.getParamValue("TABLE");
			// Loads an existing S01 grid file into the library named by object 6.
			iResult = writeS01FileToAS400(iFunInput.getOggetto(6), vTab, vFile,null);
		}else if (iFunInput.getMetodo().equals(WRITE_XML_DB) || iFunInput.getMetodo().equals(UPDATE_XML_DB) ||
				iFunInput.getMetodo().equals(INSERT_XML_DB)){
			// All connection data comes from parameters; the three codes differ only in the write
			// mode chosen inside writeS01FileToDB.
			String vTab = iFunInput.getParamValue("TABLE");
			String vDBType = iFunInput.getParamValue("DBTYPE");
			String vServer = iFunInput.getParamValue("SERVER");
			String vCatalog = iFunInput.getParamValue("CAT");
			String vUser = iFunInput.getParamValue("USER");
			String vPassword = iFunInput.getParamValue("PASS");
			String vUpdate = iFunInput.getParamValue("UPDATE");
			String vColLengthMax = iFunInput.getParamValue("LMAXCOL");
			String destKeys = iFunInput.getParamValue("DESTKEYS") ;
			String excludeKeys = iFunInput.getParamValue("EXCLKEYS");
			String noNull = iFunInput.getParamValue("NONULL");
			String iasp = iFunInput.getParamValue("IASP");
			// DBTYPE must match an enum name exactly, because both lookups go through
			// Database.valueOf.
			String vDriver = getDriver(vDBType);
			// IASP is used only by the DB2400 pattern; the other patterns ignore the third
			// argument.
			String vUrl = createUrl(vDBType, vServer, vCatalog, iasp);

			iResult = writeS01FileToDB(iFunInput.getMetodo(),vTab, vUpdate, vDriver, vUrl, vDBType, vUser, vPassword, vFile, vColLengthMax, destKeys,excludeKeys,noNull);
		}
	}

	/**
	 * Returns a two-column grid with one row per sheet, taking the name from element 0 and the row
	 * count from element 1 of each entry in the sheet list.
	 */
	private String readXLSInfo(File aFileXls){
		Document vXML =UIXmlUtilities.buildDocumentFromXmlString(UIXmlUtilities.buildNullResponse("", "", iFunInput));
		ExcelUtils excUt = new ExcelUtils();

		ArrayList<ArrayList<Object>> sheetList = null;
		try {
			sheetList = excUt.getSheetNameList(aFileXls);
		} catch (FileNotFoundException e) {
			LogManager.error(e);
			Document vDocRes = UIXmlUtilities.buildDocumentFromXmlString(e.getMessage());
			if(vDocRes == null) {
				vDocRes =UIXmlUtilities.buildLoocupDocument(iFunInput);
				return UIXmlUtilities.getMessageFromException(e, vDocRes, iFunInput);
			}
			return e.getMessage();
		} catch (IOException e) {
			LogManager.error(e);
			Document vDocRes = UIXmlUtilities.buildDocumentFromXmlString(e.getMessage());
			if(vDocRes == null) {
				vDocRes =UIXmlUtilities.buildLoocupDocument(iFunInput);
				return UIXmlUtilities.getMessageFromException(e, vDocRes, iFunInput);
			}
			return e.getMessage();
		}
		// A file with no sheets gives an empty response carrying a warning at level 60 instead of
		// an empty grid.
		if (sheetList==null || sheetList.size()==0){
			UIXmlUtilities.addMessage(60, LangManager.getMsgDef("MSG.0882", "Attenzione: il file non contiene fogli!"), vXML);
			try {
				return UIXmlUtilities.writeToStringFromDocument(vXML);
			} catch (IOException e) {
				LogManager.error(e);
				return null;
			}
		}

		//creo la griglia con i nomi dei fogli
		UIGridColumn[] vColumns = {
			new UIGridColumn("K01",LangManager.getMsgDef("MSG.0883","Foglio"),"","255","","","",""),
			new UIGridColumn("K02",LangManager.getMsgDef("MSG.0884","Num.Righe"),"","10","","NR","","")
		};
		// K02 is typed NR so the client treats the counts as numbers.
		UIGridRow[] rows = new UIGridRow[sheetList.size()];
		for (int i=0; i < sheetList.size();i++){
			rows[i] = new UIGridRow("", "", "", new String[]{sheetList.get(i).get(0).toString(),sheetList.get(i).get(1).toString()});
		}
		UIGridXmlObject vGrid = new UIGridXmlObject(vColumns, rows) ;
		return vGrid.getXml("", iFunInput.toString(), "", "");
	}

	public static String createUrl(String databaseType, String serverName, String catalog,String iasp) {
		Database dbtype = Database.valueOf(databaseType);
		if (dbtype == null)
			throw new RuntimeException("Database " + databaseType + " is not supported");
		if(iasp == null) iasp = "";
		return MessageFormat.format(dbtype.pattern, serverName, catalog,iasp);
	}

	/**
	 * Same name lookup as createUrl; returns the driver class name for the caller to load.
	 */
	public static String getDriver(String databaseType) {
		Database dbtype = Database.valueOf(databaseType);
		if (dbtype == null)
			throw new RuntimeException("Database " + databaseType + " is not supported");
		return dbtype.driverClass;
	}

	/**
	 * Builds an alias statement: ("DB2400", "LIBA", "ALI", "SRC", "MBR") gives "create alias
	 * LIBA.ALI for SRC(MBR)". Databases without an alias pattern throw a RuntimeException.
	 */
	public static String getAlias(String databaseType,String aAliasLib,String aAliasName,String aSrcFile,String aSrcMember) {
		Database dbtype = Database.valueOf(databaseType);
		if (dbtype == null)
			throw new RuntimeException("Database " + databaseType + " is not supported");
		if(dbtype.aliasPattern == null)
			throw new RuntimeException("Alias for database " + databaseType + " is not supported");
		return MessageFormat.format(dbtype.aliasPattern, aAliasLib, ".", aAliasName,aSrcFile,aSrcMember);
	}

	public String getResult(){
		return iResult;
	}

	/**
	 * One column of width 9999 typed J1STR holds the entire file text in a single row.
	 */
	private String createReadResult(String aContent){
		UIGridColumn[] vColumns = new UIGridColumn[1];
		vColumns[0] = new UIGridColumn("K01",LangManager.getMsgDef("LAB.0329","Oggetto"),"","9999","B","J1STR","","");

		UIGridRow[] rows = new UIGridRow[1];
		rows[0] = new UIGridRow("", "", "", new String[]{aContent});

		UIGridXmlObject vTableObj = new UIGridXmlObject(vColumns, rows, false);
		return vTableObj.getXml("AA",iFunInput.toString(),"Risultato dell'esecuzione","");
	}

	@SuppressWarnings("unused")
	private String createWriteResult(String content){
		return null;
	}

	private String readFile(File aF){
		return FileUtility.readFileInAsciiVar(aF);
	}

	private void writeFile(File aF, String aContent){
		FileUtility.write(aContent, aF);
	}

	/**
	 * Loads grid XML into an AS400 file. The source is aFileS01 when it is not null, otherwise the
	 * aGrid string. The response always starts from an empty response document, gets the export
	 * schema variables and ends with a follow-up SQL select on the destination. Returns null when
	 * the user cancels; with messages on, an exception returns an error document, with messages
	 * off it still returns the response marked EXPORT_RESULT=Error.
	 */
	private String writeS01FileToAS400(Oggetto libreria, String aTab,File aFileS01,String aGrid){
		Document vXML =UIXmlUtilities.buildDocumentFromXmlString(UIXmlUtilities.buildNullResponse("", "", iFunInput));
		// Default destination library, used unless the library object qualifies below.
		String vAS400DestLib  ="SMEUPUIDQ";
		try {
			Document vDoc = null;
			if(aFileS01 != null)
				vDoc = UIXmlUtilities.buildDocumentFromXmlFile(aFileS01);
			else
				vDoc =  UIXmlUtilities.buildDocumentFromXmlString(aGrid);
			// An input that is not valid grid XML skips the upload and the export variables, yet
			// the follow-up function is still attached.
			if (vDoc != null && UIGridXmlObject.isValidGridXml(vDoc)) {
				UIGridXmlObject vGrid = new UIGridXmlObject(vDoc);
				if(aFileS01 != null)
					vGrid.setTitolo1("File: " + aFileS01.getCanonicalPath());
				// Only an object of type OJ with parameter *LIB overrides the library, comparing
				// both values without regard to case.
				if(libreria != null && "OJ".equalsIgnoreCase(libreria.getTipo()) && "*LIB".equalsIgnoreCase(libreria.getParametro()) ){
					vAS400DestLib = libreria.getCodice();
				}
				// UPDATE is read as an integer, and anything that does not parse counts as 0.
				int vUpd = 0;
				try{
					vUpd  = Integer.parseInt(iFunInput.getParamValue("UPDATE", "0"));
				}catch(Exception exc){
					vUpd = 0;
				}
				// Every call parameter is copied into the free parameters passed to the migration;
				// LMAXCOL is also copied under the name DBMLMAXCOL expected there.
				Properties vFreeParams = new Properties();
				@SuppressWarnings("unchecked")
				Hashtable<String,String> pl = iFunInput.getParamVarList();
				Enumeration<String> keys = pl.keys();
				while(keys.hasMoreElements()) {
					String key = keys.nextElement();
					vFreeParams.put(key, pl.get(key));
				}
				//riapplico le variabili passate allo schema con i nuovi nomi
				if(pl.get("LMAXCOL")!= null)
					vFreeParams.put("DBMLMAXCOL", pl.get("LMAXCOL"));
				//Finestra di conferma
				String vNewXml  = null;
				// The question names the file when there is one and only the grid otherwise; both
				// use level 70.
				if(iShowMsg) {
					Document vQuestionDoc = null;
					if(aFileS01 != null)
						vQuestionDoc = UIXmlUtilities.getXmlMessageASDoc(iFunInput, LangManager.getMsgDef("MSG.0885","Vuoi caricare il file in %0/%1 ?", vAS400DestLib, aTab), LangManager.getMsgDef("MSG.0886","File %0 libreria %1 tabella %2",aFileS01.getCanonicalPath(), vAS400DestLib, aTab), 70, UIMessageObject.TYPE.QUESTION);
					else
						vQuestionDoc = UIXmlUtilities.getXmlMessageASDoc(iFunInput, LangManager.getMsgDef("MSG.0887","Vuoi caricare la griglia in %0/%1 ?", vAS400DestLib, aTab), "", 70, UIMessageObject.TYPE.QUESTION);
					// The dialog returns the chosen answer as a string; *EXIT or *ANNULLA counts
					// as a refusal.
					vNewXml = new UIMessageShower(null).displaySingleMessage(vQuestionDoc.getRootElement().element("Messaggi").element("Messaggio"));
				}
				// Checked again against iShowMsg because vNewXml stays null when no dialog was
				// shown.
				if(iShowMsg && ("*EXIT".equalsIgnoreCase(vNewXml) || "*ANNULLA".equalsIgnoreCase(vNewXml)) ){
					LogManager.logSYSOUT("Annullata operazione di scrittura " + (aFileS01 != null ? aFileS01.getAbsolutePath() : "") + " su AS400, libreria " + vAS400DestLib + " file: " + aTab);
					return null;
				}
				// Runs the migration in the current thread and returns its message XML.
				String vResult = UIDBMigrationManager.migrateS01FileNoThreadToAS400(vGrid,vAS400DestLib,vUpd,aTab, vFreeParams);
				Document vDocRes =UIXmlUtilities.buildDocumentFromXmlString(vResult);
				if(iShowMsg){
					// The migration's whole response root goes under a new Messaggi element only
					// when messages are on; otherwise only the schema variables report the
					// outcome.
					vXML.getRootElement().addElement("Messaggi").add(vDocRes.getRootElement().detach());
					if(aFileS01 != null)
						LogManager.logSYSOUT("Scritto file " + aFileS01.getAbsolutePath() + " su AS400, libreria " + vAS400DestLib + " file: " + aTab);
					else
						LogManager.logSYSOUT("Scritto griglia su AS400, libreria " + vAS400DestLib + " file: " + aTab);
				}
				// These variables report success, the table and the library to whoever reads the
				// response.
				UIXmlUtilities.addSchVar(vXML , "EXPORT_RESULT", "Yes");
				UIXmlUtilities.addSchVar(vXML , "EXPORT_FILE", aTab);
				UIXmlUtilities.addSchVar(vXML , "EXPORT_LIB", vAS400DestLib);
			}
		} catch (Exception exc) {
			LogManager.error(exc);
			UIXmlUtilities.addSchVar(vXML , "EXPORT_RESULT", "Error");
			// With messages off the error does not return here; control reaches the final block
			// and returns the response marked Error.
			if(iShowMsg) {
				Document vDocRes =UIXmlUtilities.buildLoocupDocument(iFunInput);
				return UIXmlUtilities.getMessageFromException(exc, vDocRes, iFunInput);
			}
		}
		try {
			if(vXML != null) {
				// Attaches a follow-up function that selects every row of library/table, e.g.
				// "SELECT * FROM MYLIB/T1" for library MYLIB and table T1.
				String vFun = "F(EXB;LOA13_SE;ESE.SQL) INPUT(SELECT * FROM " + vAS400DestLib + "/" + aTab + ")";
				UIFunInputStructure vStruct = UIFunctionDecoder.getFunInputStructure(vFun);
				UIXmlUtilities.addRFunction(vXML, vStruct);
			}
			return UIXmlUtilities.writeToStringFromDocument(vXML);
		} catch (IOException e) {
			LogManager.error(e);
		}
		return null;
	}

	/**
	 * Loads an S01 grid file into a JDBC table through a migration module run within this call.
	 * The method code picks the write mode: DBE.WRT gives DCU, DBE.UPD gives CU, DBE.INS gives I.
	 * Returns null when the file is not valid grid XML or the user cancels.
	 */
	private String writeS01FileToDB(String aFunzioneMetodo, String aTab, String update, String driver, String url, String dbType, String user, String password, File aFileS01, String aMaxLengthCol, String destKeys, String excludeKeys,String noNull){
		Document vXML =UIXmlUtilities.buildDocumentFromXmlString(UIXmlUtilities.buildNullResponse("", "", iFunInput));
		try {
			Document vDoc = UIXmlUtilities.buildDocumentFromXmlFile(aFileS01);
			if (vDoc != null && UIGridXmlObject.isValidGridXml(vDoc)) {
				UIGridXmlObject vGrid = new UIGridXmlObject(vDoc);
				vGrid.setTitolo1("File: " + aFileS01.getCanonicalPath());
				Properties vFreeParams = null;
				String vNewXml  = null;
				// Level-70 question; *EXIT or *ANNULLA as answer cancels the load.
				if(iShowMsg){
					Document vQuestionDoc = UIXmlUtilities.getXmlMessageASDoc(iFunInput, LangManager.getMsgDef("MSG.0590","Vuoi caricare il file %0 nella tabella %1",aFileS01.getCanonicalPath(), aTab), "", 70, UIMessageObject.TYPE.QUESTION);
					vNewXml = new UIMessageShower(null).displaySingleMessage(vQuestionDoc.getRootElement().element("Messaggi").element("Messaggio"));
				}
				if(iShowMsg && ("*EXIT".equalsIgnoreCase(vNewXml) || "*ANNULLA".equalsIgnoreCase(vNewXml)) ){
					LogManager.logSYSOUT("Annullata operazione di scrittura " + aFileS01.getAbsolutePath() + " tabella: " + aTab);
					return null;
				}
				UIFunInputStructure vFun = new UIFunInputStructure();
				vFun.setCompServFunMetodo("INT","JA_00_19","EXP.JDB");
				vFun.setParamValue("JDBCDRV",driver);
				vFun.setParamValue("DBMDEST",aTab);
				// DBMUPD is set only for a non-empty UPDATE value, leaving the module's default
				// otherwise.
				if(StringUtility.isNotEmpty(update))
					vFun.setParamValue("DBMUPD",update);
				if(WRITE_XML_DB.equalsIgnoreCase(aFunzioneMetodo)){
					vFun.setParamValue("DBMWMODE","DCU");
				}else if(UPDATE_XML_DB.equalsIgnoreCase(aFunzioneMetodo)){
					vFun.setParamValue("DBMWMODE","CU");
				}else if(INSERT_XML_DB.equalsIgnoreCase(aFunzioneMetodo)){
					vFun.setParamValue("DBMWMODE","I");
				}
				vFun.setParamValue("JDBCCON",url);
				vFun.setParamValue("DBMUSR",user);
				vFun.setParamValue("DBMPWD",password);
				vFun.setParamValue("DBTYPE",dbType);
				// Column length mode, key lists and NONULL are forwarded even when null, so the
				// module sees the raw parameter values.
				vFun.setParamValue("DBMLMAXCOL",aMaxLengthCol);
				//parametri di scrittura delle colonne
				vFun.setParamValue("DESTKEYS" ,destKeys);
				vFun.setParamValue("EXCLKEYS",excludeKeys);
				vFun.setParamValue("DBMNONULL",noNull);
				// The grid is passed as inline XML input, not by file path.
				vFun.setInput(vGrid.getXml());
				// The module does its work in its constructor, so the result is ready right after
				// creation.
				UIDBMigrationModule m = new UIDBMigrationModule(iMainGuiFrame,vFun);
				String vResult = m.getResult();

				Document vDocRes =UIXmlUtilities.buildDocumentFromXmlString(vResult);
				//se ci sono messaggi sopra il livello 89 faccio l'eccezione
				Element vMsgErr = (Element) vDocRes.selectSingleNode("//Messaggio[@Livello>89]");
				// The XPath matches any Messaggio whose Livello is above 89, so one message at
				// level 90 or higher aborts with the whole result XML as the exception text.
				if(vMsgErr != null)
					throw new DBCreatorException(vResult);

				if(iShowMsg){
					// The module's Messaggi element is moved into the response; when there is none
					// a level-30 message with the raw returned XML is added instead.
					Element vMsg = (Element) vDocRes.selectSingleNode("/*/Messaggi");
					if(vMsg != null){
						vXML.getRootElement().add(vMsg.detach());
					}else{
						UIXmlUtilities.addMessage(vXML, "Eseguita funzione " + iFunInput.toString(false, 100),  "XML RESTITUITO" + vResult, 30, UIMessageObject.TYPE.INFORMATION);
					}
					LogManager.logSYSOUT("Scritto file " + aFileS01.getAbsolutePath() + " in " + aTab);
				}
				UIXmlUtilities.addSchVar(vXML , "EXPORT_RESULT", "Yes");
				UIXmlUtilities.addSchVar(vXML , "EXPORT_FILE", aTab);
				return UIXmlUtilities.writeToStringFromDocument(vXML);
			}
		} catch (DBCreatorException exc) {
			// The exception text is normally the module's XML; if it parses it is returned
			// unchanged, otherwise it is wrapped into a lookup message.
			LogManager.error(exc);
			UIXmlUtilities.addSchVar(vXML , "EXPORT_RESULT", "Error");
			Document vDocRes =UIXmlUtilities.buildDocumentFromXmlString(exc.getMessage());
			if(vDocRes == null) {
				vDocRes =UIXmlUtilities.buildLoocupDocument(iFunInput);
				return UIXmlUtilities.getMessageFromException(exc, vDocRes, iFunInput);
			}else
				return exc.getMessage();
		} catch (Exception exc) {
			// Any other failure, including file and XML errors, becomes a lookup message built
			// from the exception.
			LogManager.error(exc);
			UIXmlUtilities.addSchVar(vXML , "EXPORT_RESULT", "Error");
			Document vDocRes =UIXmlUtilities.buildLoocupDocument(iFunInput);
			return UIXmlUtilities.getMessageFromException(exc, vDocRes, iFunInput);
		}
		return null;
	}

	/**
	 * Sends a text file to the remote service: one init call carrying the table, then one call per
	 * line. Lines longer than 512 characters go in 512-character pieces, so a 1300-character line
	 * is sent as 512, 512 and 276. Errors are logged and not reported to the caller.
	 */
	private void writeFileToAS400(Oggetto aOggetto5, Oggetto aOggetto6, String aTab, File aFile, String aParametro,String aInput){
		initAS400(aOggetto5, aOggetto6, aTab, aParametro, aInput);
		FileInputStream vFStream = null;
		try {
			vFStream = new FileInputStream(aFile);
			DataInputStream vIn = new DataInputStream(vFStream);
			// The reader uses the platform default charset, because no charset is given.
			BufferedReader vBr = new BufferedReader(new InputStreamReader(vIn));
			String vStrLine = null;
			while ((vStrLine = vBr.readLine()) != null){
				if (vStrLine.length()>512){
					StringReader vReader = new StringReader(vStrLine);
					char[] vBuff = new char[512];
					int vRead = -1;
					int vOffset = 0;
					// The buffer is read only to learn how many characters are left; each piece is
					// cut from the original line by offset, and read returns -1 at the end.
					while ( (vRead = vReader.read(vBuff)) >= 0 ){
						String vBuffString = new String(vStrLine.substring(vOffset, vOffset+vRead));
						writeLineToAS400(vBuffString);
						vOffset += vRead;
					}
					// Skips the plain write below, which would send the long line a second time.
					continue;
				}
				writeLineToAS400(vStrLine);
			}
			vIn.close();
		} catch (Exception e){
			LogManager.logSYSOUT("Errore: "+e.getMessage() );
		} finally {
			// Closing the base stream here also covers the path where an exception skipped
			// vIn.close().
			if(vFStream != null) {
				try {
					vFStream.close();
				} catch (IOException e) {
					LogManager.error(e);
				}
			}
		}
	}

	/**
	 * Opens the write session. The input gets the table appended: input "X" and table "T1" give "X
	 * TABLE(T1)", a null input gives "TABLE(T1)". Messages in the reply are only logged.
	 */
	private void initAS400(Oggetto aOggetto5, Oggetto aOggetto6, String aTabella, String aParametro, String aInput){
		UIFunInputStructure vFun = new UIFunInputStructure();
		vFun.setCompServFunMetodo("INT","LOSER_33","DAT.INI");
		vFun.setOggetto(5,aOggetto5);
		vFun.setOggetto(6,aOggetto6);
		vFun.setParametro(aParametro);
		vFun.setInput((aInput==null?"":aInput+" ") + "TABLE("+aTabella+")");
		String vXml = UIXmlProvider.readXml(vFun, true);
		if (UIXmlProvider.existMessages(vXml)){
			LogManager.logSYSOUT("Errore in init");
			return;
		}
	}

	/**
	 * One service call per line or piece; messages in the reply are logged and do not stop the
	 * caller's loop.
	 */
	private void writeLineToAS400(String aLine){
		UIFunInputStructure vFun = new UIFunInputStructure();
		vFun.setCompServFunMetodo("INT","LOSER_33","DAT.RIG");
		vFun.setInput(aLine);
		String vXml = UIXmlProvider.readXml(vFun, true);
		if (UIXmlProvider.existMessages(vXml)){
			LogManager.logSYSOUT("Errore in scrittura");
			return;
		}
	}

	/**
	 * Converts a sheet to grid XML and returns it without writing a file. Returns null if the user
	 * declines the size question; on any other failure returns the empty response with
	 * PREVIEW_RESULT=Error and the exception message.
	 */
	private String readXLStoMAT(File aXLSFile,Oggetto scriptDefGriglie,String tableName){

		// The question appears only when a positive threshold is set, the file is larger and
		// messages are on; with MAXSZMSG=1000000 a 2,500,000-byte file asks.
		if(iMaxFileSizeMessage >0 && aXLSFile.length() > iMaxFileSizeMessage && iShowMsg){
			String vFilePath = null;
			try {
				vFilePath = aXLSFile.getCanonicalPath();
			} catch (IOException e) {
				LogManager.error(e);
			}
			String vMsg = LangManager.getMessage("MSG.0455", DecimalFormat.getInstance().format(aXLSFile.length())) ;
			String vMsgLong = LangManager.getMessage("MSG.0455", vFilePath, DecimalFormat.getInstance().format(aXLSFile.length()));
			Document vQuestionDoc = UIXmlUtilities.getXmlMessageASDoc(iFunInput, vMsg, vMsgLong, 70, UIMessageObject.TYPE.QUESTION);
			String vNewXml = new UIMessageShower(null).displaySingleMessage(vQuestionDoc.getRootElement().element("Messaggi").element("Messaggio"));
			if("*EXIT".equalsIgnoreCase(vNewXml) || "*ANNULLA".equalsIgnoreCase(vNewXml)){
				LogManager.logSYSOUT("Annullata operazione di creazione della griglia") ;
				return null;
			}
		}
		Document vXML =UIXmlUtilities.buildDocumentFromXmlString(UIXmlUtilities.buildNullResponse("", "", iFunInput));
		String vResult = null;
		try {
			UIGridXmlObject vGrid = readXLStoGrid(aXLSFile, scriptDefGriglie, tableName);
			boolean updScp = "Yes".equalsIgnoreCase(iFunInput.getParamValue("UPDSCP"));
			// Here the script setup is applied only with UPDSCP=Yes, whereas writeXLStoS01 applies
			// it always.
			if(updScp) updateSetupNode(vGrid, scriptDefGriglie, tableName);
			//Inserisco il setup da zero
			String setupName = iFunInput.getParamValue("SETUPNAME");
			Element vSetup = vGrid.getSetupNode();
			// A grid still without a setup gets one whose Parent is SETUPNAME, or A01 when that is
			// empty.
			if(vSetup == null){
				if(StringUtility.isEmpty(setupName)) setupName = "A01";
				Element vSetupNode = UIXmlUtilities.buildElementFromString("<Setup><Program><EXB><Setup Parent=\"" + setupName + "\"/></EXB></Program></Setup>");
				vGrid.setSetupNode(vSetupNode);
			}
			return vGrid.getXml("", iFunInput.toString(), "", "");
		}catch(Exception ex){
			LogManager.error(ex);
			UIXmlUtilities.addSchVar(vXML , "PREVIEW_RESULT", "Error");
			vResult = UIXmlUtilities.getMessageFromException(ex, vXML, iFunInput);
		}
		return vResult;
	}

	private void updateSetupNode(UIGridXmlObject aGrid,Oggetto scriptDefGriglie,String tableName){
		UIDBMigrationUtility.addSetup(aGrid, scriptDefGriglie, tableName);
	}

	/**
	 * Converts a sheet and saves the grid XML to aS01File, returning an empty response on success
	 * and null when the user declines. Every failure is rethrown as a RuntimeException whose
	 * message is a finished error document, which the constructor stores as the result.
	 */
	private String writeXLStoS01(File aXLSFile,File aS01File,Oggetto scriptDefGriglie,String tableName){
		Document vXML =UIXmlUtilities.buildDocumentFromXmlString(UIXmlUtilities.buildNullResponse("", "", iFunInput));
		try {
			// Reading and writing the same file is refused before any parsing.
			if(aXLSFile.equals(aS01File)) throw new RuntimeException(LangManager.getMessage("MSG.0452"));
			if(iMaxFileSizeMessage >0 && aXLSFile.length() > iMaxFileSizeMessage && iShowMsg){
				String vFilePath = null;
				try {
					vFilePath = aXLSFile.getCanonicalPath();
				} catch (IOException exc) {
					LogManager.error(exc);
				}
				String vMsg = LangManager.getMessage("MSG.0455", DecimalFormat.getInstance().format(aXLSFile.length())) ;
				String vMsgLong = LangManager.getMessage("MSG.0455", vFilePath, DecimalFormat.getInstance().format(aXLSFile.length()));
				Document vQuestionDoc = UIXmlUtilities.getXmlMessageASDoc(iFunInput, vMsg, vMsgLong, 70, UIMessageObject.TYPE.QUESTION);
				String vNewXml = new UIMessageShower(null).displaySingleMessage(vQuestionDoc.getRootElement().element("Messaggi").element("Messaggio"));
				if("*EXIT".equalsIgnoreCase(vNewXml) || "*ANNULLA".equalsIgnoreCase(vNewXml)){
					LogManager.logSYSOUT("Annullata operazione di scrittura del foglio excel");
					return null;
				}
			}
			UIGridXmlObject vS01 = readXLStoGrid(aXLSFile, scriptDefGriglie, tableName);
			// The script setup is added unconditionally here, not only with UPDSCP.
			updateSetupNode(vS01,scriptDefGriglie,tableName);

			// Changes the shared input structure, so the program shown by iFunInput.toString()
			// from here on, including in this grid's XML, is EXB.
			iFunInput.setProgramma("EXB");
			String vXml = vS01.getXml("", iFunInput.toString(), "", "");
			UIXmlUtilities.buildXmlFileFromDocument(UIXmlUtilities.buildDocumentFromXmlString(vXml), aS01File.getAbsolutePath());
			return UIXmlUtilities.writeToStringFromDocument(vXML);
		} catch (Exception ex) {
			LogManager.error(ex);
			String vMsgShort = ex.getMessage();
			// Exceptions without a message fall back to a generic text, so the error message is
			// never null.
			if(vMsgShort == null) vMsgShort =LangManager.getMessage("MSG.0437");
			UIXmlUtilities.addSchVar(vXML , "EXPORT_RESULT", "Error");
			UIXmlUtilities.addMessage(vXML, vMsgShort, iFunInput.toString() + "\n" + UIXmlUtilities.exceptionToString(ex),90, UIMessageObject.TYPE.INFORMATION);
			String vErrorResult = null;
			try {
				// If the document cannot be serialised the thrown message is null and the caller
				// stores null as the result.
				vErrorResult = UIXmlUtilities.writeToStringFromDocument(vXML);
			} catch (IOException e1) {
				LogManager.error(e1);
			}
			//in questo modo forzo l'eccezione
			throw new RuntimeException(vErrorResult);
		}
	}

	/**
	 * Builds the grid from one sheet: extraction options go to ExcelUtils, the columns come from
	 * the header row, the script or the data, and each cell is formatted by its column. Throws
	 * when extraction reports errors at level 90 or higher or when the sheet yields no rows.
	 */
	private UIGridXmlObject readXLStoGrid(File aXLSFile,Oggetto scriptDefGriglie,String tableName) throws Exception{
		ExcelUtils excUt = new ExcelUtils();
		// Only non-empty options are put in the map, so ExcelUtils applies its own defaults for
		// the rest; DATAMODE is always set, to OBJECT when empty.
		Map<String,String> map= new HashMap<String,String>();
		String vSheetName = iFunInput.getParamValue("SHEETNAME") ;
		if(StringUtility.isNotEmpty(vSheetName))
			map.put("SHEETNAME", vSheetName);
		String vSkipHead = iFunInput.getParamValue("SKIPHEAD");
		if(StringUtility.isNotEmpty(vSkipHead))
			map.put("SKIPHEAD", vSkipHead);
		//chiedo come leggere i dati dal foglio excell
		String vDataMode = iFunInput.getParamValue("DATAMODE");
		if(StringUtility.isEmptyString(vDataMode)) vDataMode = "OBJECT";//di default prova a trasformare automaticamente i dati
		map.put("DATAMODE", vDataMode);
		String vNumRows = iFunInput.getParamValue("NUMROWS");
		if(StringUtility.isNotEmpty(vNumRows))
			map.put("NUMROWS", vNumRows);
		String vStartRow = iFunInput.getParamValue("STARTROW");
		if(StringUtility.isNotEmpty(vStartRow))
			map.put("STARTROW", vStartRow);
		//Imposto il numero di colonne
		String vNumMaxCols = iFunInput.getParamValue("NUMCOLS");
		if(StringUtility.isNotEmpty(vNumMaxCols))
			map.put("NUMCOLS", vNumMaxCols);
		//aggiungo il nome del foglio?
		String vAddColSheetName = iFunInput.getParamValue("ADDSHNAME");
		if(StringUtility.isNotEmpty(vAddColSheetName))
			map.put("ADDSHNAME", vAddColSheetName);
		//meta data nel nome delle colonne?
		String vAddColSheetMetaData = iFunInput.getParamValue("ADDMETADATA");
		if(StringUtility.isNotEmpty(vAddColSheetMetaData))
			map.put("ADDMETADATA", vAddColSheetMetaData);
		//estrazione dati
		ArrayList<ArrayList<Object>> vData = excUt.extractExcelCells(aXLSFile.getAbsolutePath(), map);
		//messaggi ed eccezioni
		ArrayList<LoocupMessage> lm=excUt.getErrorList();
		// Messages below level 90 are only logged; all those at 90 or above are joined with
		// newlines into a single exception, so the grid is not built.
		if (lm!=null ) {
			StringBuilder b = null;
			for(int i=0;i<lm.size();i++){
				if(lm.get(i).getLivello()< 90){
					LogManager.log(LogManager.LOGGER.DBM, lm.get(i).getTesto());
				}else{
					if( b == null) b = new StringBuilder() ;
					b.append(lm.get(i).getTesto()).append("\n");
					LogManager.error(LogManager.LOGGER.DBM, lm.get(i).getTesto());
				}
			}
			if(b != null) throw new RuntimeException(b.toString());
		}
		UIGridRow[] rows = new UIGridRow[vData.size()];

		// Each of these flags is on only for the exact value "Yes", in any case.
		boolean headobj = "Yes".equalsIgnoreCase(iFunInput.getParamValue("HEADOBJ"));
		boolean updScp = "Yes".equalsIgnoreCase(iFunInput.getParamValue("UPDSCP"));
		boolean fillWithZeros = "Yes".equalsIgnoreCase(iFunInput.getParamValue("FILLZR"));//riempie di zeri i numeri fino alla lunghezza della colonna

		iFunInput.getParamValue("SETUPNAME");
		String nrAuto = iFunInput.getParamValue("NRAUTO");

		// Fresh per call, so column codes from an earlier sheet do not cause suffixes here.
		colHash  = new Hashtable<String, UIGridColumn>();
		if (vData != null && vData.size() > 0) {
			int vNumCols = 0;
			// The column count is the widest of the first 1000 rows, row 0 included. If that count is 0,
			// the size of row 0 is used when row 0 exists.
			for(int i=0; i<Math.min(vData.size(),1000);i++) {
				ArrayList<Object> line = vData.get(i);
				if(line != null &&line.size() > vNumCols) vNumCols = line.size();
			}
			// Reached only when all of the first 1000 rows are null or empty.
			if(vNumCols == 0 && vData.get(0)!= null) vNumCols = vData.get(0).size();
			// In OBJECT mode cells arrive as Date, Double or other objects and are formatted by
			// their type; otherwise every cell is handled as text.
			boolean vObjectData =  "OBJECT".equalsIgnoreCase(vDataMode);
			//Richiede la modalità lunghezza colonna da generare
			String  vComputeColWithMode		= iFunInput.getParamValue("LMAXCOL");
			// DATA_HEADER unless LMAXCOL equals the mode string of another enum value; an unknown
			// value keeps DATA_HEADER.
			UIGridXmlObject.ComputeColWidthMode ccmode  	= UIGridXmlObject.ComputeColWidthMode.DATA_HEADER;
			if(vComputeColWithMode != null){
				if(UIGridXmlObject.ComputeColWidthMode.DATA.getMode().equals(vComputeColWithMode)){
					ccmode  	= UIGridXmlObject.ComputeColWidthMode.DATA;
				}else if (UIGridXmlObject.ComputeColWidthMode.DATA_HEADER_GRID.getMode().equals(vComputeColWithMode)){
					ccmode		= UIGridXmlObject.ComputeColWidthMode.DATA_HEADER_GRID;
				}else if (UIGridXmlObject.ComputeColWidthMode.GRID.getMode().equals(vComputeColWithMode)){
					ccmode		= UIGridXmlObject.ComputeColWidthMode.GRID;
				}
			}

			// With HEADOBJ the header row sets the columns and, with UPDSCP, script columns can
			// replace them. Without it NRAUTO=AUTO builds generated typed columns, UPDSCP then
			// swaps in script columns, and a null or empty result falls back to generated ones.
			UIGridColumn[] columns = null;
			if(headobj){
				columns = getObjectGrid(vData, vNumCols,nrAuto,vObjectData,ccmode);
				if(updScp)
					columns = updateGridFromService(columns, scriptDefGriglie, tableName);
			}else{
				if("AUTO".equalsIgnoreCase(nrAuto))
					columns = getRandomGrid(vData, vNumCols,nrAuto,vObjectData);//inserisco la lunghezza effettiva delle colonne
				if(updScp)
					columns = getGridFromService(scriptDefGriglie, tableName);
				if(columns == null || columns.length == 0)
					columns = getRandomGrid(vData, vNumCols,nrAuto,vObjectData);//inserisco la lunghezza effettiva delle colonne
			}
			//Inserisco i dati nelle righe
		    boolean numColNonCorretto = false;
			// With HEADOBJ the header row is not copied as data.
			for(int i=headobj ? 1 : 0; i<vData.size() ;i++) {
				ArrayList<Object> line = vData.get(i);
				if(line != null) {
					// A line may be longer than the column array; such extra cells are kept as
					// escaped text and raise the column-count warning.
					String[] values = new String[line.size()];
					for (int j = 0;j<values.length;j++) {
						Object vLineElement = line.get(j);
						if(vLineElement != null) {
							String vLineElementToString = vLineElement.toString().trim();
							if(vObjectData) {
								// A date cell becomes a code through the column's parameter when
								// the column's type is a date object, otherwise it is formatted
								// with the cached D8*YYMD pattern; a failure keeps the cell text.
								if(vLineElement instanceof Date) {
									if(j >= columns.length){
										numColNonCorretto = true;
										values[j] = excUt.escapePipe(vLineElementToString);
									}else {
										Calendar c = Calendar.getInstance();
										c.setTime((Date) vLineElement);
										if(TelbetixUtility.isDateObject(columns[j].getTipoTelbetix())) {
											values[j] = TelbetixUtility.dateToCode(c, columns[j].getParametroTelbetix());
										}else {
											try {
												SimpleDateFormat sdf = df.get(columns[j].getCod());
												if(sdf == null) {
													UIGridColumn c1 = new UIGridColumn("1","","","8","","D8*YYMD","","","","");
													String pattern = ReportUtility.getPattern(c1);
													sdf = new SimpleDateFormat(pattern);
													df.put(columns[j].getCod(), sdf);
												}
												values[j] = sdf.format((Date)vLineElement);
											}catch(Exception exc) {
												LogManager.error(exc);
												values[j] = vLineElementToString;//quello che c'era prima
											}
										}
									}
								}else if(vLineElement instanceof Double){
									if(j >= columns.length){
										numColNonCorretto = true;
										values[j] = excUt.escapePipe(vLineElementToString);
									}else {
										DecimalFormat decf = decfh.get(columns[j].getCod());
										if(decf == null) {
											String pattern = null;
											if(TelbetixUtility.isNumericObject(columns[j].getTipoTelbetix())) {
												pattern = ReportUtility.getPattern(columns[j]);
												decf = new DecimalFormat(pattern);
											}else {
												if(fillWithZeros){
													pattern = StringUtility.toSizedString("0", columns[j].getLength(),true,'0');
													decf = new DecimalFormat(pattern);
												}else{
													// A whole number prints without decimals (42, not
													// 42.0); a decimal one keeps them (3.7).
													decf = new DecimalFormat("0.###############");
												}
											}
											// The first chosen pattern stays for the column, so a
											// later cell cannot change it.
											decfh.put(columns[j].getCod(), decf);
										}
										try {
											values[j] = decf.format((Double)vLineElement);
										}catch(Exception exc) {
											LogManager.error(exc);
											values[j] = vLineElementToString;//quello che c'era prima
										}
									}
								}else {
									if(j >= columns.length){
										numColNonCorretto = true;
										values[j] = excUt.escapePipe(vLineElementToString);
									}else
										values[j] = getValueFromString(vLineElementToString, columns[j],nrAuto,excUt);
								}
							}else{
								if(j >= columns.length){
									numColNonCorretto = true;
									values[j] =excUt.escapePipe( vLineElementToString);
								}else
									values[j] = getValueFromString(vLineElementToString, columns[j],nrAuto,excUt);
							}
						}else {
							// Empty cells become "" so every value slot is filled.
							values[j] ="";
						}
					}

					rows[i] = new UIGridRow("", "", "", values);
				}
			}
			UIGridXmlObject o1 = new UIGridXmlObject(columns, rows);
			if(numColNonCorretto){
				// Warning at level 60 when a row held more cells than there are columns.
				o1.addMessage(UIXmlUtilities.buildMessageElement(LangManager.getMessage("MSG.0454"),"",60, UIMessageObject.TYPE.INFORMATION));
			}
			//sistemo lato client
			o1.setDecimalSeparator(",");
			o1.setThousandSeparator(".");
			return o1;
		}else {
			// An empty extraction ends with an exception rather than an empty grid.
			throw new RuntimeException(LangManager.getMessage("MSG.0451"));
		}
	}

	/**
	 * Formats one text cell for its column. Only with NRAUTO=AUTO are date and numeric columns
	 * parsed and reformatted with the cached formats; an empty value gives "" for dates and "0"
	 * for numbers, and a value that fails to parse, such as "abc" in a numeric column, stays as it
	 * was. All other cases return the trimmed text with pipes escaped.
	 */
	private String getValueFromString(String value,UIGridColumn uiGridColumn,String nrAuto, ExcelUtils e ){
		String result = "";
		if(value == null) return result;
		value = value.trim();
		if("AUTO".equalsIgnoreCase(nrAuto)){
			if(TelbetixUtility.isDateObject(uiGridColumn.getTipoTelbetix())) {
				try {
					SimpleDateFormat sdf = df.get(uiGridColumn.getCod());
					if(sdf == null) {
						UIGridColumn c1 = new UIGridColumn("1","","","8","","D8*YYMD","","","","");
						String pattern = ReportUtility.getPattern(c1);
						sdf = new SimpleDateFormat(pattern);
						df.put(uiGridColumn.getCod(), sdf);
					}
					// Parsing and reformatting with the same pattern normalises text that the
					// lenient parser accepts.
					if(StringUtility.isNotEmpty(value))
						result = sdf.format(sdf.parse(value));
					else
						result = "";
				}catch(Exception exc) {
					LogManager.error(exc);
					result = value;//quello che c'era prima
				}
			}else if(TelbetixUtility.isNumericObject(uiGridColumn.getTipoTelbetix())) {
				// The format is shared with the Double path of readXLStoGrid, so whichever path
				// runs first decides the pattern.
				DecimalFormat decf = decfh.get(uiGridColumn.getCod());
				if(decf == null) {
					String pattern = null;
					pattern = ReportUtility.getPattern(uiGridColumn);
					decf = new DecimalFormat(pattern);
					decfh.put(uiGridColumn.getCod(), decf);
				}
				try {
					if(StringUtility.isNotEmpty(value))
						result = decf.format(decf.parse(value));
					else
						result ="0";
				}catch(Exception exc) {
					LogManager.error(exc);
					result = value;//quello che c'era prima
				}
			}else{
				//aggiunge l'escape
				result = e.escapePipe(value);
			}
		}else{
			//aggiunge l'escape
			result = e.escapePipe(value);
		}
		return result;
	}

	/**
	 * Script columns, when the script defines any, replace the header columns completely;
	 * otherwise each header column's code, text, object and length go to updateFieldInfo and come
	 * back in the same order.
	 */
	private UIGridColumn[] updateGridFromService(UIGridColumn columns[],Oggetto scriptDefGriglie,String tableName){
		UIGridColumn[] scpCols = getGridFromService(scriptDefGriglie, tableName);
		if(scpCols!=null && scpCols.length>0) return scpCols;
		//Aggiorno solo le info
		scpCols = new UIGridColumn[columns.length];
		for(int i =0 ; i< columns.length;i++){
			scpCols[i] = UIDBMigrationUtility.updateFieldInfo(scriptDefGriglie,tableName, columns[i].getCod(), columns[i].getTxt(), columns[i].getOgg(), columns[i].getLength(),"");
		}
		return scpCols;
	}

	/**
	 * Generates codes C_0000, C_0001 and so on (index 12 gives C_0012), which also serve as
	 * headers. Width and object type come from the data; 255 and "" are the fallbacks.
	 */
	private UIGridColumn[] getRandomGrid(ArrayList<ArrayList <Object>> data,int aMaxCols,String aNrAuto,boolean aTypedValues) {
		UIGridColumn[] columns = new UIGridColumn[aMaxCols];
		getStartingRow(data, aMaxCols, aNrAuto, aTypedValues);
		// This local format hides the date-format cache field of the same name within this method.
		DecimalFormat df = new DecimalFormat("0000");//così ho il C_0000, C_0001, ...
		for(int i = 0  ; i< columns.length ; i++) {
			String colName = "C_" + df.format(i);
			String colWidth = "255";
			String vObjectType = "";
			UIGridColumn colFromData = getColumnFromData(data, aNrAuto, aTypedValues, i);
			if(colFromData != null) {
				colWidth = colFromData.getLun();
				vObjectType = colFromData.getOgg();
			}
			columns[i] = new UIGridColumn(colName,colName,"",colWidth,"",vObjectType,  "", "");
		}
		return columns;
	}

	/**
	 * Infers width, decimals and object type for one column from the first 1000 rows; row 0 is
	 * skipped as the header only with HEADOBJ. With NRAUTO=AUTO the first typed value sets the type: D8*YYMD for dates, NR
	 * for numbers. A later cell of another kind turns the type into "", a generic column. Without
	 * AUTO the type is "" and the width is the longest cell text.
	 */
	private UIGridColumn getColumnFromData(ArrayList<ArrayList <Object>> data,String aNrAuto,boolean aTypedValues,int colIndex) {
		// Starts at -1 so a column with no cells ends at width 1 after the clamp below.
		int colWidth = -1;
		double maxValue = Double.MIN_VALUE;
		int maxDec =0;
		String vObjectType = null;
		// Row 0 is skipped only with HEADOBJ, even when getObjectGrid found its header further
		// down.
		int firstRow = "Yes".equalsIgnoreCase(iFunInput.getParamValue("HEADOBJ")) ? 1 : 0;
		if("AUTO".equalsIgnoreCase(aNrAuto)) {
			int maxRowToCheck = Math.min(data.size(), 1000);

			for(int j =firstRow ; j<maxRowToCheck; j++) {
				ArrayList<Object> row = data.get(j);
				if(row != null) {
					Object cell = null;
					if(colIndex < row.size()) cell = row.get(colIndex);
					if(cell != null) {
						//se il tipo cambia tra le celle la colonna diventa generica: la stringa prevale sul numerico
						if(aTypedValues) {
							// In typed mode Date and Double cells are classified by their Java
							// type; other objects are classified by their trimmed text.
							if(cell instanceof Date) {
								if(vObjectType == null) {
									vObjectType = "D8*YYMD";
								}else if(!"D8*YYMD".equalsIgnoreCase(vObjectType)) {//gestisco il caso in cui l'oggetto cambia nelle diverse righe
									vObjectType = "";//si torna ad una colonna generica
								}
								// Real dates count as 8 characters wide.
								colWidth = Math.max(colWidth, 8);
							}else if(cell instanceof Double){
								double celValue = ((Double)cell).doubleValue();
								// Width is the plain decimal form, so 1.0E-5 counts as "0.000010",
								// 8 characters, and 1234.5 as 6.
								colWidth = Math.max(colWidth, new java.math.BigDecimal(String.valueOf(celValue)).toPlainString().length());
								maxValue = Math.max(celValue, Math.abs(maxValue));
								maxDec = Math.max(maxDec, getMaxNumDec(celValue));
								if(vObjectType == null) {
									vObjectType = "NR";
								}else if(!"NR".equalsIgnoreCase(vObjectType)) {//gestisco il caso in cui l'oggetto cambia nelle diverse righe
									vObjectType = "";//si torna ad una colonna generica
								}
							}else{
								// Text cells are tested in order: plain number, date, number as
								// accepted by isValidNumber, then anything else; blank text is
								// ignored.
								String cellToString = cell.toString().trim();
								if(!"".equalsIgnoreCase(cellToString)) {
									if(NumberUtils.isNumber(cellToString)) {
										if(vObjectType == null) {
											try {
												double celValue = Double.parseDouble(cellToString);
												vObjectType = "NR";
												maxValue = Math.max(celValue, maxValue);
												maxDec = Math.max(maxDec, getMaxNumDec(celValue));
											}catch(Exception exc) {
												exc.printStackTrace();
											}
										}else if(!"NR".equalsIgnoreCase(vObjectType)) {//gestisco il caso in cui l'oggetto cambia nelle diverse righe
											vObjectType = "";//si torna ad una colonna generica
										}
										colWidth = Math.max(colWidth, cellToString.length());
									}else if(DateTimeUtility.isValidDate(cellToString)) {
										if(vObjectType == null) {
											vObjectType = "D8*YYMD";
										}else if(!"D8*YYMD".equalsIgnoreCase(vObjectType)) {//gestisco il caso in cui l'oggetto cambia nelle diverse righe
											vObjectType = "";//si torna ad una colonna generica
										}
										// A date found in text counts as 12 wide here, against 8
										// for a real Date and for text dates in the untyped
										// branch.
										colWidth = Math.max(colWidth, 12);
									}else if(NumberUtils.isValidNumber(cellToString)) {
										try {
											double celValue = NumberUtils.parse(cellToString);
											vObjectType = "NR";
											maxValue = Math.max(celValue, maxValue);
											maxDec = Math.max(maxDec, getMaxNumDec(celValue));
											colWidth = Math.max(colWidth, cellToString.length());
										}catch(Exception exc) {
											exc.printStackTrace();
										}
									}else { //"XX","YY....
										vObjectType = "";
										colWidth = Math.max(colWidth, cellToString.length());
									}
								}
							}
						}else {
							//un solo valore stringa fa diventare la colonna stringa
							String cellToString = cell.toString().trim();
							if(!"".equalsIgnoreCase(cellToString)) {
								if(NumberUtils.isNumber(cellToString)) {
									if(vObjectType == null) {
										vObjectType = "NR";
										try {
											double celValue = Double.parseDouble(cellToString);
											maxValue = Math.max(celValue, Math.abs(maxValue));
											maxDec = Math.max(maxDec, getMaxNumDec(celValue));
										}catch(Exception exc) {
											exc.printStackTrace();
										}
									}else if(!"NR".equalsIgnoreCase(vObjectType)) {
										vObjectType = "";
									}
									colWidth = Math.max(colWidth, cellToString.length());
								}else if(DateTimeUtility.isValidDate(cellToString)) {
									if(vObjectType == null) {
										vObjectType = "D8*YYMD";
									}else if(!"D8*YYMD".equalsIgnoreCase(vObjectType)) {
										vObjectType = "";
									}
									colWidth = Math.max(colWidth, 8);
								}else if(NumberUtils.isValidNumber(cellToString)) {
									try {
										double celValue = NumberUtils.parse(cellToString);
										vObjectType = "NR";
										maxValue = Math.max(celValue, maxValue);
										maxDec = Math.max(maxDec, getMaxNumDec(celValue));
										colWidth = Math.max(colWidth, cellToString.length());
									}catch(Exception exc){
										exc.printStackTrace();
									}
								}else {
									vObjectType = "";
									colWidth = Math.max(colWidth, cellToString.length());
								}
							}
						}
					}
				}
			}
		}else {
			// Without AUTO the type stays "" and the width is the longest untrimmed cell text
			// among the first 1000 rows.
			vObjectType ="";
			int maxRowToCheck = Math.min(data.size(), 1000);
			for(int j =firstRow ; j<maxRowToCheck; j++) {
				ArrayList<Object> row = data.get(j);
				if(row != null) {
					Object cell = null;
					if(colIndex < row.size()) cell = row.get(colIndex);
					if(cell != null) {
						colWidth = Math.max(colWidth, cell.toString().length());
					}
				}
			}
		}
		// A width of zero or below becomes 1, so no column is generated with zero width.
		if(colWidth <= 0) colWidth = 1;
		// Numeric columns add the decimal count to the width: a column whose widest value is
		// 1234.5 has width 6 and 1 decimal, so it ends at 7.
		if("NR".equalsIgnoreCase(vObjectType)) {
			colWidth += maxDec;
		}
		return new UIGridColumn("","","",colWidth,maxDec, "", vObjectType, "", "");
	}

	/**
	 * Zero and whole numbers give 0. Otherwise the result is the number of decimal digits, so
	 * 12.5 gives 1 and 1.0E-5 gives 5.
	 */
	private int getMaxNumDec(double celValue) {
		// The %1 test catches whole numbers, including negative ones, before any string work.
		if(celValue == 0 || celValue % 1 == 0) return 0;
		String remainder = String.valueOf(celValue);
		// The count follows String.valueOf, so 0.1+0.2, printed as 0.30000000000000004, gives 17;
		// Math.max keeps the result non-negative.
		return Math.max(0, new java.math.BigDecimal(remainder).stripTrailingZeros().scale());
	}

	/**
	 * Returns 1 only in AUTO typed mode when some column has a non-null cell in row 0 unless both
	 * that cell and the one in row 1 below it are Dates; otherwise 0. Row 0 "Name" over a Date
	 * gives 1; Dates in both rows of every filled column give 0. Needs at least one row.
	 */
	private int getStartingRow(ArrayList<ArrayList <Object>> data,int aMaxCols,String aNrAuto,boolean aTypedValues) {
		UIGridColumn[] columns = new UIGridColumn[aMaxCols];
		int vStartRow = 0;
		if("AUTO".equalsIgnoreCase(aNrAuto) && aTypedValues) {
			for(int i = 0  ; i< columns.length ; i++) {
				String vObjectType = null;
				ArrayList<Object> row0 = data.get(0);
				ArrayList<Object> row1 = data.size() > 1 ? data.get(1) : null;
				Object cell = row0 != null && i < row0.size() ? row0.get(i) : null;
				Object cell1 = row1 != null && i < row1.size() ? row1.get(i) : null;
				if(cell!=null && (!(cell instanceof Date) || !(cell1 instanceof Date) || (cell instanceof Double && cell1 instanceof Double) || (cell instanceof String && cell1 instanceof String))) {
					vStartRow = 1 ;
					break;
				}
			}

		}
		return vStartRow;
	}

	/**
	 * Builds columns from the first non-null row taken as header, makes their codes unique, then
	 * sets type, width and decimals from the data according to the width mode. Needs a non-null
	 * row; if every row is null, data.get runs past the end and throws IndexOutOfBoundsException.
	 */
	private UIGridColumn[] getObjectGrid(ArrayList<ArrayList <Object>> data,int aNumCols,String aNrAuto,boolean aTypedValues,UIGridXmlObject.ComputeColWidthMode aComputeColWithMode){
		UIGridColumn[] columns = new UIGridColumn[aNumCols];
		//prima riga non nulla: intestazione
		int row = 0;
		ArrayList<Object> headRow = data.get(row);
		while(headRow == null) {
			row ++;
			headRow = data.get(row);
		}
			for(int i = 0  ; i< columns.length ; i++) {
				// A missing or null header cell gives "", which getColumnFromHeader turns into a
				// default code from the column index.
				String vHeader = headRow.size()> i&&headRow.get(i)!=null ? headRow.get(i).toString() : "";
				columns[i] = getColumnFromHeader(vHeader,i);
				//Gestisco la presenza di colonne con lo stesso codice
				String cod = columns[i].getCod();
				// A code already taken gets "_" and five digits from a Math.random string, retried
				// until the code is free; two "BBB" headers become BBB and, say, BBB_48213.
				while(colHash.get(columns[i].getCod())!=null){
					String rnd = ""+Math.random() ;
					// Strings shorter than 7 are redrawn so that substring(2,7) has five
					// characters to cut.
					while(rnd.length()<7){
						rnd = ""+Math.random() ;
					}
					rnd = "_" + rnd.substring(2,7);
					columns[i].setCod(cod + rnd) ;
				}
				//ora considero se inserire l'oggetto dal dato in base alla modalità scelta automatica/manuale
				if(StringUtility.isEmpty(columns[i].getOgg()) && "AUTO".equalsIgnoreCase(aNrAuto)) {
					UIGridColumn c = getColumnFromData(data, aNrAuto, aTypedValues, i);
					if(c != null) {
						columns[i].setOgg(c.getOgg());
						int length ;
						switch (aComputeColWithMode) {
							case DATA:
								columns[i].setLength(c.getLength());
								columns[i].setNumDec(c.getNumDec());
								break;
							case DATA_HEADER:
								length = Math.max(columns[i].getTxt().length(), c.getLength());
								columns[i].setLength(length);
								columns[i].setNumDec(c.getNumDec());
								break;
							case DATA_HEADER_GRID:
								length = Math.max(Math.max(columns[i].getTxt().length(),c.getLength()),columns[i].getLength());
								columns[i].setLength(length);
								columns[i].setNumDec(c.getNumDec());
								break;

							default:
								break;
						}
					}
				}else if(aComputeColWithMode != UIGridXmlObject.ComputeColWidthMode.GRID){
					//calcolo sempre dai dati
					UIGridColumn c = getColumnFromData(data, aNrAuto, aTypedValues, i);
					if(c != null) {
						int length ;
						switch (aComputeColWithMode) {
							case DATA:
								columns[i].setLength(c.getLength());
								columns[i].setNumDec(c.getNumDec());
								break;
							case DATA_HEADER:
								length = Math.max(columns[i].getTxt().length(), c.getLength());
								columns[i].setLength(length);
								columns[i].setNumDec(c.getNumDec());
								break;
							case DATA_HEADER_GRID:
								length = Math.max(Math.max(columns[i].getTxt().length(),c.getLength()),columns[i].getLength());
								columns[i].setLength(length);
								columns[i].setNumDec(c.getNumDec());
								break;
							default:
								break;
						}
					}
				}
				// Registered after any renaming so later duplicates are checked against the final
				// code.
				colHash.put(columns[i].getCod(),columns[i]);
			}

		return columns;
	}

	/**
	 * Copies the script's columns into an array; null means the script defines none, which callers
	 * treat as "no script columns".
	 */
	private UIGridColumn[] getGridFromService(Oggetto scriptDefGriglie,String aTab) {
		UIGridColumn[] vColArray = null;
		LinkedList<UIGridColumn> vGridColFromScript = UIDBMigrationUtility.getGrid(scriptDefGriglie,aTab);
		if(vGridColFromScript !=null && !vGridColFromScript.isEmpty()){
			vColArray = new UIGridColumn[vGridColFromScript.size()];
			for(int i = 0 ; i < vGridColFromScript.size() ; i++){
				vColArray[i] = vGridColFromScript.get(i);
			}
		}
		return vColArray;
	}

	/**
	 * Parses a header of the form descr(cod|obj|length|io): "descr(cod|obj|233)" gives code cod,
	 * text descr, object obj, length 233 and empty io. Plain text such as "Unit Price" has "()"
	 * appended, so its code falls back to a C_ code from the index while the text stays. Headers
	 * that fail isObjectedColumn keep their text and use it, without whitespace, as code: "Price
	 * (EUR" gives code "Price(EUR".
	 */
	private static UIGridColumn getColumnFromHeader(String header,int colIndex){
		UIGridColumn vGridColumn =null;
		if(isObjectedColumn(header)){//deve essere un codice oggetto
			//isolo il codice
			if(header.lastIndexOf("(")<0)
				header = header + "()";
			String descr = header.substring(0, header.lastIndexOf("("));
			// split drops trailing empty strings, so "descr(cod|obj|)" yields only cod and obj and
			// the length falls back to 255; parts after the fourth are ignored.
			String[] params = header.substring(header.lastIndexOf("(")+1, header.lastIndexOf(")")).split("[|]");//1 = cod,2=obj,3=length,4=io
			String cod = params.length >0 ? params[0] : "C_" + StringUtility.toSizedString(colIndex, 4) ;//non avrei un codice valido vado di default
			if(StringUtility.isEmpty(cod))	cod = "C_" + StringUtility.toSizedString(colIndex, 4) ;
			String obj = params.length >1 ? params[1]:"";
			String lenght = params.length >2 ? params[2]:"255";
			String io = params.length >3 ? params[3]:"";
			vGridColumn = new UIGridColumn(cod,descr,"",lenght,io,obj,"","");
		}else{
			String cod = header.replaceAll("\\s", "");//tutti i white space li tolgo
			if(StringUtility.isEmpty(cod))cod = "C_" + StringUtility.toSizedString(colIndex, 4) ;//non avrei un codice valido vado di default
			vGridColumn = new UIGridColumn(cod,header,"","255","","","","");
		}
		return vGridColumn;
	}

	/**
	 * Builds an XML-like Column tag for log output; the values are inserted as they are, without
	 * escaping.
	 */
	private static String printCol(UIGridColumn col){
		if(col == null)
			return null;
		return  "<Column Cod=\"" + col.getCod() + "\" " +
				"Txt=\"" + col.getTxt() + "\" " +
				"Ogg=\"" + col.getOgg() + "\" " +
				"Lun=\"" + col.getLun() + "\" " +
				"IO=\"" + col.getIO() + "\" " +
				"/>";
	}
	/**
	 * True for a non-empty header without parentheses, or one whose first '(' is after position 0
	 * and whose last ')' follows it: "A" and "A(B|V2|35)" pass, while "A(", "(A)" and "" do not.
	 * The header must not be null.
	 */
	private static boolean isObjectedColumn(String header){
		int vpos1 = header.indexOf('(');
		int vpos2 = header.lastIndexOf(')');
		return (StringUtility.isNotEmpty(header) && vpos1<0 && vpos2<0) || (vpos1>0 && vpos2> vpos1);
	}
	@SuppressWarnings("unused")
	private static boolean isObjectedColumn_REGEXP(String header){
		return header.matches("\\w+([(]\\w*([|].*)*[)])|\\w+");
	}
	/**
	 * Logs the header and compares isObjectedColumn with the expected outcome; both kinds of
	 * mismatch log "Errore" with the parsed column.
	 */
	private static void test(String head,boolean expected){
		LogManager.logSYSOUT("\n****\n" +  head);
		if(isObjectedColumn(head) && expected ){
			LogManager.logSYSOUT("Ok - colonna");
			LogManager.logSYSOUT(printCol(getColumnFromHeader(head,1)));
		}else if(isObjectedColumn(head) && !expected ){
			LogManager.error("Errore");
			LogManager.logSYSOUT(printCol(getColumnFromHeader(head,1)));
		}else if(!isObjectedColumn(head) && !expected ){
			LogManager.logSYSOUT("Ok - header non corretto");
		}else if(!isObjectedColumn(head) && expected ){
			LogManager.error("Errore");
			LogManager.logSYSOUT(printCol(getColumnFromHeader(head,1)));
		}else {
			LogManager.error("Unexpected result");
		}
	}

	/**
	 * Static, so codes registered by one test run stay taken for any later run in the same JVM.
	 */
	private static Hashtable<String, UIGridColumn> colHashTest  = new Hashtable<String, UIGridColumn>();

	/**
	 * Feeds many repeated headers, most with code BBB, so all but the first of each code must get
	 * a random suffix.
	 */
	private static void testObjectGrid(){
		LinkedList<String> l = new LinkedList<String>();
		l.add("BBB1(BBB1|NR|22;2)");
		l.add("BBB2(BBB|NR|22;2)");
		l.add("BBB3(BBB3|NR|22;2)");
		l.add("BBB4(BBB|NR|22;2)");
		l.add("BBB2(BBB|NR|22;2)");
		l.add("BBB3(BBB3|NR|22;2)");
		l.add("BBB4(BBB|NR|22;2)");
		l.add("BBB2(BBB|NR|22;2)");
		l.add("BBB3(BBB3|NR|22;2)");
		l.add("BBB4(BBB|NR|22;2)");
		l.add("BBB2(BBB|NR|22;2)");
		l.add("BBB3(BBB3|NR|22;2)");
		l.add("BBB4(BBB|NR|22;2)");
		l.add("BBB2(BBB|NR|22;2)");
		l.add("BBB3(BBB3|NR|22;2)");
		l.add("BBB4(BBB|NR|22;2)");
		l.add("BBB2(BBB|NR|22;2)");
		l.add("BBB3(BBB3|NR|22;2)");
		l.add("BBB4(BBB|NR|22;2)");
		l.add("BBB2(BBB|NR|22;2)");
		l.add("BBB3(BBB3|NR|22;2)");
		l.add("BBB4(BBB|NR|22;2)");
		l.add("BBB1(BBB1|NR|22;2)");
		l.add("BBB2(BBB|NR|22;2)");
		l.add("BBB3(BBB3|NR|22;2)");
		l.add("BBB4(BBB|NR|22;2)");
		l.add("BBB2(BBB|NR|22;2)");
		l.add("BBB3(BBB3|NR|22;2)");
		l.add("BBB4(BBB|NR|22;2)");
		l.add("BBB2(BBB|NR|22;2)");
		l.add("BBB3(BBB3|NR|22;2)");
		l.add("BBB4(BBB|NR|22;2)");
		l.add("BBB2(BBB|NR|22;2)");
		l.add("BBB3(BBB3|NR|22;2)");
		l.add("BBB4(BBB|NR|22;2)");
		l.add("BBB2(BBB|NR|22;2)");
		l.add("BBB3(BBB3|NR|22;2)");
		l.add("BBB4(BBB|NR|22;2)");
		l.add("BBB2(BBB|NR|22;2)");
		l.add("BBB3(BBB3|NR|22;2)");
		l.add("BBB4(BBB|NR|22;2)");
		l.add("BBB2(BBB|NR|22;2)");
		l.add("BBB3(BBB3|NR|22;2)");
		l.add("BBB4(BBB|NR|22;2)");
		l.add("BBB1(BBB1|NR|22;2)");
		l.add("BBB2(BBB|NR|22;2)");
		l.add("BBB3(BBB3|NR|22;2)");
		l.add("BBB4(BBB|NR|22;2)");
		l.add("BBB2(BBB|NR|22;2)");
		l.add("BBB3(BBB3|NR|22;2)");
		l.add("BBB4(BBB|NR|22;2)");
		l.add("BBB2(BBB|NR|22;2)");
		l.add("BBB3(BBB3|NR|22;2)");
		l.add("BBB4(BBB|NR|22;2)");
		l.add("BBB2(BBB|NR|22;2)");
		l.add("BBB3(BBB3|NR|22;2)");
		l.add("BBB4(BBB|NR|22;2)");
		l.add("BBB2(BBB|NR|22;2)");
		l.add("BBB3(BBB3|NR|22;2)");
		l.add("BBB4(BBB|NR|22;2)");
		l.add("BBB2(BBB|NR|22;2)");
		l.add("BBB3(BBB3|NR|22;2)");
		l.add("BBB4(BBB|NR|22;2)");
		l.add("BBB2(BBB|NR|22;2)");
		l.add("BBB3(BBB3|NR|22;2)");
		l.add("BBB4(BBB|NR|22;2)");
		UIGridColumn[] columns = getObjectGridTest(l);
		for(int i=0;i<columns.length;i++) {
			LogManager.logSYSOUT(printCol(columns[i]));
		}
	}

	/**
	 * Same duplicate-code handling as getObjectGrid, without any inference from data.
	 */
	private static UIGridColumn[] getObjectGridTest(List<String> headRow) {
		UIGridColumn[] columns = new UIGridColumn[headRow.size()];
		for(int i = 0  ; i< columns.length ; i++) {
			columns[i] = getColumnFromHeader(headRow.get(i),i);
			//Gestisco la presenza di colonne con lo stesso codice
			String cod = columns[i].getCod();
			while(colHashTest.get(columns[i].getCod())!=null){
				String rnd = ""+Math.random() ;
				while(rnd.length()<7){
					rnd = ""+Math.random() ;
				}
				rnd = "_" + rnd.substring(2,7);
				columns[i].setCod(cod + rnd) ;
			}
			colHashTest.put(columns[i].getCod(),columns[i]);
		}
		return columns;
	}

	/**
	 * Writes a semicolon-separated UTF-8 CSV with CRLF line ends: a header of eight quoted column
	 * names and 100000 rows whose first field is the counter padded to 10 characters. It then
	 * calls the session manager's exit handling, the duplicate-code test and header checks with
	 * their expected outcomes.
	 */
	public static void main(String[] args) {

		try {
			// The encoding is given explicitly, so the accented characters are written as UTF-8
			// whatever the platform default is.
			BufferedWriter out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(new File("c:\\tmp\\aaa.csv")),"UTF-8"));
			try {
				String s = "\"COL_001\";\"COL_002\";\"COL_003\";\"COL_004\";\"COL_005\";\"COL_006\";\"COL_007\";\"COL_008\"\r\n";
				out.write(s);
				for(int k =0; k<100000;k++) {
					out.write("\"");
					out.write(StringUtility.toSizedString(k, 10));
					// Every row has the same seven fields, with a pipe and non-ASCII characters
					// among them.
					out.write("\";\"\u00a3$%&|!\";\"/()=\";\"?^<\";\">\u00e8\u00e9*\";\"+][@#\";\"\u00f9\u00f2\u00e0\u00f9\";\"\u00e7\u00b0\u00a7,.:-_\"\r\n");
				}
				out.flush();
			}finally {
				// Close the writer regardless of what happens...
				out.close();
			}
		}catch(Exception e) {
			e.printStackTrace();
		}
		System.out.println("finita scrittura -------------");
		SessionManager.getInstance().manageSystemExit(-1);

		testObjectGrid();
		if(args != null)SessionManager.getInstance().manageSystemExit(-1);

		// Each check pairs a header with whether it should parse as an object column; "A(" is
		// expected to fail because its parenthesis is never closed.
		test("Significato(\u00a3OAVIN||0035)",true);
		test("Valore(\u00a3OAVOV|[\u00a3OAVOT]|35)",true);
		test("Decodifica(\u00a3OAVSI||35)",true);
		test("A",true);
		test("A(",false);
		test("A()",true);
		test("descr(cod|obj|233)",true);
		test("descr(cod||233)",true);
		test("descr(cod||233|H||ddd||||ddd)",true);//Tolleranza fra separatori
		test("descr((cod|obj|233)",false);
		test("A(B)",true);
		test("A(B|**)",true);
		test("A(B|V2|35)",true);
		test("AAA111(A1234567890b1234567890||255|a123456789b123456789c123456789d123456789e123456789f12345678g123456789h123456789i123456789j123456789k123456789l123456789)",true);
		test("BBB(BBB|NR|22;2)",true);
		test("CCC(CCC|NR|22;2)",true);
		test("DDD(DDD|NR|22;2)",true);
		test("EEE(EEE|NR|22;2)",true);
		test("FFF(FFF|NR|22;0)",true);
		test("GGG(GGG|NR|22;1)",true);
		test("AAA110(A1234567890b1234567890||255|a123456789b123456789c123456789d123456789e123456789f12345678g123456789h123456789i123456789j123456789k123456789l123456789)",true);

	}

}
