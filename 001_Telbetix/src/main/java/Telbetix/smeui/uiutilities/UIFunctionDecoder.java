package Telbetix.smeui.uiutilities;

import Telbetix.smec_s.utility.StringUtility;
import Telbetix.smeui.uimainmodule.UIFunInputStructure;

/**
 * Decodifica il testo di una funzione in UIFunInputStructure. I valori passati a parte
 * sostituiscono i segnaposto [1]..[n] del testo ([1] = primo valore).
 */
public class UIFunctionDecoder {

	public static final int MAX_INPUT_VALUE = 10;

	private String iFunction;

	public UIFunctionDecoder(String aFunction) {
		this(aFunction, null);
	}

	public UIFunctionDecoder(String aFunction, String[] aValori) {
		iFunction = resolveValues(aFunction, aValori);
	}

	public UIFunInputStructure getFunInput() {
		return UIFunInputStructure.getFunInputStructure(iFunction);
	}

	public static UIFunInputStructure getFunInputStructure(String aFunction) {
		return new UIFunctionDecoder(aFunction).getFunInput();
	}

	/** Il testo e' una funzione se contiene F(componente;servizio;metodo) */
	public static boolean isValidSyntaxFormat(String aFunction) {
		return aFunction != null && aFunction.matches("(?s)\\s*F\\([^;()]*;[^;()]*;[^()]*\\).*");
	}

	/** Testo del suggerimento di una voce di menu: oggetto e funzione che esegue */
	public static String getTooltipText(String aTipo, String aParametro, String aCodice, String aExec, String[] aValori) {
		return "<html>" + StringUtility.escapeHTML(aTipo + ";" + aParametro + ";" + aCodice) + "<br>"
				+ StringUtility.escapeHTML(resolveValues(aExec, aValori)) + "</html>";
	}

	private static String resolveValues(String aFunction, String[] aValori) {
		String vResult = aFunction;
		if (vResult != null && aValori != null) {
			for (int i = 0; i < aValori.length; i++) {
				if (aValori[i] != null)
					vResult = StringUtility.replace(vResult, "[" + (i + 1) + "]", aValori[i]);
			}
		}
		return vResult;
	}
}
