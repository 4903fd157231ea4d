package Telbetix.smec_s.net;

import Telbetix.smec_s.utility.StringUtility;

/**
 * Messaggio scambiato con il programma di connessione (es. JAJAC0): prepara i parametri della
 * chiamata e ne riceve le risposte, stesso numero e stessa lunghezza dei parametri inviati.
 * <pre>
 * 1 richiesta (200): TipoMessaggio 10, Messaggio 10, Funzione 10, Tipo1 2, Parametro1 10,
 *                     Codice1 15, Dati 143
 * 2 ricevuta di ritorno (10): vuota = ok, "ERROR" = errore
 * 3 risposta D1 (256)
 * 4 risposta D2 (4000)
 * </pre>
 */
public abstract class NetBaseObject {

	public static final int[] PARAM_LENGTHS = { 200, 10, 256, 4000 };

	private String iTipoMessaggio = "";
	private String iMessaggio = "";
	private String iFunzione = "";
	private String iTipo1 = "";
	private String iParametro1 = "";
	private String iCodice1 = "";
	private String iDati = "";
	private String iRicevutaRitorno = "";
	private String iResponseD1 = "";
	private String iResponseD2 = "";

	public void setTipoMessaggio(String aValue) {
		iTipoMessaggio = aValue;
	}

	public void setMessaggio(String aValue) {
		iMessaggio = aValue;
	}

	public void setFunzione(String aValue) {
		iFunzione = aValue;
	}

	public void setTipo1(String aValue) {
		iTipo1 = aValue;
	}

	public void setParametro1(String aValue) {
		iParametro1 = aValue;
	}

	public void setCodice1(String aValue) {
		iCodice1 = aValue;
	}

	protected void setDati(String aValue) {
		iDati = aValue;
	}

	/** Esegue il messaggio sul programma della connessione */
	public void execute(String aConnectionKey) {
		iRicevutaRitorno = "ERROR";
		iResponseD1 = "";
		iResponseD2 = "";
		AbstractNetServer.getInstance().executeProgram(aConnectionKey, this);
	}

	public String[] prepareParameters() {
		String vCodice1 = iCodice1;
		String vDati = iDati;
		// Come nell'intestazione delle code: un Codice1 piu' lungo del suo campo va nei Dati come
		// K1(valore) e il campo vale [K1]
		if (vCodice1 != null && vCodice1.length() > 15) {
			String vMarcatore = "K1(" + vCodice1 + ")";
			vDati = (StringUtility.isEmpty(vDati) ? ""
					: vDati.substring(0, Math.min(vDati.length(), Math.max(0, 142 - vMarcatore.length()))) + " ") + vMarcatore;
			vCodice1 = "[K1]";
		}
		String vRequest = StringUtility.toSizedString(iTipoMessaggio, 10, true) + StringUtility.toSizedString(iMessaggio, 10, true)
				+ StringUtility.toSizedString(iFunzione, 10, true) + StringUtility.toSizedString(iTipo1, 2, true)
				+ StringUtility.toSizedString(iParametro1, 10, true) + StringUtility.toSizedString(vCodice1, 15, true)
				+ StringUtility.toSizedString(vDati, 143, true);
		return new String[] { vRequest, StringUtility.toSizedString("", PARAM_LENGTHS[1], true),
				StringUtility.toSizedString("", PARAM_LENGTHS[2], true), StringUtility.toSizedString("", PARAM_LENGTHS[3], true) };
	}

	public void processResponse(String[] aResponse) {
		iRicevutaRitorno = aResponse[1].trim();
		iResponseD1 = StringUtility.rightTrim(aResponse[2]);
		iResponseD2 = StringUtility.rightTrim(aResponse[3]);
	}

	/** "" se la chiamata e' andata a buon fine, "ERROR" altrimenti (anche se il programma non ha risposto) */
	public String getRicevutaRitorno() {
		return iRicevutaRitorno;
	}

	public String getResponseD1() {
		return iResponseD1;
	}

	public String getResponseD2() {
		return iResponseD2;
	}
}
