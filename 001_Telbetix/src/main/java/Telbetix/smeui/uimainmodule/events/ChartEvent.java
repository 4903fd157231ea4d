/*
 * Tags a GUI event as a chart request. It hands all arguments unchanged to GenericGuiEvent and
 * adds only the fixed type "CHART_EVENT".
 */
package Telbetix.smeui.uimainmodule.events;

import org.dom4j.Document;

import Telbetix.smeui.uimainmodule.UIFunInputStructure;

/**
 * Grafico (UIChartModule).
 */
public class ChartEvent extends GenericGuiEvent {

	private static final long serialVersionUID = 1L;

	public ChartEvent(Object aSource, UIFunInputStructure aFunInput, boolean aPopupRequested, Document aStaticXML) {
		super(aSource, aFunInput, aPopupRequested, aStaticXML);
	}

	@Override
	public String getEventType() {
		return "CHART_EVENT";
	}
}
