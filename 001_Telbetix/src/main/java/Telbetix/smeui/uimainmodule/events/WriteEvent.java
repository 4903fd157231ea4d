/*
 * Marker event that FunctionToGuiEventDecoder builds for component WRI; it adds no state to the
 * base event.
 */
package Telbetix.smeui.uimainmodule.events;

import org.dom4j.Document;

import Telbetix.smeui.uimainmodule.UIFunInputStructure;

/**
 * Scrittura della funzione sulla coda XML della sessione.
 */
public class WriteEvent extends GenericGuiEvent {

	private static final long serialVersionUID = 1L;

	public WriteEvent(Object aSource, UIFunInputStructure aFunInput, boolean aPopupRequested, Document aStaticXML) {
		super(aSource, aFunInput, aPopupRequested, aStaticXML);
	}

	@Override
	public String getEventType() {
		// Type code that toString prints first.
		return "WRITE_EVENT";
	}
}
