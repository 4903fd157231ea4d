/*
 * Runs UIReportGenerator and ReportTemplate on a small sales grid, using temporary source, work
 * and output folders set for each test. GRID has a %s slot before its closing Base tag. There each
 * test adds Setup, Variables or Cover elements that choose the output format, password, cover page
 * or title. generate builds a ReportEvent, attaches a listener that stores the response text, and
 * runs the generator synchronously with work. The checks read file headers or open the PDF with
 * PdfReader.
 */
package Telbetix.smeui.uireportmodule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import Telbetix.smeui.uimainmodule.MainGuiFrame;
import Telbetix.smeui.uimainmodule.UIFunInputStructure;
import Telbetix.smeui.uimainmodule.events.GenericGuiEvent;
import Telbetix.smeui.uimainmodule.events.GuiEventFinishedListener;
import Telbetix.smeui.uimainmodule.events.ReportEvent;
import Telbetix.smeui.uimainmodule.variables.UIVariableManager;
import Telbetix.smeui.uiutilities.UIXmlUtilities;

import com.lowagie.text.pdf.PdfReader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.util.HashSet;
import java.util.Set;

import net.sf.jasperreports.engine.JRStyle;

import org.dom4j.Document;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Report of a grid through the ReportEvent path (UIReportGenerator + ReportTemplate): PDF, XLS,
 * password, cover; the *TEMP work folder and the design's style list.
 */
public class UIReportGeneratorTest {

    @Rule
    public TemporaryFolder iTmp = new TemporaryFolder();

    private String iResponse;

    private static final String GRID = "<Base><Service Titolo1=\"Vendite\" Titolo2=\"Marzo\" Funzione=\"F(EXB;X1;LIS)\"/>"
            + "<Griglia><Colonna Cod=\"CLI\" Txt=\"Cliente\" Lun=\"10\" IO=\"O\" Ogg=\"\"/>"
            + "<Colonna Cod=\"IMP\" Txt=\"Importo\" Lun=\"9;2\" IO=\"O\" Ogg=\"NR\"/></Griglia>"
            + "<Righe><Riga Fld=\"Rossi|120,50\"/><Riga Fld=\"Bianchi|99,00\"/></Righe>%s</Base>";

    @Before
    public void setUp() throws Exception {
        // The folders are static fields, so each test replaces them before any generator or
        // template reads them.
        UIReportGenerator.REP_SRC_FOLDER = iTmp.newFolder("src").getAbsolutePath() + "/";
        UIReportGenerator.REP_TMP_FOLDER = iTmp.newFolder("tmp").getAbsolutePath() + "/";
        UIReportGenerator.REP_OUT_FOLDER = iTmp.newFolder("out").getAbsolutePath() + "/";
    }

    /**
     * Asserts that the fill succeeded and returns the produced file. iResponse is set only if the
     * event's finished listeners are called during work.
     */
    private File generate(String aExtra) {
        UIFunInputStructure vFun = UIFunInputStructure.getFunInputStructure("F(EXB;X1;LIS)");
        Document vDoc = UIXmlUtilities.buildDocumentFromXmlString(String.format(GRID, aExtra));
        ReportEvent vEvt = new ReportEvent(this, vFun, false, vDoc);
        vEvt.addGuiEventFinishedListener(new GuiEventFinishedListener() {
            public void onFinishedGuiEvent(GenericGuiEvent aEvent, String aResponse) {
                iResponse = aResponse;
            }
        });
        UIReportGenerator vGen = new UIReportGenerator(null, vFun, vDoc, true);
        vGen.setGuiEvent(vEvt);
        vGen.work();
        assertTrue("fill", vGen.isFillResult());
        return vGen.getOutputFile();
    }

