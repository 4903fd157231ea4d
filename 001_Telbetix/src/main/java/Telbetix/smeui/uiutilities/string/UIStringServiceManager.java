/*
 * Returns an OAV grid for the text of object 1: the object's J/T to J/D rows, followed by its
 * length and its upper-case, lower-case and trimmed forms. When object 2 names an attribute, only
 * that row is returned. Methods not starting with OAV get an empty response.
 */
package Telbetix.smeui.uiutilities.string;

import Telbetix.smec_s.utility.StringUtility;
import Telbetix.smeui.uidatastructure.uigridxml.UIGridXmlObject;
import Telbetix.smeui.uimainmodule.MainGuiFrame;
import Telbetix.smeui.uimainmodule.UIFunInputStructure;
import Telbetix.smeui.uiutilities.UIXmlUtilities;

/**
 * Servizio sugli oggetti stringa (J1 STR): attributi (OAV) del testo dell'oggetto 1.
 */
public class UIStringServiceManager {

	private MainGuiFrame iMainFrame;

	public UIStringServiceManager(MainGuiFrame aMainFrame) {
		iMainFrame = aMainFrame;
	}

	/** OAV: J/01 lunghezza, J/02 maiuscolo, J/03 minuscolo, J/04 senza spazi ai lati */
	public String requestService(UIFunInputStructure aFunInput) {
		if (!StringUtility.startsWith(aFunInput.getMetodo(), "OAV", true))
			return UIXmlUtilities.buildNullResponse("", "", aFunInput);
		// The text is not trimmed, so for "  ab " J/01 is 5 while J/04 is ab; a null code counts
		// as empty, giving a length of 0.
		String vText = aFunInput.getCodiceOggetto1() == null ? "" : aFunInput.getCodiceOggetto1();
		String vAttr = aFunInput.getCodiceOggetto2();
		UIGridXmlObject vTable = UIXmlUtilities.createOAVTable();
		UIXmlUtilities.addOAVTPKDRows(vTable, aFunInput.getOggetto(1), vAttr);
		String[][] vRows = { { "J/01", "Lunghezza", "NR", String.valueOf(vText.length()) },
				{ "J/02", "Maiuscolo", "J1STR", vText.toUpperCase() }, { "J/03", "Minuscolo", "J1STR", vText.toLowerCase() },
				{ "J/04", "Senza spazi", "J1STR", vText.trim() } };
		UIXmlUtilities.addOAVRows(vTable, vRows, vAttr);
		return vTable.getXml("OAV", aFunInput.toString(), vText, "");
	}
}
