package Telbetix.smeui.uireportmodule;

import Telbetix.smec_s.utility.FileUtility;
import Telbetix.smec_s.utility.LogManager;
import Telbetix.smeui.uidatastructure.uigridxml.UIGridXmlObject;
import Telbetix.smeui.uimainmodule.MainApplication;
import Telbetix.smeui.uimainmodule.MainGuiFrame;
import Telbetix.smeui.uimainmodule.UIFunInputStructure;
import Telbetix.smeui.uimainmodule.variables.UIVariableManager;
import Telbetix.smeui.uiutilities.UIXmlUtilities;

import java.awt.Color;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRStyle;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.design.JRDesignBand;
import net.sf.jasperreports.engine.design.JRDesignExpression;
import net.sf.jasperreports.engine.design.JRDesignGroup;
import net.sf.jasperreports.engine.design.JRDesignParameter;
import net.sf.jasperreports.engine.design.JRDesignStyle;
import net.sf.jasperreports.engine.design.JRDesignTextField;
import net.sf.jasperreports.engine.design.JRValidationFault;
import net.sf.jasperreports.engine.design.JasperDesign;
import net.sf.jasperreports.engine.xml.JRXmlWriter;

import org.dom4j.Document;
import org.dom4j.Element;

/**
 * Superclass for representing and accessing the parameters used to configure a report
 */
public abstract class AbstractReport {

	/**
	 * Class constant for the parameter name that refers to the object that provides the report with the source for the insertion of the EXB information. 
	 */
	public static final String EXB_DATA_SOURCE_PROVIDER = "EXB_DATA_SOURCE_PROVIDER";

	/**
	 * Source folder path for templates.
	 */
	public String SOURCE_DIR = (UIReportGenerator.REP_SRC_FOLDER != null) ? UIReportGenerator.REP_SRC_FOLDER : "./LOOCUP_XML/REP/"; 
	
	/**
	 * Temporary folder path.
	 */
	public String WORK_DIR = 
		((UIReportGenerator.REP_TMP_FOLDER != null) ? 
			UIReportGenerator.REP_TMP_FOLDER : 
			FileUtility.getLoocupTempFolderPath(MainGuiFrame.getSessionID(), "REP") + "/" + MainGuiFrame.getDescAmbiente() + "/" + MainGuiFrame.getUser() + "/");
		
	/**
	 * Output folder path.
	 */
	public String OUTPUT_DIR = ((UIReportGenerator.REP_OUT_FOLDER != null) ? UIReportGenerator.REP_OUT_FOLDER : "./LOOCUP_OUT/REP/" + MainGuiFrame.getDescAmbiente() + "/" + MainGuiFrame.getUser() + "/");
	

	
	/**
	 * Name of the Jrxml file that is used as a base to generate the whole template, and to which the labels and the EXB record will be added.
	 */
	public static final String EMPTY_REPORT = "CMPREP_BASE.jrxml";
	
	/**
	 * Class constant for the type of the definition of the width of the columns through a percentage index of the base extension.
	 */
	public static final String COL_WID_TYPE_PERC = "Perc";

	/**
	 * Class constant for the type of the definition of the width of the columns through number of measure units.
	 */
	public static final String COL_WID_TYPE_LUN = "Lun";
	
	/**
	 * Class constant for the type of the definition of the width of the columns through a percentage index of the maximum width of the length of the columns data and labels.
	 */
	public static final String COL_WID_TYPE_TXTMAX = "TxtMax";

	/**
	 * Class constant for the type of the definition of the width of the columns through a percentage index of the maximum width of the columns labels.
	 */
	public static final String COL_WID_TYPE_PERCTXTMAX = "PercTxtMax";

	/**
	 * Class constant for the type of the definition of the width of the columns through a percentage index of the maximum width of the columns LUNs administration file.
	 */
	public static final String COL_WID_TYPE_PERCLUN = "PercLun";

	/**
	 * Class constant for the type of the definition of the width of the columns through the same width calculated previously.
	 */
	public static final String COL_WID_TYPE_COLWIDTH = "ColsWidth";
	
	/**
	 * Class constant for the type of the definition of the width of the columns calculated through a differentiated percentage index of the total width.
	 */
	public static final String  COL_WID_TYPE_FITPAGE = "FitPage";

	/**
	 * Class constant for the type of the definition of the width of the columns through a percentage index of the maximum width of the length of the columns data and labels, or according to the necessity to fit in the page.
	 */
	public static final String COL_WID_TYPE_FITCONT = "FitCont";
	
	/**
	 * Default setup document.
	 */
	public static final Document DEFAULT_REPORT_SETUP = UIXmlUtilities.buildDocumentFromXmlString(
			"<Base Testo=\"Risposte / Scrittura - \">\r\n"
			+"   <Service Funzione=\"\"/>\r\n"
			+"   <Header>\r\n"
			+"       <Livello Caratteristiche=\"A01\"/>\r\n"
			+"   </Header>\r\n"
			+"   <SecList>\r\n"
			+"       <Sec Lev=\"0\" Frm=\"EDT_SCH\" Code=\"Layout\">\r\n"
			+"           <Dom Code=\"Format\">\r\n"
			+"               <Ris Code=\"A4\"/>\r\n"
			+"           </Dom>\r\n"
			+"           <Dom Code=\"Orientation\">\r\n"
			+"               <Ris Code=\"H\"/>\r\n"
			+"           </Dom>\r\n"
			+"           <Dom Code=\"MaxFontSize\">\r\n"
			+"               <Ris Code=\"12\"/>\r\n"
			+"           </Dom>\r\n"
			+"           <Dom Code=\"CellBorder\">\r\n"
			+"               <Ris Code=\"Si\"/>\r\n"
			+"           </Dom>\r\n"
			+"           <Dom Code=\"OutputFile\">\r\n"
			+"               <Ris Code=\"pdf\"/>\r\n"
			+"           </Dom>\r\n"
			+"           <Dom Code=\"AlterRowColor\">\r\n"
			+"               <Ris Code=\"Si\"/>\r\n"
			+"           </Dom>\r\n"
			+"           <Dom Code=\"ColWidthType\">\r\n"
			+"               <Ris Code=\"Perc\"/>\r\n"
			+"           </Dom>\r\n"
			+"           <Dom Code=\"SubRepDevel\">\r\n"
			+"               <Ris Code=\"Si\"/>\r\n"
			+"           </Dom>\r\n"
			+"           <Dom Code=\"FontDimDT\">\r\n"
			+"               <Ris Code=\"10\"/>\r\n"
			+"           </Dom>\r\n"
			+"           <Dom Code=\"FontDimCH\">\r\n"
			+"               <Ris Code=\"10\"/>\r\n"
			+"           </Dom>\r\n"
			+"           <Dom Code=\"FontDimCF\">\r\n"
			+"               <Ris Code=\"10\"/>\r\n"
			+"           </Dom>\r\n"
			+"           <Dom Code=\"FontDimSU\">\r\n"
			+"               <Ris Code=\"10\"/>\r\n"
			+"           </Dom>\r\n"
			+"           <Dom Code=\"FontDimGR\">\r\n"
			+"               <Ris Code=\"10\"/>\r\n"
			+"           </Dom>\r\n"
			+"           <Dom Code=\"FldColDisp\">\r\n"
			+"               <Ris Code=\"0\"/>\r\n"
			+"           </Dom>\r\n"
			+"           <Dom Code=\"CompressSpace\">\r\n"
			+"               <Ris Code=\"No\"/>\r\n"
			+"           </Dom>\r\n"
			+"       </Sec>\r\n"
			+"   </SecList>\r\n"
			+"</Base>");
	
	
	/**
	 * Default setup document.
	 */
	public static final Document DEFAULT_REPORT_SETUP_2 = UIXmlUtilities.buildDocumentFromXmlString(
			"<Base Testo=\"Risposte / Scrittura - \">\r\n"
			+"   <Service Funzione=\"\"/>\r\n"
			+"   <Header>\r\n"
			+"       <Livello Caratteristiche=\"A01\"/>\r\n"
			+"   </Header>\r\n"
			+"   <Risposte>\r\n"
			+"       <Risposta Dom=\"Format\" Ris=\"A4\"/>\r\n"
			+"       <Risposta Dom=\"Orientation\" Ris=\"H\"/>\r\n"
			+"       <Risposta Dom=\"MaxFontSize\" Ris=\"12\"/>\r\n"
			+"       <Risposta Dom=\"CellBorder\" Ris=\"Si\"/>\r\n"
			+"       <Risposta Dom=\"OutputFile\" Ris=\"pdf\"/>\r\n"
			+"       <Risposta Dom=\"AlterRowColor\" Ris=\"Si\"/>\r\n"
			+"       <Risposta Dom=\"ColWidthType\" Ris=\"Perc\"/>\r\n"
			+"       <Risposta Dom=\"SubRepDevel\" Ris=\"Si\"/>\r\n"
			+"       <Risposta Dom=\"FontDimDT\" Ris=\"10\"/>\r\n"
			+"       <Risposta Dom=\"FontDimCH\" Ris=\"10\"/>\r\n"
			+"       <Risposta Dom=\"FontDimCF\" Ris=\"10\"/>\r\n"
			+"       <Risposta Dom=\"FontDimSU\" Ris=\"10\"/>\r\n"
			+"       <Risposta Dom=\"FontDimGR\" Ris=\"10\"/>\r\n"
			+"       <Risposta Dom=\"FldColDisp\" Ris=\"0\"/>\r\n"
			+"       <Risposta Dom=\"CompressSpace\" Ris=\"No\"/>\r\n"
			+"   </Risposte>\r\n"
			+"</Base>");
	
