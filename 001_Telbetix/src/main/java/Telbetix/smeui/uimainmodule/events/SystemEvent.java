/*
 * Marker event that FunctionToGuiEventDecoder builds for component SYS; the base event carries all
 * of its data.
 */
package Telbetix.smeui.uimainmodule.events;

import org.dom4j.Document;

import Telbetix.smeui.uimainmodule.UIFunInputStructure;

/**
 * Navigatore di sistema (UINavigatorSystemModule).
 */
public class SystemEvent extends GenericGuiEvent {

	private static final long serialVersionUID = 1L;

	public SystemEvent(Object aSource, UIFunInputStructure aFunInput, boolean aPopupRequested, Document aStaticXML) {
		super(aSource, aFunInput, aPopupRequested, aStaticXML);
	}

	@Override
	public String getEventType() {
		// toString prints this code first.
		return "SYSTEM_EVENT";
	}
}
