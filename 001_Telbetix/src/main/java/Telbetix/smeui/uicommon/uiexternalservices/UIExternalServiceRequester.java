package Telbetix.smeui.uicommon.uiexternalservices;

import Telbetix.smec_s.utility.LogManager;
import Telbetix.smeui.uicommon.uixmlservice.UIXmlProvider;
import Telbetix.smeui.uimainmodule.MainGuiFrame;
import Telbetix.smeui.uimainmodule.UIFunInputStructure;

/**
 * Esegue l'azione di una fun rivolta ad un server esterno (fun con server valorizzato): la
 * richiesta passa al wrapper del server.
 */
public class UIExternalServiceRequester
{
	public static void requestService(MainGuiFrame aFrame, UIFunInputStructure aFunInput)
	{
		String vXml = UIXmlProvider.readXml(aFrame, aFunInput);
		LogManager.debug(LogManager.LOGGER.ALL, "Servizio esterno " + aFunInput + ": " + vXml);
	}
}