	/**
	 * Class constant for indicating the maximum font size for printing the rows of the detail where data are written.
	 */
	public static final int MAX_DETAIL_FONT_SIZE = 12;
	
	/**
	 * Report code
	 */
	private String iReportCode;
	
	/**
	 * <code>JasperDesign</code> attributed to the report
	 */
	private JasperDesign iReportDesign = null;
	
	/**
	 * Reference to the function that queries AS400 to extract the data that will appear in the report.
	 */
	private UIFunInputStructure iEXBFunction = null;
	
	/**
	 * Xml document that represents the data that have to be represented in the report.
	 */
	private Document iEXBXMLDocument = null;

	/**
	 * Flag for the debug
	 * @serial
	 */
	private boolean DEBUG = MainApplication.DEBUG;
		
	/**
	 * Xml document for the data that will appear in the matrix.
	 * @serial
	 */
	private UIGridXmlObject iGridXmlObject;
	
	/**
	 * Width available for the whole page.
	 * @serial
	 */
	private int iWidth = 0;
	
	/**
	 * Xml document.
	 * @serial
	 */
	Document iXmlDocument = null;
	
	/**
	 * Xml Element that represents the section of the setup Element that contains the declaration of the variables with respect to the session in which the report is displayed.
	 * @serial
	 */
	Element iVariablesElement = null;

	/**
	 * Variable that keeps track of the generated expression of filter.
	 * @serial
	 */
	public String iFilterExpressionString = "";

	/**
	 * Hashtable containing the values of the variables that can appear in the Xml that represents the report.
	 */
	private Hashtable iReportVariablesList;

	/**
	 * Flag for the positiv eoutcome of the compilation of the report.
	 * @serial
	 */
	private boolean iProcessOK = true;

	/**
	 * Flag for the explode of the levels: true=explode   false=Not Explode
	 * @serial
	 */
	protected String iExplodeGroup = "Si";
	
	/**
	 * Flag "noColor"
	 * @serial
	 */
	protected boolean iNoColor = false;
	
	/**
	 * Flag for the alternation between light color and dark color to display the detail rows.
	 * @serial
	 */
	protected boolean iAlternateRowColor = true;
	
	/**
	 * Flag to specify whether to display the group cells.
	 * @serial
	 */
	protected boolean iOverrideDet = true;
	
	/**
	 * Indicates the maximum size for printing the columns.
	 * @serial
	 */
	protected int iMaxFontSize = MAX_DETAIL_FONT_SIZE;
	
	/**
	 * Indicates the mode the columns can be printed with.
	 * @serial
	 */
	protected String iColsWidthType = COL_WID_TYPE_PERC;
	
	/**
	 * Flag that indicates whether or not to maintain the columns width already built.
	 * @serial
	 */
	protected boolean iUseColsWidth;
	
	/**
	 * Flag to indicate if a frame has to be drawn around each cell.
	 * @serial
	 */
	protected boolean iCreateCellBorder = false;
	
	/**
	 * Flag to indicate whether to include the sub-reports into the ceck boxes row, described in the main setup, should the need be
	 * @serial
	 */
	protected boolean iSubReportRecursion = true;
	
	/**
	 * Flag for the compression of the white spaces: true=compress   false=Not Compress
	 * @serial
	 */
	protected boolean iCompressSpace = false;
	
	/**
	 * Flag to enable the printing of filter conditions which are set up at the report header.
	 * @see <code>ReportUtility.addEXBFilterExpressionToReport(JasperDesign reportDesign, UIGridXmlObject gridXmlObject, AbstractReport abstractReport)</code>
	 * @serial
	 */
	protected boolean iShowFilterString = false;
		
	/**
	 * Attribute that keeps the compiling status of the report.
	 * @serial
	 */
	private String iErrorStatus = "";
	
	
	/** 
	 * Xml representation of the implied configuration options. 
	 * @serial
	 */
	Element iOverrideImpliedSetup = null;
	
	/**
	 * LUNs descriptions table, to overwrite the default values.
	 * @serial
	 */
	Hashtable iLunRepTable = new Hashtable();
	
	/**
	 * Fonts dimensions table, to overwrite the default values.
	 * @serial
	 */
	Hashtable iFontDimTable = new Hashtable();
	
	/**
	 * Cell heights table, to overwrite the default values.
	 * @serial
	 */
	Hashtable iCellHeightTable = new Hashtable();
		
	/** 
	 * List object containing the <code>JRDesignGroup</code> objects, which represent the objects that refer to the break levels set up for each <code>ReportBase</code>.
	 * @serial
	 */
	ArrayList iBrkGrpList = new ArrayList();
	
	/**
	 * Indicates the indentation required for writing the groupings.
	 * @serial
	 */
	int iGroupingIndent = 10;

	/**
	 * Indicates the space that has to be added to the result of the calculation of the width for the numerical columns.
	 * @serial
	 */
	int iNumericColumnSpaceAddition = 1;
	

	/**
	 * Keeps the alignments available for the cells:
	 * 0 = standard alignment
	 * 1 = left alignment
	 * 2 = center alignment
	 * 3 = right alignment
	 * 	    
	 *  Used in the sub-reports.
	 *  @serial
	 */
	int iDetailColumnDisposition = 0;
	
	/**
	 * Font base for the printing, obtained from the output format chosen by user, or from build table
	 */
	char iBaseFont = 'X';
	
