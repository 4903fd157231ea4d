package Telbetix.smedg;

import Telbetix.smec_s.utility.LogManager;

import com.lowagie.text.Document;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Vector;

/**
 * PDF di una scheda (SK): ogni voce del vettore e' una riga; un String[] di un solo campo e' un
 * titolo, piu' campi sono una riga di tabella (le righe consecutive con lo stesso numero di campi
 * formano una tabella). Orientamento V (verticale) o H (orizzontale).
 */
public class AdvancedPDFGenerator {

    private final String iOrientation;
    private final String iSeparator;

    public AdvancedPDFGenerator(String aOrientation, String aSeparator) {
        iOrientation = aOrientation;
        iSeparator = aSeparator;
    }

    /**
     * Campi di una riga di testo, divisi dal separatore della scheda.
     */
    public String[] splitLine(String aLine) {
        return aLine.split(java.util.regex.Pattern.quote(iSeparator), -1);
    }

    public void pdfIt(Vector aRows, File aOutFile) {
        Document vDoc = new Document("H".equalsIgnoreCase(iOrientation) ? PageSize.A4.rotate() : PageSize.A4, 30, 30, 30, 30);
        boolean vOk = false;
        try {
            PdfWriter.getInstance(vDoc, new FileOutputStream(aOutFile));
            vDoc.open();
            Font vTitleFont = new Font(Font.HELVETICA, 12, Font.BOLD);
            Font vCellFont = new Font(Font.HELVETICA, 9, Font.NORMAL);
            PdfPTable vTable = null;
            for (Object vObj : aRows) {
                String[] vFields = (String[]) vObj;
                if (vFields.length < 2) {
                    if (vTable != null)
                        vDoc.add(vTable);
                    vTable = null;
                    Paragraph vTitle = new Paragraph(vFields.length == 0 ? " " : vFields[0], vTitleFont);
                    vTitle.setSpacingBefore(6);
                    vTitle.setSpacingAfter(4);
                    vDoc.add(vTitle);
                    continue;
                }
                if (vTable != null && vTable.getNumberOfColumns() != vFields.length) {
                    vDoc.add(vTable);
                    vTable = null;
                }
                if (vTable == null) {
                    vTable = new PdfPTable(vFields.length);
                    vTable.setWidthPercentage(100);
                    vTable.setHorizontalAlignment(Element.ALIGN_LEFT);
                }
                for (String vField : vFields)
                    vTable.addCell(new Phrase(vField, vCellFont));
            }
            if (vTable != null)
                vDoc.add(vTable);
            if (aRows.isEmpty())
                vDoc.add(new Paragraph(" "));
            vOk = true;
        } catch (Exception ex) {
            LogManager.error(ex);
        } finally {
            vDoc.close();
        }
        // A failed PDF is removed, so the caller finds no file instead of a truncated one.
        if (!vOk)
            aOutFile.delete();
    }
}
