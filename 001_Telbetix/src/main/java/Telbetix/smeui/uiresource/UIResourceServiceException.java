package Telbetix.smeui.uiresource;

import Telbetix.smeui.uimainmodule.UIFunInputStructure;

/**
 * Errore del servizio risorse (JA_00_55) relativo ad una fun: il messaggio viene restituito
 * all'utente.
 */
public class UIResourceServiceException extends Exception
{
	private UIFunInputStructure iFun;
	private String iMessage;

	public UIResourceServiceException(UIFunInputStructure aFun)
	{
		iFun = aFun;
	}

	public void setMessage(String aMessage)
	{
		iMessage = aMessage;
	}

	@Override
	public String getMessage()
	{
		return iMessage;
	}

	public UIFunInputStructure getFun()
	{
		return iFun;
	}
}
