/*
 * Marker event that FunctionToGuiEventDecoder builds for component G53, with no state of its own.
 */
package Telbetix.smeui.uimainmodule.events;

import org.dom4j.Document;

import Telbetix.smeui.uimainmodule.UIFunInputStructure;

/**
 * Modulo G53 (UIG53Module).
 */
public class G53Event extends GenericGuiEvent {

	private static final long serialVersionUID = 1L;

	public G53Event(Object aSource, UIFunInputStructure aFunInput, boolean aPopupRequested, Document aStaticXML) {
		super(aSource, aFunInput, aPopupRequested, aStaticXML);
	}

	@Override
	public String getEventType() {
		// toString prints this code first.
		return "G53_EVENT";
	}
}
