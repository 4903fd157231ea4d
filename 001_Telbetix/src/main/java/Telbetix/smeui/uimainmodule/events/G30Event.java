/*
 * Marker event that FunctionToGuiEventDecoder builds for component G30, with no state of its own.
 */
package Telbetix.smeui.uimainmodule.events;

import org.dom4j.Document;

import Telbetix.smeui.uimainmodule.UIFunInputStructure;

/**
 * Parametri G30 (UIG30Module).
 */
public class G30Event extends GenericGuiEvent {

	private static final long serialVersionUID = 1L;

	public G30Event(Object aSource, UIFunInputStructure aFunInput, boolean aPopupRequested, Document aStaticXML) {
		super(aSource, aFunInput, aPopupRequested, aStaticXML);
	}

	@Override
	public String getEventType() {
		// toString prints this code first.
		return "G30_EVENT";
	}
}
