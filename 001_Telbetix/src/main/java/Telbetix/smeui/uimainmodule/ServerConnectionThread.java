package Telbetix.smeui.uimainmodule;

import Telbetix.smec_s.utility.LogManager;
import Telbetix.smec_s.utility.StringUtility;
import Telbetix.smeui.uiserverside.businesscontinuity.BCBackupController;
import Telbetix.smeui.uiserverside.businesscontinuity.BCSingletonManager;
import Telbetix.smeui.uiserverside.nodes.UILoocupClient;

import java.io.IOException;

/**
 * Background loop that keeps the production client (or the backup one) and the business continuity
 * backup client connected. It retries every iDelayTime milliseconds until stopThread is called, an
 * exit condition is met or too many attempts fail.
 */
public class ServerConnectionThread extends Thread {
	private String iMainServerIP;
	private int iMainServerPort;
	private String iBackupServerIP;
	private int iBackupServerPort;
	private long iDelayTime;
	private int iClientMode;
	private volatile boolean iAlive = true;
	/**
	 * Shared by all instances but read only in the constructors, so changing it affects only
	 * threads created afterwards.
	 */
	private static long DELAY = 10000;

	/**
	 * Crea un thread che tenta di connettersi ai server primario e backup.
	 * 
	 * @param aClientMode
	 *            indica se a partire o meno dal backup in modalità client.
	 * 
	 * @param aMainServerIP
	 * @param aMainServerPort
	 * @param aBackupServerIP
	 * @param aBackupServerPort
	 * 
	 */
	public ServerConnectionThread(int aClientMode, String aMainServerIP,
			int aMainServerPort, String aBackupServerIP, int aBackupServerPort) {
		this.iClientMode = aClientMode;
		this.iMainServerIP = aMainServerIP;
		this.iMainServerPort = aMainServerPort;
		this.iBackupServerIP = aBackupServerIP;
		this.iBackupServerPort = aBackupServerPort;
		this.iDelayTime = getDelay();
	}

	/**
	 * Crea un thread che tenta di connettersi ad un server a cui non è associato
	 * un backup server.
	 * 
	 * @param aClientMode
	 *            indica se a partire o meno dal backup in modalità client.
	 * @param aMainServerIP
	 * @param aMainServerPort
	 */
	public ServerConnectionThread(int aClientMode, String aMainServerIP,
			int aMainServerPort) {
		this.iClientMode = aClientMode;
		this.iMainServerIP = aMainServerIP;
		this.iMainServerPort = aMainServerPort;
		// With an empty backup address, mode 2 ends the loop at once and the business continuity
		// connection is never tried.
		this.iBackupServerIP = "";
		this.iBackupServerPort = -1;
		this.iDelayTime = getDelay();
	}

