package Telbetix.smeui.uimainmodule.events;

/**
 * Chiusura del modulo in cima alla pila della finestra; la risposta (se c'e') va a chi attendeva
 * la fine dell'evento del modulo chiuso.
 */
public class UndoEvent extends GenericGuiEvent {

	private static final long serialVersionUID = 1L;

	private boolean iShowFather = true;
	private String iResponse = null;

	public UndoEvent(Object aSource) {
		super(aSource);
	}

	public boolean isShowFather() {
		return iShowFather;
	}

	public void setShowFather(boolean aShowFather) {
		iShowFather = aShowFather;
	}

	public boolean isRefreshRequested() {
		return false;
	}

	public String getResponse() {
		return iResponse;
	}

	public void setResponse(String aResponse) {
		iResponse = aResponse;
	}

	@Override
	public String getEventType() {
		return "UNDO_EVENT";
	}
}
