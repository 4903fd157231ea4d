package Telbetix.smec_s.utility;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Conversioni tra date/ore Java e i codici degli oggetti data (D8) e ora (I1).
 */
public class TelbetixFormatUtility {

	/** Formato della data per il parametro dell'oggetto D8 (default *YYMD) */
	private static String getDatePattern(String aParametro) {
		if ("*YMD".equalsIgnoreCase(aParametro))
			return "yyMMdd";
		if ("*DMYY".equalsIgnoreCase(aParametro))
			return "ddMMyyyy";
		if ("*DMY".equalsIgnoreCase(aParametro))
			return "ddMMyy";
		return "yyyyMMdd";
	}

	/** Formato dell'ora per il parametro dell'oggetto I1: 3 = hhmm, 4 = hhmmss, altrimenti hhmmss */
	private static String getHourPattern(String aParametro) {
		return "3".equals(aParametro) ? "HHmm" : "HHmmss";
	}

	public static String dateToCode(Calendar aCalendar, String aTipo, String aParametro) {
		return new SimpleDateFormat(getDatePattern(aParametro)).format(aCalendar.getTime());
	}

	/** Data dal codice, o null se il codice non e' una data valida */
	public static Date codeToDate(String aTipo, String aParametro, String aCode) {
		SimpleDateFormat vFormat = new SimpleDateFormat(getDatePattern(aParametro));
		vFormat.setLenient(false);
		try {
			return aCode == null ? null : vFormat.parse(aCode.trim());
		} catch (ParseException e) {
			return null;
		}
	}

	/** Ora (del 1/1/1970) dal codice, o null se non valida */
	public static Date hourCodeToDate(String aTipo, String aParametro, String aCode) {
		String vPattern = getHourPattern(aParametro);
		SimpleDateFormat vFormat = new SimpleDateFormat(vPattern);
		vFormat.setLenient(false);
		try {
			return aCode == null ? null : vFormat.parse(StringUtility.toSizedString(aCode.trim(), vPattern.length(), false, '0'));
		} catch (ParseException e) {
			return null;
		}
	}
}
