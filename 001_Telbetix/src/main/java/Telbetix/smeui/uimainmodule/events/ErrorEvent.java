/*
 * Immutable carrier of a short and a detailed error text. It is built without a function input, so
 * getFunInputStructure returns null.
 */
package Telbetix.smeui.uimainmodule.events;

/**
 * Errore da mostrare all'utente: messaggio e dettaglio (MainGuiFrame lo mostra con UIMessageShower).
 */
public class ErrorEvent extends GenericGuiEvent {

	private static final long serialVersionUID = 1L;

	private final String iErrorMessage;
	private final String iDetailedErrorMessage;

	public ErrorEvent(Object aSource, String aErrorMessage) {
		// The detail defaults to the empty string, not null.
		this(aSource, aErrorMessage, "");
	}

	public ErrorEvent(Object aSource, String aErrorMessage, String aDetailedErrorMessage) {
		// The base constructor turns a null source into an empty string.
		super(aSource);
		iErrorMessage = aErrorMessage;
		iDetailedErrorMessage = aDetailedErrorMessage;
	}

	public String getErrorMessage() {
		return iErrorMessage;
	}

	public String getDetailedErrorMessage() {
		return iDetailedErrorMessage;
	}

	@Override
	public String getEventType() {
		return "ERROR_EVENT";
	}
}
