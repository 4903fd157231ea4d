package Telbetix.smec_s.net;

/**
 * Riceve gli errori del ping delle code (es. connessione persa).
 */
public interface PingExceptionListener {

	public void managePingException(PingException exc);
}