    /**
     * Decodes the bytes as ISO-8859-1, which maps each byte to one char, so file headers compare
     * as strings.
     */
    private static String head(File aFile, int aLen) throws Exception {
        byte[] vBuf = new byte[aLen];
        FileInputStream vIn = new FileInputStream(aFile);
        vIn.read(vBuf);
        vIn.close();
        return new String(vBuf, "ISO-8859-1");
    }

    @Test
    public void gridBecomesPdfAndListenersHearOfIt() throws Exception {
        File vPdf = generate("");
        assertTrue(vPdf.getName().endsWith(".pdf"));
        assertEquals("%PDF", head(vPdf, 4));
        assertTrue(new PdfReader(vPdf.getAbsolutePath()).getNumberOfPages() >= 1);
        assertNotNull(iResponse);
        // The response names the absolute path of the produced file.
        assertTrue(iResponse, iResponse.contains("Eseguita generazione file " + vPdf.getAbsolutePath()));
    }

    @Test
    public void reportModuleShowsAJrprintInItsViewer() {
        UIFunInputStructure vFun = UIFunInputStructure.getFunInputStructure("F(REP;X1;LIS)");
        // OutputFile jrprint in the Setup makes the module produce a .jrprint and open its viewer.
        Document vDoc = UIXmlUtilities.buildDocumentFromXmlString(String.format(GRID,
                "<Setup><Program><FRM><REP OutputFile=\"jrprint\"/></FRM></Program></Setup>"));
        UIReportModule vModule = new UIReportModule(null, vFun, vDoc, true);
        vModule.setGuiEvent(new ReportEvent(this, vFun, false, vDoc));
        vModule.work();
        assertTrue(vModule.getGenerator().isFillResult());
        assertTrue(vModule.getGenerator().getOutputFile().getName().endsWith(".jrprint"));
        assertTrue(vModule.isOpenViewer());
        // Titolo1 comes from the Service element of GRID.
        assertEquals("Vendite", vModule.getTitolo1());
    }

    /** Two reports built before either runs keep their own output file. */
    @Test
    public void reportsBuiltTogetherDoNotShareTheirFiles() throws Exception {
        // Both generators are built before either runs, so any output name chosen at build time
        // must still differ between them.
        UIReportGenerator[] vGens = new UIReportGenerator[2];
        for (int i = 0; i < vGens.length; i++) {
            UIFunInputStructure vFun = UIFunInputStructure.getFunInputStructure("F(EXB;X1;LIS)");
            Document vDoc = UIXmlUtilities.buildDocumentFromXmlString(String.format(GRID, ""));
            vGens[i] = new UIReportGenerator(null, vFun, vDoc, true);
            vGens[i].setGuiEvent(new ReportEvent(this, vFun, false, vDoc));
        }
        vGens[0].work();
        vGens[1].work();
        assertFalse(vGens[0].getOutputFile().equals(vGens[1].getOutputFile()));
        // Each file must survive the other's run.
        assertTrue(vGens[0].getOutputFile().exists() && vGens[1].getOutputFile().exists());
    }

    @Test
    public void titleOnTwoLinesIsCompiled() throws Exception {
        // The &#10; entity puts a newline inside TITOLO2, so the title spans two lines and must
        // still compile.
        File vPdf = generate("<Variables><SetVar Sch.Var=\"TITOLO2(Marzo&#10;2024)\"/></Variables>");
        assertEquals("%PDF", head(vPdf, 4));
    }

    @Test
    public void xlsOutputIsAnXlsFile() throws Exception {
        File vXls = generate("<Setup><Program><FRM><REP OutputFile=\"xls\"/></FRM></Program></Setup>");
        assertTrue(vXls.getName(), vXls.getName().endsWith(".xls"));
        assertEquals("\u00d0\u00cf\u0011\u00e0", head(vXls, 4));
    }

