package Telbetix.smec_s.businnesObj.datses;

import Telbetix.smec_s.net.NetBaseObject;
import Telbetix.smec_s.utility.LogManager;
import Telbetix.smec_s.utility.StringUtility;

/**
 * Gestione delle sessioni sul server (messaggio JA DATSES del programma di connessione):
 * creazione e chiusura della sessione master e delle sessioni secondarie.
 * <pre>
 * CRM  Dati = ambiente                        D1 = sessione(10) lavoro(20) ambiente(10)
 * CRS  Dati = lavoro(20) ambiente(10)         D1 = sessione secondaria
 * STS  Codice1 = sessione, Parametro1 = utente, Dati = sessione master
 * STM  Codice1 = sessione master, Parametro1 = utente
 * </pre>
 */
public class GestoreDatSes extends NetBaseObject {

	private String iConnectionKey;
	private String iMasterKey = "";

	public GestoreDatSes(String aConnectionKey) {
		iConnectionKey = aConnectionKey;
		setTipoMessaggio("JA");
		setMessaggio("DATSES");
	}

	public void setMasterKey(String aMasterKey) {
		iMasterKey = aMasterKey;
	}

	/** null se il server non ha creato la sessione */
	public Sessione creaSessioneMaster(String aAmbiente) {
		setFunzione("CRM");
		setDati(aAmbiente);
		execute(iConnectionKey);
		if (!"".equals(getRicevutaRitorno())) {
			LogManager.error("Creazione sessione master fallita: " + getResponseD2());
			return null;
		}
		String vD1 = StringUtility.toSizedString(getResponseD1(), 40, true);
		return new Sessione(vD1.substring(0, 10).trim(), vD1.substring(10, 30).trim(), vD1.substring(30, 40).trim());
	}

	/** "" se il server non ha creato la sessione */
	public String creaSessioneSecondaria(String aWorkID, String aAmbiente) {
		setFunzione("CRS");
		setDati(StringUtility.toSizedString(aWorkID, 20, true) + StringUtility.toSizedString(aAmbiente, 10, true));
		execute(iConnectionKey);
		return "".equals(getRicevutaRitorno()) ? getResponseD1().trim() : "";
	}

	public void stopSessioneSecondaria(String aSessionID, String aUser) {
		stop("STS", aSessionID, aUser);
	}

	public void stopSessioneMaster(String aSessionID, String aUser) {
		stop("STM", aSessionID, aUser);
	}

	private void stop(String aFunzione, String aSessionID, String aUser) {
		setFunzione(aFunzione);
		setCodice1(aSessionID);
		setParametro1(aUser);
		setDati(iMasterKey);
		execute(iConnectionKey);
		if (!"".equals(getRicevutaRitorno()))
			LogManager.error("Chiusura sessione " + aSessionID + " fallita: " + getResponseD2());
	}
}
