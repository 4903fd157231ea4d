/*
 * Marker event that FunctionToGuiEventDecoder builds for component EDT; it adds no state to the
 * base event.
 */
package Telbetix.smeui.uimainmodule.events;

import org.dom4j.Document;

import Telbetix.smeui.uimainmodule.UIFunInputStructure;

/**
 * Editor di documento (UIDocEditor).
 */
public class EditEvent extends GenericGuiEvent {

	private static final long serialVersionUID = 1L;

	public EditEvent(Object aSource, UIFunInputStructure aFunInput, boolean aPopupRequested, Document aStaticXML) {
		super(aSource, aFunInput, aPopupRequested, aStaticXML);
	}

	@Override
	public String getEventType() {
		// toString prints this code first.
		return "EDIT_EVENT";
	}
}
