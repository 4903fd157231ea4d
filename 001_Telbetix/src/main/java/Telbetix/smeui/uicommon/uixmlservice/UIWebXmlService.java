package Telbetix.smeui.uicommon.uixmlservice;

import Telbetix.smec_s.utility.LogManager;

import javax.servlet.http.HttpSession;

/**
 * Servizio XML per le richieste web (servlet): la funzione e' composta con i setter dell'header
 * e inviata sulla sessione di Looc.Up indicata.
 */
public class UIWebXmlService extends UIXmlService {

	public String requestXML(HttpSession aHttpSession, String aKey, String aSessionID) {
		LogManager.debug(LogManager.LOGGER.BAS, "Richiesta XML web (sessione http " + (aHttpSession == null ? "-" : aHttpSession.getId()) + "): "
				+ getProgramma() + ";" + getFunzione() + ";" + getMetodo());
		return requestXML(aKey, aSessionID);
	}
}
