/*
 * Marker event that FunctionToGuiEventDecoder builds for both WEB and WEL, adding no state.
 */
package Telbetix.smeui.uimainmodule.events;

import org.dom4j.Document;

import Telbetix.smeui.uimainmodule.UIFunInputStructure;

/**
 * Pagina web interna (UIInternalWebModule).
 */
public class InternalWebEvent extends GenericGuiEvent {

	private static final long serialVersionUID = 1L;

	public InternalWebEvent(Object aSource, UIFunInputStructure aFunInput, boolean aPopupRequested, Document aStaticXML) {
		super(aSource, aFunInput, aPopupRequested, aStaticXML);
	}

	@Override
	public String getEventType() {
		// One code covers both components, and toString prints it first.
		return "INTERNAL_WEB_EVENT";
	}
}
