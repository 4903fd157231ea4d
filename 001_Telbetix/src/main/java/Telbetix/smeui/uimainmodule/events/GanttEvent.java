/*
 * Marker event that FunctionToGuiEventDecoder builds for both GNT and GND, so the component can be
 * told apart only from the function input.
 */
package Telbetix.smeui.uimainmodule.events;

import org.dom4j.Document;

import Telbetix.smeui.uimainmodule.UIFunInputStructure;

/**
 * Gantt e pianificazione (UISchedulerModule, UIGanttNew, UITreeTableModule).
 */
public class GanttEvent extends GenericGuiEvent {

	private static final long serialVersionUID = 1L;

	public GanttEvent(Object aSource, UIFunInputStructure aFunInput, boolean aPopupRequested, Document aStaticXML) {
		super(aSource, aFunInput, aPopupRequested, aStaticXML);
	}

	@Override
	public String getEventType() {
		// The same code serves both components.
		return "GANTT_EVENT";
	}
}
