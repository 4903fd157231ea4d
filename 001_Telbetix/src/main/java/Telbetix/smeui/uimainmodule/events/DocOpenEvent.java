/*
 * Marks a GUI event that opens a document or file. The constructor forwards every argument to
 * GenericGuiEvent, and getEventType always returns "DOC_OPEN_EVENT".
 */
package Telbetix.smeui.uimainmodule.events;

import org.dom4j.Document;

import Telbetix.smeui.uimainmodule.UIFunInputStructure;

/**
 * Apertura di un documento/file con il programma del sistema (UIDocOpener).
 */
public class DocOpenEvent extends GenericGuiEvent {

	private static final long serialVersionUID = 1L;

	public DocOpenEvent(Object aSource, UIFunInputStructure aFunInput, boolean aPopupRequested, Document aStaticXML) {
		super(aSource, aFunInput, aPopupRequested, aStaticXML);
	}

	@Override
	public String getEventType() {
		return "DOC_OPEN_EVENT";
	}
}
