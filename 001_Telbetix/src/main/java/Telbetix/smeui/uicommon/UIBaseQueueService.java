package Telbetix.smeui.uicommon;

import Telbetix.smec_s.net.AbstractNetServer;
import Telbetix.smec_s.net.NetCommunicationException;
import Telbetix.smec_s.utility.LogManager;

/**
 * Scrittura e lettura delle code dati di sessione (libreria SMEUPUIDQ) della connessione.
 */
public class UIBaseQueueService {

	public static final String QUEUE_LIB = "SMEUPUIDQ";

	/**
	 * Scrive aText sulla coda (registrandola se serve); un errore di comunicazione e' solo
	 * registrato nel log.
	 */
	public boolean writeOnQueue(String aKey, String aQueueName, String aText) {
		AbstractNetServer.getInstance().createQueue(aKey, QUEUE_LIB, aQueueName, "");
		try {
			return AbstractNetServer.getInstance().writeToQueue(aKey, QUEUE_LIB, aQueueName, aText);
		} catch (NetCommunicationException exc) {
			LogManager.error(LogManager.LOGGER.ERR, "Errore di scrittura sulla coda " + aQueueName, exc);
			return false;
		}
	}

	/**
	 * Legge un elemento dalla coda: aWait in secondi, -1 = attende senza limite. Null se non
	 * arriva nulla o in caso di errore di comunicazione.
	 */
	public String readFromQueue(String aKey, String aQueueName, int aWait) {
		AbstractNetServer.getInstance().createQueue(aKey, QUEUE_LIB, aQueueName, "");
		try {
			return AbstractNetServer.getInstance().readFromQueue(aKey, QUEUE_LIB, aQueueName, aWait);
		} catch (NetCommunicationException exc) {
			LogManager.error(LogManager.LOGGER.ERR, "Errore di lettura dalla coda " + aQueueName, exc);
			return null;
		}
	}

	/**
	 * Byte del testo convertito per il server della connessione (i caratteri, se la conversione
	 * non e' disponibile).
	 */
	public int getConvertedStringSizeAsByte(String aKey, String aString) {
		if (aString == null)
			return 0;
		try {
			byte[] vBytes = AbstractNetServer.getInstance().convertString(aKey, aString);
			return vBytes == null ? aString.length() : vBytes.length;
		} catch (Exception exc) {
			LogManager.error(exc);
			return aString.length();
		}
	}
}
