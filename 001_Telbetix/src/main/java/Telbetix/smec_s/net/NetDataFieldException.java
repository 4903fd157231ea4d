package Telbetix.smec_s.net;

/**
 * Valore non valido per un campo dati o campo inesistente.
 */
public class NetDataFieldException extends Exception {

	private static final long serialVersionUID = 1L;

	public NetDataFieldException(String aMessage) {
		super(aMessage);
	}
}
