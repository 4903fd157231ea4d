/*
 * Marker event that FunctionToGuiEventDecoder builds for component FLU; it adds nothing to the
 * base event.
 */
package Telbetix.smeui.uimainmodule.events;

import org.dom4j.Document;

import Telbetix.smeui.uimainmodule.UIFunInputStructure;

/**
 * Flusso di funzioni (UIFlowManager).
 */
public class FlowEvent extends GenericGuiEvent {

	private static final long serialVersionUID = 1L;

	public FlowEvent(Object aSource, UIFunInputStructure aFunInput, boolean aPopupRequested, Document aStaticXML) {
		super(aSource, aFunInput, aPopupRequested, aStaticXML);
	}

	@Override
	public String getEventType() {
		// toString prints this code first.
		return "FLOW_EVENT";
	}
}