	/**
	 * Flag to indicate if the total line has to be printed at the bottom of the page.
	 */
	protected boolean iFooterAlso = true;
	
	/**
	 * Volume flag, set by the constructor.
	 */
	protected boolean iInVolume = false;
	
	/**
	 * Flag to indicate if during its generation the report has encountered any errors, and cannot be compiled.
	 */
	private boolean iIsInErrorCondition = false;
	
	/**
	 * Starts as an empty array, so callers can iterate without a null check unless
	 * setGroupByArr(null) is called.
	 */
	private JRDesignGroup iGroupByArr[] = {};
	
	/**
	 * Default constructor: performs the initialization.
	 * @param aOverrideSetupElement override implied setup
	 * @param aInVolume volume flag
	 */
	public AbstractReport(Element aOverrideSetupElement, boolean aInVolume) {
		iOverrideImpliedSetup = aOverrideSetupElement;
		iInVolume = aInVolume;
		// Field initializers run before this call, so init() recomputes SOURCE_DIR, WORK_DIR and
		// OUTPUT_DIR. It picks up the current UIReportGenerator folder settings and applies the
		// writability fallbacks, which the initializers do not.
		init();
	}
	
	/**
	 * Performs the initialisation of the working and output folders.
	 */
	private void init() {
		SOURCE_DIR = (UIReportGenerator.REP_SRC_FOLDER != null) ? 
				UIReportGenerator.REP_SRC_FOLDER : 
					"./LOOCUP_XML/REP/";
		
		WORK_DIR = 
			((UIReportGenerator.REP_TMP_FOLDER != null) ? 
				UIReportGenerator.REP_TMP_FOLDER : 
					FileUtility.getLoocupTempFolderPath(MainGuiFrame.getSessionID(), "REP") + "/" + MainGuiFrame.getDescAmbiente() + "/" + MainGuiFrame.getUser() + "/");
		File vWorkingDir = FileUtility.getFile( WORK_DIR );
		if ( !FileUtility.fileExists(vWorkingDir )){
			vWorkingDir.mkdirs();
		}
		// When the working folder cannot be written, work moves to
		// "LOOCUP_TMP/REP/<environment>/<user>/" under the *TEMP variable. That folder is not
		// created here; compile() creates WORK_DIR if it is missing.
		if ( !UIReportGenerator.canWriteDir(vWorkingDir)){
	        // Cambio la working DIR cosi' da lavorare su per la 
			// gestioone della generazione file siamo tutti 
			// piu serenti...
			WORK_DIR = FileUtility.getFile(
						UIVariableManager.getVarValue("*TEMP"), 
						"LOOCUP_TMP/REP/" + MainGuiFrame.getDescAmbiente() + "/" + MainGuiFrame.getUser() + "/"
						).getAbsolutePath() + File.separator;
		}
			
		OUTPUT_DIR = ((UIReportGenerator.REP_OUT_FOLDER != null) ? 
				UIReportGenerator.REP_OUT_FOLDER : 
					"./LOOCUP_OUT/REP/" + MainGuiFrame.getDescAmbiente() + "/" + MainGuiFrame.getUser() + "/");
		
		File vOutputDir = FileUtility.getFile( OUTPUT_DIR );
		if ( !FileUtility.fileExists(vOutputDir ) ){
			vOutputDir.mkdirs();
		}
		// This fallback applies when the folder is missing after mkdirs or cannot be
		// written. It moves output to "LOOCUP_OUT/REP/<environment>/<user>/" under *TEMP, and
		// that folder is not created here.
		if ( !FileUtility.fileExists(vOutputDir ) || !UIReportGenerator.canWriteDir(vOutputDir)){
	        // Cambio la output DIR cosi' da lavorare su per la 
			// gestioone della generazione file siamo tutti 
			// piu serenti...
			OUTPUT_DIR = FileUtility.getFile(
					UIVariableManager.getVarValue("*TEMP"), 
					"LOOCUP_OUT/REP/" + MainGuiFrame.getDescAmbiente() + "/" + MainGuiFrame.getUser() + "/"
					).getAbsolutePath() + File.separator;
		}
			

	        
	} // fine metodo init
	
	/**
	 * Sets the outcome flag and the message together. A success call with an empty text clears a
	 * previous error message.
	 */
	public void errorSetting(boolean aProcessResult, String aTextForError) {
		setProcessOK(aProcessResult);
		setErrorStatus(aTextForError);		
	}
	
	
    /**
	 * Modifies the Boolean variable that indicates the proper outcome of the process
	 * @param boolean variable that indicates the proper outcome of the process
	 */
	public void setProcessOK(boolean aProcessResult) {
		iProcessOK = aProcessResult;
	} // fine metodo setProcessResult


	/**
	 * Returns the error keeps in compile
	 * @return error message
	 */
	public String getErrorStatus() {
		return iErrorStatus;
	}

	/**
	 * Modifies the error status attribute
	 * @param aError message of error
	 */
	public void setErrorStatus(String aError) {
		iErrorStatus = aError;
	}	
	
	
	/**
	 * Notifies if the total line has to be printed at the bottom of the page.
	 * @param aDriver la <code>TableDriver</code> utilizzata
	 */	
	public boolean isFooterAlso(TableDriver aDriver){
		// With a driver, the footer line is printed when the flag is set or when the driver does
		// not align totals. Without a driver, the flag alone decides.
		boolean vRet = iFooterAlso;
		if(aDriver != null)
			vRet = iFooterAlso || !aDriver.isAlignTotal();
		return vRet;
	}
	
	/**
	 * Equivalent to passing no driver, so the result is just iFooterAlso.
	 */
	public boolean isFooterAlso(){
		return isFooterAlso(null);
	}
	/**
	 * Modifies the flag which indicates if the total line has to be printed at the bottom of the page
	 * @param aFooterAlso total line has to be printed at the bottom of the page
	 */
	public void setFooterAlso(boolean aFooterAlso){
		iFooterAlso = aFooterAlso;
	}
	
	/**
	 * Returns the status of the flag that indicates whether to print the cells with a monochrome background.
	 * @return true if monochrome printing cells, false otherwise.
	 */
	public boolean isNoColor() {
		return iNoColor;
	} // fine metodo isNoColor
	
	
	/**
	 * Returns the status of the flag that indicates whether the print the detail rows with alternated light color and dark color.
	 * @return true if the alternation occurs, false otherwise.
	 */
	public boolean isAlternateRowColor() {
		return iAlternateRowColor;
	} // fine metodo isAlternateRowColor
	
	
	/**
	 * Returns the status of the flag that specifies whether to print the cells of the detail. 
	 * @return true if the detail cells are printed, false otherwise.
	 */
	public boolean isOverrideDet() {
		return iOverrideDet;
	} // fine metodo isOverrideDet
	
	/**
	 * Modifies the status of the flag in order to print cells with a monochrome background.
	 * @param aFlag the flag to print cells with a monochrome background.
	 */
	public void setNoColor(boolean aFlag) {
		iNoColor = aFlag;
	} // fine metodo setNoColor
	
	
	/**
	 * Modifies the status of the flag in order to print detail rows with alternated light color and dark color.
	 * @param aFlag the flags to print detail rows with alternated light color and dark color.
	 */
	public void setAlternateColor(boolean aFlag) {
		iAlternateRowColor = aFlag;
	} // fine metodo setAlternateColor
	
	/**
	 * Modifies the status of the flag in order to enable the printing of the fields that display the data of the detail.
	 * @param aFlag the flag to enable the printing of the fields that display the data of the detail.
	 */
	public void setOverrideDet(boolean aFlag) {
		iOverrideDet = aFlag;
	} // fine metodo setOverrideDet
	
