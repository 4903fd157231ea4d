package Telbetix.smec_s.net.as400;

import Telbetix.smec_s.utility.LogManager;
import Telbetix.smec_s.utility.StringUtility;

import com.ibm.as400.access.AS400;
import com.ibm.as400.access.AS400SecurityException;

import java.util.GregorianCalendar;
import java.util.Hashtable;

/**
 * Convalida l'accesso a un AS/400 (sistema, utente, password) e conserva i dati effettivi della
 * connessione. Con interfaccia, se utente o password mancano, e' jt400 a chiederli con il suo
 * dialogo di accesso.
 */
public class AS400ConnectorDataManager {

	private static final Hashtable<String, String> MESSAGES = new Hashtable<String, String>();
	static {
		MESSAGES.put("WARNING", "Attenzione");
		MESSAGES.put("S06", "Tutti i campi devono essere compilati");
		MESSAGES.put("S07", "La nuova password e la conferma non coincidono");
		MESSAGES.put("S08", "La vecchia password supera i 128 caratteri");
		MESSAGES.put("S09", "La nuova password supera i 128 caratteri");
		MESSAGES.put("S23", "Autenticazione Kerberos non riuscita");
	}

	private int iCcsid;
	private AS400 iAS400 = null;
	private String iSystem = "";
	private String iUser = "";
	private String iPassword = "";
	private String iEnvironment = "";
	private boolean iSSOEnabled = false;
	private GregorianCalendar iPreviousSignonDate = null;

	public AS400ConnectorDataManager(int aCcsid) {
		iCcsid = aCcsid;
	}

	/** Testo del messaggio con il codice dato (il codice stesso se sconosciuto) */
	public static String getMsg(String aCode) {
		String vMsg = MESSAGES.get(aCode);
		return vMsg == null ? aCode : vMsg;
	}

	/**
	 * Apre il servizio di accesso; false se l'AS/400 rifiuta utente o password (o l'utente
	 * annulla il dialogo di accesso). aSSOFallback: l'accesso sostituisce un SSO non riuscito.
	 */
	public boolean validate(String aSystem, String aUser, String aPassword, String aEnvironment, boolean aIsGui, boolean aSSOFallback) {
		iSSOEnabled = aSSOFallback;
		try {
			iAS400 = new AS400(aSystem, aUser, aPassword);
			iAS400.setGuiAvailable(aIsGui && (StringUtility.isEmpty(aUser) || StringUtility.isEmpty(aPassword)));
			if (iCcsid != -1)
				iAS400.setCcsid(iCcsid);
			iAS400.connectService(AS400.SIGNON);
			iPreviousSignonDate = iAS400.getPreviousSignonDate();
		} catch (AS400SecurityException exc) {
			LogManager.error(LogManager.LOGGER.ERR, "Accesso rifiutato per l'utente " + aUser + " su " + aSystem, exc);
			return false;
		} catch (Exception exc) {
			LogManager.error(LogManager.LOGGER.ERR, "Connessione a " + aSystem + " non riuscita", exc);
			return false;
		}
		iSystem = iAS400.getSystemName();
		iUser = iAS400.getUserId();
		iPassword = aPassword;
		iEnvironment = aEnvironment;
		return true;
	}

	public AS400 getAS400() {
		return iAS400;
	}

	public String getSystem() {
		return iSystem;
	}

	public String getUSer() {
		return iUser;
	}

	public String getPassword() {
		return iPassword;
	}

	public String getEnvironment() {
		return iEnvironment;
	}

	public GregorianCalendar getPreviousSignonDate() {
		return iPreviousSignonDate;
	}

	public boolean isSSOEnabled() {
		return iSSOEnabled;
	}
}
