/*
 * Plain stand-in of the Asup runtime: creates program data for one context.
 */
package org.telbetix.sys.il.data;

import org.telbetix.sys.rt.core.QContext;

public class QDataFactory {

	private final QContext iContext;

	public QDataFactory(QContext aContext) {
		iContext = aContext;
	}

	public QContext getContext() {
		return iContext;
	}

	/** aVarying and aInitialize are accepted for the callers; every field here is fixed and blank-filled */
	public QCharacter createCharacter(int aLength, boolean aVarying, boolean aInitialize) {
		return new QCharacter(aLength);
	}

	/** aLength 0 = the length its subfields give */
	public <D extends QDataStruct> D createDataStruct(Class<D> aClass, int aLength, boolean aInitialize) {
		try {
			return aClass.newInstance();
		} catch (ReflectiveOperationException e) {
			throw new IllegalArgumentException("Data structure " + aClass.getName() + " can't be created", e);
		}
	}
}
