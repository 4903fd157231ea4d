package Telbetix.smeui.uimainmodule.internalappserver.servlet;

/**
 * Errore di autenticazione con il codice http da restituire al client.
 */
public class AuthServletException extends Exception
{
	private int iHttpErrorCode;

	public AuthServletException(int aHttpErrorCode, String aMessage)
	{
		super(aMessage);
		iHttpErrorCode = aHttpErrorCode;
	}

	public int getHttpErrorCode()
	{
		return iHttpErrorCode;
	}
}
