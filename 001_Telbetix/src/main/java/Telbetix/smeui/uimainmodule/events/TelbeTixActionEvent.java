/*
 * Marker event that FunctionToGuiEventDecoder builds for component EMU, adding nothing to the base
 * event.
 */
package Telbetix.smeui.uimainmodule.events;

import org.dom4j.Document;

import Telbetix.smeui.uimainmodule.UIFunInputStructure;

/**
 * Azione eseguita in una sessione 5250 secondaria.
 */
public class TelbeTixActionEvent extends GenericGuiEvent {

	private static final long serialVersionUID = 1L;

	public TelbeTixActionEvent(Object aSource, UIFunInputStructure aFunInput, boolean aPopupRequested, Document aStaticXML) {
		super(aSource, aFunInput, aPopupRequested, aStaticXML);
	}

	@Override
	public String getEventType() {
		// The code is ACTION_EVENT, which does not follow the class name.
		return "ACTION_EVENT";
	}
}
