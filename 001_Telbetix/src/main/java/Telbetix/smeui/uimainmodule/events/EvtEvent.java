/*
 * Marker event that FunctionToGuiEventDecoder builds for component EVT; it carries only the base
 * event's state.
 */
package Telbetix.smeui.uimainmodule.events;

import org.dom4j.Document;

import Telbetix.smeui.uimainmodule.UIFunInputStructure;

/**
 * Evento applicativo gestito da EvtManager.
 */
public class EvtEvent extends GenericGuiEvent {

	private static final long serialVersionUID = 1L;

	public EvtEvent(Object aSource, UIFunInputStructure aFunInput, boolean aPopupRequested, Document aStaticXML) {
		super(aSource, aFunInput, aPopupRequested, aStaticXML);
	}

	@Override
	public String getEventType() {
		// toString prints this code first.
		return "EVT_EVENT";
	}
}
