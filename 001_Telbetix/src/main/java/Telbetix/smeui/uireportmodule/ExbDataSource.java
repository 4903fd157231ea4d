/*
 * Supplies grid data to JasperReports as a rewindable data source. Each constructor loads grid XML
 * from a URL, a function string, a dom4j document or a function input structure. It then strips
 * unsupported content, adds the setup columns, joins the additional column tables, writes the
 * resolved grid to a temporary file and records the row count. next and moveFirst move a row
 * cursor that starts at -1. getFieldValue converts the current row's cell for the named field into
 * a Double, Date, barcode image, File or string, depending on the column's object type.
 */
package Telbetix.smeui.uireportmodule;

import Telbetix.smec_s.utility.FileUtility;
import Telbetix.smec_s.utility.LogManager;
import Telbetix.smec_s.utility.TelbetixFormatUtility;
import Telbetix.smec_s.utility.TelbetixUtility;
import Telbetix.smec_s.utility.StringUtility;
import Telbetix.smeui.uicommon.uixmlservice.UIXmlProvider;
import Telbetix.smeui.uidatastructure.uigridxml.UIGridColumn;
import Telbetix.smeui.uidatastructure.uigridxml.UIGridXmlObject;
import Telbetix.smeui.uimainmodule.UIFunInputStructure;
import Telbetix.smeui.uimainmodule.variables.UIVariableManager;
import Telbetix.smeui.uiutilities.UIFunctionDecoder;
import Telbetix.smeui.uiutilities.UIXmlUtilities;
import Telbetix.smeui.uiutilities.barcodes.BarcodesGenerator;

import com.lowagie.text.BadElementException;

import java.io.File;
import java.net.URL;
import java.util.Arrays;
import java.util.Date;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;
import net.sf.jasperreports.engine.JRRewindableDataSource;

import org.dom4j.Document;

public class ExbDataSource implements JRRewindableDataSource {

	protected UIGridXmlObject iGridXmlObject; 
	/**
	 * Stays -1 until a constructor stores the grid's row count.
	 */
	private int iRecordCount = -1;
	/**
	 * Set to -1 so the first call to next moves to row 0.
	 */
	protected int iIndex = -1;

	/**
	 * Cell text is treated as using a comma for decimals and a dot for grouping.
	 */
	char iDecimalSeparator = ',';
	char iGroupingSeparator = '.';

	UIGridColumn[] iColumnsAddedFromSetup = null;

	public ExbDataSource(URL aSourceFile, UIGridColumn[] aColumnsToAdd){
		Document vXmlDocument = UIXmlUtilities.buildDocumentFromXmlFile(aSourceFile);

		vXmlDocument = ReportUtility.cleanUnsupported(vXmlDocument);

		iGridXmlObject = new UIGridXmlObject(vXmlDocument);
		iGridXmlObject.addColumns(aColumnsToAdd);

		iGridXmlObject = iGridXmlObject.joinWithAdditionalColumnTables();

		// The name includes the generation key; this constructor's prefix differs from that of the
		// other two constructors.
		File vTempGridFile = FileUtility.getFile(UIReportGenerator.REP_TMP_FOLDER,"iSolvedExbDataSource_"+UIReportGenerator.getGenerationKey()+".S01");
		iGridXmlObject.toFile(vTempGridFile.getAbsolutePath());

		iRecordCount = iGridXmlObject.getRowsCount();
	}

	public ExbDataSource(String aFunInpuStr, UIGridColumn[] aColumnsToAdd){
		// Decodes the function string and delegates to the UIFunInputStructure constructor, which
		// fetches the XML.
		this((new UIFunctionDecoder(aFunInpuStr)).getFunInput(), aColumnsToAdd);
	}

