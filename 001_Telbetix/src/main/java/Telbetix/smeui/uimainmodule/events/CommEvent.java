/*
 * Identifies a communication GUI event. The constructor passes everything to GenericGuiEvent
 * unchanged, and getEventType always answers with the fixed string "COMM_EVENT".
 */
package Telbetix.smeui.uimainmodule.events;

import org.dom4j.Document;

import Telbetix.smeui.uimainmodule.UIFunInputStructure;

/**
 * Comunicazione: la funzione richiesta viene solo notificata come messaggio.
 */
public class CommEvent extends GenericGuiEvent {

	private static final long serialVersionUID = 1L;

	public CommEvent(Object aSource, UIFunInputStructure aFunInput, boolean aPopupRequested, Document aStaticXML) {
		super(aSource, aFunInput, aPopupRequested, aStaticXML);
	}

	@Override
	public String getEventType() {
		return "COMM_EVENT";
	}
}
