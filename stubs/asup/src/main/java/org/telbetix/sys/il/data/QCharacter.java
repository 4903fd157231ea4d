/*
 * Plain stand-in of the Asup runtime: a fixed-length character field (RPG CHAR), blank-filled.
 */
package org.telbetix.sys.il.data;

import java.util.Arrays;

public class QCharacter implements QData {

	private final char[] iValue;

	public QCharacter(int aLength) {
		iValue = new char[aLength];
		Arrays.fill(iValue, ' ');
	}

	public int getLength() {
		return iValue.length;
	}

	@Override
	public String asString() {
		return new String(iValue);
	}

	@Override
	public void eval(String aValue) {
		String v = aValue == null ? "" : aValue;
		int vLen = Math.min(v.length(), iValue.length);
		v.getChars(0, vLen, iValue, 0);
		Arrays.fill(iValue, vLen, iValue.length, ' ');
	}

	/** Moves the whole text of another datum (e.g. a data structure) into this field */
	public void eval(QData aData) {
		eval(aData.asString());
	}

	/** The value without trailing blanks */
	public String trimR() {
		int vEnd = iValue.length;
		while (vEnd > 0 && iValue[vEnd - 1] == ' ')
			vEnd--;
		return new String(iValue, 0, vEnd);
	}

	/** RPG compare: the shorter operand counts as padded with blanks */
	public boolean eq(String aValue) {
		return trimR().equals(rtrim(aValue == null ? "" : aValue));
	}

	private static String rtrim(String aValue) {
		int vEnd = aValue.length();
		while (vEnd > 0 && aValue.charAt(vEnd - 1) == ' ')
			vEnd--;
		return aValue.substring(0, vEnd);
	}

	@Override
	public String toString() {
		return asString();
	}
}
