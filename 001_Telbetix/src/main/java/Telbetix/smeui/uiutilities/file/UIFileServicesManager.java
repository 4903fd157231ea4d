package Telbetix.smeui.uiutilities.file;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import Telbetix.smec_s.utility.FileUtility;
import Telbetix.smec_s.utility.StringUtility;
import Telbetix.smeui.uidatastructure.uigridxml.UIGridXmlObject;
import Telbetix.smeui.uimainmodule.MainGuiFrame;
import Telbetix.smeui.uimainmodule.UIFunInputStructure;
import Telbetix.smeui.uiutilities.UIXmlUtilities;

/**
 * Servizio sugli oggetti file e cartella (J1 PATHFILE/PATHDIR/FIL_*, J6): attributi (OAV)
 * del file il cui percorso e' il codice dell'oggetto 1.
 */
public class UIFileServicesManager {

	/** Modo di sovrascrittura di una risorsa gia' esistente */
	public enum OVERWRITE_MODE {
		NO
	}

	private MainGuiFrame iMainFrame;

	public UIFileServicesManager(MainGuiFrame aMainFrame) {
		iMainFrame = aMainFrame;
	}

	/**
	 * Metodi OAV/OAV.ROT: tabella OAV del file (J/01 nome, J/02 estensione, J/03 cartella,
	 * J/04 dimensione, J/05 data e J/06 ora di modifica, J/07 esiste, J/08 cartella si/no),
	 * ristretta all'attributo dell'oggetto 2 se dato; altrimenti risposta vuota.
	 */
	public String requestService(UIFunInputStructure aFunInput) {
		if (!StringUtility.startsWith(aFunInput.getMetodo(), "OAV", true))
			return UIXmlUtilities.buildNullResponse("", "", aFunInput);
		File vFile = FileUtility.getFile(aFunInput.getCodiceOggetto1());
		String vAttr = aFunInput.getCodiceOggetto2();
		UIGridXmlObject vTable = UIXmlUtilities.createOAVTable();
		UIXmlUtilities.addOAVTPKDRows(vTable, aFunInput.getOggetto(1), vAttr);
		boolean vExists = vFile != null && vFile.exists();
		Date vDate = new Date(vExists ? vFile.lastModified() : 0);
		String[][] vRows = {
				{ "J/01", "Nome", "", vFile == null ? "" : vFile.getName() },
				{ "J/02", "Estensione", "", vFile == null ? "" : FileUtility.getFileExtension(vFile, false) },
				{ "J/03", "Cartella", "J1PATHDIR", vFile == null || vFile.getParent() == null ? "" : vFile.getParent() },
				{ "J/04", "Dimensione", "NR", vExists ? String.valueOf(vFile.length()) : "" },
				{ "J/05", "Data modifica", "D8*YYMD", vExists ? new SimpleDateFormat("yyyyMMdd").format(vDate) : "" },
				{ "J/06", "Ora modifica", "I12", vExists ? new SimpleDateFormat("HHmmss").format(vDate) : "" },
				{ "J/07", "Esiste", "V2SI/NO", vExists ? "1" : "" },
				{ "J/08", "Cartella", "V2SI/NO", vExists && vFile.isDirectory() ? "1" : "" } };
		UIXmlUtilities.addOAVRows(vTable, vRows, vAttr);
		return vTable.getXml("OAV", aFunInput.toString(), aFunInput.getCodiceOggetto1(), "");
	}
}
