package Telbetix.smec_s.utility;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Lettura e conversione di immagini.
 */
public class ImageUtilities {

    /**
     * Converte il file jpeg aSource in un png aDest. Restituisce false se aSource non e' un'immagine leggibile.
     */
    public static boolean jpegToPng(String aSource, String aDest) throws IOException {
        BufferedImage vImg = ImageIO.read(new File(aSource));
        if (vImg == null)
            return false;
        return ImageIO.write(vImg, "png", new File(aDest));
    }

    public static Image readImage(String aPath) {
        return readImage(new File(aPath));
    }

    /**
     * Null se il file manca o non e' un'immagine.
     */
    public static Image readImage(File aFile) {
        try {
            return ImageIO.read(aFile);
        } catch (IOException ex) {
            LogManager.error(ex);
            return null;
        }
    }
}
