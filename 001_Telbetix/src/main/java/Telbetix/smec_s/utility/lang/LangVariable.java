package Telbetix.smec_s.utility.lang;

/**
 * Testo di lingua: codice (es. MSG.0001) e valore.
 */
public class LangVariable {

	private String iCodice;
	private String iValore;

	public LangVariable(String aCodice, String aValore) {
		iCodice = aCodice;
		iValore = aValore;
	}

	public String getCodice() {
		return iCodice;
	}

	public String getValore() {
		return iValore;
	}
}
