/*
 * Turns a wildcard pattern into a case-insensitive regex once, then accepts a file name only if
 * the whole name matches; the directory is ignored.
 */
package Telbetix.smec_s.utility;

import java.io.File;
import java.io.FilenameFilter;
import java.util.regex.Pattern;

/**
 * Filtro sui nomi di file con i caratteri jolly '*' e '?' (senza distinzione maiuscole).
 */
public class PatternFilenameFilter implements FilenameFilter {

	private Pattern iPattern;

	public PatternFilenameFilter(String aPattern) {
		StringBuilder vRegex = new StringBuilder();
		// Every character except '*' and '?' is quoted, so "a.b*" matches a literal "a.b" followed
		// by anything.
		for (char c : aPattern.toCharArray()) {
			if (c == '*')
				vRegex.append(".*");
			else if (c == '?')
				vRegex.append('.');
			else
				vRegex.append(Pattern.quote(String.valueOf(c)));
		}
		iPattern = Pattern.compile(vRegex.toString(), Pattern.CASE_INSENSITIVE);
	}

	public boolean accept(File aDir, String aName) {
		return iPattern.matcher(aName).matches();
	}
}
