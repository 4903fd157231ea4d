/*
 * Marker event that FunctionToGuiEventDecoder builds for component INT; it adds no fields to the
 * base event.
 */
package Telbetix.smeui.uimainmodule.events;

import org.dom4j.Document;

import Telbetix.smeui.uimainmodule.UIFunInputStructure;

/**
 * Servizio interno: l'XML letto diventa il risultato dell'evento.
 */
public class InternalEvent extends GenericGuiEvent {

	private static final long serialVersionUID = 1L;

	public InternalEvent(Object aSource, UIFunInputStructure aFunInput, boolean aPopupRequested, Document aStaticXML) {
		super(aSource, aFunInput, aPopupRequested, aStaticXML);
	}

	@Override
	public String getEventType() {
		// Type code that toString prints first.
		return "INTERNAL_EVENT";
	}
}
