/*
 * Marker event that FunctionToGuiEventDecoder builds for component SND; it holds no state of its
 * own.
 */
package Telbetix.smeui.uimainmodule.events;

import org.dom4j.Document;

import Telbetix.smeui.uimainmodule.UIFunInputStructure;

/**
 * Invio (UISendModule).
 */
public class SendEvent extends GenericGuiEvent {

	private static final long serialVersionUID = 1L;

	public SendEvent(Object aSource, UIFunInputStructure aFunInput, boolean aPopupRequested, Document aStaticXML) {
		super(aSource, aFunInput, aPopupRequested, aStaticXML);
	}

	@Override
	public String getEventType() {
		// toString prints this code first.
		return "SEND_EVENT";
	}
}
