package Telbetix.smeui.uiobjectfield;

/**
 * Listener of the text confirmed in an object field.
 */
public interface TestoListener {
	void notifyTesto(FieldEvent aEvt);
}
