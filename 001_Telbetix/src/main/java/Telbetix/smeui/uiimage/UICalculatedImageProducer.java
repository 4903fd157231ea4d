/*
 * Turns an object's type, parameter and code into a small generated picture and returns the path
 * of the png written for it. getImagePath picks a drawing helper by type and parameter, and each
 * helper draws a fresh ARGB image through graphics(). Images from elsewhere pass through
 * toBuffered so ImageIO can write them. The file name comes from a hash of the three values, so
 * the same object maps to the same file. Failures while drawing or writing are logged and give
 * null.
 */
package Telbetix.smeui.uiimage;

import Telbetix.smec_s.businnesObj.oggetti.Oggetto;
import Telbetix.smec_s.utility.FileUtility;
import Telbetix.smec_s.utility.LogManager;
import Telbetix.smeui.uiimage.producer.FunctionImageProducer;
import Telbetix.smeui.uimainmodule.MainGuiFrame;
import Telbetix.smeui.uiutilities.barcodes.BarcodesGenerator;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Immagini calcolate dal codice dell'oggetto, scritte come png nella cartella temporanea IMG:
 * J4 BRC codice a barre ("tipo;valore"), J4 PIE torta ("v1;v2;..."), J4 BAR barra percentuale
 * (0-100), J1 COL colore ("R255G0B0" o "#RRGGBB"), J1 FUN immagine prodotta dalla funzione,
 * NR il numero come testo.
 */
public class UICalculatedImageProducer {

    /**
     * Slice colours, used in order: slice i takes entry i mod 6, so a seventh slice repeats the
     * first colour.
     */
    private static final Color[] PIE_COLORS = { new Color(66, 133, 244), new Color(219, 68, 55), new Color(244, 180, 0),
            new Color(15, 157, 88), new Color(171, 71, 188), new Color(0, 172, 193) };

    /**
     * Percorso del png dell'oggetto, o null se l'immagine non si puo' calcolare.
     */
    public String getImagePath(Oggetto aOggetto) {
        String vTipo = aOggetto.getTipo().toUpperCase();
        // Type and parameter are upper-cased so matching ignores case, while the code keeps its
        // case; a null parameter or code becomes an empty string.
        String vPar = aOggetto.getParametro() == null ? "" : aOggetto.getParametro().toUpperCase();
        String vCod = aOggetto.getCodice() == null ? "" : aOggetto.getCodice();
        Image vImg = null;
        try {
            if ("J4".equals(vTipo) && "BRC".equals(vPar)) {
                int vSep = vCod.indexOf(';');
                // A code such as "X;123" gives barcode type "X" and value "123"; with no semicolon
                // the type is "J" and the whole code is the value.
                vImg = BarcodesGenerator.getAWTImageOfBarcode(vSep > -1 ? vCod.substring(0, vSep) : "J", vSep > -1 ? vCod.substring(vSep + 1) : vCod, -1f, true);
            } else if ("J4".equals(vTipo) && "PIE".equals(vPar)) {
                vImg = pie(vCod);
            } else if ("J4".equals(vTipo) && "BAR".equals(vPar)) {
                // A comma decimal is accepted, so "42,6" parses as 42.6; text that is not a number
                // throws, and the catch returns null.
                vImg = bar(Double.parseDouble(vCod.replace(',', '.')));
            } else if ("J1".equals(vTipo) && "COL".equals(vPar)) {
                vImg = square(color(vCod));
            } else if ("J1".equals(vTipo) && "FUN".equals(vPar)) {
                FunctionImageProducer vProd = new FunctionImageProducer();
                vProd.setOggetto(aOggetto);
                vImg = vProd.getImage();
            } else if ("NR".equals(vTipo)) {
                vImg = text(vCod);
            }
            // Combinations not matched above, or a function producer that yields no image, return
            // null without creating a file.
            if (vImg == null)
                return null;
            // Equal type, parameter and code produce the same name, so repeated calls rewrite one
            // file in the session's IMG temp folder.
            File vFile = FileUtility.getFile(FileUtility.getLoocupTempFolder(MainGuiFrame.getSessionID(), "IMG"),
                    "CALC_" + Integer.toHexString((vTipo + ";" + vPar + ";" + vCod).hashCode()) + ".png");
            ImageIO.write(toBuffered(vImg), "png", vFile);
            return vFile.getAbsolutePath();
        } catch (Exception ex) {
            LogManager.error(ex);
            return null;
        }
    }

