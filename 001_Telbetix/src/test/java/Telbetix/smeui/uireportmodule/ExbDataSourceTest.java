/*
 * Reads a two-row grid through ExbDataSource as a report would. next advances a cursor,
 * getFieldValue picks a column by the field's name, and moveFirst puts the cursor back before the
 * first row.
 */
package Telbetix.smeui.uireportmodule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import Telbetix.smeui.uiutilities.UIXmlUtilities;

import net.sf.jasperreports.engine.design.JRDesignField;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The report data source over grid rows: values, numbers and rewind.
 */
public class ExbDataSourceTest {

    @Rule
    public TemporaryFolder iTmp = new TemporaryFolder();

    private ExbDataSource iDs;

    @Before
    public void setUp() throws Exception {
        // The work folder is set before the source is built, and each test gets a fresh one.
        UIReportGenerator.REP_TMP_FOLDER = iTmp.getRoot().getAbsolutePath() + "/";
        iDs = new ExbDataSource(UIXmlUtilities.buildDocumentFromXmlString("<Base><Griglia>"
                + "<Colonna Cod=\"CLI\" Txt=\"Cliente\" Lun=\"10\" IO=\"O\" Ogg=\"\"/>"
                + "<Colonna Cod=\"IMP\" Txt=\"Importo\" Lun=\"9;2\" IO=\"O\" Ogg=\"NR\"/></Griglia>"
                + "<Righe><Riga Fld=\"Rossi|1.234,5-\"/><Riga Fld=\"Bianchi|POS#INF\"/></Righe></Base>"), null);
    }

    /**
     * Only the name is set, since getFieldValue looks the column up by name.
     */
    private static JRDesignField field(String aName) {
        JRDesignField vField = new JRDesignField();
        vField.setName(aName);
        return vField;
    }

    @Test
    public void rowsGiveTextAndSignedNumbers() throws Exception {
        assertTrue(iDs.next());
        assertEquals("Rossi", iDs.getFieldValue(field("CLI")));
        // Column IMP has Ogg NR, so it is numeric: 1.234,5- uses a dot for thousands, a comma for
        // decimals and a trailing minus, giving -1234.5.
        assertEquals(Double.valueOf(-1234.5), iDs.getFieldValue(field("IMP")));
        assertTrue(iDs.next());
        // POS#INF becomes positive infinity.
        assertEquals(Double.valueOf(Double.POSITIVE_INFINITY), iDs.getFieldValue(field("IMP")));
        assertFalse(iDs.next());
    }

    @Test
    public void moveFirstRewindsToTheFirstRow() throws Exception {
        while (iDs.next())
            ;
        // After next has returned false, moveFirst lets next return the first row again.
        iDs.moveFirst();
        assertTrue(iDs.next());
        assertEquals("Rossi", iDs.getFieldValue(field("CLI")));
    }
}
