/*
 * Loads an object's image file from the path TelbetixImageUtility resolves for the object's type,
 * parameter and code.
 */
package Telbetix.smeui.uiimage.producer;

import Telbetix.smec_s.datiBase.OggettoTelbeTix;
import Telbetix.smec_s.utility.ImageUtilities;
import Telbetix.smec_s.utility.StringUtility;
import Telbetix.smeui.uiutilities.TelbetixImageUtility;

import java.awt.Image;

/**
 * Immagine dell'oggetto dalle cartelle immagini (con risalita fino a OG/OG/OG).
 */
public class DefaultImageProducer implements ImageProducer {

    /**
     * Set by setOggetto; while it is null, getImage returns null.
     */
    OggettoTelbeTix oggetto = null;

    @Override
    public Image getImage() {
        if (oggetto == null)
            return null;
        String vPath = TelbetixImageUtility.getImageUrl(oggetto.getTipo(), oggetto.getParametro(), oggetto.getCodice(), "", true);
        // An empty resolved path returns null and nothing is read.
        if (StringUtility.isEmpty(vPath))
            return null;
        return ImageUtilities.readImage(vPath);
    }

    @Override
    public void setOggetto(OggettoTelbeTix aOggetto) {
        oggetto = aOggetto;
    }
}
