package Telbetix.smedg;

import Telbetix.smec_s.utility.LogManager;

import com.lowagie.text.Document;
import com.lowagie.text.pdf.PdfCopy;
import com.lowagie.text.pdf.PdfReader;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Utilita' sui PDF.
 */
public class Utility {

    /**
     * Unisce, nell'ordine, le pagine dei PDF aInputs nel file aOutput.
     */
    public static void concatenate(String[] aInputs, String aOutput) {
        Document vDoc = null;
        boolean vOk = false;
        try {
            PdfCopy vCopy = null;
            for (String vInput : aInputs) {
                PdfReader vReader = new PdfReader(vInput);
                if (vCopy == null) {
                    vDoc = new Document(vReader.getPageSizeWithRotation(1));
                    vCopy = new PdfCopy(vDoc, new FileOutputStream(aOutput));
                    vDoc.open();
                }
                for (int i = 1; i <= vReader.getNumberOfPages(); i++)
                    vCopy.addPage(vCopy.getImportedPage(vReader, i));
                vCopy.freeReader(vReader);
            }
            vOk = true;
        } catch (Exception ex) {
            LogManager.error(ex);
        } finally {
            if (vDoc != null)
                vDoc.close();
        }
        // If the merge fails once begun, aOutput is removed, so the caller finds no file instead
        // of a partial one.
        if (!vOk && vDoc != null)
            new File(aOutput).delete();
    }
}
