/*
 * Plain stand-in of the Asup runtime: the user profiles known to the system and their sign-on check.
 * The profiles are given by whoever starts the runtime (e.g. read from the users file of stubs/asup).
 */
package org.telbetix.sys.rt.core.auth;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class QAuthenticationManager {

	private final Map<String, String> iUsers = new ConcurrentHashMap<String, String>();

	/** User profiles are upper case, as on the host */
	public void addUser(String aUser, String aPassword) {
		iUsers.put(aUser.trim().toUpperCase(), aPassword);
	}

	public boolean existsUser(String aUser) {
		return aUser != null && iUsers.containsKey(aUser.trim().toUpperCase());
	}

	/** Password of the profile (null if unknown): the sign-on stand-in derives its substitute from it */
	public String getPassword(String aUser) {
		return aUser == null ? null : iUsers.get(aUser.trim().toUpperCase());
	}

	public boolean checkUser(String aUser, String aPassword) {
		return existsUser(aUser) && iUsers.get(aUser.trim().toUpperCase()).equals(aPassword);
	}
}