	/**
	 * Returns the value of the integer variable that represents the maximum font size for printing the columns
	 * @return value of the <code>int</code> variable representing the maximum font size for printing the columns
	 */
	public int getMaxFontSize() {
		return iMaxFontSize;
	} // fine metodo getMaxFontSize
	
	/**
	 * Modifies the value of the integer variable that represents the maximum font size for printing the columns
	 * @param aFontSize <code>int</code> variable that defines the maximum font size for printing the columns
	 */
	public void setMaxFontSize(int aFontSize) {
		
		iMaxFontSize = aFontSize;
			
	} // fine metodo setMaxFontSize
	
	
	
	/**
	 * Returns the value of the Boolean variable that indicates the proper outcome of the process
     * @return boolean variable that indicates the proper outcome of the process
	 */
	public boolean isProcessOK() {
		return iProcessOK;
	} // fine metodo isProcessResult

	
	/**
	 * Returns the report code.
	 * @return <code>String</code> that represents the report code
	 */
	public synchronized String getReportCode() {
		return iReportCode;
	} // fine metodo getReportCode
	
	
	
	/**
	 * Sets the report code.
	 * @param aReportCode <code>String</code> that represents the report code
	 */
	public synchronized void setReportCode(String aReportCode) {
		iReportCode = aReportCode;
	} // fine metodo setReportCode
	
	
	
	/**
	 * Returns the function allocated to query AS400 to extract the data which will appear in the representation of report.
	 * @return function to make available for querying AS400 to extract the data which will appear in the representation of report.
	 */
	public synchronized UIFunInputStructure getEXBFunction() {
		return iEXBFunction;
	} // fine metodo getEXBFunction
	
	
	
	/**
	 * Sets the function for allocating a data source to a report.
	 * The <code>ReportUtility.addEXBFieldsToReport</code> method references this function.
	 * @param aDataSourceFunction function to allocate a data source to a report
	 */
	public synchronized void setEXBFunction(UIFunInputStructure aDataSourceFunction) {
		iEXBFunction = aDataSourceFunction;
	} // fine metodo setEXBFunction
	
	
	
	/**
	 * Restituisce il <code>JasperDesign</code> attribuito al report.
	 * @return il <code>JasperDesign</code> attribuito al report.
	 */
	public synchronized JasperDesign getReportDesign() {
		return iReportDesign;
	} // fine metodo getReportDesign
	
	
	
	/**
	 * Sets the <code>JasperDesign</code> attributed to the report.
	 * @param aReportDesign the <code>JasperDesign</code> to be attributed to the report.
	 */
	public synchronized void setReportDesign(JasperDesign aReportDesign) {
		
		
		// A null design is stored as is, without style merging, and compile() will then refuse to
		// run.
		if(aReportDesign != null)
		{
			// prepareStylesMap works on the design's own styles map, so the merged styles are
			// already in that map. The loop below appends to the design's styles list only the
			// styles it does not hold yet.
			Map vMap = prepareStylesMap(aReportDesign.getStylesMap());
			Collection vStyleColl = vMap.values();
			Iterator vIter = vStyleColl.iterator();
			while(vIter.hasNext())
			{
				JRStyle vStyle = (JRStyle)vIter.next();
				if(!aReportDesign.getStylesList().contains(vStyle))
					aReportDesign.getStylesList().add(vStyle);
			}
		}
		iReportDesign = aReportDesign;
	} // fine metodo setReportDesign
	
	
	
	/**
	 * Initializes the report object.
	 * Adds a new data source parameter to the <code>JasperDesign</code> of the report.
	 * The parameter name is equal to the value of the <code>EXB_DATA_SOURCE_PROVIDER</code> field, of the class <code>ExbDataSourceProvider</code>.
	 * Then, the <code>ReportUtility.addEXBFieldsToReport</code> method is called: it references to the provided <code>iEXBFunction</code>, appends the information text fields to this design, and defines the data source to be utilized by the relative design.
	 * <code>ReportUtility.addEXBFilterExpressionToReport</code> is then called.
	 * The <code>buildReport</code> method is then called on the object itself: it is an abstract method because it is implemented in the specialized classes.
	 * @see net.sf.jasperreports.engine.design.JasperDesign
	 */
	protected void initialize() {
		
		
		//Verifica che il codice del report ed il relativo design siano definiti nonche' che sia stata 
		//definita una funzione per il datasource o una struttura Xml 
		if(iReportCode != null && iReportDesign != null && (iEXBFunction != null || iEXBXMLDocument != null)) {
			
			
			//Definizione del piano dati.
			JRDesignParameter vDataFunctionParemeter = new JRDesignParameter();
			
			//Definizione del nome e della Class utilizzata per il parametro
			vDataFunctionParemeter.setName(EXB_DATA_SOURCE_PROVIDER);
			vDataFunctionParemeter.setValueClassName("Telbetix.smeui.uireportmodule.ExbDataSourceProvider");
			vDataFunctionParemeter.setForPrompting(false);
			
			//Inserimento del parametro che conterra' la rappresentazione dei dati.
			try{
				// A JRException here, such as the design already declaring a parameter with this
				// name, is ignored and initialization continues with the existing parameter.
				iReportDesign.addParameter(vDataFunctionParemeter);
			}catch (JRException vExc){			
			}
			
			
			UIReportGenerator.log(": ReportUtility.addEXBFieldsToReport() start", false);
			//Inserimento delle colonne del datasource associato alla funzione, come field del report.
			iGridXmlObject = ReportUtility.addEXBFieldsToReport(iReportDesign, iEXBFunction, iEXBXMLDocument, iOverrideImpliedSetup);
			// The XML document read here carries the Variables section used to fill the report
			// variable table below.
			iXmlDocument = (iGridXmlObject != null) ? iGridXmlObject.getXmlDocument() : null;
						
			// Ora che abbiamo tutte le lun definite posso creare la lista delle variabili con i valori poy 
			// associate.
			// Dato che lo xml document e' comprensivo della sezione delle variabili 
			// procedo di conseguenza.			
			if(iXmlDocument != null) {
				// Only the "Variables" child of the root is read, and within it only "SetVar"
				// elements. With no such section, the variable table stays null.
				iVariablesElement = iXmlDocument.getRootElement().element("Variables");
												
				if (iVariablesElement != null) {	
					// Procedo nella costruzione della lista delle variabili.
					
					List vVarElementList = iVariablesElement.elements("SetVar");
					Iterator iter = vVarElementList.iterator();
					
					while (iter.hasNext()) {
						Element vSingleVar = (Element) iter.next();
						String vVarDef = vSingleVar.attributeValue("Sch.Var");
						
						if (vVarDef != null) {
							// "Sch.Var" is read as NAME(VALUE), using the first "(" and the first
							// ")". "TIT(Sales)" gives name "TIT" and value "Sales". "X()" gives
							// value "". "A(B(C))" gives name "A" and value "B(C". A definition
							// with no parentheses, or with ")" before "(", is skipped.
							int vStartValue = vVarDef.indexOf("(");
							int vEndValue = vVarDef.indexOf(")");
							
							if (vStartValue > -1 && vEndValue > -1 && vStartValue <= vEndValue) {
								String vName = vVarDef.substring(0, vStartValue);
								String vValue = vVarDef.substring(vStartValue+1, vEndValue);								
								// Duplicate names overwrite, so when several SetVar entries share
								// a name, the last one in document order wins.
								addReportVariable(vName, vValue);
							}							
						}						
					}
					
				}													
			}
			
			// Both checks only record the error through errorSetting. The filter and variable
			// steps and buildReport() still run afterwards, so subclasses see isProcessOK() false
			// rather than being skipped.
			if (iGridXmlObject==null || iGridXmlObject.getColumns() == null || iGridXmlObject.getColumns().length == 0) {
				errorSetting(false, "Xml della matrice del report " + getReportCode() + " nullo o vuoto");
			}
			else {
				// The error document is detected by comparing the whole serialized XML, ignoring
				// case, with ReportUtility.EXB_ERROR_XML_DOC. Only this case sets
				// iIsInErrorCondition; an empty or null grid only clears iProcessOK.
				if(iGridXmlObject.getXmlDocument().asXML().equalsIgnoreCase(ReportUtility.EXB_ERROR_XML_DOC.asXML())) {
					iIsInErrorCondition = true;
					errorSetting(false, "Xml della matrice del report "+getReportCode()+" non ha passato il test di validit\u00e0" );					
				}
			}
			
			UIReportGenerator.log(": ReportUtility.addEXBFieldsToReport() end", false);
			
			UIReportGenerator.log(": ReportUtility.addEXBFilterExpressionToReport() start", false);
			
			// The filter step may hand back a different grid object, so the field is reassigned.
			// Anything that cached the earlier reference will not see the filtered grid.
			iGridXmlObject = ReportUtility.addEXBFilterExpressionToReport(iReportDesign, iGridXmlObject, this);
			
			UIReportGenerator.log(": ReportUtility.addEXBFilterExpressionToReport() end", false);
			
			UIReportGenerator.log(": ReportUtility.addVarFieldsToReport() start", false);
			
			// Runs after the variable table has been filled from the Variables section above.
			ReportUtility.addVarFieldsToReport(this);
			
			UIReportGenerator.log(": ReportUtility.addVarFieldsToReport() end", false);
			
			
			//Costruisce il report
			buildReport();
		} else {
			
			UIReportGenerator.log("REPORT LOGICAL ERROR: cannot initialize report if jrxml and datasource are not defined", false);
			
			errorSetting(false, "Errore di inizializzazione del Template: ReportCode("+(iReportCode==null?"null":"OK")
					+") ReportDesign("+(iReportDesign==null?"null":"OK")
					+") ExbFunction("+(iEXBFunction==null?"null":"OK")
					+")");			
			
		}
	} // fine metodo initialize
	
