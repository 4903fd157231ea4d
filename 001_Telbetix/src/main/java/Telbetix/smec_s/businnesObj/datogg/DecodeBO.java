package Telbetix.smec_s.businnesObj.datogg;

import Telbetix.smec_s.net.NetBaseObject;
import Telbetix.smec_s.net.NetDataFieldException;

/**
 * Verifica e decodifica di un oggetto sul server (messaggi JA DATOGG / DATAMB): ricevuta di
 * ritorno, decodifica in D1, testo dell'errore o valore (es. numero di ambienti) in D2.
 */
public class DecodeBO extends NetBaseObject {

	/** Decodifica dell'oggetto; errore se il server non ha risposto */
	public String getDecode() throws NetDataFieldException {
		if (!"".equals(getRicevutaRitorno()))
			throw new NetDataFieldException("Decodifica non disponibile: " + getResponseD2());
		return getResponseD1();
	}
}
