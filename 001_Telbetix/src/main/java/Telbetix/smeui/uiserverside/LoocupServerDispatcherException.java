package Telbetix.smeui.uiserverside;

/**
 * Errore nell'invio di una richiesta a un server Loocup (LoocupServerDispatcher).
 */
public class LoocupServerDispatcherException extends Exception {

	private static final long serialVersionUID = 1L;

	public LoocupServerDispatcherException(String aMessage) {
		super(aMessage);
	}
}