	/**
	 * Extends the functionality of the specialized classes at the end of the <code>initialize</code> method.
	 */
	public abstract void buildReport();
	
	/**
	 * Compiles the report using the <code>JasperCompileManager</code>.
	 * The method writes the <code>JasperDesign</code> to a jrxml file in the working folder, verifies it and compiles it to a jasper file.
	 * @see net.sf.jasperreports.engine.design.JasperDesign
	 * @see net.sf.jasperreports.engine.JasperCompileManager
	 */
	public boolean compile() {
		
		// Created here because the *TEMP fallback chosen in init() is not created there, and the
		// folder may also have been removed since construction.
		if ( WORK_DIR != null ) {
			File vRepTmpDir = FileUtility.getFile(WORK_DIR);
			if ( !FileUtility.fileExists(vRepTmpDir )){
				vRepTmpDir.mkdirs();
			}
		}
		
		boolean vResult = false;
		
		// Nothing is written or compiled without a design, and the method returns false at once.
		if ( getReportDesign() == null ) {
			UIReportGenerator.log("JasperReport compile error: Report non costruito", false);
			return false;
		}
		
		
		FileUtility.getFile( WORK_DIR );
		FileOutputStream vOutStream = null;
		
		try {
		
			File vJRXMLFile = getCompiledDesignFile();

			// Outside debug mode the jrxml is removed at JVM exit. In debug mode it is kept in
			// WORK_DIR for inspection.
			if (!MainApplication.DEBUG)
				vJRXMLFile.deleteOnExit();
			
				vOutStream = new FileOutputStream(vJRXMLFile);
				// The file is written with MainApplication.ENCODING. Failures while writing are
				// only logged, and verification and compilation below still run on the in-memory
				// design, not on this file.
				JRXmlWriter.writeReport(getReportDesign(), vOutStream, MainApplication.ENCODING);
							
			try {
				vOutStream.flush();
				vOutStream.close();
			} catch (IOException ex) {
				LogManager.error(ex);
				UIReportGenerator.log(ex.toString(), false);
			}
		
		} catch (JRException vExc) {
			UIReportGenerator.log("JasperReport compile error: " + vExc.getMessage(), false);
			
			vExc.printStackTrace();
			
			if (vOutStream != null) {
				try {
					vOutStream.flush();
					vOutStream.close();
				} catch (IOException vEx) {
					LogManager.error(vEx);
					UIReportGenerator.log(vEx.toString(), false);
				}
			}
		} catch (FileNotFoundException ex) {
			LogManager.error(ex);
			UIReportGenerator.log(ex.toString(), false);
		}
		
		
//		 Compilo il sorgente ed ottengo come oggetto un compilato.
		
		JasperDesign vDesign = getReportDesign();
		
		UIReportGenerator.log(": JasperCompileManager.verifyDesign start", false);
		
		// Verification runs on the in-memory design. An empty fault collection is the only path to
		// compilation; otherwise each fault message is logged and false is returned.
		Collection vErrorMessages = JasperCompileManager.verifyDesign(vDesign);
		
		UIReportGenerator.log(": JasperCompileManager.verifyDesign end", false);
		
		if (vErrorMessages.size() == 0) { 
			
			File vJasperFile = null;
			
			vJasperFile = getCompiledReportFile();
			
			// Same rule as the jrxml: the compiled file survives JVM exit only in debug mode.
			if (!MainApplication.DEBUG)
				vJasperFile.deleteOnExit();
			
			try {
				UIReportGenerator.log(": JasperCompileManager.compileReportToFile start", false);
				JasperCompileManager.compileReportToFile(vDesign, vJasperFile.getAbsolutePath());
				UIReportGenerator.log(": JasperCompileManager.compileReportToFile end", false);
				vResult = true;
		} catch (JRException vExc) {
			UIReportGenerator.log("JasperReport compile error: " + vExc.getMessage(), false);
			vResult = false;
		}
		
		} else { 
			JRValidationFault vTmpValidationFault = null;
			String vTmpErrorMessage = null;
			Iterator vIterator = vErrorMessages.iterator();

			while( vIterator.hasNext() ) {
				vTmpValidationFault = (JRValidationFault) vIterator.next();
				vTmpErrorMessage = vTmpValidationFault.getMessage();
				UIReportGenerator.log("JasperReport compile error: " + vTmpErrorMessage, false);
			}
			vResult = false;
		}
		
		// True only when verification found no faults and compileReportToFile finished without a
		// JRException.
		return vResult;

	} // fine metodo compile


	public File getCompiledDesignFile() {
		
		// Plain concatenation, so WORK_DIR must end with a separator. For example, WORK_DIR
		// "./tmp/REP/" and report code "R1" give "./tmp/REP/R1.jrxml". A null report code produces
		// "null.jrxml".
		String vPath = WORK_DIR+getReportCode()+".jrxml"; 
		return FileUtility.getFile(vPath);
	}


	public String getCompiledDesignFilePath() {
		String vPath = null;
		try {
			// Returns null when the canonical path cannot be resolved, so callers must handle a
			// null path.
			vPath = getCompiledDesignFile().getCanonicalPath();
		} catch (IOException vExc) {
		}
		
		return vPath;
	}
	
