package Telbetix.smeui.uicommon.uixmlservice;

import Telbetix.smec_s.utility.LogManager;
import Telbetix.smeui.uicommand.uimessage.UIMessageAdministrator;
import Telbetix.smeui.uicommand.uimessage.UIMessageShower;
import Telbetix.smeui.uimainmodule.MainGuiFrame;
import Telbetix.smeui.uimainmodule.UIFunInputStructure;
import Telbetix.smeui.uimainmodule.events.GenericGuiEvent;
import Telbetix.smeui.uiutilities.UIXmlUtilities;

import java.util.Iterator;

import org.dom4j.Document;
import org.dom4j.Element;

/**
 * Punto d'accesso per leggere l'XML di una funzione: la funzione passa da UIXmlService sulla
 * connessione e sulla sessione master correnti (code della sessione, servizi interni o server
 * esterni).
 */
public class UIXmlProvider {

	/** Messaggi ricevuti nel corso della sessione */
	public static UIMessageAdministrator MAIN_XML_MESSAGE = new UIMessageAdministrator();

	public static String readXml(UIFunInputStructure aFun) {
		return readXml(MainGuiFrame.getFramePrincipale(), aFun, false);
	}

	public static String readXml(UIFunInputStructure aFun, boolean aForceNoCache) {
		return readXml(MainGuiFrame.getFramePrincipale(), aFun, aForceNoCache);
	}

	public static String readXml(MainGuiFrame aFrame, UIFunInputStructure aFun) {
		return readXml(aFrame, aFun, false);
	}

	public static String readXml(MainGuiFrame aFrame, UIFunInputStructure aFun, GenericGuiEvent aEvt) {
		return readXml(aFrame, aFun, false);
	}

	/** aDoc: documento da inviare come input della funzione, se questa non ne ha */
	public static String readXml(MainGuiFrame aFrame, UIFunInputStructure aFun, Document aDoc) {
		return readXml(aFrame, aFun, false, aDoc);
	}

	/**
	 * Senza funzione restituisce il testo del documento; altrimenti legge l'XML della funzione,
	 * con il documento come input se la funzione non ne ha.
	 */
	public static String readXml(MainGuiFrame aFrame, UIFunInputStructure aFun, boolean aForceNoCache, Document aDoc) {
		if (aFun == null)
			return aDoc == null ? null : aDoc.asXML();
		if (aDoc != null && aFun.getInput().length() == 0) {
			aFun = new UIFunInputStructure(aFun);
			aFun.setInput(aDoc.getRootElement().asXML());
		}
		return readXml(aFrame, aFun, aForceNoCache);
	}

	public static String readXml(MainGuiFrame aFrame, UIFunInputStructure aFun, boolean aForceNoCache) {
		if (aFun == null)
			return null;
		MainGuiFrame vFrame = aFrame != null ? aFrame : MainGuiFrame.getFramePrincipale();
		String vXml = new UIXmlService(vFrame, aFun).requestXML(MainGuiFrame.getCodiceConnessione(), MainGuiFrame.getSessionID(), aForceNoCache);
		if (vXml == null)
			LogManager.error("Nessuna risposta per la funzione " + aFun);
		return vXml;
	}

	/**
	 * Mostra i messaggi del documento (con le loro opzioni) e restituisce la risposta
	 * dell'utente all'ultimo; null se non ci sono messaggi.
	 */
	public static String readXml(MainGuiFrame aFrame, Document aMessage) {
		String vResponse = null;
		if (aMessage == null)
			return null;
		for (Iterator<?> i = aMessage.selectNodes("//Messaggio").iterator(); i.hasNext();) {
			vResponse = new UIMessageShower(aFrame).displaySingleMessage((Element) i.next());
		}
		return vResponse;
	}

	/** La risposta contiene messaggi */
	public static boolean existMessages(String aXml) {
		Document vDoc = aXml == null ? null : UIXmlUtilities.buildDocumentFromXmlString(aXml, false);
		return vDoc != null && vDoc.selectSingleNode("//Messaggi/Messaggio") != null;
	}
}
