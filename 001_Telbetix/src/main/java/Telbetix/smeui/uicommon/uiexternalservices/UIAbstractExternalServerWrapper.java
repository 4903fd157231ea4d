package Telbetix.smeui.uicommon.uiexternalservices;

import Telbetix.smeui.uimainmodule.UIFunInputStructure;
import Telbetix.smeui.uiutilities.UIXmlUtilities;

/**
 * Collegamento ad un server esterno: inizializzazione, richiesta XML, ping e chiusura.
 */
public abstract class UIAbstractExternalServerWrapper
{
	private UIAbstractExternalServer iServer;

	public UIAbstractExternalServerWrapper(UIAbstractExternalServer aServer)
	{
		iServer = aServer;
	}

	public UIAbstractExternalServer getServer()
	{
		return iServer;
	}

	public abstract boolean initialize();

	public abstract String readExtServiceXml(UIFunInputStructure aFunInput);

	public abstract String ping();

	public abstract void destroy();

	/**
	 * Risposta di prova al ping, senza contattare il server.
	 */
	public String pingTest()
	{
		return "PING " + iServer.getCodice() + " " + System.currentTimeMillis();
	}

	/**
	 * Risposta XML di prova, senza contattare il server.
	 */
	public String readExtServiceXmlTest(UIFunInputStructure aFunInput)
	{
		return UIXmlUtilities.buildNullResponse("Test server " + iServer.getCodice(), aFunInput.toString(), aFunInput);
	}
}
