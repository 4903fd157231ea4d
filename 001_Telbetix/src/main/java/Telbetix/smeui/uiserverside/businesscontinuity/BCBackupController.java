package Telbetix.smeui.uiserverside.businesscontinuity;

/**
 * Controllore del server di backup della business continuity: i client in modo 1 vi si
 * collegano, con il nome utente come codice, su questa porta del server di backup.
 */
public class BCBackupController {

	public static final int BC_BACKUP_CONTROLLER_PORT = 9998;

	private BCBackupController() {
	}
}
