/*
 * Marker event that FunctionToGuiEventDecoder builds for component EDV. The constructor only
 * forwards the function, the popup flag and the static XML to the base event.
 */
package Telbetix.smeui.uimainmodule.events;

import org.dom4j.Document;

import Telbetix.smeui.uimainmodule.UIFunInputStructure;

/**
 * Vista HTML di un documento, inviata al modulo esterno (UIHtmlDocGenerator).
 */
public class EditViewEvent extends GenericGuiEvent {

	private static final long serialVersionUID = 1L;

	public EditViewEvent(Object aSource, UIFunInputStructure aFunInput, boolean aPopupRequested, Document aStaticXML) {
		super(aSource, aFunInput, aPopupRequested, aStaticXML);
	}

	@Override
	public String getEventType() {
		// toString prints this code first.
		return "EDIT_VIEW_EVENT";
	}
}
