package Telbetix.smeui.uiserverside;

import Telbetix.smec_s.utility.StringUtility;

/**
 * Blocco di risposta di un server Loocup sulla coda ECTS: 4 caratteri di marcatore (CONT, o FINE
 * sull'ultimo blocco) seguiti dai dati.
 */
public class UIServerResponse {

	private String iMesCont = "FINE";
	private String iData = "";

	public UIServerResponse() {
	}

	public void setMesCont(String aMesCont) {
		iMesCont = aMesCont;
	}

	public void setData(String aData) {
		iData = aData == null ? "" : aData;
	}

	@Override
	public String toString() {
		return StringUtility.toSizedString(iMesCont, 4, true) + iData;
	}
}
