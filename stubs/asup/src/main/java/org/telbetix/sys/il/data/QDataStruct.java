/*
 * Plain stand-in of the Asup runtime: a data structure, the concatenation of its subfields in declaration order.
 * A subclass declares each subfield with chr(length) in a field initializer.
 */
package org.telbetix.sys.il.data;

import java.util.ArrayList;
import java.util.List;

public abstract class QDataStruct implements QData {

	private final List<QCharacter> iFields = new ArrayList<QCharacter>();

	protected QCharacter chr(int aLength) {
		QCharacter vField = new QCharacter(aLength);
		iFields.add(vField);
		return vField;
	}

	public int getLength() {
		int vLen = 0;
		for (QCharacter vField : iFields)
			vLen += vField.getLength();
		return vLen;
	}

	@Override
	public String asString() {
		StringBuilder vText = new StringBuilder(getLength());
		for (QCharacter vField : iFields)
			vText.append(vField.asString());
		return vText.toString();
	}

	/** Splits the text over the subfields; what is missing stays blank */
	@Override
	public void eval(String aValue) {
		String v = aValue == null ? "" : aValue;
		int vPos = 0;
		for (QCharacter vField : iFields) {
			int vEnd = Math.min(v.length(), vPos + vField.getLength());
			vField.eval(vPos < vEnd ? v.substring(vPos, vEnd) : "");
			vPos += vField.getLength();
		}
	}

	@Override
	public String toString() {
		return asString();
	}
}
