package Telbetix.smec_s.utility;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Ricerca e verifica di indirizzi e-mail nel testo.
 */
public class EmailValidator {

	private static final Pattern EMAIL = Pattern.compile("[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}");

	private static final EmailValidator INSTANCE = new EmailValidator();

	public static EmailValidator getInstance() {
		return INSTANCE;
	}

	/** Primo indirizzo contenuto nel testo, o null */
	public String find(String aText) {
		if (aText == null)
			return null;
		Matcher vMatcher = EMAIL.matcher(aText);
		return vMatcher.find() ? vMatcher.group() : null;
	}

	/** Il testo e' (tutto) un indirizzo valido */
	public boolean validate(String aEmail) {
		return aEmail != null && EMAIL.matcher(aEmail).matches();
	}
}
