/*
 * Static registry of external listeners keyed by code. It is filled from a setup element, stopped
 * as a group, and queried by a two-method service. Every access to the map synchronizes on the map
 * itself, while listener start-up and shutdown run outside the lock.
 */
package Telbetix.smeui.uimainmodule.externallistener;

import Telbetix.smec_s.utility.ExtendedOptionPane;
import Telbetix.smec_s.utility.LogManager;
import Telbetix.smeui.uimainmodule.MainApplication;
import Telbetix.smeui.uimainmodule.MainGuiFrame;
import Telbetix.smeui.uimainmodule.UIFunInputStructure;
import Telbetix.smeui.uimainmodule.externallistener.java.UIJavaExternalListener;
import Telbetix.smeui.uimainmodule.uiexternalevents.EvtManager;
import Telbetix.smeui.uiutilities.UIXmlUtilities;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Element;

/**
 * Listener esterni dichiarati nel setup (BAS/Listeners, un elemento Listener per ciascuno, vedi
 * UIJavaExternalListener) e servizio JA_00_16 che li gestisce:
 * SET.DIS 1(;;codice) disabilita un listener, LAT.SAV salva gli eventi a gestione posticipata.
 */
public class UIExternalListenersManager {

	/**
	 * LinkedHashMap keeps insertion order, so destroyAllListener stops listeners in the order they
	 * were added.
	 */
	private static final Map<String, UIJavaExternalListener> LISTENERS = new LinkedHashMap<String, UIJavaExternalListener>();
	/**
	 * Static, so one call silences the dialogs for every later failure; logging still happens.
	 */
	private static boolean iDisableErrorMessage = false;

	/** Crea e avvia i listener dell'elemento Listeners */
	public static void setListenerList(Element aListenersEl) {
		for (Object vObj : aListenersEl.elements("Listener")) {
			UIJavaExternalListener vListener = new UIJavaExternalListener((Element) vObj);
			synchronized (LISTENERS) {
				// Registered before initialize, so a listener that fails to start stays in the
				// map.
				LISTENERS.put(vListener.getCodice(), vListener);
			}
			if (vListener.initialize())
				LogManager.logSYSOUT("Avviato listener " + vListener.getCodice());
			else
				showError("Listener " + vListener.getCodice() + " non avviato");
		}
	}

	/** Ferma tutti i listener; aRemove: li toglie anche dalla lista */
	public static void destroyAllListener(boolean aRemove) {
		List<UIJavaExternalListener> vListeners;
		synchronized (LISTENERS) {
			// The snapshot lets destroy run outside the lock and survives the clear below.
			vListeners = new ArrayList<UIJavaExternalListener>(LISTENERS.values());
			if (aRemove)
				LISTENERS.clear();
		}
		for (UIJavaExternalListener vListener : vListeners) {
			try {
				vListener.destroy();
			} catch (Exception exc) {
				LogManager.error(exc);
				showError("Errore nella chiusura del listener " + vListener.getCodice() + ": " + exc.getMessage());
			}
		}
	}

	/** Servizio JA_00_16 */
	public static String exec(MainGuiFrame aFrame, UIFunInputStructure aFunInput) {
		String vMetodo = aFunInput.getMetodo();
		if ("SET.DIS".equalsIgnoreCase(vMetodo)) {
			UIJavaExternalListener vListener;
			synchronized (LISTENERS) {
				// Exact, case-sensitive lookup on the code in object 1.
				vListener = LISTENERS.get(aFunInput.getCodiceOggetto1());
			}
			if (vListener == null)
				return UIXmlUtilities.buildNullResponse("Listener " + aFunInput.getCodiceOggetto1() + " non trovato", "", aFunInput);
			vListener.setEnabled(false);
			return UIXmlUtilities.buildNullResponse("Listener " + vListener.getCodice() + " disabilitato", "", aFunInput);
		}
		if ("LAT.SAV".equalsIgnoreCase(vMetodo)) {
			EvtManager.savePendingEvent();
			return UIXmlUtilities.buildNullResponse("Eventi posticipati salvati", "", aFunInput);
		}
		// Methods match ignoring case; any other method, including null, gets a "not handled"
		// response.
		return UIXmlUtilities.buildNullResponse("Metodo " + vMetodo + " non gestito", "", aFunInput);
	}

	public static void setDisableErrorMessage(boolean aDisable) {
		iDisableErrorMessage = aDisable;
	}

	private static void showError(String aMsg) {
		LogManager.logSYSOUT(aMsg);
		// A dialog needs both switches off.
		if (!iDisableErrorMessage && !MainApplication.isMessagesDisabled())
			ExtendedOptionPane.showErrorDialog(MainGuiFrame.getFramePrincipale(), "Listener esterni", aMsg);
	}
}
