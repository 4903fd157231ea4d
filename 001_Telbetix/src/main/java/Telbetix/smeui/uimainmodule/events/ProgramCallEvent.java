package Telbetix.smeui.uimainmodule.events;

import java.util.ArrayList;

import org.dom4j.Document;

import Telbetix.smeui.uimainmodule.MainGuiFrame;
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

	/**
	 * La sorgente, se attende la risposta; altrimenti il frame che esegue l'evento (l'ultimo
	 * frame registrato per la fine dell'evento).
	 */
	public UIProgramCallListener getProgramCallRequester() {
		if (iRequester != null) {
			return iRequester;
		}
		ArrayList vListeners = getGuiEventFinishedListenerList();
		for (int i = vListeners.size() - 1; i >= 0; i--) {
			if (vListeners.get(i) instanceof MainGuiFrame) {
				return (MainGuiFrame) vListeners.get(i);
			}
		}
		return null;
	}

	public boolean isShowFatherOnUndo() {
		return true;
	}

	@Override
	public String getEventType() {
		return "PROGRAM_CALL_EVENT";
	}
}
