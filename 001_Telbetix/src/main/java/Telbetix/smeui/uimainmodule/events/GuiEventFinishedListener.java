package Telbetix.smeui.uimainmodule.events;

/**
 * Chi attende la fine di un evento e il suo risultato.
 */
public interface GuiEventFinishedListener {

	void onFinishedGuiEvent(GenericGuiEvent aFinishedEvent, String aResult);
}