	public ExbDataSource(Document aExbXmlDocument, UIGridColumn[] aColumnsToAdd){
		aExbXmlDocument = ReportUtility.cleanUnsupported(aExbXmlDocument);

		iGridXmlObject = new UIGridXmlObject(aExbXmlDocument);
		iGridXmlObject.addColumns(aColumnsToAdd);

		iGridXmlObject = iGridXmlObject.joinWithAdditionalColumnTables();

		File vTempGridFile = FileUtility.getFile(UIReportGenerator.REP_TMP_FOLDER,"iSolvedDataSource_"+UIReportGenerator.getGenerationKey()+".S01");
		iGridXmlObject.toFile(vTempGridFile.getAbsolutePath());

		iRecordCount = iGridXmlObject.getRowsCount();
	}

	public ExbDataSource(UIFunInputStructure aFunInputStructure, UIGridColumn[] aColumnsToAdd){
		// Reads the grid XML through the provider for the given function input, then parses it
		// into a document.
		String vXml = UIXmlProvider.readXml(aFunInputStructure);
		Document vExbXmlDocument = UIXmlUtilities.buildDocumentFromXmlString(vXml);

		vExbXmlDocument = ReportUtility.cleanUnsupported(vExbXmlDocument);

		iGridXmlObject = new UIGridXmlObject(vExbXmlDocument);
		iGridXmlObject.addColumns(aColumnsToAdd);

		iGridXmlObject = iGridXmlObject.joinWithAdditionalColumnTables();

		File vTempGridFile = FileUtility.getFile(UIReportGenerator.REP_TMP_FOLDER,"iSolvedDataSource_"+UIReportGenerator.getGenerationKey()+".S01");
		iGridXmlObject.toFile(vTempGridFile.getAbsolutePath());

		iRecordCount = iGridXmlObject.getRowsCount();
	}

	public int getRecordCount() {
		return iRecordCount;
	}

