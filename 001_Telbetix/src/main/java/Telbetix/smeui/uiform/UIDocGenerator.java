package Telbetix.smeui.uiform;

import Telbetix.smec_s.utility.LogManager;

import com.lowagie.text.pdf.PdfEncryptor;
import com.lowagie.text.pdf.PdfReader;

import java.io.File;
import java.io.OutputStream;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Plain stand-in: replaces the document (FRM) generator. It keeps the style setup it is given
 * without applying it; encryptPdf is the real PDF protection used by the report generator.
 */
public class UIDocGenerator {

    private static Element STYLE_SETUP = null;

    /**
     * Setup degli stili di base: quello dato, o un elemento Styles vuoto.
     */
    public static Element getStyleSetupElement(Element aBase) {
        return aBase != null ? aBase : DocumentHelper.createElement("Styles");
    }

    public static Element retrieveFRMStyleSetup(Element aStyles) {
        return aStyles;
    }

    public static void loadDocumentStyleSetup(Element aStyles) {
        STYLE_SETUP = aStyles;
    }

    /**
     * Scrive in aOut il PDF aIn cifrato con le password date; i permessi (es. PdfWriter.ALLOW_COPY,
     * ALLOW_PRINTING) sono uniti in or; a128Bit sceglie la cifratura forte.
     */
    public static void encryptPdf(File aIn, OutputStream aOut, String aUserPwd, String aOwnerPwd, int[] aPermissions, boolean a128Bit) throws java.io.IOException {
        int vPerms = 0;
        for (int vPerm : aPermissions)
            vPerms |= vPerm;
        try {
            PdfReader vReader = new PdfReader(aIn.getAbsolutePath());
            PdfEncryptor.encrypt(vReader, aOut, aUserPwd.getBytes(), aOwnerPwd == null ? null : aOwnerPwd.getBytes(), vPerms, a128Bit);
            vReader.close();
        } catch (Exception ex) {
            LogManager.error(ex);
            throw new java.io.IOException(ex);
        } finally {
            try {
                aOut.close();
            } catch (java.io.IOException ex) {
                LogManager.error(ex);
            }
        }
    }
}
