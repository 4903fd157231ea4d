package Telbetix.smec_s.icone;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.net.URL;
import java.util.Hashtable;

/**
 * Icone interne dell'applicazione, per nome (es. LOOCUP_ENTER): risorse png/gif di questo package.
 * Un'icona che manca e' un'immagine vuota 16x16.
 */
public class IconUtility {

    private static final Hashtable<String, Image> ICONS = new Hashtable<String, Image>();

    public static Image getIcon(String aName) {
        Image vImg = ICONS.get(aName);
        if (vImg == null) {
            URL vUrl = IconUtility.class.getResource(aName + ".png");
            if (vUrl == null)
                vUrl = IconUtility.class.getResource(aName + ".gif");
            vImg = vUrl != null ? Toolkit.getDefaultToolkit().getImage(vUrl) : new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
            ICONS.put(aName, vImg);
        }
        return vImg;
    }
}
