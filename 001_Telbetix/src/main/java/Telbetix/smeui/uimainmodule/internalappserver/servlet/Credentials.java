package Telbetix.smeui.uimainmodule.internalappserver.servlet;

/**
 * Credenziali lette da un header di autenticazione Basic.
 */
public class Credentials
{
	private final String iLogin;
	private final String iPassword;

	public Credentials(String aLogin, String aPassword)
	{
		iLogin = aLogin;
		iPassword = aPassword;
	}
}
