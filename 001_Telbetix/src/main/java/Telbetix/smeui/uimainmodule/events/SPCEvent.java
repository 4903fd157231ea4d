/*
 * Marker event that FunctionToGuiEventDecoder builds for component SPC, with all of its data in
 * the base event.
 */
package Telbetix.smeui.uimainmodule.events;

import org.dom4j.Document;

import Telbetix.smeui.uimainmodule.UIFunInputStructure;

/**
 * Controllo statistico di processo (UISPCModule).
 */
public class SPCEvent extends GenericGuiEvent {

	private static final long serialVersionUID = 1L;

	public SPCEvent(Object aSource, UIFunInputStructure aFunInput, boolean aPopupRequested, Document aStaticXML) {
		super(aSource, aFunInput, aPopupRequested, aStaticXML);
	}

	@Override
	public String getEventType() {
		// toString prints this code first.
		return "SPC_EVENT";
	}
}
