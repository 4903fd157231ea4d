package Telbetix.smec_s.net;

/**
 * Errore durante il ping delle code di sessione: la causa e' l'errore di scrittura.
 */
public class PingException extends Exception {

	private static final long serialVersionUID = 1L;

	public PingException(Throwable aCause) {
		super(aCause);
	}
}
