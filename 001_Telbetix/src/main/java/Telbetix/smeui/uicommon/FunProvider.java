package Telbetix.smeui.uicommon;

import Telbetix.smeui.uimainmodule.UIFunInputStructure;
import Telbetix.smeui.uiutilities.UIFunctionDecoder;

/**
 * Funzioni standard di Looc.Up; i segnaposto [1].. del testo sono sostituiti dai valori passati.
 */
public class FunProvider {

	public static enum FUN {
		/** Ricerca di un alias: la risposta ha l'Oggetto con la funzione (Exec) dell'alias */
		ALIAS_SEARCH("F(TRE;LOSER_05;LIS.ALS) 1(;;[1])");

		private final String iFun;

		FUN(String aFun) {
			iFun = aFun;
		}
	}

	private static FunProvider iInstance = null;

	public static synchronized FunProvider getInstance() {
		if (iInstance == null)
			iInstance = new FunProvider();
		return iInstance;
	}

	public UIFunInputStructure getFun(FUN aFun, String... aValori) {
		return new UIFunctionDecoder(aFun.iFun, aValori).getFunInput();
	}
}
