package Telbetix.smeui.uimainmodule.events;

import org.dom4j.Document;

import Telbetix.smeui.uimainmodule.UIFunInputStructure;
import Telbetix.smeui.uiprogramcall.UIProgramCallListener;

/**
 * Chiamata di un programma nella sessione 5250 (UIProgramCall): la risposta va al richiedente.
 */
public class ProgramCallEvent extends GenericGuiEvent {

	private static final long serialVersionUID = 1L;

	private final UIProgramCallListener iRequester;

	public ProgramCallEvent(Object aSource, UIFunInputStructure aFunInput, boolean aPopupRequested, Document aStaticXML) {
		super(aSource, aFunInput, aPopupRequested, aStaticXML);
		iRequester = aSource instanceof UIProgramCallListener ? (UIProgramCallListener) aSource : null;
	}

	public UIProgramCallListener getProgramCallRequester() {
		return iRequester;
	}

	public boolean isShowFatherOnUndo() {
		return true;
	}

	@Override
	public String getEventType() {
		return "PROGRAM_CALL_EVENT";
	}
}
