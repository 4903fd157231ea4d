/*
 * Plain stand-in of the Asup runtime: gives the data factory of a context.
 */
package org.telbetix.sys.il.data;

import org.telbetix.sys.rt.core.QContext;

public class QDataManager {

	public QDataFactory createFactory(QContext aContext) {
		return new QDataFactory();
	}
}
