/*
 * Identifies a GUI event for the base module. It forwards all constructor arguments to
 * GenericGuiEvent and reports the fixed type "COM_EVENT".
 */
package Telbetix.smeui.uimainmodule.events;

import org.dom4j.Document;

import Telbetix.smeui.uimainmodule.UIFunInputStructure;

/**
 * Modulo base del menu iniziale (UIBaseModule).
 */
public class ComEvent extends GenericGuiEvent {

	private static final long serialVersionUID = 1L;

	public ComEvent(Object aSource, UIFunInputStructure aFunInput, boolean aPopupRequested, Document aStaticXML) {
		super(aSource, aFunInput, aPopupRequested, aStaticXML);
	}

	@Override
	public String getEventType() {
		return "COM_EVENT";
	}
}