	public void run() {
		// vCount adds up failures from both connection blocks and is never reset. The loop
		// therefore ends after the 21st failure overall, not after 20 consecutive ones.
		int vMaxRetryConnection = 20;// massimo numero di tentativi di connessione
		int vCount = 0;// contatore utilizzato per bloccare il ciclo
		while (iAlive) {
			if ((MainApplication.LOOCUP_CLIENT_OBJ == null)
					|| !MainApplication.LOOCUP_CLIENT_OBJ.isConnected()) {
				try {
					// Se esiste un codice di connessione recuperato dalla
					// funzione BC DEVO utilizzare quello in fase di
					// connessione al server di produzione
					String vClientCode = null;
					if (!StringUtility
							.isEmptyString(BCSingletonManager.BC_CLIENT_CODE)) {
						vClientCode = BCSingletonManager.BC_CLIENT_CODE;
					} else {
						vClientCode = MainGuiFrame.getSessionID();
					}
					// flag a 1,
					if ((iClientMode == MainApplication.CLIENT_MODE)
					// o entrambi i flag ad 0
							|| (iClientMode == MainApplication.NORMAL_MODE)) {
						// nessun server di produzione 
						if (StringUtility.isEmptyString(iMainServerIP)) {
							break;
						}
						// connessione al server di produzione 
						MainApplication.LOOCUP_CLIENT_OBJ = new UILoocupClient(
								vClientCode,
								MainGuiFrame.getFramePrincipale(),
								iMainServerIP, iMainServerPort);
					}
					// altrimenti con flag a 2,
					else {
						// nessun server di backup 
						if (iBackupServerIP != null) {
							if (StringUtility.isEmptyString(iBackupServerIP)) {
								break;
							}
							// connessione al server di Backup
							MainApplication.LOOCUP_CLIENT_OBJ = new UILoocupClient(
									vClientCode,
									MainGuiFrame.getFramePrincipale(),
									iBackupServerIP, iBackupServerPort);
						}
					}
					/*
					 * Se lo start non fallisce su questo thread viene
					 * startato un altro thread parallelo (lo start non
					 * comporta un'interruzione)
					 */
					if (MainApplication.LOOCUP_CLIENT_OBJ != null
							&& !MainApplication.LOOCUP_CLIENT_OBJ.isAlive()) {
						// The alive check keeps a client that is already running from being
						// started twice.
						MainApplication.LOOCUP_CLIENT_OBJ.start();
					}
					// Reached only when no IOException was thrown. Mode 0 becomes mode 1, so later
					// failures are counted instead of ending the thread, and the business
					// continuity block below becomes active.
					if (iClientMode == MainApplication.NORMAL_MODE) {
						// se siamo una partenza in modo 0 e non abbiamo errori
						// dopo la connessione passiamo a 1
						iClientMode = MainApplication.CLIENT_MODE;
						// in modo che il richiamo per errore sistemi l'altro
						// valore per il client
						MainApplication.MODE = iClientMode;
						MainApplication.CLIENT = true;
					}
				}
				catch (java.io.IOException exc) {
					// Se siamo in solo client e sono fallite le connesioni
					// ferma il thread
					if (iClientMode == MainApplication.NORMAL_MODE) {
						// In mode 0 the first failed connection ends the thread with no retry.
						break;
					}
					// conteggio del tentativo fallito
					vCount = vCount + 1;
				}
			}
			// Runs only in mode 1 with a backup address. This client logs in with the user name,
			// not the session code, on the backup controller port.
			if (StringUtility.isNotEmptyString(iBackupServerIP)
					&& (iClientMode == MainApplication.CLIENT_MODE)
					&& ((MainApplication.BCBACKUP_CLIENT_OBJ == null) || !MainApplication.BCBACKUP_CLIENT_OBJ
							.isConnected())) {
				try {
					// connessione al server di backup del Business Continuity
					MainApplication.BCBACKUP_CLIENT_OBJ = new UILoocupClient(
							MainGuiFrame.getUser(),
							MainGuiFrame.getFramePrincipale(),
							iBackupServerIP,
							BCBackupController.BC_BACKUP_CONTROLLER_PORT);
					// avvio del client verso il backup controller
					MainApplication.BCBACKUP_CLIENT_OBJ.start();
				}
				catch (IOException exc) {
					// conteggio del tentativo fallito
					vCount = vCount + 1;
				}
			}
			if(vCount > vMaxRetryConnection){
				LogManager.warn(LogManager.LOGGER.ALL, "Tried to connect to server " + vMaxRetryConnection + " times. Connection closed.");
				break;
			}
			// An interrupt only cuts the wait short; the loop ends only through stopThread or a
			// break.
			try {
				sleep(this.iDelayTime);
			}
			catch (InterruptedException vExc) {
				// si prosegue con il ciclo
			}
		}
	}

	/**
	 * Interrompe il thread
	 */
	public void stopThread() {
		// Checked at the next loop test, so the thread may still finish the current pass and sleep
		// once more.
		iAlive = false;
	}

	/**
	 * Cambia la frequenza di tentativo di connessione
	 * 
	 * @param aDelay
	 *            millisecondi alla successiva iterazione del ciclo di prova
	 */
	public void setDelay(long aDelay) {
		// Updates the static value only; threads already built keep their own iDelayTime.
		DELAY = aDelay;
	}

	/**
	 * recupera la frequenza di tentativo di connessione
	 * 
	 * @return millisecondi di intervallo fra i tentativi
	 */
	public static long getDelay() {
		return DELAY;
	}
}
