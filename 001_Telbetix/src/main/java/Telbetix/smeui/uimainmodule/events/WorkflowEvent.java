/*
 * Marker event that FunctionToGuiEventDecoder builds for component WDF; it stores nothing beyond
 * the base event.
 */
package Telbetix.smeui.uimainmodule.events;

import org.dom4j.Document;

import Telbetix.smeui.uimainmodule.UIFunInputStructure;

/**
 * Disegno workflow (UIWorkflowDesignModule).
 */
public class WorkflowEvent extends GenericGuiEvent {

	private static final long serialVersionUID = 1L;

	public WorkflowEvent(Object aSource, UIFunInputStructure aFunInput, boolean aPopupRequested, Document aStaticXML) {
		super(aSource, aFunInput, aPopupRequested, aStaticXML);
	}

	@Override
	public String getEventType() {
		// toString prints this code first.
		return "WORKFLOW_EVENT";
	}
}
