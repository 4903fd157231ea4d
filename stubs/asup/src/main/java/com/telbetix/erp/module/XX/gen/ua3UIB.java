/*
 * Plain stand-in of the ERP's generated data structures (Asup runtime): the function request £UIB that a caller
 * passes to a function program (message, component/service/method, parameter, three objects, reply queue,
 * input, graphic setup).
 */
package com.telbetix.erp.module.XX.gen;

import org.telbetix.sys.il.data.QCharacter;
import org.telbetix.sys.il.data.QDataStruct;

public class ua3UIB {

	public static class ua3UIBDS extends QDataStruct {
		public QCharacter £uibtm = chr(2);
		public QCharacter £uibms = chr(10);
		public QCharacter £uibpg = chr(10);
		public QCharacter £uibfu = chr(10);
		public QCharacter £uibme = chr(10);
		public QCharacter £uibpa = chr(256);
		public QCharacter £uibt1 = chr(2);
		public QCharacter £uibp1 = chr(10);
		public QCharacter £uibk1 = chr(15);
		public QCharacter £uibt2 = chr(2);
		public QCharacter £uibp2 = chr(10);
		public QCharacter £uibk2 = chr(15);
		public QCharacter £uibt3 = chr(2);
		public QCharacter £uibp3 = chr(10);
		public QCharacter £uibk3 = chr(15);
		public QCharacter £uibsc = chr(10);
		public QCharacter £uibd1 = chr(1000);
		public QCharacter £uibss = chr(256);
	}
}
