package Telbetix.smeui.uimainmodule.events;

/**
 * Chi produce eventi grafici e li passa ai propri ascoltatori.
 */
public interface GuiEventNotifier {

	void addGuiListener(GuiEventListener aListener);

	void removeGuiListeners();

	void notifyToAllGuiListener(GenericGuiEvent aEvt);

	void notifyFunctionPreviewText(String aText);
}
