/*
 * Copies the rows of a grid into a JDBC table. The constructor parses the function INPUT as a
 * grid, opens a connection from the function parameters and calls write. It keeps the resulting
 * message XML for getResult. write removes excluded columns, then drops or creates the table as
 * the mode letters ask, and builds one INSERT and, when possible, one UPDATE. For each row it
 * tries the update first and inserts only when no row matched. write and addMessage are also
 * called by UIDBMigrationManager.
 */
package Telbetix.smeui.uidbmigration;

import Telbetix.smec_s.utility.LogManager;
import Telbetix.smec_s.utility.StringUtility;
import Telbetix.smeui.uidatastructure.uigridxml.UIGridColumn;
import Telbetix.smeui.uidatastructure.uigridxml.UIGridXmlObject;
import Telbetix.smeui.uimainmodule.MainGuiFrame;
import Telbetix.smeui.uimainmodule.UIFunInputStructure;
import Telbetix.smeui.uiutilities.UIXmlUtilities;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Scrive la griglia dell'INPUT in una tabella JDBC (servizio JA_00_19 EXP.JDB). Parametri:
 * JDBCDRV, JDBCCON, DBMUSR, DBMPWD, DBMDEST (tabella), DBMWMODE (lettere: D cancella la tabella,
 * C la crea se manca, U aggiorna le righe con le stesse chiavi e inserisce le altre, I inserisce),
 * DESTKEYS (colonne chiave), EXCLKEYS (colonne da non scrivere), DBMNONULL (Yes: colonne NOT NULL).
 * Il risultato e' un XML con i messaggi (livello 90 in caso di errore).
 */
public class UIDBMigrationModule {

    /**
     * Set once in the constructor, on success and on failure alike.
     */
    private String iResult;

    public UIDBMigrationModule(MainGuiFrame aMainFrame, UIFunInputStructure aFun) {
        Document vResult = DocumentHelper.createDocument();
        // Success and error messages both go under UiTelbetix/Messaggi.
        Element vMessages = vResult.addElement("UiTelbetix").addElement("Messaggi");
        String vTable = aFun.getParamValue("DBMDEST");
        try {
            Document vGridDoc = UIXmlUtilities.buildDocumentFromXmlString(aFun.getInput());
            // Validation comes before the driver is loaded, so an invalid INPUT never opens a
            // connection.
            if (vGridDoc == null || !UIGridXmlObject.isValidGridXml(vGridDoc))
                throw new IllegalArgumentException("INPUT non e' una griglia valida");
            Class.forName(aFun.getParamValue("JDBCDRV"));
            Connection vConn = DriverManager.getConnection(aFun.getParamValue("JDBCCON"), aFun.getParamValue("DBMUSR"), aFun.getParamValue("DBMPWD"));
            try {
                // DBMWMODE defaults to "DCU" and is upper-cased. With DCU the table is dropped and
                // recreated, so an update only matches rows inserted earlier in the same run with
                // the same keys.
                int vRows = write(vConn, new UIGridXmlObject(vGridDoc), vTable, aFun.getParamValue("DBMWMODE", "DCU").toUpperCase(),
                        words(aFun.getParamValue("DESTKEYS")), words(aFun.getParamValue("EXCLKEYS")), "Yes".equalsIgnoreCase(aFun.getParamValue("DBMNONULL")));
                addMessage(vMessages, 30, "Scritte " + vRows + " righe nella tabella " + vTable);
            } finally {
                vConn.close();
            }
        } catch (Exception ex) {
            LogManager.error(ex);
            addMessage(vMessages, 90, "Errore di scrittura nella tabella " + vTable + ": " + ex.getMessage());
        }
        iResult = vResult.asXML();
    }

    public String getResult() {
        return iResult;
    }

    /**
     * The level is stored as text. This code uses 30 for the row count and 90 for errors.
     */
    static void addMessage(Element aMessages, int aLevel, String aText) {
        aMessages.addElement("Messaggio").addAttribute("Livello", "" + aLevel).addAttribute("Testo", aText);
    }

    /**
     * Splits on commas, semicolons and whitespace and upper-cases each word. Example: "cod; des ,
     * qta" gives [COD, DES, QTA]. A value rejected by isNotEmpty gives an empty list.
     */
    private static List<String> words(String aList) {
        List<String> vResult = new ArrayList<String>();
        if (StringUtility.isNotEmpty(aList))
            for (String vWord : aList.trim().split("[,;\\s]+"))
                vResult.add(vWord.toUpperCase());
        return vResult;
    }

