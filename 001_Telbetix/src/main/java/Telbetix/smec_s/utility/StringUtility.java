/*
 * String helpers where null input is an ordinary case: searches and counts on null return -1,
 * false or 0, and transforms return null, "" or an empty array. The random helpers share one
 * Random instance. Several methods build on each other, so changing isEmpty, words, endsWith or
 * toSizedString also changes replace, isValidAsIP and the padding overloads.
 */
package Telbetix.smec_s.utility;

import java.util.ArrayList;
import java.util.Random;

/**
 * Funzioni di servizio sulle stringhe. Tutte accettano null.
 */
public class StringUtility {

	private static final Random RND = new Random();

	public static boolean isEmpty(String aString) {
		return aString == null || aString.length() == 0;
	}

	public static boolean isNotEmpty(String aString) {
		return !isEmpty(aString);
	}

	/** Vuota anche se di soli blank */
	public static boolean isEmptyString(String aString) {
		return aString == null || aString.trim().length() == 0;
	}

	public static boolean isNotEmptyString(String aString) {
		return !isEmptyString(aString);
	}

	/** Sostituisce tutte le occorrenze di aFrom con aTo */
	public static String replace(String aString, String aFrom, String aTo) {
		// Returns the input unchanged when there is nothing to search for or replace with; an
		// empty aFrom is excluded because String.replace would insert aTo between every character.
		if (isEmpty(aString) || isEmpty(aFrom) || aTo == null)
			return aString;
		return aString.replace(aFrom, aTo);
	}

	public static String change(String aString, String aFrom, String aTo) {
		return replace(aString, aFrom, aTo);
	}

	public static String change(String aString, char aFrom, char aTo) {
		return aString == null ? null : aString.replace(aFrom, aTo);
	}

	/** Sostituisce la prima occorrenza di aFrom con aTo */
	public static String replaceOnce(String aString, String aFrom, String aTo) {
		if (isEmpty(aString) || isEmpty(aFrom) || aTo == null)
			return aString;
		int vIdx = aString.indexOf(aFrom);
		if (vIdx < 0)
			return aString;
		// Splices around the first hit only, e.g. ("a-b-c", "-", "+") gives "a+b-c".
		return aString.substring(0, vIdx) + aTo + aString.substring(vIdx + aFrom.length());
	}

	public static int indexOf(String aString, String aSub) {
		return indexOf(aString, aSub, 0);
	}

	public static int indexOf(String aString, String aSub, int aFrom) {
		if (aString == null || aSub == null)
			return -1;
		return aString.indexOf(aSub, aFrom);
	}

	public static int indexOf(String aString, String aSub, boolean aIgnoreCase) {
		if (aString == null || aSub == null)
			return -1;
		return aIgnoreCase ? aString.toUpperCase().indexOf(aSub.toUpperCase()) : aString.indexOf(aSub);
	}

	public static int indexOf(String aString, char aChar) {
		return aString == null ? -1 : aString.indexOf(aChar);
	}

	public static int lastIndexOf(String aString, char aChar) {
		return aString == null ? -1 : aString.lastIndexOf(aChar);
	}

	public static boolean contains(String aString, String aSub) {
		return indexOf(aString, aSub) >= 0;
	}

	public static boolean startsWith(String aString, String aPrefix) {
		return startsWith(aString, aPrefix, false);
	}

	public static boolean startsWith(String aString, String aPrefix, boolean aIgnoreCase) {
		if (aString == null || aPrefix == null)
			return false;
		// regionMatches returns false when the prefix is longer than aString, so no separate
		// length check is needed.
		return aString.regionMatches(aIgnoreCase, 0, aPrefix, 0, aPrefix.length());
	}

	public static boolean endsWith(String aString, String aSuffix, boolean aIgnoreCase) {
		if (aString == null || aSuffix == null)
			return false;
		// For a suffix longer than aString the start offset is negative, which regionMatches
		// treats as no match.
		return aString.regionMatches(aIgnoreCase, aString.length() - aSuffix.length(), aSuffix, 0, aSuffix.length());
	}

