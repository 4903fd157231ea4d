package Telbetix.smec_s.utility;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Risposta HTTP con codice di errore: il messaggio estratto dalla risposta e il codice HTTP.
 */
public class HTTPRequesterException extends Exception {

	private static final long serialVersionUID = 1L;

	private int iHttpStatus;

	public HTTPRequesterException(String aMessage, int aHttpStatus) {
		super(aMessage);
		iHttpStatus = aHttpStatus;
	}

	public int getHttpErrorCode() {
		return iHttpStatus;
	}

	/**
	 * Messaggio contenuto nella risposta d'errore: il Testo del primo Messaggio se e' un XML
	 * di Loocup, il testo in &lt;pre&gt; o in &lt;title&gt; se e' una pagina d'errore HTML,
	 * altrimenti la risposta stessa.
	 */
	public static String getMessageFromHTTPResponse(String aResponse) {
		if (aResponse == null)
			return "";
		String vText = aResponse.trim();
		if (vText.startsWith("<?xml")) {
			try {
				Document vDoc = DocumentHelper.parseText(vText);
				Element vMsg = (Element) vDoc.selectSingleNode("//Messaggio");
				if (vMsg != null)
					return vMsg.attributeValue("Testo", "");
			} catch (Exception e) {
				// non e' XML: si prova come HTML
			}
		}
		String vInner = between(vText, "<pre>", "</pre>");
		if (vInner == null)
			vInner = between(vText, "<title>", "</title>");
		return vInner != null ? vInner.trim() : vText;
	}

	private static String between(String aText, String aOpen, String aClose) {
		int vStart = aText.toLowerCase().indexOf(aOpen);
		int vEnd = vStart < 0 ? -1 : aText.toLowerCase().indexOf(aClose, vStart + aOpen.length());
		return vEnd < 0 ? null : aText.substring(vStart + aOpen.length(), vEnd);
	}
}
