/*
 * Marker event that FunctionToGuiEventDecoder builds for component TLN, with no state of its own.
 */
package Telbetix.smeui.uimainmodule.events;

import org.dom4j.Document;

import Telbetix.smeui.uimainmodule.UIFunInputStructure;

/**
 * Emulatore 5250 (UITelnet5250Module).
 */
public class Telnet5250Event extends GenericGuiEvent {

	private static final long serialVersionUID = 1L;

	public Telnet5250Event(Object aSource, UIFunInputStructure aFunInput, boolean aPopupRequested, Document aStaticXML) {
		super(aSource, aFunInput, aPopupRequested, aStaticXML);
	}

	@Override
	public String getEventType() {
		// toString prints this code first.
		return "TELNET5250_EVENT";
	}
}