	public Object getFieldValue(JRField aField) throws JRException {
		// Stays null, and is returned as null, when the field name matches no grid column.
		Object vResult = null;

		String vFieldName = aField.getName();

		int vColumnIndex = iGridXmlObject.getColumnIndex(vFieldName);
		if(vColumnIndex != -1){

			UIGridColumn vColumn = iGridXmlObject.getColumnByCode(vFieldName);
			// Widens the declared length so the limit below counts the extra characters. For
			// example, a numeric column of length 7 with 2 decimals gets 7 + 3 = 10, and a date
			// column gets 2 more.
			int vDeclaredLength = vColumn.getLength();
			if(vColumn!= null && vColumn.isNumericColumn())
				vDeclaredLength = vColumn.getLength() + (vColumn.getNumDec() + 1);
			else if(vColumn!= null && vColumn.isDateColumn())
				vDeclaredLength = vColumn.getLength() + 2;

			String vValue = iGridXmlObject.getValueForCell(iIndex,vColumnIndex);

			/*
			 * Se  presente (pinf) trasformo in infinito
			 */
			if ("POS#INF".equalsIgnoreCase(vValue))
			{
				vResult =new Double(Double.POSITIVE_INFINITY);
				LogManager.logSYSOUT(vResult.toString());
				return vResult;
			}

			/*
			 * se numerico e non inferiore a TableDriver.INFINITY_NUMBER
			 * trasformo in infinito
			 */
			if (vColumn.isNumericColumn() && (( (Double)iGridXmlObject.getFormattedValueForCell(iIndex,vColumn.getCod())).doubleValue() >= Double.parseDouble(TableDriver.INFINITY_NUMBER) )){
				vResult =new Double(Double.POSITIVE_INFINITY);
				LogManager.logSYSOUT(vResult.toString());
				return vResult;
			}

			if(vColumn.isInstantColumn() && StringUtility.isNotEmptyString(vValue) )
			{
				// Instant values are sized with '0' fill to 4 characters for parameter 3, to 5 for
				// parameter 4 and to 6 otherwise.
				if("3".equalsIgnoreCase(vColumn.getParametroTelbetix())){
					vValue = StringUtility.toSizedString(vValue, 4, false, '0');
				}else if("4".equalsIgnoreCase(vColumn.getParametroTelbetix())){
					vValue = StringUtility.toSizedString(vValue, 5, false, '0');
				}else{
					vValue = StringUtility.toSizedString(vValue, 6, false, '0');
				}
			}

			if(vColumn!= null && vColumn.isNumericColumn()){
				vValue = StringUtility.replace(vValue, String.valueOf(iGroupingSeparator), "");
			}

			//se la dimensione effettiva del contenuto supera quella dichiarata taglio 
			if(vValue!= null && vValue.length()> vDeclaredLength && vDeclaredLength > 0)
				vValue = (vColumn!= null && vColumn.isNumericColumn() && vValue.endsWith("-")) ? vValue.substring(0, vDeclaredLength) + "-" : vValue.substring(0, vDeclaredLength);

			vResult = vValue;

			// Records a leading minus as -1 and a trailing minus as 1; when both are present the
			// trailing one wins.
			int vSignedNumberPossible = 0;
			if(vValue != null){

				if (vValue.startsWith("-"))
					vSignedNumberPossible = -1;

				if (vValue.endsWith("-"))
					vSignedNumberPossible = 1;

			}

			UIGridColumn vCol = iGridXmlObject.getColumnByIndex(vColumnIndex);
			if(vCol != null)
			{
				String vColType = vCol.getOgg();
				if(vColType != null && vColType.indexOf("|")>-1)
				{
					int vPipeIndex = vColType.indexOf("|")	;		
					// Only the part before the first pipe decides how the cell is converted.
					vColType = vColType.substring(0, vPipeIndex);
				}	
				String  vColLun = vCol.getLun();
				int     vIntLun = 3;
				int     vDecLun = 0;
				if(vColLun.indexOf(";") > -1)
				{
					vValue = StringUtility.replace(vValue, String.valueOf(iGroupingSeparator), "");
					String	vIntLunString = vColLun.substring(0, vColLun.indexOf(";"));
					vIntLun = Integer.parseInt(vIntLunString);

					String vDecLunString = vColLun.substring(vColLun.indexOf(";")+1);
					vDecLun = Integer.parseInt(vDecLunString);
				}
				else if (vValue.indexOf(iDecimalSeparator) > -1)
				{
					vValue = StringUtility.replace(vValue, String.valueOf(iGroupingSeparator), "");
					String vPart1 = vValue.substring(0, vValue.indexOf(iDecimalSeparator));
					String vPart2 = vValue.substring(vValue.indexOf(iDecimalSeparator)+1);

					vIntLun = vPart1.length();
					vDecLun = vPart2.length();
				}



				// Non-numeric, non-interval columns are converted by object-type prefix. A type
				// matching no branch returns the cell as a string.
				if(!TelbetixUtility.isNumericObject(vColType) && !vCol.isIntervalColumn())
				{
					if(vColType.startsWith("I1"))
					{
						Date vInstantDate = null;
						if(StringUtility.isNotEmptyString(vValue))
							vInstantDate = TelbetixFormatUtility.hourCodeToDate(vColType.substring(0, 2), vColType.substring(2), vValue);

						return vInstantDate;
					}
					else if(vColType.startsWith("D8"))
					{
						if(!vColType.endsWith("*YYMD") && !vColType.endsWith("*YMD") && !vColType.endsWith("*DMYY") && !vColType.endsWith("*DMY"))
							return vValue;

						String vTip = vColType.substring(0, 2);
						String vPar = vColType.substring(2);

						//gestione parametri data
						if(vColType.endsWith("*YMD"))
						{
							// *YMD values are converted with the *DMY parameter.
							vPar = "*DMY";
						}

						return TelbetixFormatUtility.codeToDate(vTip, vPar, vValue);
					}
					else if(vColType.equalsIgnoreCase("J4BRC"))
					{ 
						try {	
							String vSingleToken = vValue;
							String vSingleType = "J";
							String vSingleValue = vSingleToken;
							// A "type;value" cell is split at its first semicolon; without one,
							// type "J" is used with the whole cell. For example, "X;123" gives
							// type "X" and value "123".
							if(vSingleToken != null && vSingleToken.indexOf(";")> -1){
								vSingleValue = vSingleToken.substring(vSingleToken.indexOf(";")+1);
								vSingleType = vSingleToken.substring(0, vSingleToken.indexOf(";"));
							}
							vResult = BarcodesGenerator.getAWTImageOfBarcode(vSingleType ,vSingleValue , -1.0f,false);
						} catch (BadElementException ex) {
							// If the barcode cannot be built, the error is logged and the cell
							// string is returned instead.
							LogManager.error(ex);
						}

					}
					else if(vColType.equalsIgnoreCase("J4IMG"))
					{   
						// Looks for the image path in three places, in order: the variable "IMG:"
						// plus the cell, then the variable named by the cell, then the cell itself
						// as a file path. The first path that exists as a file wins; otherwise the
						// result is null.
						String vImgPath = UIVariableManager.getVarValue("IMG:"+vValue);
						if(StringUtility.isNotEmptyString(vImgPath) && FileUtility.fileExists(vImgPath))
							vResult = FileUtility.getFile(vImgPath);
						else if(StringUtility.isNotEmptyString(vValue)){
							String vSolvedPath = UIVariableManager.getVarValue(vValue);
							if(StringUtility.isNotEmptyString(vSolvedPath) && FileUtility.fileExists(vSolvedPath))
								vResult = FileUtility.getFile(vSolvedPath);
							else if(StringUtility.isNotEmptyString(vValue) && FileUtility.fileExists(vValue))
								vResult = FileUtility.getFile(vValue);
							else
								vResult = null;
						}
						else
							vResult = null;
					}
					else if(vColType.startsWith("V2SI/NO"))
					{
						// A cell of "1" or a positive attribute becomes "V"; anything else becomes
						// an empty string.
						if("1".equalsIgnoreCase(vValue) || UIXmlUtilities.isPositiveAttribute(vValue))
							vResult = "V";
						else
							vResult = "";
					}
				}
				else
				{
					String vDecString = "0";
					String vIntString = "0";
					// Strips the sign, grouping dots and comma decimal, then puts back a leading
					// minus. For example, "1.234,50-" becomes "1234,50", then "1234.50", then
					// "-1234.50", which parses as -1234.5.
					vValue = StringUtility.replace(vValue, String.valueOf(iGroupingSeparator), "");
					if(vSignedNumberPossible < 0){
						vValue= vValue.substring(1);
					}else if (vSignedNumberPossible > 0){
						vValue= vValue.substring(0,vValue.length()-1);
					}
					if("".equalsIgnoreCase(vValue.trim()))
					{
						// A blank value parses as 0.
						vValue = "0";
					}
					vValue = StringUtility.replace(vValue,".","");
					vValue = StringUtility.replace(vValue,",",".");
					if(vSignedNumberPossible!= 0 && !"".equalsIgnoreCase(vValue))
						vValue = "-"+vValue.trim();
					try {
						vResult = Double.valueOf(vValue);
					} catch (NumberFormatException ex) {
						// An unparsable value is logged to both logs and reported as 0.0.
						LogManager.error(ex);					
						UIReportGenerator.log("ExbDataSource:  "+ex.getMessage(), false);
						vValue = "0";
						vResult =new Double(0);
						return vResult;
					}
					Double vValueTest = Double.valueOf(vValue);
					if(vValueTest.doubleValue() == 0.0d){
						vResult = vValueTest;
					}else{
						vResult = vValueTest;
					}
				}
			}
		}

		return vResult;
	}

	public boolean next() throws JRException {

		iIndex++;
		// Returns false on the first call when the grid has no rows.
		return iIndex < iRecordCount;
	}

	public void moveFirst() throws JRException {
		// Resets the cursor so the next call to next returns row 0 again, letting the report read
		// the data more than once.
		iIndex = -1;
	}
	public static void main(String[] args){
		// Sorts a fixed array of sample strings and prints each one with its length; the data
		// source does not use this method.
		Object[] vArr = {"BAG1    o", "BAG2    o","BAG     o", "BAGa    o","BAGb    o"};
		Arrays. sort(vArr);
		for (int i = 0; i < vArr.length; i++) {
			LogManager.logSYSOUT(vArr[i].toString().length());
			LogManager.logSYSOUT(vArr[i]);
		}

	}
}