	/** substring che non esce dai limiti della stringa */
	public static String substring(String aString, int aBegin, int aEnd) {
		if (aString == null)
			return null;
		// Clamps both ends instead of throwing: ("abc", 1, 10) gives "bc", and ("abc", 5, 10)
		// gives "" because the begin is pulled down to the clamped end of 3.
		int vEnd = Math.min(aEnd, aString.length());
		int vBegin = Math.max(0, Math.min(aBegin, vEnd));
		return aString.substring(vBegin, vEnd);
	}

	public static String rightTrim(String aString) {
		if (aString == null)
			return null;
		int i = aString.length();
		while (i > 0 && Character.isWhitespace(aString.charAt(i - 1)))
			i--;
		return aString.substring(0, i);
	}

	public static String leftTrim(String aString) {
		if (aString == null)
			return null;
		int i = 0;
		while (i < aString.length() && Character.isWhitespace(aString.charAt(i)))
			i++;
		return aString.substring(i);
	}

	/** Toglie i soli blank finali */
	public static String stripTrailingBlanks(String aString) {
		if (aString == null)
			return null;
		int i = aString.length();
		// Unlike rightTrim, only the space character is removed; trailing tabs and newlines stay.
		while (i > 0 && aString.charAt(i - 1) == ' ')
			i--;
		return aString.substring(0, i);
	}

	/** Parole separate dall'intera stringa aSep (vuoti intermedi compresi) */
	public static String[] words(String aString, String aSep) {
		if (aString == null)
			return new String[0];
		ArrayList<String> vList = new ArrayList<String>();
		int vStart = 0;
		int vIdx;
		// The separator test sits in the loop condition, so a null or empty separator skips
		// splitting and returns the whole string as one word.
		while (isNotEmpty(aSep) && (vIdx = aString.indexOf(aSep, vStart)) >= 0) {
			vList.add(aString.substring(vStart, vIdx));
			vStart = vIdx + aSep.length();
		}
		// A final piece is added only if text remains or no separator was found: "a;;b" gives
		// ["a","","b"], "a;b;" gives ["a","b"], and both ";" and "" give [""].
		if (vStart < aString.length() || vList.isEmpty())
			vList.add(aString.substring(vStart));
		return vList.toArray(new String[vList.size()]);
	}

	public static int countMatches(String aString, String aSub) {
		if (isEmpty(aString) || isEmpty(aSub))
			return 0;
		int vCount = 0;
		int vIdx = 0;
		while ((vIdx = aString.indexOf(aSub, vIdx)) >= 0) {
			vCount++;
			// Each search restarts after the whole match, so matches do not overlap: "aaaa" with
			// "aa" counts 2.
			vIdx += aSub.length();
		}
		return vCount;
	}

	/**
	 * Porta aString alla lunghezza aLen: tronca oppure riempie di blank,
	 * a destra se aLeftAlign, altrimenti a sinistra.
	 */
	public static String toSizedString(String aString, int aLen, boolean aLeftAlign) {
		return toSizedString(aString, aLen, aLeftAlign, ' ');
	}

	public static String toSizedString(String aString, int aLen, boolean aLeftAlign, char aFill) {
		String vString = aString == null ? "" : aString;
		// Longer input is always cut from the left, whatever the alignment, e.g. ("abcdef", 3,
		// false) gives "abc".
		if (vString.length() >= aLen)
			return vString.substring(0, aLen);
		StringBuilder vFill = new StringBuilder();
		for (int i = vString.length(); i < aLen; i++)
			vFill.append(aFill);
		// aLeftAlign puts the text first and the fill after it; otherwise the fill comes first, so
		// ("7", 3, false, '0') gives "007".
		return aLeftAlign ? vString + vFill : vFill + vString;
	}

	/** Numero allineato a destra con zeri */
	public static String toSizedString(int aNum, int aLen) {
		return toSizedString(String.valueOf(aNum), aLen, false, '0');
	}

	public static String toSizedString(long aNum, int aLen) {
		return toSizedString(String.valueOf(aNum), aLen, false, '0');
	}

