/*
 * Checks that UIPdfGenerator writes an SK form as a PDF under BASE_OUTPUT_DIR, environment and
 * user. It counts the PDFs before and after two runs and expects exactly two new files, then reads
 * the newest one's first page.
 */
package Telbetix.smeui.uiform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import Telbetix.smeui.uimainmodule.MainGuiFrame;
import Telbetix.smeui.uimainmodule.UIFunInputStructure;
import Telbetix.smeui.uiutilities.UIXmlUtilities;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import java.io.File;
import java.io.FilenameFilter;

import org.junit.Test;

/**
 * PDF of an SK form (PdfFormEvent with parametro SK).
 */
public class UIPdfGeneratorTest {

    private static File[] pdfs(File aDir) {
        File[] vFiles = aDir.listFiles(new FilenameFilter() {
            public boolean accept(File aDir, String aName) {
                return aName.endsWith(".pdf");
            }
        });
        // listFiles gives null when the folder doesn't exist yet, as before the first run, so that
        // counts as zero files.
        return vFiles == null ? new File[0] : vFiles;
    }

    @Test
    public void skFormBecomesAPdfInTheSameFolderEachTime() throws Exception {
        // Kept to check that generating leaves the base folder unchanged.
        String vBase = UIPdfGenerator.BASE_OUTPUT_DIR;
        File vDir = new File(vBase + File.separator + MainGuiFrame.getDescAmbiente() + File.separator + MainGuiFrame.getUser());
        int vBefore = pdfs(vDir).length;
        UIFunInputStructure vFun = UIFunInputStructure.getFunInputStructure("F(FRM;X1;SK) 1(;SK;)");
        String vXml = "<Base><UiTelbetix><Sk orient=\"H\" separ=\";\"><Tit>Scheda cliente</Tit>"
                + "<Riga>Cliente;Rossi Forniture</Riga><Riga Testo=\"Citta;Brescia\"/></Sk></UiTelbetix></Base>";
        new UIPdfGenerator(vFun, "000", UIXmlUtilities.buildDocumentFromXmlString(vXml));
        // A short pause between the two runs; the count below needs both to leave their own file.
        Thread.sleep(5);
        new UIPdfGenerator(vFun, "000", UIXmlUtilities.buildDocumentFromXmlString(vXml));
        assertEquals(vBase, UIPdfGenerator.BASE_OUTPUT_DIR);
        File[] vPdfs = pdfs(vDir);
        assertEquals(vBefore + 2, vPdfs.length);
        File vNewest = vPdfs[0];
        // The newest by modification time; on a tie the file found first is kept.
        for (File vPdf : vPdfs)
            if (vPdf.lastModified() > vNewest.lastModified())
                vNewest = vPdf;
        PdfReader vReader = new PdfReader(vNewest.getAbsolutePath());
        String vText = new PdfTextExtractor(vReader).getTextFromPage(1);
        // Rossi Forniture comes from a Riga's text and Brescia from a Riga's Testo attribute, so
        // both forms must reach the page.
        assertTrue(vText, vText.contains("Rossi Forniture") && vText.contains("Brescia"));
    }
}