    private static BufferedImage toBuffered(Image aImg) {
        if (aImg instanceof BufferedImage)
            return (BufferedImage) aImg;
        javax.swing.ImageIcon vIcon = new javax.swing.ImageIcon(aImg);
        // ImageIcon loads the image fully, so its size is known; a size that is not positive is
        // raised to 1, because BufferedImage rejects zero or negative dimensions.
        BufferedImage vOut = new BufferedImage(Math.max(1, vIcon.getIconWidth()), Math.max(1, vIcon.getIconHeight()), BufferedImage.TYPE_INT_ARGB);
        vOut.getGraphics().drawImage(aImg, 0, 0, null);
        return vOut;
    }

    /**
     * Every helper draws with antialiasing on and disposes the Graphics2D when it is done.
     */
    private static Graphics2D graphics(BufferedImage aImg) {
        Graphics2D vG = aImg.createGraphics();
        vG.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        return vG;
    }

    private static BufferedImage pie(String aValues) {
        String[] vParts = aValues.split(";");
        double[] vValues = new double[vParts.length];
        double vTot = 0;
        for (int i = 0; i < vParts.length; i++) {
            // Negative values count by their magnitude, so "-1;3" is drawn as 1 and 3.
            vValues[i] = Math.abs(Double.parseDouble(vParts[i].trim().replace(',', '.')));
            vTot += vValues[i];
        }
        BufferedImage vImg = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
        Graphics2D vG = graphics(vImg);
        // Slices start at 12 o'clock (90 degrees) and run clockwise, because fillArc gets a
        // negative extent. For "1;3" the total is 4: the first slice spans 90 degrees from 90 down
        // to 0, the second spans 270 from 0.
        double vStart = 90;
        // When every value is zero the loop does not run, leaving a 64x64 transparent image.
        for (int i = 0; i < vValues.length && vTot > 0; i++) {
            double vArc = 360 * vValues[i] / vTot;
            vG.setColor(PIE_COLORS[i % PIE_COLORS.length]);
            vG.fillArc(1, 1, 62, 62, (int) Math.round(vStart), -(int) Math.round(vArc));
            vStart -= vArc;
        }
        vG.dispose();
        return vImg;
    }

    private static BufferedImage bar(double aPercent) {
        // The bar is 100 pixels wide, one pixel per percent: 42.6 fills 43 pixels, 150 fills all
        // 100, and -5 leaves it grey.
        double vPerc = Math.max(0, Math.min(100, aPercent));
        BufferedImage vImg = new BufferedImage(100, 12, BufferedImage.TYPE_INT_ARGB);
        Graphics2D vG = graphics(vImg);
        vG.setColor(Color.LIGHT_GRAY);
        vG.fillRect(0, 0, 100, 12);
        vG.setColor(new Color(15, 157, 88));
        vG.fillRect(0, 0, (int) Math.round(vPerc), 12);
        vG.dispose();
        return vImg;
    }

    static Color color(String aCode) {
        // The "R255G0B0" form matches in either case and gives red 255, green 0 and blue 0; a
        // component above 255 makes the Color constructor throw.
        Matcher vRgb = Pattern.compile("R(\\d{1,3})G(\\d{1,3})B(\\d{1,3})", Pattern.CASE_INSENSITIVE).matcher(aCode.trim());
        if (vRgb.matches())
            return new Color(Integer.parseInt(vRgb.group(1)), Integer.parseInt(vRgb.group(2)), Integer.parseInt(vRgb.group(3)));
        // Any other code is read as hex, with or without a leading '#'.
        return Color.decode(aCode.trim().startsWith("#") ? aCode.trim() : "#" + aCode.trim());
    }

    private static BufferedImage square(Color aColor) {
        BufferedImage vImg = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
        Graphics2D vG = graphics(vImg);
        vG.setColor(aColor);
        vG.fillRect(0, 0, 16, 16);
        vG.dispose();
        return vImg;
    }

    private static BufferedImage text(String aText) {
        // Each character gets 8 pixels plus a 4 pixel margin, with a minimum of 16, so "12345" is
        // 44 pixels wide; the text baseline sits at y=12 of 16.
        BufferedImage vImg = new BufferedImage(Math.max(16, 8 * aText.length() + 4), 16, BufferedImage.TYPE_INT_ARGB);
        Graphics2D vG = graphics(vImg);
        vG.setColor(Color.BLACK);
        vG.drawString(aText, 2, 12);
        vG.dispose();
        return vImg;
    }
}
