package Telbetix.smec_s.businnesObj.inzjac;

import Telbetix.smec_s.net.AbstractConnectionObject;
import Telbetix.smec_s.net.AbstractNetServer;
import Telbetix.smec_s.net.NetBaseObject;
import Telbetix.smec_s.utility.LogManager;

/**
 * Inizializzazione del lavoro sul server dopo la connessione (messaggio JA INZJAC): imposta il
 * CCSID del lavoro. Con -1 il server usa il proprio e lo restituisce in D1; la connessione
 * conserva il CCSID effettivo.
 */
public class InzjacManager extends NetBaseObject {

	private String iConnectionKey;

	public InzjacManager(String aConnectionKey) {
		iConnectionKey = aConnectionKey;
		setTipoMessaggio("JA");
		setMessaggio("INZJAC");
		setFunzione("CCS");
	}

	public void initCCSID(int aCcsid) {
		setDati("" + aCcsid);
		execute(iConnectionKey);
		if ("".equals(getRicevutaRitorno())) {
			AbstractConnectionObject vConn = AbstractNetServer.getInstance().getConnectionObject(iConnectionKey);
			if (vConn != null && getResponseD1().trim().matches("[0-9]+"))
				vConn.setCcsid(getResponseD1().trim());
		} else {
			LogManager.error("Inizializzazione del lavoro fallita: " + getResponseD2());
		}
	}
}
