/*
 * Marker event that FunctionToGuiEventDecoder builds for component FBK; all of its data lives in
 * the base event.
 */
package Telbetix.smeui.uimainmodule.events;

import org.dom4j.Document;

import Telbetix.smeui.uimainmodule.UIFunInputStructure;

/**
 * Feedback: l'XML della funzione diventa il risultato dell'evento.
 */
public class FeedbackEvent extends GenericGuiEvent {

	private static final long serialVersionUID = 1L;

	public FeedbackEvent(Object aSource, UIFunInputStructure aFunInput, boolean aPopupRequested, Document aStaticXML) {
		super(aSource, aFunInput, aPopupRequested, aStaticXML);
	}

	@Override
	public String getEventType() {
		// Type code that toString prints at the start.
		return "FEEDBACK_EVENT";
	}
}
