package Telbetix.smeui.uiutilities.barcodes;

import com.lowagie.text.BadElementException;
import com.lowagie.text.pdf.Barcode;
import com.lowagie.text.pdf.Barcode128;
import com.lowagie.text.pdf.Barcode39;
import com.lowagie.text.pdf.BarcodeEAN;
import com.lowagie.text.pdf.BarcodeInter25;
import com.lowagie.text.pdf.BarcodePDF417;

import java.awt.Color;
import java.awt.Image;

/**
 * Immagini AWT di codici a barre (iText). Tipi: 39, EAN, I25, PDF (PDF417); ogni altro tipo
 * (compreso il default J) e' un Code 128.
 */
public class BarcodesGenerator {

    /**
     * @param aBarHeight altezza barre in punti; <= 0 lascia quella di default
     * @param aShowText  se stampare il testo sotto le barre
     */
    public static Image getAWTImageOfBarcode(String aType, String aValue, float aBarHeight, boolean aShowText) throws BadElementException {
        if (aValue == null)
            throw new BadElementException("Valore del codice a barre nullo");
        String vType = aType == null ? "" : aType.trim().toUpperCase();
        if ("PDF".equals(vType)) {
            BarcodePDF417 vPdf417 = new BarcodePDF417();
            vPdf417.setText(aValue);
            return vPdf417.createAwtImage(Color.BLACK, Color.WHITE);
        }
        Barcode vCode;
        if ("39".equals(vType))
            vCode = new Barcode39();
        else if ("EAN".equals(vType))
            vCode = new BarcodeEAN();
        else if ("I25".equals(vType))
            vCode = new BarcodeInter25();
        else
            vCode = new Barcode128();
        vCode.setCode(aValue);
        if (aBarHeight > 0)
            vCode.setBarHeight(aBarHeight);
        if (!aShowText)
            vCode.setFont(null);
        return vCode.createAwtImage(Color.BLACK, Color.WHITE);
    }
}
