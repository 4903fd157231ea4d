/*
 * Reads .xls workbooks with POI into lists of rows. getSheetNameList reports each sheet's name and
 * row count. extractExcelCells returns the chosen sheet as one list per row, with null for a
 * missing row and each cell either a typed value or its displayed text. Each extraction first
 * clears iErrorList and records its problems there, so callers read getErrorList after the call.
 * With ADDMETADATA, the first returned row is rewritten as a header carrying type and length.
 */
package Telbetix.smeui.uidbmigration;

import Telbetix.smeui.uicommand.uimessage.LoocupMessage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Map;

import org.apache.poi.hssf.usermodel.HSSFDataFormatter;
import org.apache.poi.hssf.usermodel.HSSFDateUtil;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;

/**
 * Lettura di fogli Excel (.xls). Parametri di extractExcelCells: SHEETNAME (default il primo
 * foglio), STARTROW (prima riga, da 1), SKIPHEAD (Yes salta la prima riga letta), NUMROWS e
 * NUMCOLS (massimi), DATAMODE (OBJECT: celle Date/Double/String, altrimenti il testo come
 * mostrato), ADDSHNAME (Yes aggiunge una colonna con il nome del foglio), ADDMETADATA (Yes
 * aggiunge all'intestazione il tipo e la lunghezza della colonna: "Nome(|NR|12)").
 */
public class ExcelUtils {

    /**
     * Holds only the messages of the last extractExcelCells call; getSheetNameList leaves it
     * unchanged.
     */
    private final ArrayList<LoocupMessage> iErrorList = new ArrayList<LoocupMessage>();

    public ArrayList<LoocupMessage> getErrorList() {
        return iErrorList;
    }

    /**
     * Un elemento per foglio: nome e numero di righe.
     */
    public ArrayList<ArrayList<Object>> getSheetNameList(File aFile) throws FileNotFoundException, IOException {
        HSSFWorkbook vBook = open(aFile.getAbsolutePath());
        ArrayList<ArrayList<Object>> vResult = new ArrayList<ArrayList<Object>>();
        for (int i = 0; i < vBook.getNumberOfSheets(); i++) {
            ArrayList<Object> vSheet = new ArrayList<Object>();
            vSheet.add(vBook.getSheetName(i));
            // getPhysicalNumberOfRows counts only rows present in the file, so blank rows in
            // between are not counted.
            vSheet.add(Integer.valueOf(vBook.getSheetAt(i).getPhysicalNumberOfRows()));
            vResult.add(vSheet);
        }
        return vResult;
    }

    private static HSSFWorkbook open(String aPath) throws IOException {
        InputStream vIn = new FileInputStream(aPath);
        try {
            // The constructor reads the whole workbook from the stream, so the stream can be
            // closed right after, and it is closed even when parsing fails.
            return new HSSFWorkbook(vIn);
        } finally {
            vIn.close();
        }
    }

    public ArrayList<ArrayList<Object>> extractExcelCells(String aPath, Map<String, String> aParams) throws IOException {
        iErrorList.clear();
        ArrayList<ArrayList<Object>> vResult = new ArrayList<ArrayList<Object>>();
        HSSFWorkbook vBook = open(aPath);
        String vSheetName = aParams.get("SHEETNAME");
        // A named sheet that does not exist, or a workbook without sheets, ends here with a level
        // 90 error and an empty result.
        Sheet vSheet = vSheetName != null ? vBook.getSheet(vSheetName) : (vBook.getNumberOfSheets() > 0 ? vBook.getSheetAt(0) : null);
        if (vSheet == null) {
            addError(90, "Foglio " + (vSheetName != null ? vSheetName : "") + " non trovato in " + aPath);
            return vResult;
        }
        boolean vObject = "OBJECT".equalsIgnoreCase(aParams.get("DATAMODE"));
        // STARTROW is 1-based: the default or "1" starts at index 0, and "3" at index 2; SKIPHEAD
        // moves one row further. Math.max below keeps zero or negative values at the first row.
        int vStart = toInt(aParams.get("STARTROW"), 1) - 1;
        if ("Yes".equalsIgnoreCase(aParams.get("SKIPHEAD")))
            vStart++;
        int vNumRows = toInt(aParams.get("NUMROWS"), Integer.MAX_VALUE);
        int vNumCols = toInt(aParams.get("NUMCOLS"), Integer.MAX_VALUE);
        boolean vAddSheet = "Yes".equalsIgnoreCase(aParams.get("ADDSHNAME"));
        HSSFDataFormatter vFormatter = new HSSFDataFormatter();
        FormulaEvaluator vEvaluator = vBook.getCreationHelper().createFormulaEvaluator();
        // NUMROWS counts result lines, including the null entries for missing rows, so gaps use up
        // the limit.
        for (int r = Math.max(0, vStart); r <= vSheet.getLastRowNum() && vResult.size() < vNumRows; r++) {
            Row vRow = vSheet.getRow(r);
            if (vRow == null) {
                // A missing row is kept as null so that later rows keep their positions.
                vResult.add(null);
                continue;
            }
            ArrayList<Object> vLine = new ArrayList<Object>();
            // getLastCellNum is one past the last cell, so it serves as the exclusive bound. A row
            // without cells gives -1, and the loop then does not run.
            int vLast = Math.min(vRow.getLastCellNum(), vNumCols);
            for (int c = 0; c < vLast; c++) {
                Cell vCell = vRow.getCell(c);
                vLine.add(vCell == null ? null : vObject ? cellValue(vCell, vCell.getCellType()) : formatCell(vFormatter, vCell, vEvaluator));
            }
            if (vAddSheet)
                vLine.add(vSheet.getSheetName());
            vResult.add(vLine);
        }
        if ("Yes".equalsIgnoreCase(aParams.get("ADDMETADATA")))
            addMetaData(vResult);
        return vResult;
    }

