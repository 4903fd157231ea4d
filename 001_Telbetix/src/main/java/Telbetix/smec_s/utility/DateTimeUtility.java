package Telbetix.smec_s.utility;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Date e ore come testo.
 */
public class DateTimeUtility {

	private static final String[] DATE_PATTERNS = { "dd/MM/yyyy", "dd-MM-yyyy", "dd.MM.yyyy", "yyyy-MM-dd", "yyyyMMdd" };

	private static String format(String aPattern, Date aDate) {
		return new SimpleDateFormat(aPattern).format(aDate);
	}

	/** gg/mm/aaaa, con l'ora (hh:mm:ss) se aWithTime */
	public static String toString(Date aDate, boolean aWithTime) {
		return format(aWithTime ? "dd/MM/yyyy HH:mm:ss" : "dd/MM/yyyy", aDate);
	}

	public static String toString(long aMillis, boolean aWithTime) {
		return toString(new Date(aMillis), aWithTime);
	}

	/** Data odierna: aaaa<sep>mm<sep>gg se aISO, altrimenti gg<sep>mm<sep>aaaa */
	public static String getDataOdierna(boolean aISO, String aSep) {
		return format(aISO ? "yyyy'" + aSep + "'MM'" + aSep + "'dd" : "dd'" + aSep + "'MM'" + aSep + "'yyyy", new Date());
	}

	public static String getDataOdiernaISO() {
		return getDataOdierna(true, "-");
	}

	public static String getOraAttuale() {
		return getOraAttuale(true);
	}

	/** hh:mm:ss, oppure hh:mm senza secondi */
	public static String getOraAttuale(boolean aWithSeconds) {
		return format(aWithSeconds ? "HH:mm:ss" : "HH:mm", new Date());
	}

	public static String getDataOra(boolean aISO) {
		return getDataOra(aISO, "/");
	}

	public static String getDataOra(boolean aISO, String aSep) {
		return getDataOdierna(aISO, aSep) + " " + getOraAttuale(true);
	}

	/** Testo che e' una data valida in uno dei formati noti */
	public static boolean isValidDate(String aText) {
		if (aText == null)
			return false;
		for (String vPattern : DATE_PATTERNS) {
			if (aText.length() != vPattern.length())
				continue;
			SimpleDateFormat vFormat = new SimpleDateFormat(vPattern);
			vFormat.setLenient(false);
			try {
				vFormat.parse(aText);
				return true;
			} catch (ParseException e) {
				// prova il formato successivo
			}
		}
		return false;
	}
}
