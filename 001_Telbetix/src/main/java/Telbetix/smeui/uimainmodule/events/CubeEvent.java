/*
 * Tags a GUI event as a cube request. It hands all arguments unchanged to GenericGuiEvent and adds
 * only the fixed type "CUBE_EVENT".
 */
package Telbetix.smeui.uimainmodule.events;

import org.dom4j.Document;

import Telbetix.smeui.uimainmodule.UIFunInputStructure;

/**
 * Cubo (UICubeModule).
 */
public class CubeEvent extends GenericGuiEvent {

	private static final long serialVersionUID = 1L;

	public CubeEvent(Object aSource, UIFunInputStructure aFunInput, boolean aPopupRequested, Document aStaticXML) {
		super(aSource, aFunInput, aPopupRequested, aStaticXML);
	}

	@Override
	public String getEventType() {
		return "CUBE_EVENT";
	}
}
