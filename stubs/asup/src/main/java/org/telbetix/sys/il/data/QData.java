/*
 * Plain stand-in of the Asup runtime: a program datum (character or data structure) kept as fixed-length text.
 */
package org.telbetix.sys.il.data;

public interface QData {

	/** The value as fixed-length text */
	String asString();

	/** Sets the value from text: padded with blanks or cut to the length */
	void eval(String aValue);
}
