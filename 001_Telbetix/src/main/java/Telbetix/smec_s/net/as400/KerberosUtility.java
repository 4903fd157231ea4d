package Telbetix.smec_s.net.as400;

import java.io.File;
import java.net.InetAddress;

/**
 * Plain stand-in: helpers of the Kerberos single sign-on (never enabled here). Replaces the
 * product's Kerberos configuration checks.
 */
public class KerberosUtility {

	/** Esiste il file di configurazione krb5 indicato da java.security.krb5.conf */
	public static boolean checkKrb5Conf() {
		String vConf = System.getProperty("java.security.krb5.conf");
		return vConf != null && new File(vConf).isFile();
	}

	public static String getCanonicalHostName(String aHost) {
		try {
			return InetAddress.getByName(aHost).getCanonicalHostName();
		} catch (Exception exc) {
			return aHost;
		}
	}
}