	/** Parte intera del numero con zeri a sinistra (aLen) e aDec decimali */
	public static String toSizedString(Double aNum, int aLen, int aDec) {
		double vVal = aNum == null ? 0 : aNum.doubleValue();
		// The sign is dropped: the integer part of the absolute value is zero-padded to aLen, e.g.
		// -12.5 with aLen 4 and no decimals gives "0012".
		String vInt = toSizedString(String.valueOf((long) Math.abs(vVal)), aLen, false, '0');
		if (aDec <= 0)
			return vInt;
		// Locale.ROOT keeps '.' as the separator to split on. The integer part of the rounded text
		// is padded and the decimals are appended without a separator, e.g. 12.5 with aLen 4 and
		// aDec 2 gives "001250". Rounding can raise the integer part: 9.999 gives "001000".
		String vDec = String.format(java.util.Locale.ROOT, "%." + aDec + "f", Math.abs(vVal));
		return toSizedString(vDec.substring(0, vDec.indexOf('.')), aLen, false, '0') + vDec.substring(vDec.indexOf('.') + 1);
	}

	/** Divide aString in blocchi di al massimo aSize caratteri */
	public static String[] cut(String aString, int aSize) {
		if (aString == null)
			return new String[0];
		ArrayList<String> vList = new ArrayList<String>();
		// Each block starts aSize characters after the previous one and the last may be shorter,
		// e.g. "abcde" with 2 gives "ab", "cd", "e".
		for (int i = 0; i < aString.length(); i += aSize)
			vList.add(aString.substring(i, Math.min(aString.length(), i + aSize)));
		// An empty string still gives one empty block.
		if (vList.isEmpty())
			vList.add("");
		return vList.toArray(new String[vList.size()]);
	}

	/** Come cut, ma chiude ogni blocco dopo l'ultimo '>' che vi rientra (se c'e') */
	public static String[] cutXML(String aString, int aSize) {
		if (aString == null)
			return new String[0];
		ArrayList<String> vList = new ArrayList<String>();
		int vStart = 0;
		// Only a remainder longer than aSize is split; whatever is left after the loop becomes the
		// last block.
		while (aString.length() - vStart > aSize) {
			// Finds the last '>' within the next aSize characters and cuts just after it. For
			// example, "<a><b>cd" with aSize 5 finds '>' at index 2 and cuts "<a>", then "<b>cd"
			// fits as the last block.
			int vEnd = aString.lastIndexOf('>', vStart + aSize - 1) + 1;
			// When the window holds no '>', lastIndexOf finds one before vStart or returns -1, and
			// either way the block falls back to a plain cut of aSize characters.
			if (vEnd <= vStart)
				vEnd = vStart + aSize;
			vList.add(aString.substring(vStart, vEnd));
			vStart = vEnd;
		}
		vList.add(aString.substring(vStart));
		return vList.toArray(new String[vList.size()]);
	}

	public static String random(int aLen, String aChars) {
		StringBuilder vSb = new StringBuilder();
		for (int i = 0; i < aLen; i++)
			vSb.append(aChars.charAt(RND.nextInt(aChars.length())));
		return vSb.toString();
	}

	public static String randomNumeric(int aLen) {
		return random(aLen, "0123456789");
	}

	public static String randomNumericSimple(int aLen) {
		return randomNumeric(aLen);
	}

	public static String randomAlphabetic(int aLen) {
		return random(aLen, "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz");
	}

	public static String escapeHTML(String aString) {
		if (aString == null)
			return null;
		StringBuilder vSb = new StringBuilder();
		for (char c : aString.toCharArray()) {
			switch (c) {
			case '<': vSb.append("&lt;"); break;
			case '>': vSb.append("&gt;"); break;
			case '&': vSb.append("&amp;"); break;
			case '"': vSb.append("&quot;"); break;
			// Only these four characters are escaped; the single quote and all other characters
			// are copied as they are.
			default: vSb.append(c);
			}
		}
		return vSb.toString();
	}

	/** Quattro numeri 0-255 separati da punto */
	public static boolean isValidAsIP(String aIP) {
		// words keeps empty pieces, so "1..2.3" gives four parts, one of them empty, and fails the
		// part check below.
		String[] vParts = words(aIP, ".");
		// The trailing-dot test is needed because words drops a final empty piece, so "1.2.3.4."
		// splits into exactly four parts.
		if (vParts.length != 4 || endsWith(aIP, ".", false))
			return false;
		for (String vPart : vParts) {
			// Each part must be one to three digits with a value up to 255, so "01" passes while
			// "256" and "1a" fail.
			if (vPart.length() == 0 || vPart.length() > 3 || !vPart.matches("[0-9]+") || Integer.parseInt(vPart) > 255)
				return false;
		}
		return true;
	}
}
