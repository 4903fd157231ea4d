package Telbetix.smec_s.net;

/**
 * Errore di comunicazione con il server (code dati, chiamate a programma).
 */
public class NetCommunicationException extends Exception {

	private static final long serialVersionUID = 1L;

	public NetCommunicationException(Throwable aCause) {
		super(aCause);
	}
}
