package Telbetix.smec_s.utility;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

/**
 * Apre un indirizzo nel browser predefinito del sistema.
 */
public class BrowserLauncher {

	public static void openURL(String aURL) throws IOException {
		try {
			URI vURI = new URI(aURL);
			// Dove il desktop Java non apre indirizzi (Linux senza GNOME) si usa xdg-open
			if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE))
				Desktop.getDesktop().browse(vURI);
			else
				Runtime.getRuntime().exec(new String[] { "xdg-open", aURL });
		} catch (URISyntaxException e) {
			throw new IOException("URL non valido: " + aURL, e);
		} catch (UnsupportedOperationException e) {
			throw new IOException("Browser non disponibile", e);
		}
	}
}
