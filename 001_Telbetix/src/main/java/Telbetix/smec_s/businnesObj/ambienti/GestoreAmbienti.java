package Telbetix.smec_s.businnesObj.ambienti;

import Telbetix.smec_s.businnesObj.oggetti.Oggetto;
import Telbetix.smec_s.net.NetBaseObject;
import Telbetix.smec_s.utility.LogManager;
import Telbetix.smec_s.utility.StringUtility;

import java.util.Vector;

/**
 * Ambienti disponibili per un utente (messaggio JA DATAMB LIS, oggetto tipo/parametro, es.
 * IU/utente). D2 contiene una riga di 50 caratteri per ambiente: codice (10) e descrizione (40).
 */
public class GestoreAmbienti extends NetBaseObject {

	private static final int ROW_LENGTH = 50;

	private String iConnectionKey;
	private String iTipo;
	private String iParametro;

	public GestoreAmbienti(String aConnectionKey, String aTipo, String aParametro) {
		iConnectionKey = aConnectionKey;
		iTipo = aTipo;
		iParametro = aParametro;
		setTipoMessaggio("JA");
		setMessaggio("DATAMB");
		setFunzione("LIS");
	}

	/**
	 * Ambienti a partire dal codice aCodiceDa (vuoto = tutti), filtrati per testo aFiltro;
	 * aInizio salta i primi, aNumero limita l'elenco (0 = nessun limite).
	 */
	public Vector<Oggetto> readAll(String aCodiceDa, String aFiltro, int aInizio, int aNumero) {
		Vector<Oggetto> vResult = new Vector<Oggetto>();
		setTipo1(iTipo);
		setParametro1(iParametro);
		setCodice1(aCodiceDa);
		execute(iConnectionKey);
		if (!"".equals(getRicevutaRitorno())) {
			LogManager.error("Lettura ambienti di " + iParametro + " fallita: " + getResponseD2());
			return vResult;
		}
		String vRows = getResponseD2();
		int vIdx = 0;
		for (int i = 0; i + 10 <= vRows.length(); i += ROW_LENGTH, vIdx++) {
			String vRow = StringUtility.toSizedString(vRows.substring(i, Math.min(vRows.length(), i + ROW_LENGTH)), ROW_LENGTH, true);
			String vCodice = vRow.substring(0, 10).trim();
			String vDesc = vRow.substring(10).trim();
			if (vIdx < aInizio || vCodice.compareTo(aCodiceDa == null ? "" : aCodiceDa.trim()) < 0)
				continue;
			if (StringUtility.isNotEmpty(aFiltro) && vDesc.toUpperCase().indexOf(aFiltro.toUpperCase()) < 0)
				continue;
			if (aNumero > 0 && vResult.size() >= aNumero)
				break;
			vResult.add(new Oggetto(iTipo, iParametro, vCodice, vDesc));
		}
		return vResult;
	}

	/** Solo il primo ambiente */
	public Vector<Oggetto> readFirst(String aCodiceDa, String aFiltro, int aInizio, int aNumero) {
		return readAll(aCodiceDa, aFiltro, aInizio, 1);
	}
}
