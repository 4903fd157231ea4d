/*
 * Plain stand-in of the Asup runtime: calls programs. The host's programs can't be had, so a stand-in program is
 * registered by name (QProgram) and called with the caller's job and parameters.
 */
package org.telbetix.sys.os.pgm;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.telbetix.sys.il.data.QData;

public class QProgramManager {

	/** A program: gets the job (context) ID it runs in and its parameters, which it may change */
	public interface QProgram {
		void call(String aContextID, QData[] aParameters) throws Exception;
	}

	private final Map<String, QProgram> iPrograms = new ConcurrentHashMap<String, QProgram>();

	private static String key(String aName) {
		return aName.trim().toUpperCase();
	}

	public void registerProgram(String aName, QProgram aProgram) {
		iPrograms.put(key(aName), aProgram);
	}

	/** aLibrary null = library list; the stand-in has one list, so the library is not used */
	public void callProgram(String aContextID, String aLibrary, String aProgram, QData[] aParameters) throws Exception {
		QProgram vProgram = aProgram == null ? null : iPrograms.get(key(aProgram));
		if (vProgram == null)
			throw new IllegalArgumentException("Program " + aProgram + " not found");
		vProgram.call(aContextID, aParameters);
	}
}
