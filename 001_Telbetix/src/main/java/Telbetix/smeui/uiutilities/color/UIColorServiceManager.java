/*
 * Answers OAV requests on colour objects by parsing object 1's code as RrrrGgggBbbb. It returns an
 * OAV grid with the object's type, parameter, code and description rows, plus the colour
 * components when the code parses. Methods not starting with OAV get an empty response.
 */
package Telbetix.smeui.uiutilities.color;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import Telbetix.smec_s.utility.StringUtility;
import Telbetix.smeui.uidatastructure.uigridxml.UIGridXmlObject;
import Telbetix.smeui.uimainmodule.MainGuiFrame;
import Telbetix.smeui.uimainmodule.UIFunInputStructure;
import Telbetix.smeui.uiutilities.UIXmlUtilities;

/**
 * Servizio sugli oggetti colore (J1 COL, codice RrrrGgggBbbb es. R255G000B000): attributi
 * (OAV) del colore.
 */
public class UIColorServiceManager {

	/**
	 * Each component takes one to three digits, and matches() requires the whole trimmed code. So
	 * R255G000B000 and r1g2b3 both match, but R255G000B000X does not.
	 */
	private static final Pattern RGB = Pattern.compile("R(\\d{1,3})G(\\d{1,3})B(\\d{1,3})", Pattern.CASE_INSENSITIVE);

	private MainGuiFrame iMainFrame;

	public UIColorServiceManager(MainGuiFrame aMainFrame) {
		iMainFrame = aMainFrame;
	}

	/** OAV: J/01 rosso, J/02 verde, J/03 blu, J/04 codice esadecimale (#RRGGBB) */
	public String requestService(UIFunInputStructure aFunInput) {
		if (!StringUtility.startsWith(aFunInput.getMetodo(), "OAV", true))
			return UIXmlUtilities.buildNullResponse("", "", aFunInput);
		String vCode = aFunInput.getCodiceOggetto1() == null ? "" : aFunInput.getCodiceOggetto1().trim();
		String vAttr = aFunInput.getCodiceOggetto2();
		UIGridXmlObject vTable = UIXmlUtilities.createOAVTable();
		UIXmlUtilities.addOAVTPKDRows(vTable, aFunInput.getOggetto(1), vAttr);
		Matcher vMatcher = RGB.matcher(vCode);
		if (vMatcher.matches()) {
			int r = Integer.parseInt(vMatcher.group(1)), g = Integer.parseInt(vMatcher.group(2)), b = Integer.parseInt(vMatcher.group(3));
			// R255G000B000 gives rows 255, 0 and 0 and #FF0000; when object 2 names an attribute,
			// only that row is added. A code that does not match yields just the J/T to J/D rows.
			UIXmlUtilities.addOAVRows(vTable, new String[][] { { "J/01", "Rosso", "NR", "" + r }, { "J/02", "Verde", "NR", "" + g },
					{ "J/03", "Blu", "NR", "" + b }, { "J/04", "Esadecimale", "", String.format("#%02X%02X%02X", r, g, b) } }, vAttr);
		}
		return vTable.getXml("OAV", aFunInput.toString(), vCode, "");
	}
}
