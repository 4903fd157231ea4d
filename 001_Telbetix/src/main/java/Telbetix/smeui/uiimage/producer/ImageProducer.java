package Telbetix.smeui.uiimage.producer;

import Telbetix.smec_s.datiBase.OggettoTelbeTix;

import java.awt.Image;

/**
 * Produce l'immagine di un oggetto.
 */
public interface ImageProducer {

    Image getImage();

    void setOggetto(OggettoTelbeTix aOggetto);
}
