package Telbetix.smeui.uicommon.uiexternalservices;

import Telbetix.smeui.uimainmodule.MainGuiFrame;

/**
 * Dati della sessione Loocup passati ai plugin esterni (server e listener): finestra principale,
 * sistema, utente e ambiente correnti, aggiornati ad ogni nuova sessione.
 */
public class UILoocupSession
{
	public static MainGuiFrame MAINFRAME;
	public static String SYSTEM;
	public static String USER;
	public static String ENV;

	public UILoocupSession()
	{
		MAINFRAME = MainGuiFrame.getFramePrincipale();
		SYSTEM = MainGuiFrame.getSystem();
		USER = MainGuiFrame.getUser();
		ENV = MainGuiFrame.getCodiceAmbienteStatic();
	}
}
