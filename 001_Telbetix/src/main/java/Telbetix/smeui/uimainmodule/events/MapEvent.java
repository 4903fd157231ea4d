/*
 * Marker event that FunctionToGuiEventDecoder builds for component MAP, with no state beyond the
 * base event.
 */
package Telbetix.smeui.uimainmodule.events;

import org.dom4j.Document;

import Telbetix.smeui.uimainmodule.UIFunInputStructure;

/**
 * Mappa (UIMapModule).
 */
public class MapEvent extends GenericGuiEvent {

	private static final long serialVersionUID = 1L;

	public MapEvent(Object aSource, UIFunInputStructure aFunInput, boolean aPopupRequested, Document aStaticXML) {
		super(aSource, aFunInput, aPopupRequested, aStaticXML);
	}

	@Override
	public String getEventType() {
		// toString prints this code first.
		return "MAP_EVENT";
	}
}
