/*
 * Drives UIFileEditService through call, which parses a function string and returns the service's
 * result text. Grid turns that text into a UIGridXmlObject. Spreadsheets are built with POI and
 * S01 grid files are written by hand, all under a folder the rule renews for each test. The XLS
 * tests share the workbook from xls(), so their expected cells follow from its two sheets and
 * three rows. writeAndUpdate needs a reachable database, writes a grid, updates it, then checks
 * the table over JDBC.
 */
package Telbetix.smeui.uifileservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import Telbetix.smeui.uidatastructure.uigridxml.UIGridXmlObject;
import Telbetix.smeui.uimainmodule.UIFunInputStructure;
import Telbetix.smeui.uiutilities.UIXmlUtilities;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.dom4j.Document;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The file service's methods on temporary files, and its DBE methods on MariaDB and PostgreSQL.
 */
public class UIFileEditServiceTest {

    /**
     * The rule creates a new folder before each test and deletes it after, so fixed names such as
     * clienti.xls never meet a copy from an earlier test.
     */
    @Rule
    public TemporaryFolder iTmp = new TemporaryFolder();

    /**
     * Every request goes through a fresh service built with null as its first argument; the answer
     * is whatever getResult returns for the decoded function.
     */
    private static String call(String aFun) {
        return new UIFileEditService(null, UIFunInputStructure.getFunInputStructure(aFun)).getResult();
    }

    /**
     * Builds clienti.xls with sheet Clienti (a header row, then Rossi 12.5 and Bianchi 7) and an
     * empty sheet Vuoto; the sheet list test expects 2 sheets and 3 rows for Clienti, the header
     * included.
     */
    private File xls() throws Exception {
        HSSFWorkbook vBook = new HSSFWorkbook();
        HSSFSheet vSheet = vBook.createSheet("Clienti");
        String[][] vData = { { "Nome(NOM||20)", "Importo(IMP|NR|9)" }, { "Rossi", null }, { "Bianchi", null } };
        for (int r = 0; r < vData.length; r++) {
            HSSFRow vRow = vSheet.createRow(r);
            vRow.createCell(0).setCellValue(vData[r][0]);
            // Row 0 gets the header text; row 1 gets 12.5 and row 2 gets 7, which the matrix tests
            // later find as Rossi's and Bianchi's amounts.
            if (r == 0)
                vRow.createCell(1).setCellValue(vData[r][1]);
            else
                vRow.createCell(1).setCellValue(r == 1 ? 12.5 : 7);
        }
        // A sheet with no rows, so XLS.INF has a second entry to list.
        vBook.createSheet("Vuoto");
        File vFile = iTmp.newFile("clienti.xls");
        FileOutputStream vOut = new FileOutputStream(vFile);
        vBook.write(vOut);
        vOut.close();
        return vFile;
    }

    /**
     * The XML is the assertion message, so a failure shows the text that would not parse.
     */
    private static UIGridXmlObject grid(String aXml) {
        Document vDoc = UIXmlUtilities.buildDocumentFromXmlString(aXml);
        assertNotNull(aXml, vDoc);
        return new UIGridXmlObject(vDoc);
    }

    @Test
    public void writeThenReadATextFile() throws Exception {
        File vFile = new File(iTmp.getRoot(), "nota.txt");
        // FIL.WRI stores the INPUT text in the file; trim lets the check ignore whitespace around
        // the line, such as a line ending.
        call("F(INT;JA_00_39;FIL.WRI) 1(J1;PATHFILE;" + vFile.getAbsolutePath() + ") P(NOMSG(1)) INPUT(riga uno)");
        assertEquals("riga uno", new String(Files.readAllBytes(vFile.toPath()), StandardCharsets.UTF_8).trim());
        // Read back, the line comes as the first row's K01 cell.
        UIGridXmlObject vGrid = grid(call("F(INT;JA_00_39;FIL.REA) 1(J1;PATHFILE;" + vFile.getAbsolutePath() + ") P(NOMSG(1))"));
        assertEquals("riga uno", vGrid.getValueForCell(0, "K01").trim());
    }

    @Test
    public void xmlFileIsReturnedAsItIs() throws Exception {
        File vFile = iTmp.newFile("d.xml");
        FileWriter vOut = new FileWriter(vFile);
        vOut.write("<Base><Dato Valore=\"42\"/></Base>");
        vOut.close();
        // XML.REA hands back the file's own XML, so its attribute is found as written.
        Document vDoc = UIXmlUtilities.buildDocumentFromXmlString(call("F(INT;JA_00_39;XML.REA) 1(J1;PATHFILE;" + vFile.getAbsolutePath() + ")"));
        assertEquals("42", vDoc.getRootElement().element("Dato").attributeValue("Valore"));
    }

    @Test
    public void sheetListGivesNamesAndRowCounts() throws Exception {
        // One grid row per sheet: Clienti first, with K02 "3" counting the header row.
        UIGridXmlObject vGrid = grid(call("F(INT;JA_00_39;XLS.INF) 1(J1;PATHFILE;" + xls().getAbsolutePath() + ") P(NOMSG(1))"));
        assertEquals(2, vGrid.getRowsCount());
        assertEquals("Clienti", vGrid.getValueForCell(0, "K01"));
        assertEquals("3", vGrid.getValueForCell(0, "K02"));
    }