	public File getCompiledReportFile() {
		
		// Same naming rule as the design file, with a ".jasper" extension. For example,
		// "./tmp/REP/R1.jasper". The compiled file and the jrxml differ only in extension.
		String vPath = WORK_DIR+getReportCode()+".jasper"; 
		return FileUtility.getFile(vPath);
	}


	public String getCompiledReportFilePath() {
		String vPath = null;
		try {
			// Returns null when the canonical path cannot be resolved.
			vPath = getCompiledReportFile().getCanonicalPath();
		} catch (IOException vExc) {
		}
		
		return vPath;
	}



	/**
	 * Returns the grid Xml object built for the data of the report. 
	 */
	public synchronized UIGridXmlObject getGridXmlObject() {
		return iGridXmlObject;
	} // fine metodo getGridXmlObject
	
		
	/**
	 * Returns the integer value of the width of the report page.
	 * @return <code>int</code> value of the width of the report page
	 */
	public synchronized int getWidth() {
		return iWidth;
	} // fine metodo getWidth
	
	
	/**
	 * Modifies the integer value of the width of the report page.
	 * @param aWidth <code>int</code> value of the width of the report page
	 */
	public synchronized void setWidth(int aWidth) {
		iWidth = aWidth;
	} // fine metodo setWidth

	
	/**
	 * Adds a report variable and the relative value to the Hashtable in the class.
	 * @param aVarCode report variable
	 * @param aVarValue report variable value
	 */
	public void addReportVariable(String aVarCode, String aVarValue) {
		// The table is created lazily on first use. Until then getReportVariablesList() returns
		// null and lookups return null.
		if (iReportVariablesList == null)
			iReportVariablesList = new Hashtable();
		// Values come from the Sch.Var parsing and are never null there. The Hashtable rejects
		// null keys and values.
		iReportVariablesList.put(aVarCode, aVarValue);
	} // fine metodo addReportVariable


	/**
	 * Returns the value of the report variable code.
	 * If the requested code has not been assigned any value, the method returns a <code>null</code>.
	 * @param aVarCode Report variable code
	 * @return value of the report variable code
	 */
	public String getReportVariableValue(String aVarCode) {
		
		if (iReportVariablesList != null) {
			// Returns null both when the code was never added and when no variable has been added
			// at all.
			return (String) iReportVariablesList.get(aVarCode);
		} else {
			return null;
		}
	} // fine metodo getReportVariableValue


	/**
	 * Returns the Hashtable that contains the values of the variables that can appear in the Xml that represents the report.
	 * @return Hashtable of the report variables values
	 */
	public Hashtable getReportVariablesList() {
		return iReportVariablesList;
	} // fine metodo getReportVariablesList
	
	
	/**
	 * Returns the Xml document that represents the data that have to be represented in the report.
	 * @return the Xml document that represents the data that have to be represented in the report
	 */
	public synchronized Document getEXBXMLDocument() {
		
		Document vRet = iEXBXMLDocument;
		
		return vRet;
	} // fine metodo getEXBXMLDocument

	/**
	 * Sets the Xml document that represents the data to be represented in the report.
	 * <p>The document is also written to a temporary file, deleted on exit.
	 * @param aDocument the Xml document that represents the data to be represented in the report
	 */
	public synchronized void setEXBXMLDocument(Document aDocument) {
		
		this.iEXBXMLDocument = aDocument;
		
			// The file goes to UIReportGenerator.REP_TMP_FOLDER, not to WORK_DIR, and is named
			// after the current generation key with the ".S01" extension. With a null folder, the
			// name resolves against the process working directory.
			File vTmpFile = new File(UIReportGenerator.REP_TMP_FOLDER,UIReportGenerator.getGenerationKey() + ".S01");
			// Deletion at exit is registered even when the document is null and no file is
			// written.
			vTmpFile.deleteOnExit();
			
			if(aDocument!=null) {
				UIXmlUtilities.buildXmlFileFromDocument(aDocument, vTmpFile);
			}
	} // fine metodo setEXBXMLDocument
	
	/**
	 * Returns the typology reference for determining the width of the columns when printing.
	 * @return typology reference for determining the width of the columns when printing
	 */
	public String getColsWidthType() {
		return iColsWidthType;
	} // fine metodo getColsWidthType
	
	/**
	 * Modifies the typology reference for determining the width of the columns when printing.
	 * @param aColsWidthType the reference typology to determine the width of the columns when printing
	 */
	public void setColsWidthType(String aColsWidthType) {
		this.iColsWidthType = aColsWidthType;
	} // fine metodo setColsWidthType
	
	/**
	 * Returns the status of the flag that indicates whether or not to adopt the columns width defined previously.
	 * @return status of the flag that indicates whether or not to adopt the columns width defined previously
	 */
	public boolean useColsWidth() {
		return iUseColsWidth;
	} // fine metodo useColsWidth
	
	/**
	 * Returns the <code>Hashtable</code> that contains the LUNs parsed from the administration file.
	 * @return <code>Hashtable</code> object that contains the parsed LUNs
	 */
	public Hashtable getLunRepTable() {
		return iLunRepTable;
	} // fine metodo getLunRepTable
	
	/**
	 * Modifies the <code>Hashtable</code> that contains the LUNs overridden.
	 * @param aTable <code>Hashtable</code> to replace the one that contains the LUNs administration file
	 */
	public void setLunRepTable(Hashtable aTable) {
		iLunRepTable = aTable;
	} // fine metodo setLunTable
	
	public Hashtable getFontDimTable() {
		return iFontDimTable;
	}
	
	public void setFontDimTable(Hashtable aTable) {
		iFontDimTable = aTable;
	}
	
	public Hashtable getCellHeightDimTable() {
		return iCellHeightTable;
	}
	
	public void setCellHeightTable(Hashtable aTable) {
		iCellHeightTable = aTable;
	}
	
	
	/**
	 * Return for the report the configured column disposition. This information is available only in 
	 * the sub-report context.
	 * @return the column disposition setup in the detail.
	 * @see #setDetailColumnDisposition(int)
	 */
	public int getDetailColumnDisposition() {
		return iDetailColumnDisposition;
	}
	
	/**
	 * Sets the flag for the column disposition in the context of the sub-report.
	 * @param aColumnDisposition the column disposition in the context of the sub-report.
	 * @see #getDetailColumnDisposition()
	 */
	public void setDetailColumnDisposition(int aColumnDisposition) {
		iDetailColumnDisposition = aColumnDisposition;
	}
	
	
	/**
	 * Returns the element <code>Element</code> that represents the section of the setup Element that contains the declaration of the variables with respect to the session in which the report is displayed.
	 * @return the <code>Element</code> that represents the section of the setup Element that contains the declaration of the variables with respect to the session in which the report is displayed
	 */
	public Element getVariablesElement() {
		return iVariablesElement;
	} // fine metodo getVariablesElement
	
	public boolean isCreateCellBorder() {
		return iCreateCellBorder;
	}
	
	public void setCreateCellBorder(boolean createCellBorder) {
		this.iCreateCellBorder = createCellBorder;
	}
	
	public boolean isCompressSpace() {
		return iCompressSpace;
	}
	
	public void setCompressSpace(boolean compressSpace) {
		this.iCompressSpace = compressSpace;
	}
	
	public String getExplodeGroup() {
		return iExplodeGroup;
	}
	
