package Telbetix.smeui.uiserverside.businesscontinuity;

import java.io.File;

import Telbetix.smec_s.utility.IniFileManager;
import Telbetix.smec_s.utility.StringUtility;

/**
 * Parametri della business continuity: server di produzione e di backup a cui i client si
 * collegano, codice client. Vengono dagli argomenti (--client, --bch) e, per i valori mancanti,
 * dal file BCBackupController.cfg (sezione "Server": ServerIP, ServerPort; sezione "Backup":
 * BackupServerIP, BackupServerPort). reload() rilegge il file, che prevale.
 */
public class BCSingletonManager {

	private static final String CFG_FILE = "BCBackupController.cfg";

	public static String BC_CLIENT_CODE = "";
	public static String BC_SERVER_IP = "";
	public static int BC_SERVER_PORT = 9999;
	public static String BC_BACKUP_SERVER_IP = "";
	public static int BC_BACKUP_SERVER_PORT = 9999;

	private static BCSingletonManager INSTANCE = null;

	private BCSingletonManager() {
		load(false);
	}

	public static synchronized BCSingletonManager getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new BCSingletonManager();
		}
		return INSTANCE;
	}

	public static synchronized void reload() {
		getInstance().load(true);
	}

	private void load(boolean aOverride) {
		if (!new File(CFG_FILE).exists()) {
			return;
		}
		IniFileManager vIni = new IniFileManager(CFG_FILE);
		vIni.setSection("Server");
		String vIP = vIni.getProperty("ServerIP");
		if (StringUtility.isNotEmptyString(vIP) && (aOverride || StringUtility.isEmptyString(BC_SERVER_IP))) {
			BC_SERVER_IP = vIP;
			BC_SERVER_PORT = toPort(vIni.getProperty("ServerPort"), BC_SERVER_PORT);
		}
		vIni.setSection("Backup");
		vIP = vIni.getProperty("BackupServerIP");
		if (StringUtility.isNotEmptyString(vIP) && (aOverride || StringUtility.isEmptyString(BC_BACKUP_SERVER_IP))) {
			BC_BACKUP_SERVER_IP = vIP;
			BC_BACKUP_SERVER_PORT = toPort(vIni.getProperty("BackupServerPort"), BC_BACKUP_SERVER_PORT);
		}
	}

	private static int toPort(String aValue, int aDefault) {
		try {
			return Integer.parseInt(aValue.trim());
		} catch (Exception vExc) {
			return aDefault;
		}
	}
}
