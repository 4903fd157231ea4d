package Telbetix.smec_s.net;

/**
 * Connessione al server non riuscita. Il flag indica che il server ha rifiutato l'utente
 * (utente o password non validi) e non un errore di comunicazione.
 */
public class NetServerConnectionFailedException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private boolean iConnectionRefusedByUser = false;

	public NetServerConnectionFailedException(String aMessage) {
		super(aMessage);
	}

	public void setConnctionRefusedByUser(boolean aRefused) {
		iConnectionRefusedByUser = aRefused;
	}
}
