/*
 * On each click, decodes the entry's Exec with the stored values into a function input. It then
 * turns that into a GUI event for the source and writes the entry's object data and text onto it.
 * Finally the notifier delivers it.
 */
package Telbetix.smeui.uipopupmenu;

import Telbetix.smec_s.utility.LogManager;
import Telbetix.smeui.uimainmodule.UIFunInputStructure;
import Telbetix.smeui.uimainmodule.events.FunctionToGuiEventDecoder;
import Telbetix.smeui.uimainmodule.events.GenericGuiEvent;
import Telbetix.smeui.uimainmodule.events.GuiEventNotifier;
import Telbetix.smeui.uiutilities.UIFunctionDecoder;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Action of a popup menu entry: decodes its Exec with the object's values and notifies the event
 * to the listeners of the notifier (the frame). For program calls ("R...") the source is the
 * requester that gets the program's answer.
 */
public class UIPopupListener implements ActionListener {
	/**
	 * Set to the notifier by default; only the eleven-argument constructor replaces it with the
	 * given source.
	 */
	private Object iSource;
	private GuiEventNotifier iNotifier;
	private String iTipo, iParametro, iCodice, iTesto, iExec;
	private String[] iValori;
	private Window iFather;

	public UIPopupListener(Object aSource, GuiEventNotifier aNotifier, String aTipo, String aParametro, String aCodice, String aTesto, String aIcona, String aExec, String[] aValori, boolean aX, boolean aY) {
		this(aNotifier, aTipo, aParametro, aCodice, aTesto, aIcona, aExec, aValori);
		iSource = aSource;
	}

	public UIPopupListener(GuiEventNotifier aNotifier, String aTipo, String aParametro, String aCodice, String aTesto, String aIcona, String aExec, String[] aValori) {
		iSource = aNotifier;
		iNotifier = aNotifier;
		iTipo = aTipo;
		iParametro = aParametro;
		iCodice = aCodice;
		iTesto = aTesto;
		iExec = aExec;
		iValori = aValori;
		// With no values given, slot 0 holds type and parameter joined (for example "CN" and "COL"
		// give "CNCOL") and slot 1 the cleaned code. All other slots stay null.
		if (iValori == null) {
			iValori = new String[UIFunctionDecoder.MAX_INPUT_VALUE];
			iValori[0] = aTipo + aParametro;
			iValori[1] = UIFunInputStructure.cleanCodiceOggetto(aTipo, aParametro, aCodice);
		}
	}

	public void setFather(Window aFather) {
		iFather = aFather;
	}

	public void actionPerformed(ActionEvent aE) {
		UIFunInputStructure vFun = new UIFunctionDecoder(iExec, iValori).getFunInput();
		GenericGuiEvent vEvt = new FunctionToGuiEventDecoder(iSource).getGuiEvent(vFun);
		// An Exec that yields no event is only logged, and the click does nothing.
		if (vEvt == null) {
			LogManager.log(LogManager.LOGGER.ALL, "Funzione non decodificabile: " + iExec);
			return;
		}
		// These overwrite whatever object data and text the decoder put on the event.
		vEvt.setTipo(iTipo);
		vEvt.setParametro(iParametro);
		vEvt.setCodice(iCodice);
		vEvt.setTesto(iTesto);
		iNotifier.notifyToAllGuiListener(vEvt);
	}
}