    @Test
    public void sheetWithHeaderBecomesAMatrix() throws Exception {
        // With HEADOBJ(Yes) the header gives the column codes and is not a data row, so the two
        // rows are Rossi (0) and Bianchi (1); startsWith accepts any formatting of 7.
        UIGridXmlObject vGrid = grid(call("F(INT;JA_00_39;XLS.MAT) 1(J1;PATHFILE;" + xls().getAbsolutePath() + ") P(NOMSG(1) HEADOBJ(Yes))"));
        assertEquals("NOM", vGrid.getColumns()[0].getCod());
        assertEquals("IMP", vGrid.getColumns()[1].getCod());
        assertEquals(2, vGrid.getRowsCount());
        assertEquals("Bianchi", vGrid.getValueForCell(1, "NOM"));
        assertTrue(vGrid.getValueForCell(1, "IMP"), vGrid.getValueForCell(1, "IMP").startsWith("7"));
    }

    @Test
    public void inferredNumericColumnCountsOnlyDecimalDigits() throws Exception {
        // NRAUTO(AUTO) infers the column type from the data rows: 12.5 has one decimal digit and 7
        // none, so the column is NR with 1 decimal.
        UIGridXmlObject vGrid = grid(call("F(INT;JA_00_39;XLS.MAT) 1(J1;PATHFILE;" + xls().getAbsolutePath() + ") P(NOMSG(1) NRAUTO(AUTO) SKIPHEAD(Yes))"));
        assertEquals("NR", vGrid.getColumns()[1].getOgg());
        assertEquals(1, vGrid.getColumns()[1].getNumDec());
    }

    /** A decimal cell in a column that isn't numeric keeps its decimals; a whole one has none. */
    @Test
    public void decimalCellOfATextColumnKeepsItsDecimals() throws Exception {
        // Without HEADOBJ the header stays row 0, so Rossi is row 1 and Bianchi row 2; the comma
        // is replaced so either decimal separator passes.
        UIGridXmlObject vGrid = grid(call("F(INT;JA_00_39;XLS.MAT) 1(J1;PATHFILE;" + xls().getAbsolutePath() + ") P(NOMSG(1))"));
        assertEquals("12.5", vGrid.getValueForCell(1, 1).trim().replace(',', '.'));
        assertEquals("7", vGrid.getValueForCell(2, 1).trim());
    }

    /** An inferred numeric column is at least as wide as its widest value, "12.5". */
    @Test
    public void inferredNumericColumnFitsItsValues() throws Exception {
        UIGridXmlObject vGrid = grid(call("F(INT;JA_00_39;XLS.MAT) 1(J1;PATHFILE;" + xls().getAbsolutePath() + ") P(NOMSG(1) NRAUTO(AUTO) SKIPHEAD(Yes))"));
        // The length text from getLun is the failure message; the numeric length must reach 4, the
        // characters of 12.5.
        assertTrue(vGrid.getColumns()[1].getLun(), vGrid.getColumns()[1].getLength() >= "12.5".length());
    }

    /** Read as text, a formula cell gives the value it shows, and one that gives an error does not stop the read. */
    @Test
    public void formulaCellsAreReadAsTheirValues() throws Exception {
        // A1 holds 4, B1 computes A1*2 = 8 and C1 divides by zero; only B1 is checked, but reading
        // C1 must not end the read.
        HSSFWorkbook vBook = new HSSFWorkbook();
        HSSFRow vRow = vBook.createSheet("Conti").createRow(0);
        vRow.createCell(0).setCellValue(4);
        vRow.createCell(1).setCellFormula("A1*2");
        vRow.createCell(2).setCellFormula("A1/0");
        File vFile = iTmp.newFile("conti.xls");
        FileOutputStream vOut = new FileOutputStream(vFile);
        vBook.write(vOut);
        vOut.close();
        UIGridXmlObject vGrid = grid(call("F(INT;JA_00_39;XLS.MAT) 1(J1;PATHFILE;" + vFile.getAbsolutePath() + ") P(NOMSG(1) DATAMODE(TEXT))"));
        assertEquals("8", vGrid.getValueForCell(0, 1).trim());
    }

    @Test
    public void spreadsheetToS01File() throws Exception {
        File vS01 = new File(iTmp.getRoot(), "out.s01");
        // The second object names the output file; with HEADOBJ(Yes) its first data row is Rossi
        // under column NOM.
        call("F(INT;JA_00_39;XLS.REA) 1(J1;PATHFILE;" + xls().getAbsolutePath() + ") 2(J1;PATHFILE;" + vS01.getAbsolutePath() + ") P(NOMSG(1) HEADOBJ(Yes))");
        Document vDoc = UIXmlUtilities.buildDocumentFromXmlFile(vS01);
        assertTrue(UIGridXmlObject.isValidGridXml(vDoc));
        assertEquals("Rossi", new UIGridXmlObject(vDoc).getValueForCell(0, "NOM"));
    }