    /**
     * A formula recurses with its cached result type, so OBJECT mode returns the value last stored
     * in the file rather than recalculating it. Booleans become "1" or "0", and blank or error
     * cells give null.
     */
    private static Object cellValue(Cell aCell, int aType) {
        switch (aType) {
        case Cell.CELL_TYPE_NUMERIC:
            if (HSSFDateUtil.isCellDateFormatted(aCell))
                return aCell.getDateCellValue();
            return Double.valueOf(aCell.getNumericCellValue());
        case Cell.CELL_TYPE_STRING:
            return aCell.getRichStringCellValue().getString();
        case Cell.CELL_TYPE_BOOLEAN:
            return aCell.getBooleanCellValue() ? "1" : "0";
        case Cell.CELL_TYPE_FORMULA:
            return cellValue(aCell, aCell.getCachedFormulaResultType());
        default:
            return null;
        }
    }

    /**
     * Testo della cella come mostrato; una formula che non si riesce a calcolare o a mostrare
     * resta il testo della formula.
     */
    private static String formatCell(HSSFDataFormatter aFormatter, Cell aCell, FormulaEvaluator aEvaluator) {
        try {
            return aFormatter.formatCellValue(aCell, aEvaluator);
        } catch (RuntimeException ex) {
            return aFormatter.formatCellValue(aCell);
        }
    }

    /**
     * Intestazione (riga 0) "Nome" -> "Nome(|tipo|lunghezza)", tipo dalla prima cella piena sotto.
     */
    private static void addMetaData(ArrayList<ArrayList<Object>> aRows) {
        if (aRows.isEmpty() || aRows.get(0) == null)
            return;
        ArrayList<Object> vHead = aRows.get(0);
        for (int c = 0; c < vHead.size(); c++) {
            String vType = "";
            int vLen = 1;
            for (int r = 1; r < aRows.size(); r++) {
                ArrayList<Object> vLine = aRows.get(r);
                Object vCell = vLine != null && c < vLine.size() ? vLine.get(c) : null;
                if (vCell == null)
                    continue;
                // The type comes from the first non-null cell below the header: Double gives "NR",
                // Date gives "D8*YYMD", and anything else gives "*", which is written empty. In
                // text mode every cell is a String, so the type stays empty.
                if ("".equals(vType))
                    vType = vCell instanceof Double ? "NR" : vCell instanceof java.util.Date ? "D8*YYMD" : "*";
                // The length is the longest text, with dates counting as 8, and the minimum is 1.
                // For example, a column "Qty" holding 12.0 and 1500.0 becomes "Qty(|NR|6)",
                // because "1500.0" has six characters.
                vLen = Math.max(vLen, vCell instanceof java.util.Date ? 8 : vCell.toString().length());
            }
            vHead.set(c, (vHead.get(c) == null ? "" : vHead.get(c).toString()) + "(|" + ("*".equals(vType) ? "" : vType) + "|" + vLen + ")");
        }
    }

    private static int toInt(String aValue, int aDefault) {
        try {
            return aValue == null ? aDefault : Integer.parseInt(aValue.trim());
        } catch (NumberFormatException ex) {
            return aDefault;
        }
    }

    private void addError(int aLevel, String aText) {
        iErrorList.add(new LoocupMessage(this, aText, aText, aLevel, "", null));
    }

    /**
     * Il carattere | separa i campi delle righe di griglia: nel testo di una cella diventa ¦.
     */
    public String escapePipe(String aText) {
        return aText == null ? null : aText.replace('|', '\u00a6');
    }
}
