/*
 * Tags a GUI event as a document request. It forwards all arguments to GenericGuiEvent and adds
 * only the fixed type "DOC_EVENT".
 */
package Telbetix.smeui.uimainmodule.events;

import org.dom4j.Document;

import Telbetix.smeui.uimainmodule.UIFunInputStructure;

/**
 * Documento (UIDocAbstract).
 */
public class DocEvent extends GenericGuiEvent {

	private static final long serialVersionUID = 1L;

	public DocEvent(Object aSource, UIFunInputStructure aFunInput, boolean aPopupRequested, Document aStaticXML) {
		super(aSource, aFunInput, aPopupRequested, aStaticXML);
	}

	@Override
	public String getEventType() {
		return "DOC_EVENT";
	}
}
