/*
 * Marks a GUI event as a close request. The constructor forwards every argument to
 * GenericGuiEvent, and getEventType always returns the constant "CLOSE_EVENT".
 */
package Telbetix.smeui.uimainmodule.events;

import org.dom4j.Document;

import Telbetix.smeui.uimainmodule.UIFunInputStructure;

/**
 * Chiusura: la funzione viene scritta sulla coda XML della sessione.
 */
public class CloseEvent extends GenericGuiEvent {

	private static final long serialVersionUID = 1L;

	public CloseEvent(Object aSource, UIFunInputStructure aFunInput, boolean aPopupRequested, Document aStaticXML) {
		super(aSource, aFunInput, aPopupRequested, aStaticXML);
	}

	@Override
	public String getEventType() {
		return "CLOSE_EVENT";
	}
}
