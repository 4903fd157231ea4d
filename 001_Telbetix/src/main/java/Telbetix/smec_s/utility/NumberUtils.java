package Telbetix.smec_s.utility;

import java.text.NumberFormat;
import java.text.ParsePosition;

/**
 * Riconoscimento e lettura dei numeri scritti come testo.
 */
public class NumberUtils {

	/** Numero nella forma Java (cifre, segno, punto decimale, esponente) */
	public static boolean isNumber(String aText) {
		if (aText == null || !aText.trim().matches("[-+]?(\\d+\\.?\\d*|\\.\\d+)([eE][-+]?\\d+)?"))
			return false;
		return true;
	}

	/** Numero scritto con i separatori della lingua corrente (es. 1.234,5) */
	public static boolean isValidNumber(String aText) {
		if (aText == null || aText.trim().length() == 0)
			return false;
		ParsePosition vPos = new ParsePosition(0);
		NumberFormat.getInstance().parse(aText.trim(), vPos);
		return vPos.getIndex() == aText.trim().length();
	}

	/** Valore del numero scritto con i separatori della lingua corrente */
	public static double parse(String aText) throws java.text.ParseException {
		return NumberFormat.getInstance().parse(aText.trim()).doubleValue();
	}
}
