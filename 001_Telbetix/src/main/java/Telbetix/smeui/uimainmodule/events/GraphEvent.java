/*
 * Marker event that FunctionToGuiEventDecoder builds for components GRA and GRP; it keeps no state
 * of its own.
 */
package Telbetix.smeui.uimainmodule.events;

import org.dom4j.Document;

import Telbetix.smeui.uimainmodule.UIFunInputStructure;

/**
 * Grafo (UIGraphModule).
 */
public class GraphEvent extends GenericGuiEvent {

	private static final long serialVersionUID = 1L;

	public GraphEvent(Object aSource, UIFunInputStructure aFunInput, boolean aPopupRequested, Document aStaticXML) {
		super(aSource, aFunInput, aPopupRequested, aStaticXML);
	}

	@Override
	public String getEventType() {
		// toString prints this code first.
		return "GRAPH_EVENT";
	}
}
