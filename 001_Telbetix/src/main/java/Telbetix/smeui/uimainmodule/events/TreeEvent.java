/*
 * Event for components TRE, TRA and TRG whose subtype is read from the function input on every
 * call.
 */
package Telbetix.smeui.uimainmodule.events;

import org.dom4j.Document;

import Telbetix.smeui.uimainmodule.UIFunInputStructure;

/**
 * Albero (UITreeModule). Il sottotipo e' il componente della funzione (TRE, TRA, TRG).
 */
public class TreeEvent extends GenericGuiEvent {

	private static final long serialVersionUID = 1L;

	public TreeEvent(Object aSource, UIFunInputStructure aFunInput, boolean aPopupRequested, Document aStaticXML) {
		super(aSource, aFunInput, aPopupRequested, aStaticXML);
	}

	public String getSubType() {
		// Returns the component as stored, neither trimmed nor upper-cased. Falls back to TRE only
		// when there is no function input.
		return getFunInputStructure() != null ? getFunInputStructure().getProgramma() : "TRE";
	}

	@Override
	public String getEventType() {
		return "TREE_EVENT";
	}
}
