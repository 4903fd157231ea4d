/*
 * Plain stand-in of the ERP on the Asup runtime: the one runtime of this process, with the user profiles of the
 * users file (erp/users.txt: user;password;env=description,...), the fixed decodes of erp/decodes.txt
 * (type;parameter;code;text) and the connect program JAJAC0 registered.
 */
package org.telbetix.sys.stub.erp;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.telbetix.sys.os.pgm.QProgramManager;
import org.telbetix.sys.rt.core.QApplication;
import org.telbetix.sys.rt.core.auth.QAuthenticationManager;
import org.telbetix.sys.stub.signon.SignonServer;

public class ErpHost {

	public static final String LIBRARY = "SMEUPUIDQ";
	public static final String CONNECT_PROGRAM = "JAJAC0";

	private static QApplication sApplication = null;
	/** user -> environments (code -> description), in file order */
	private static final Map<String, Map<String, String>> sEnvironments = new ConcurrentHashMap<String, Map<String, String>>();
	/** type;parameter;code -> text */
	private static final Map<String, String> sDecodes = new ConcurrentHashMap<String, String>();

	public static synchronized QApplication getApplication() {
		if (sApplication == null) {
			QApplication vApplication = new QApplication("SMEUP");
			loadUsers(vApplication.getService(QAuthenticationManager.class));
			for (String vLine : lines("decodes.txt")) {
				String[] vFields = vLine.split(";", 4);
				sDecodes.put(vFields[0] + ";" + vFields[1] + ";" + vFields[2], vFields.length > 3 ? vFields[3] : "");
			}
			vApplication.getService(QProgramManager.class).registerProgram(CONNECT_PROGRAM, new ErpConnectProgram(vApplication));
			sApplication = vApplication;
			SignonServer.start(SignonServer.DEFAULT_PORT); // for jt400's validateSignon
		}
		return sApplication;
	}

	/** Environments of a user (empty if unknown) */
	public static Map<String, String> getEnvironments(String aUser) {
		Map<String, String> vEnvs = aUser == null ? null : sEnvironments.get(aUser.trim().toUpperCase());
		return vEnvs == null ? new LinkedHashMap<String, String>() : vEnvs;
	}

	/**
	 * Decode of an object the host holds, null for any other: an environment of a user (IU user env: the code in 10
	 * characters, then its description), a user profile (OJ *USRPRF user), a file of this machine (J9 FIL path, or
	 * resource URI provider:server[:port]:path: its name), a value of erp/decodes.txt
	 */
	public static String decode(String aType, String aParameter, String aCode) {
		if ("IU".equals(aType))
			return getEnvironments(aParameter).containsKey(aCode) ? ErpConnectProgram.sized(aCode, 10) + getEnvironments(aParameter).get(aCode) : null;
		if ("OJ".equals(aType) && "*USRPRF".equals(aParameter))
			return sEnvironments.containsKey(aCode.toUpperCase()) ? "Utente " + aCode.toUpperCase() : null;
		if ("J9".equals(aType) && "FIL".equals(aParameter)) {
			File vFile = new File(aCode.replaceFirst("^[A-Za-z]+:[^:/\\\\]*:([0-9]+:)?", ""));
			return vFile.isFile() ? vFile.getName() : null;
		}
		return sDecodes.get(aType + ";" + aParameter + ";" + aCode);
	}

	private static void loadUsers(QAuthenticationManager aAuthManager) {
		for (String vLine : lines("users.txt")) {
			String[] vFields = vLine.split(";", 3);
			String vUser = vFields[0].trim().toUpperCase();
			aAuthManager.addUser(vUser, vFields.length > 1 ? vFields[1] : "");
			Map<String, String> vEnvs = new LinkedHashMap<String, String>();
			if (vFields.length > 2)
				for (String vEnv : vFields[2].split(","))
					if (vEnv.indexOf('=') > 0)
						vEnvs.put(vEnv.substring(0, vEnv.indexOf('=')).trim(), vEnv.substring(vEnv.indexOf('=') + 1).trim());
			sEnvironments.put(vUser, vEnvs);
		}
	}

	/** The lines of erp/<aName>, without blank and comment (#) lines */
	private static List<String> lines(String aName) {
		try (InputStream vIn = ErpHost.class.getResourceAsStream("/erp/" + aName)) {
			if (vIn == null)
				throw new IllegalStateException("File erp/" + aName + " not found");
			List<String> vLines = new ArrayList<String>();
			BufferedReader vReader = new BufferedReader(new InputStreamReader(vIn, StandardCharsets.UTF_8));
			for (String vLine; (vLine = vReader.readLine()) != null;)
				if (vLine.trim().length() > 0 && !vLine.trim().startsWith("#"))
					vLines.add(vLine);
			return vLines;
		} catch (java.io.IOException e) {
			throw new IllegalStateException("File erp/" + aName + " not readable", e);
		}
	}
}
