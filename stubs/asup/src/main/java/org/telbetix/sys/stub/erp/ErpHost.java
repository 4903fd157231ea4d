/*
 * Plain stand-in of the ERP on the Asup runtime: the one runtime of this process, with the user profiles of the
 * users file (erp/users.txt: user;password;env=description,...) and the connect program JAJAC0 registered.
 */
package org.telbetix.sys.stub.erp;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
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

	public static synchronized QApplication getApplication() {
		if (sApplication == null) {
			QApplication vApplication = new QApplication("SMEUP");
			loadUsers(vApplication.getService(QAuthenticationManager.class));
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

	private static void loadUsers(QAuthenticationManager aAuthManager) {
		try (InputStream vIn = ErpHost.class.getResourceAsStream("/erp/users.txt")) {
			if (vIn == null)
				throw new IllegalStateException("Users file erp/users.txt not found");
			BufferedReader vReader = new BufferedReader(new InputStreamReader(vIn, StandardCharsets.UTF_8));
			for (String vLine; (vLine = vReader.readLine()) != null;) {
				if (vLine.trim().length() == 0 || vLine.trim().startsWith("#"))
					continue;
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
		} catch (java.io.IOException e) {
			throw new IllegalStateException("Users file erp/users.txt not readable", e);
		}
	}
}
