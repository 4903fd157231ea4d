/*
 * Example plugin showing how the external server interface is wired in. It only logs each
 * lifecycle call through LogManager.logSYSOUT. For each read it returns a null response built by
 * UIXmlUtilities, holding a fixed text and the current session ID.
 */
package Telbetix.smeui.uicommon.uiexternalservices.java;

import Telbetix.smec_s.utility.LogManager;
import Telbetix.smeui.uicommon.uiexternalservices.UILoocupSession;
import Telbetix.smeui.uimainmodule.MainGuiFrame;
import Telbetix.smeui.uimainmodule.UIFunInputStructure;
import Telbetix.smeui.uiutilities.UIXmlUtilities;

/**
 * La classe non fa del lavoro aggiunto ma è solo un esempio per montare l'infrastruttura.
 * 
 */

public class TestJavaExternalService implements UIJavaExternalServerInterface {

	@Override
	public boolean initialize(UILoocupSession aLoocupSession, UIJavaExternalServer aJavaServer) {
		LogManager.logSYSOUT("Modulo esterno di test: ricevuta richiesta di inizializzazione");
		return true;
	}

	@Override
	public String readServiceXml(UIFunInputStructure aFunInput) {
		
		LogManager.logSYSOUT("Modulo esterno di test: ricevuta richiesta di lettura.\n " + aFunInput.toString());
		
		// The request itself is passed to buildNullResponse so the reply matches the call that was
		// received.
		return UIXmlUtilities.buildNullResponse("Test plugin response", "Looc.Up instance : " + MainGuiFrame.getSessionID(), aFunInput);
	}

	@Override
	public void destroy() {
		LogManager.logSYSOUT("Modulo esterno di test: ricevuta richiesta di chiusura");
	}

}
