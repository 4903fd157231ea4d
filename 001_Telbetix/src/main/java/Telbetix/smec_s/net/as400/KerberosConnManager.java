package Telbetix.smec_s.net.as400;

import Telbetix.smec_s.net.as400.gss.TelbetixGSSManager;
import Telbetix.smec_s.utility.LogManager;

import com.ibm.as400.access.AS400;

import java.security.PrivilegedAction;
import java.util.HashSet;
import java.util.Set;

import javax.security.auth.login.LoginContext;

/**
 * Plain stand-in: Kerberos single sign-on to an AS/400 (replaces the product's SSO manager).
 * Keeps in memory the systems on which SSO is active (never enabled here) and, run as the
 * logged-in subject, builds the AS400 object with the GSS manager.
 */
public class KerberosConnManager implements PrivilegedAction<AS400> {

	private static final Set<String> SSO_SYSTEMS = new HashSet<String>();

	private String iSystem;
	private boolean iKerbAutOK = false;

	public KerberosConnManager(LoginContext aLoginContext, String aSystem, String aEnvironment, boolean aIsGui) {
		iSystem = aSystem;
	}

	public static synchronized boolean isSSOEnabled(String aSystem) {
		return aSystem != null && SSO_SYSTEMS.contains(aSystem.toUpperCase());
	}

	public static synchronized void activateSSO(String aSystem) {
		if (aSystem != null)
			SSO_SYSTEMS.add(aSystem.toUpperCase());
	}

	public static synchronized void deactivateSSO(String aSystem) {
		if (aSystem != null)
			SSO_SYSTEMS.remove(aSystem.toUpperCase());
	}

	/** Il login JAAS usa la cache dei ticket del sistema operativo */
	public static void prepareSSOEnvironment() {
		System.setProperty("javax.security.auth.useSubjectCredsOnly", "false");
	}

	public AS400 run() {
		try {
			AS400 vAS400 = new AS400(KerberosUtility.getCanonicalHostName(iSystem));
			AS400.setGSSManager(new TelbetixGSSManager());
			vAS400.setGSSOption(0);
			vAS400.connectService(AS400.SIGNON);
			iKerbAutOK = true;
			return vAS400;
		} catch (Exception exc) {
			LogManager.error(LogManager.LOGGER.ERR, AS400ConnectorDataManager.getMsg("S23"), exc);
			return null;
		}
	}

	public boolean isKerbAutOK() {
		return iKerbAutOK;
	}
}
