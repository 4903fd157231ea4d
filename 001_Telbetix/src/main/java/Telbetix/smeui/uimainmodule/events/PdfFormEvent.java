/*
 * Event for components FRM and PDF. It inherits the volume flag and the generated-file list from
 * FileProducerEvent and changes only the type code.
 */
package Telbetix.smeui.uimainmodule.events;

import org.dom4j.Document;

import Telbetix.smeui.uimainmodule.UIFunInputStructure;

/**
 * Modulo PDF (UIFormModule, o UIPdfGenerator con parametro SK).
 */
public class PdfFormEvent extends FileProducerEvent {

	private static final long serialVersionUID = 1L;

	public PdfFormEvent(Object aSource, UIFunInputStructure aFunInput, boolean aPopupRequested, Document aStaticXML) {
		super(aSource, aFunInput, aPopupRequested, aStaticXML);
	}

	@Override
	public String getEventType() {
		// Replaces FileProducerEvent's code.
		return "PDF_FORM_EVENT";
	}
}
