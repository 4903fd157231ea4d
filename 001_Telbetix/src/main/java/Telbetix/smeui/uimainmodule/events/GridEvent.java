/*
 * Marker event that FunctionToGuiEventDecoder builds for component EXB; the base event holds all
 * of its data.
 */
package Telbetix.smeui.uimainmodule.events;

import org.dom4j.Document;

import Telbetix.smeui.uimainmodule.UIFunInputStructure;

/**
 * Tabella/matrice (UITabellaTablePanel).
 */
public class GridEvent extends GenericGuiEvent {

	private static final long serialVersionUID = 1L;

	public GridEvent(Object aSource, UIFunInputStructure aFunInput, boolean aPopupRequested, Document aStaticXML) {
		super(aSource, aFunInput, aPopupRequested, aStaticXML);
	}

	@Override
	public String getEventType() {
		// toString prints this code first.
		return "GRID_EVENT";
	}
}
