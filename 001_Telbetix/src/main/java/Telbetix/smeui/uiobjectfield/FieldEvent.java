package Telbetix.smeui.uiobjectfield;

/**
 * Text notified by an object field to its TestoListeners.
 */
public class FieldEvent {
	public String iStringaNotificata;

	public FieldEvent(String aStringaNotificata) {
		iStringaNotificata = aStringaNotificata;
	}
}