    @Test
    public void passwordProtectsThePdf() throws Exception {
        // Password segreto encrypts the PDF. Opening it without the password throws
        // BadPasswordException; opening it with the password reads its pages.
        File vPdf = generate("<Setup><Program><FRM><REP Password=\"segreto\"/></FRM></Program></Setup>");
        try {
            new PdfReader(vPdf.getAbsolutePath());
            fail("opened without password");
        } catch (com.lowagie.text.exceptions.BadPasswordException exc) {
        }
        assertTrue(new PdfReader(vPdf.getAbsolutePath(), "segreto".getBytes()).getNumberOfPages() >= 1);
    }

    @Test
    public void coverIsPutBeforeTheReport() throws Exception {
        // The page count without a cover is the baseline; Cover Si must add exactly one page.
        int vPlain = new PdfReader(generate("").getAbsolutePath()).getNumberOfPages();
        File vPdf = generate("<Setup><Program><FRM><REP Cover=\"Si\"/></FRM></Program></Setup><Cover Titolo=\"Copertina vendite\"/>");
        assertEquals(vPlain + 1, new PdfReader(vPdf.getAbsolutePath()).getNumberOfPages());
    }

    @Test
    public void unwritableWorkFolderMovesUnderTempWithSeparator() throws Exception {
        // REP_TMP_FOLDER points beneath a regular file, so it cannot be created. The template then
        // uses *TEMP/LOOCUP_TMP/REP/environment/user.
        File vTemp = iTmp.newFolder("TEMPVAR");
        UIVariableManager.setVarValue("*TEMP", vTemp.getAbsolutePath());
        UIReportGenerator.REP_TMP_FOLDER = new File(iTmp.newFile("afile"), "sub").getAbsolutePath() + "/";
        ReportTemplate vTpl = new ReportTemplate("R1", "F(EXB;X1;LIS)", null,
                UIXmlUtilities.buildDocumentFromXmlString(String.format(GRID, "")), null, null, true, false);
        File vExpected = new File(vTemp, "LOOCUP_TMP/REP/" + MainGuiFrame.getDescAmbiente() + "/" + MainGuiFrame.getUser());
        assertEquals(vExpected.getAbsoluteFile(), vTpl.getCompiledDesignFile().getParentFile().getAbsoluteFile());
    }

    @Test
    public void stylesOfTheBaseDesignAreListedOnce() throws Exception {
        // Writes an EMPTY_REPORT design with a single style, Base, into the source folder for the
        // template to build on.
        FileWriter vOut = new FileWriter(new File(UIReportGenerator.REP_SRC_FOLDER, AbstractReport.EMPTY_REPORT));
        vOut.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<jasperReport xmlns=\"http://jasperreports.sourceforge.net/jasperreports\" "
                + "name=\"BASE\" pageWidth=\"595\" pageHeight=\"842\" columnWidth=\"555\" leftMargin=\"20\" rightMargin=\"20\" topMargin=\"20\" bottomMargin=\"20\">"
                + "<style name=\"Base\" fontSize=\"9\"/></jasperReport>");
        vOut.close();
        ReportTemplate vTpl = new ReportTemplate("R2", "F(EXB;X1;LIS)", null,
                UIXmlUtilities.buildDocumentFromXmlString(String.format(GRID, "")), null, null, true, false);
        Set<String> vNames = new HashSet<String>();
        for (Object vStyle : vTpl.getReportDesign().getStylesList())
            assertTrue("twice: " + ((JRStyle) vStyle).getName(), vNames.add(((JRStyle) vStyle).getName()));
        assertTrue(vNames.contains("Base"));
        assertTrue(vTpl.compile());
    }

    @Test
    public void invalidDataIsAnErrorCondition() {
        // A document with empty Righe and no Griglia leaves the template in error and not OK.
        ReportTemplate vTpl = new ReportTemplate("R3", "F(EXB;X1;LIS)", null,
                UIXmlUtilities.buildDocumentFromXmlString("<Base><Righe/></Base>"), null, null, true, false);
        assertTrue(vTpl.isInErrorCondition());
        assertFalse(vTpl.isProcessOK());
    }
}
