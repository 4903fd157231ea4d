/*
 * Plain stand-in of the Asup runtime: creates program data (in this stand-in data don't depend on the context).
 */
package org.telbetix.sys.il.data;

public class QDataFactory {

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
