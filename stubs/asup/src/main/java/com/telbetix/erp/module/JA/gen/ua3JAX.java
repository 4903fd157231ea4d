/*
 * Plain stand-in of the ERP's generated data structures (Asup runtime): the job attributes £JAT passed to a
 * function program, and the reply entry £UICDS a function program writes to the reply queue (a 4-character
 * marker, CONT or FINE for the last entry, then an XML fragment).
 */
package com.telbetix.erp.module.JA.gen;

import org.telbetix.sys.il.data.QCharacter;
import org.telbetix.sys.il.data.QDataStruct;

public class ua3JAX {

	public static class JAT$DS extends QDataStruct {
		public QCharacter £jatjb = chr(28);
		public QCharacter £jatus = chr(10);
	}

	public static class ua3UICDS extends QDataStruct {
		public QCharacter £uicct = chr(4);
		public QCharacter £uicd1 = chr(30000);
	}
}
