package Telbetix.smeui.uimainmodule.events;

/**
 * Chi esegue gli eventi grafici (MainGuiFrame).
 */
public interface GuiEventListener {

	void guiActionRequested(GenericGuiEvent aEvt);

	void notifyFunctionPreviewText(String aText);
}