	public void setExplodeGroup(String aExplodeGroupCondition) {
		this.iExplodeGroup = aExplodeGroupCondition;
	}

	
	/**
	 * Recupera la stringa di espressione che rappresenta la condizione generata con i filtri applicati.
	 * @return  Recupera la stringa di espressione che rappresenta la condizione generata con i filtri applicati.
	 */
	public String getFilterExpressionString(){
		return iFilterExpressionString;
	}
	
	/**
	 * Modifica il valore di tipo String che rappresenta l'espressione di filtro del report.
	 * @param aFilterExpressionString
	 */
	public void setFilterExpressionString(String aFilterExpressionString){
		iFilterExpressionString = aFilterExpressionString;
	}
	
	/**
	 * Imposta la variabile del titolo del report nella banda del titolo.<br>
	 * Il possibile valore di "$V{<Nome Variabile del Titolo>}" sara' "*NONE" in caso di non configurazione.<br>
	 * Se questo valore sara' rilevato in testata, il titolo non verra' scritto.
	 * 
	 * @param aReport Istanza prensente di <code>AbstractReport</code>.
	 * @param aBand Istanza di Band del Report in cui si vuole scrivere il titolo.
	 * @param aVariablerName Nome della variabile del Titolo (descritta in ReportUtility).
	 */
	public synchronized void setTitle(AbstractReport aReport, JRDesignBand aBand, String aVariablerName) {
	
		int vSpaceBeforeTitle = 10;
		
		JRDesignBand vBand = aBand;
		
		if(vBand != null){
			
			
			// Agisco sulla configurazione standard.
			JRDesignTextField vTitleText = new JRDesignTextField();
			// The title always uses the fixed detail maximum of 12, not the per-report
			// iMaxFontSize.
			vTitleText.setFontSize(AbstractReport.MAX_DETAIL_FONT_SIZE);
			vTitleText.setHeight(16);
											
			// Sistemo l'espressione per il testo.
			JRDesignExpression vCellTextExpr = new JRDesignExpression();
			// The value class must match the type of the title variable, which is read as a String
			// in the print condition.
			vCellTextExpr.setValueClassName("java.lang.String");
			vCellTextExpr.setText("$V{" + aVariablerName + "}");
			
			// Sistemo il padding.
			vTitleText.setLeftPadding(2);
			vTitleText.setRightPadding(2);
			
			// Rendo opaco.
			vTitleText.setMode((byte) 1);
			
			// Sistemo il testo (allineamento centrato).
			vTitleText.setVerticalAlignment((byte) 2);
			vTitleText.setHorizontalAlignment((byte) 2);
			vTitleText.setExpression(vCellTextExpr);
			// The band height is the field height plus the top gap, so 16 + 10 = 26. Any height
			// the band had before is replaced.
			vBand.setHeight(vTitleText.getHeight() + vSpaceBeforeTitle);
			
			// Coordinate.
			int vColumnWidth = aReport.getWidth();
			// The title occupies the middle third of the page width given by aReport, not by this
			// instance. For example, width 800 gives x = 266 and width 266 with integer division.
			// A width below 3 gives a zero-width field.
			vTitleText.setX(vColumnWidth/3);
			vTitleText.setY(vSpaceBeforeTitle);
			vTitleText.setBackcolor(new Color(221,221,221));
			
			// Dimensione di riempimento..
			vTitleText.setWidth(vColumnWidth/3);
			vTitleText.setBlankWhenNull(true);
			vTitleText.setRemoveLineWhenBlank(true);
			
			// Creo la condizione d'utilizzo della variabile, se 
			/*
			 * 	L'espressione cercata e' questa..
			 * 	new Boolean(!($V{REP_TITLE}==null || $V{REP_TITLE}.toUpperCase().equalsIgnoreCase("*NONE")))
			 */
			JRDesignExpression vNullEquivalentExpression = new JRDesignExpression();
						
					
			// The title prints only when the variable is non-null and not "*NONE", compared
			// ignoring case. The text is evaluated by the report engine at fill time, so
			// aVariablerName must name a variable declared in the design.
			String vNullExpression = 
				"new Boolean(!($V{" + aVariablerName + "}==null || $V{" + aVariablerName
						+ "}.toUpperCase().equalsIgnoreCase(\"*NONE\")))";
							
			vNullEquivalentExpression.setValueClassName("java.lang.Boolean");
			vNullEquivalentExpression.setText(vNullExpression);
			vTitleText.setPrintWhenExpression(vNullEquivalentExpression);

			// Aggiungo l'elemento di testo al settore.
			vBand.addElement(vTitleText);				
		}
	}	
	
	public boolean isInErrorCondition() {
		return iIsInErrorCondition;
	}
	
	public int getGroupingIndent()
	{
		return iGroupingIndent;
	}
	
	public void setGroupingIndent(int aIndent)
	{
		iGroupingIndent = aIndent;
	}
	
	public int getNumericColumnSpaceAddition()
	{
		return iNumericColumnSpaceAddition;
	}
	