    /**
     * Scrive le righe della griglia secondo aMode; restituisce le righe scritte.
     */
    static int write(Connection aConn, UIGridXmlObject aGrid, String aTable, String aMode, List<String> aKeys, List<String> aExclude, boolean aNoNull) throws SQLException {
        // Codes are upper-cased before the lookup, so exclusion ignores case, as words also
        // upper-cases.
        List<UIGridColumn> vCols = new ArrayList<UIGridColumn>();
        for (UIGridColumn vCol : aGrid.getColumns())
            if (!aExclude.contains(vCol.getCod().toUpperCase()))
                vCols.add(vCol);
        // Existence is checked once, before any drop.
        boolean vExists = tableExists(aConn, aTable);
        Statement vStmt = aConn.createStatement();
        try {
            // D drops only an existing table and clears vExists so that C can recreate it. With D
            // but no C, the table is left absent and the inserts below throw SQLException.
            if (aMode.indexOf('D') > -1 && vExists) {
                vStmt.executeUpdate("DROP TABLE " + aTable);
                vExists = false;
            }
            if (aMode.indexOf('C') > -1 && !vExists)
                vStmt.executeUpdate(createSql(aTable, vCols, aGrid, aNoNull));
        } finally {
            vStmt.close();
        }
        StringBuilder vNames = new StringBuilder();
        StringBuilder vMarks = new StringBuilder();
        StringBuilder vSet = new StringBuilder();
        StringBuilder vWhere = new StringBuilder();
        List<UIGridColumn> vSetCols = new ArrayList<UIGridColumn>();
        List<UIGridColumn> vKeyCols = new ArrayList<UIGridColumn>();
        // Example: columns COD, DES, QTA with key COD give names "COD, DES, QTA", marks "?, ?, ?",
        // SET "DES = ?, QTA = ?" and WHERE "COD = ?".
        for (UIGridColumn vCol : vCols) {
            vNames.append(vNames.length() > 0 ? ", " : "").append(vCol.getCod());
            vMarks.append(vMarks.length() > 0 ? ", " : "").append('?');
            if (aKeys.contains(vCol.getCod().toUpperCase())) {
                vWhere.append(vWhere.length() > 0 ? " AND " : "").append(vCol.getCod()).append(" = ?");
                vKeyCols.add(vCol);
            } else {
                vSet.append(vSet.length() > 0 ? ", " : "").append(vCol.getCod()).append(" = ?");
                vSetCols.add(vCol);
            }
        }
        // Updating needs U in the mode plus at least one key column and one non-key column;
        // otherwise every row is inserted.
        boolean vUpdate = aMode.indexOf('U') > -1 && !vKeyCols.isEmpty() && !vSetCols.isEmpty();
        PreparedStatement vInsert = aConn.prepareStatement("INSERT INTO " + aTable + " (" + vNames + ") VALUES (" + vMarks + ")");
        PreparedStatement vUpd = vUpdate ? aConn.prepareStatement("UPDATE " + aTable + " SET " + vSet + " WHERE " + vWhere) : null;
        int vCount = 0;
        try {
            for (int r = 0; r < aGrid.getRowsCount(); r++) {
                if (vUpd != null) {
                    // Parameters must follow the placeholder order of the UPDATE: SET columns
                    // first, then key columns.
                    List<UIGridColumn> vParams = new ArrayList<UIGridColumn>(vSetCols);
                    vParams.addAll(vKeyCols);
                    bind(vUpd, aGrid, r, vParams);
                    // A matched update counts as one written row, however many rows it changed,
                    // and skips the insert.
                    if (vUpd.executeUpdate() > 0) {
                        vCount++;
                        continue;
                    }
                }
                bind(vInsert, aGrid, r, vCols);
                vCount += vInsert.executeUpdate();
            }
        } finally {
            // Both statements are closed even when a row fails.
            vInsert.close();
            if (vUpd != null)
                vUpd.close();
        }
        return vCount;
    }

    /**
     * JDBC parameter indices start at 1, hence i + 1. Numeric columns are bound from the formatted
     * cell value cast to Double, and the others from the raw cell text.
     */
    private static void bind(PreparedStatement aStmt, UIGridXmlObject aGrid, int aRow, List<UIGridColumn> aCols) throws SQLException {
        for (int i = 0; i < aCols.size(); i++) {
            UIGridColumn vCol = aCols.get(i);
            if (vCol.isNumericColumn())
                aStmt.setDouble(i + 1, ((Double) aGrid.getFormattedValueForCell(aRow, vCol.getCod())).doubleValue());
            else
                aStmt.setString(i + 1, aGrid.getValueForCell(aRow, vCol.getCod()));
        }
    }

    private static String createSql(String aTable, List<UIGridColumn> aCols, UIGridXmlObject aGrid, boolean aNoNull) {
        StringBuilder vSql = new StringBuilder("CREATE TABLE " + aTable + " (");
        for (int i = 0; i < aCols.size(); i++) {
            UIGridColumn vCol = aCols.get(i);
            vSql.append(i > 0 ? ", " : "").append(vCol.getCod()).append(' ');
            if (vCol.isNumericColumn()) {
                // Precision is length plus decimals, at least 1. Example: length 7 with 2 decimals
                // gives DECIMAL(9,2).
                vSql.append("DECIMAL(").append(Math.max(1, vCol.getLength() + vCol.getNumDec())).append(',').append(vCol.getNumDec()).append(')');
            } else {
                // The VARCHAR size is the declared length (at least 1) or the longest value in the
                // grid, whichever is larger. Example: declared 10, longest value 14 characters
                // gives VARCHAR(14).
                int vLen = Math.max(1, vCol.getLength());
                for (int r = 0; r < aGrid.getRowsCount(); r++)
                    vLen = Math.max(vLen, aGrid.getValueForCell(r, vCol.getCod()).length());
                vSql.append("VARCHAR(").append(vLen).append(')');
            }
            if (aNoNull)
                vSql.append(" NOT NULL");
        }
        return vSql.append(')').toString();
    }

    private static boolean tableExists(Connection aConn, String aTable) throws SQLException {
        // The name is tried as given, upper-cased and lower-cased, since getTables compares it
        // with the name as the database stores it. Each result set is closed before the next try
        // or the return.
        for (String vName : Arrays.asList(aTable, aTable.toUpperCase(), aTable.toLowerCase())) {
            ResultSet vRs = aConn.getMetaData().getTables(aConn.getCatalog(), null, vName, null);
            try {
                if (vRs.next())
                    return true;
            } finally {
                vRs.close();
            }
        }
        return false;
    }
}
