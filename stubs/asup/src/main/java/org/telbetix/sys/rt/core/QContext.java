/*
 * Plain stand-in of the Asup runtime: the context of an application (here only its name).
 */
package org.telbetix.sys.rt.core;

public class QContext {

	private final String iName;

	public QContext(String aName) {
		iName = aName;
	}
}