	public void setNumericColumnSpaceAddition(int aAddition)
	{
		iNumericColumnSpaceAddition = aAddition;
	}
	
	
	/**
	 * Merges styles into the given map and returns that same map object, so the caller's map is
	 * changed in place and null in gives null out. When ReportUtility.CONFIGURED_STYLE_MAP is set,
	 * each configured style replaces any style of the same name and no fallback styles are added.
	 * Otherwise only the missing fallback styles named "1" to "9" and "m" are added, and existing
	 * styles with those names are kept.
	 */
	protected Map prepareStylesMap(Map aStyleMap)
	{
		if(aStyleMap == null)
			return null;
		
		Map vMap = aStyleMap;
		
		if(ReportUtility.CONFIGURED_STYLE_MAP != null)
		{
			HashMap vConfiguredMap = ReportUtility.CONFIGURED_STYLE_MAP;
			
			ArrayList vKeyList = new ArrayList(vConfiguredMap.keySet());
			Iterator vKeyIter = vKeyList.iterator();
			
			while(vKeyIter.hasNext())
			{
				String vName = (String)vKeyIter.next();
				JRStyle vStyle = (JRStyle)vConfiguredMap.get(vName);
				
				// The configured style replaces any style of the same name taken from the design.
				if(vMap.containsKey(vName))
					vMap.remove(vName);
				vMap.put(vName, vStyle);
			}
		}
		else
		{	
			// Fallback styles 1 to 9 share font, size and bold setting and differ only in the
			// ReportUtility colour pair. They are embedded in PDF output with UTF-8 encoding.
			if(vMap.get("1") == null)
			{
				JRDesignStyle v1Style = new JRDesignStyle();
				v1Style.setName("1");
				v1Style.setFontName("Arial Unicode MS");
				v1Style.setFontSize(AbstractReport.MAX_DETAIL_FONT_SIZE);
				
				v1Style.setForecolor(ReportUtility.COLOR_FORE_STYLE1);
				v1Style.setBackcolor(ReportUtility.COLOR_BACK_STYLE1);
				
				v1Style.setItalic(false);
				v1Style.setBold(true);
				v1Style.setUnderline(false);			
				v1Style.setPdfFontName("Arial Unicode MS"); 
				v1Style.setPdfEncoding("UTF-8");
				v1Style.setPdfEmbedded(true);
				
				vMap.put("1", v1Style);
			}
			
			if(vMap.get("2") == null)
			{
				JRDesignStyle v2Style = new JRDesignStyle();
				v2Style.setName("2");
				v2Style.setFontName("Arial Unicode MS");
				v2Style.setFontSize(AbstractReport.MAX_DETAIL_FONT_SIZE);
				
				v2Style.setForecolor(ReportUtility.COLOR_FORE_STYLE2);
				v2Style.setBackcolor(ReportUtility.COLOR_BACK_STYLE2);
				
				v2Style.setItalic(false);
				v2Style.setBold(true);
				v2Style.setUnderline(false);			
				v2Style.setPdfFontName("Arial Unicode MS");
				v2Style.setPdfEncoding("UTF-8");
				v2Style.setPdfEmbedded(true);
				
				vMap.put("2", v2Style);
			}
			
			if(vMap.get("3") == null)
			{
				JRDesignStyle v3Style = new JRDesignStyle();
				v3Style.setName("3");
				v3Style.setFontName("Arial Unicode MS");
				v3Style.setFontSize(AbstractReport.MAX_DETAIL_FONT_SIZE);
				
				v3Style.setForecolor(ReportUtility.COLOR_FORE_STYLE3);
				v3Style.setBackcolor(ReportUtility.COLOR_BACK_STYLE3);
				
				v3Style.setItalic(false);
				v3Style.setBold(true);
				v3Style.setUnderline(false);			
				v3Style.setPdfFontName("Arial Unicode MS");
				v3Style.setPdfEncoding("UTF-8");
				v3Style.setPdfEmbedded(true);
				
				vMap.put("3", v3Style);
			}
			
			if(vMap.get("4") == null)
			{
				JRDesignStyle v4Style = new JRDesignStyle();
				v4Style.setName("4");
				v4Style.setFontName("Arial Unicode MS");
				v4Style.setFontSize(AbstractReport.MAX_DETAIL_FONT_SIZE);
				
				v4Style.setForecolor(ReportUtility.COLOR_FORE_STYLE4);
				v4Style.setBackcolor(ReportUtility.COLOR_BACK_STYLE4);
				
				v4Style.setItalic(false);
				v4Style.setBold(true);
				v4Style.setUnderline(false);			
				v4Style.setPdfFontName("Arial Unicode MS");
				v4Style.setPdfEncoding("UTF-8");
				v4Style.setPdfEmbedded(true);
				
				vMap.put("4", v4Style);
			}
			
			if(vMap.get("5") == null)
			{
				JRDesignStyle v5Style = new JRDesignStyle();
				v5Style.setName("5");
				v5Style.setFontName("Arial Unicode MS");
				v5Style.setFontSize(AbstractReport.MAX_DETAIL_FONT_SIZE);
				
				v5Style.setForecolor(ReportUtility.COLOR_FORE_STYLE5);
				v5Style.setBackcolor(ReportUtility.COLOR_BACK_STYLE5);
				
				v5Style.setItalic(false);
				v5Style.setBold(true);
				v5Style.setUnderline(false);			
				v5Style.setPdfFontName("Arial Unicode MS");
				v5Style.setPdfEncoding("UTF-8");
				v5Style.setPdfEmbedded(true);
								
				vMap.put("5", v5Style);
			}		
			
			
			if(vMap.get("6") == null)
			{
				JRDesignStyle v6Style = new JRDesignStyle();
				v6Style.setName("6");
				v6Style.setFontName("Arial Unicode MS");
				v6Style.setFontSize(AbstractReport.MAX_DETAIL_FONT_SIZE);
				
				v6Style.setForecolor(ReportUtility.COLOR_FORE_STYLE6);
				v6Style.setBackcolor(ReportUtility.COLOR_BACK_STYLE6);
				
				v6Style.setItalic(false);
				v6Style.setBold(true);
				v6Style.setUnderline(false);			
				v6Style.setPdfFontName("Arial Unicode MS");
				v6Style.setPdfEncoding("UTF-8");
				v6Style.setPdfEmbedded(true);
				
				vMap.put("6", v6Style);
			}		
			
			if(vMap.get("7") == null)
			{
				JRDesignStyle v7Style = new JRDesignStyle();
				v7Style.setName("7");
				v7Style.setFontName("Arial Unicode MS");
				v7Style.setFontSize(AbstractReport.MAX_DETAIL_FONT_SIZE);
				
				v7Style.setForecolor(ReportUtility.COLOR_FORE_STYLE7);
				v7Style.setBackcolor(ReportUtility.COLOR_BACK_STYLE7);
				
				v7Style.setItalic(false);
				v7Style.setBold(true);
				v7Style.setUnderline(false);			
				v7Style.setPdfFontName("Arial Unicode MS");
				v7Style.setPdfEncoding("UTF-8");
				v7Style.setPdfEmbedded(true);
								
				vMap.put("7", v7Style);
			}		
			
			if(vMap.get("8") == null)
			{
				JRDesignStyle v8Style = new JRDesignStyle();
				v8Style.setName("8");
				v8Style.setFontName("Arial Unicode MS");
				v8Style.setFontSize(AbstractReport.MAX_DETAIL_FONT_SIZE);
				
				v8Style.setForecolor(ReportUtility.COLOR_FORE_STYLE8);
				v8Style.setBackcolor(ReportUtility.COLOR_BACK_STYLE8);
				
				v8Style.setItalic(false);
				v8Style.setBold(true);
				v8Style.setUnderline(false);			
				v8Style.setPdfFontName("Arial Unicode MS");
				v8Style.setPdfEncoding("UTF-8");
				v8Style.setPdfEmbedded(true);
								
				vMap.put("8", v8Style);
			}		

			
			if(vMap.get("9") == null)
			{
				JRDesignStyle v9Style = new JRDesignStyle();
				v9Style.setName("9");
				v9Style.setFontName("Arial Unicode MS");
				v9Style.setFontSize(AbstractReport.MAX_DETAIL_FONT_SIZE);
				
				v9Style.setForecolor(ReportUtility.COLOR_FORE_STYLE9);
				v9Style.setBackcolor(ReportUtility.COLOR_BACK_STYLE9);
				
				v9Style.setItalic(false);
				v9Style.setBold(true);
				v9Style.setUnderline(false);			
				v9Style.setPdfFontName("Arial Unicode MS");
				v9Style.setPdfEncoding("UTF-8");
				v9Style.setPdfEmbedded(true);
								
				vMap.put("9", v9Style);
			}		

			
			
			// Unlike the numbered styles, "m" is italic, underlined and not bold, and sets no PDF
			// encoding.
			if(vMap.get("m") == null)
			{
				JRDesignStyle vmStyle = new JRDesignStyle();
				vmStyle.setName("m");
				vmStyle.setFontName("Arial Unicode MS");
				vmStyle.setFontSize(AbstractReport.MAX_DETAIL_FONT_SIZE);
				
				vmStyle.setForecolor(ReportUtility.COLOR_FORE_STYLEm);
				vmStyle.setBackcolor(ReportUtility.COLOR_BACK_STYLEm);
				
				vmStyle.setItalic(true);
				vmStyle.setBold(false);
				vmStyle.setUnderline(true);			
				vmStyle.setPdfFontName("Arial Unicode MS");
				
				vmStyle.setVerticalAlignment((byte) 1);
				vmStyle.setPdfEmbedded(true);
				
				vMap.put("m", vmStyle);
			}
		}
		
		return vMap;
		
		
	}
	
	
	public char getBaseFont()
	{
		return iBaseFont;
	}
	
	public JRDesignGroup[] getGroupByArr()
	{
		return this.iGroupByArr;
	}
	
	public void setGroupByArr(JRDesignGroup[] aGroupByArr)
	{
		this.iGroupByArr = aGroupByArr;
	}
}