    @Test
    public void db2AliasNamesLibraryAndMember() {
        // With null as the last argument the PostgreSQL URL carries only host and catalog, with no
        // port.
        assertEquals("create alias MYLIB.MYALIAS for SRCFILE(MBR01)", UIFileEditService.getAlias("DB2400", "MYLIB", "MYALIAS", "SRCFILE", "MBR01"));
        assertEquals("jdbc:postgresql://127.0.0.1/erp", UIFileEditService.createUrl("POSTGRE", "127.0.0.1", "erp", null));
    }

    private File s01(String aRows) throws Exception {
        // createTempFile gives each call its own name, so the two s01 files of one writeAndUpdate
        // run don't overwrite each other.
        File vS01 = File.createTempFile("righe", ".s01", iTmp.getRoot());
        FileWriter vOut = new FileWriter(vS01);
        // Two columns, CLI of length 10 and IMP numeric with Lun 9;2; each row's Fld lists its
        // values in column order, separated by "|".
        vOut.write("<Base><Griglia><Colonna Cod=\"CLI\" Txt=\"Cliente\" Lun=\"10\" IO=\"O\" Ogg=\"\"/>"
                + "<Colonna Cod=\"IMP\" Txt=\"Importo\" Lun=\"9;2\" IO=\"O\" Ogg=\"NR\"/></Griglia><Righe>" + aRows + "</Righe></Base>");
        vOut.close();
        return vS01;
    }

    /**
     * DBE.WRT creates the table and writes the rows, DBE.UPD updates by DESTKEYS and adds the
     * missing ones. Database as .ci/run sets it up (user, password and catalog telbetix on
     * loopback), or -Dtelbetix.test.<type>=server;catalog;user;password.
     */
    private void writeAndUpdate(String aType, String aUrl) throws Exception {
        // The limit -1 keeps trailing empty fields, so "h;c;u;" still yields four entries, the
        // password being empty.
        String[] vDb = System.getProperty("telbetix.test." + aType, "127.0.0.1;telbetix;telbetix;telbetix").split(";", -1);
        // The last five digits of the clock make the table name, e.g. a clock ending in 12345
        // gives TBX12345, so separate runs mostly use different tables.
        String vTable = "TBX" + System.currentTimeMillis() % 100000;
        String vParams = " P(NOMSG(1) TABLE(" + vTable + ") DBTYPE(" + aType + ") SERVER(" + vDb[0] + ") CAT(" + vDb[1] + ") USER(" + vDb[2]
                + ") PASS(" + vDb[3] + ")";
        String vXml = call("F(INT;JA_00_39;DBE.WRT) 1(J1;PATHFILE;" + s01("<Riga Fld=\"Rossi|12.5\"/><Riga Fld=\"Bianchi|7\"/>") + ")" + vParams + ")");
        assertTrue(vXml, vXml.contains("EXPORT_RESULT(Yes)"));
        // Keyed on CLI, Rossi is updated from 12.5 to 20 and Verdi is added, while Bianchi stays
        // 7.
        vXml = call("F(INT;JA_00_39;DBE.UPD) 1(J1;PATHFILE;" + s01("<Riga Fld=\"Rossi|20\"/><Riga Fld=\"Verdi|1\"/>") + ")" + vParams + " DESTKEYS(CLI))");
        assertTrue(vXml, vXml.contains("EXPORT_RESULT(Yes)"));
        // aUrl holds two %s placeholders, filled with server and catalog.
        java.sql.Connection vConn = java.sql.DriverManager.getConnection(String.format(aUrl, vDb[0], vDb[1]), vDb[2], vDb[3]);
        try {
            java.sql.ResultSet vRs = vConn.createStatement().executeQuery("SELECT CLI, IMP FROM " + vTable + " ORDER BY CLI");
            StringBuilder vRows = new StringBuilder();
            while (vRs.next())
                vRows.append(vRs.getString(1)).append('=').append(vRs.getDouble(2)).append(' ');
            // ORDER BY CLI sorts the names alphabetically, and getDouble prints 7 as 7.0, so three
            // rows give exactly this text.
            assertEquals("Bianchi=7.0 Rossi=20.0 Verdi=1.0 ", vRows.toString());
            vConn.createStatement().executeUpdate("DROP TABLE " + vTable);
        } finally {
            // The connection is closed whether the checks pass or fail.
            vConn.close();
        }
    }

    @Test
    public void gridIsWrittenIntoMariaDb() throws Exception {
        // MYSQL is the type name the service gets, while the check connects with a jdbc:mysql URL.
        writeAndUpdate("MYSQL", "jdbc:mysql://%s/%s");
    }

    /** PostgreSQL folds table names to lower case: only here does DBE.UPD find its table by the lower-case name. */
    @Test
    public void gridIsWrittenIntoPostgreSql() throws Exception {
        writeAndUpdate("POSTGRE", "jdbc:postgresql://%s/%s");
    }
}
