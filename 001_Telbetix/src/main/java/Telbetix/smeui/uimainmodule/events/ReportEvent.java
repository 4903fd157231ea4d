/*
 * File-producing event that FunctionToGuiEventDecoder builds for any component starting with REP,
 * such as REPX. That prefix is tested before the switch runs.
 */
package Telbetix.smeui.uimainmodule.events;

import org.dom4j.Document;

import Telbetix.smeui.uimainmodule.UIFunInputStructure;

/**
 * Report (UIReportModule).
 */
public class ReportEvent extends FileProducerEvent {

	private static final long serialVersionUID = 1L;

	public ReportEvent(Object aSource, UIFunInputStructure aFunInput, boolean aPopupRequested, Document aStaticXML) {
		super(aSource, aFunInput, aPopupRequested, aStaticXML);
	}

	@Override
	public String getEventType() {
		// Replaces FileProducerEvent's code.
		return "REPORT_EVENT";
	}
}
