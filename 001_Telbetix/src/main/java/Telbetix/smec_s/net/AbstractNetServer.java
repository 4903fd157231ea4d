/*
 * Single entry point for talking to the server. getInstance picks the AS/400 or Asup
 * implementation on every call, and open connections live in a static map shared by every
 * instance, so they survive a switch of implementation. Lookups and session helpers read that map,
 * and the session helpers pair GestoreDatSes messages with updates to the connection object.
 * Queue, program and connection operations are left to the implementations. A connection must be
 * in the map before getSessionID or the session methods can act on it.
 */
package Telbetix.smec_s.net;

import Telbetix.smec_s.businnesObj.datses.GestoreDatSes;
import Telbetix.smec_s.businnesObj.datses.Sessione;
import Telbetix.smec_s.net.as400.AS400NetServer;
import Telbetix.smec_s.net.asup.AsupNetServer;
import Telbetix.smec_s.utility.LogManager;

import java.io.UnsupportedEncodingException;
import java.util.Hashtable;

/**
 * <p>Description: comunicazione tra l'applicazione e il server (code dati, programma di
 * connessione, sessioni). L'implementazione e' scelta dalla proprieta' di sistema
 * Telbetix.smec_s.net.server: ASUP = runtime Asup, altrimenti AS/400 (jt400).</p>
 */
public abstract class AbstractNetServer {

	/**
	 * The value is compared ignoring case, and any other value or no value at all selects the
	 * AS/400 implementation.
	 */
	public static final String SERVER_PROPERTY = "Telbetix.smec_s.net.server";
	public static final String ASUP = "ASUP";

	/**
	 * Values returned by getNetServerType, which getInstance compares with the type derived from
	 * the property.
	 */
	public static final int AS400_SERVER = 1;
	public static final int ASUP_SERVER = 2;

	/** Connessioni aperte: codice connessione -> oggetto connessione */
	protected static Hashtable<String, AbstractConnectionObject> sConnectionObjectLists = new Hashtable<String, AbstractConnectionObject>();

	/**
	 * Created by the first getInstance call and not replaced afterwards; its constructor schedules
	 * a daemon timer, so that first call also starts the periodic ping.
	 */
	public static UIPingQueuesService PING_SERVICE = null;

	private static AbstractNetServer sInstance = null;

	/**
	 * L'implementazione segue la proprieta' di sistema a ogni chiamata; l'istanza di un tipo
	 * resta la stessa finche' la proprieta' non cambia.
	 */
	public static synchronized AbstractNetServer getInstance() {
		// equalsIgnoreCase(null) is false, so an unset property gives AS400_SERVER; "asup" gives
		// ASUP_SERVER.
		int vType = ASUP.equalsIgnoreCase(System.getProperty(SERVER_PROPERTY)) ? ASUP_SERVER : AS400_SERVER;
		// If the property changes between calls, an instance of the other type replaces the
		// current one; the connection map is static and is kept.
		if (sInstance == null || sInstance.getNetServerType() != vType) {
			sInstance = vType == ASUP_SERVER ? new AsupNetServer() : new AS400NetServer();
			LogManager.logSYSOUT("Net server: " + sInstance.getClass().getName());
		}
		// The method is synchronized, so concurrent first calls create only one ping service.
		if (PING_SERVICE == null)
			PING_SERVICE = new UIPingQueuesService();
		return sInstance;
	}

	// ---------------------------------------------------------------- connessione

	/**
	 * Apre la connessione aConnectionKey (vedi connectToServer).
	 */
	public AbstractConnectionObject connect(String aConnectionKey, String aSystem, String aUserCode, String aPassword,
			String aEnvironment, String aLib, String aPgm, boolean aIsGuiEnvironment, int aCcsid)
			throws NetServerConnectionFailedException {
		return connectToServer(aConnectionKey, aSystem, aUserCode, aPassword, aEnvironment, aLib, aPgm, aIsGuiEnvironment, aCcsid);
	}

	public AbstractConnectionObject getConnectionObject(String aConnectionKey) {
		// A null key returns null here, because Hashtable.get(null) would throw
		// NullPointerException.
		return aConnectionKey == null ? null : sConnectionObjectLists.get(aConnectionKey);
	}

	public boolean isConnected(String aConnectionKey) {
		return aConnectionKey != null && sConnectionObjectLists.containsKey(aConnectionKey);
	}

	/** true solo per l'implementazione AS/400 con almeno una connessione aperta */
	public boolean isAS400Connected() {
		// This checks for any open connection, not a particular one.
		return getNetServerType() == AS400_SERVER && !sConnectionObjectLists.isEmpty();
	}

	public String getSystem(String aConnectionKey) {
		AbstractConnectionObject vConn = getConnectionObject(aConnectionKey);
		// An unknown connection gives "" rather than null, as getUser and getLinkUser also do.
		return vConn == null ? "" : vConn.getSystemName();
	}

	public String getUser(String aConnectionKey) {
		AbstractConnectionObject vConn = getConnectionObject(aConnectionKey);
		return vConn == null ? "" : vConn.getUser();
	}

	public String getLinkUser(String aConnectionKey) {
		AbstractConnectionObject vConn = getConnectionObject(aConnectionKey);
		return vConn == null ? "" : vConn.getLinkUser();
	}

	public boolean isSSOConnectionType(String aConnectionKey) {
		AbstractConnectionObject vConn = getConnectionObject(aConnectionKey);
		return vConn != null && vConn.isConnectionTypeSSO();
	}

	public String[] getConnectionCodes() {
		// The array is a snapshot of the keys at the time of the call.
		return sConnectionObjectLists.keySet().toArray(new String[0]);
	}

	/** Nomi delle code registrate sulla connessione; null se la connessione non esiste */
	public String[] getQueueNameListForConnection(String aConnectionKey) {
		AbstractConnectionObject vConn = getConnectionObject(aConnectionKey);
		// null marks an unknown connection, while a connection without queues gives an empty
		// array.
		return vConn == null ? null : vConn.getRegisteredQueues().toArray(new String[0]);
	}

	// ---------------------------------------------------------------- sessioni

	/**
	 * Sessione master della connessione; se non e' ancora stata creata la crea.
	 */
	public String getSessionID(String aConnectionKey) {
		AbstractConnectionObject vConn = getConnectionObject(aConnectionKey);
		if (vConn == null)
			return null;
		// If creation fails the ID stays null, so this returns null and the next call tries again.
		if (vConn.getMasterSessionID() == null)
			creaAmbienteBase(aConnectionKey);
		return vConn.getMasterSessionID();
	}

	/**
	 * Crea la sessione master (ambiente base) sull'ambiente della connessione.
	 */
	public Sessione creaAmbienteBase(String aConnectionKey) {
		AbstractConnectionObject vConn = getConnectionObject(aConnectionKey);
		// Sends JA DATSES CRM with the environment code of the connection; on failure it returns
		// null and leaves the connection unchanged.
		Sessione vSessione = new GestoreDatSes(aConnectionKey).creaSessioneMaster(vConn.getEnvironmentCode());
		if (vSessione != null)
			vConn.setMasterSessionID(vSessione.getSessionID());
		return vSessione;
	}

	public String creaSessioneSecondaria(String aConnectionKey, String aWorkID, String aEnvironment) {
		String vID = new GestoreDatSes(aConnectionKey).creaSessioneSecondaria(aWorkID, aEnvironment);
		// An empty ID means the server did not create the session, so nothing is recorded and ""
		// is passed back to the caller.
		if (vID != null && vID.length() > 0)
			getConnectionObject(aConnectionKey).getSecSessionsIDList().add(vID);
		return vID;
	}

	public void chiudiSessioneSecondaria(String aConnectionKey, String aWorkID, String aSecSessionID) {
		AbstractConnectionObject vConn = getConnectionObject(aConnectionKey);
		// remove returns false for an ID this connection did not record, so the STS stop message
		// is sent only for tracked sessions, with the user of the connection.
		if (vConn != null && vConn.getSecSessionsIDList().remove(aSecSessionID))
			new GestoreDatSes(aConnectionKey).stopSessioneSecondaria(aSecSessionID, vConn.getUser());
	}

	// ---------------------------------------------------------------- code e programmi

	public abstract boolean createQueue(String aConnectionKey, String aLib, String aQueueName, String aQueueDescription);

	public abstract boolean createKeyedQueue(String aConnectionKey, String aLib, String aQueueName, int aKeyLenght,
			String aQueueDescription);

	public abstract boolean writeToKeyedQueue(String aConnectionKey, String aQueueKey, String aQueueLib, String aQueueName,
			String aValue) throws NetCommunicationException;

	public abstract boolean writeToQueue(String aConnectionKey, String aQueueLib, String aQueueName, String aValue)
			throws NetCommunicationException;

	public abstract String readFromKeyedQueue(String aConnectionKey, String aQueueKey, String aQueueLib, String aQueueName,
			int aWait) throws NetCommunicationException;

	public abstract String readFromQueue(String aConnectionKey, String aQueueLib, String aQueueName, int aWait)
			throws NetCommunicationException;

	public abstract String peekFromKeyedQueue(String aConnectionKey, String aQueueLib, String aQueueKey, String aQueueName)
			throws NetCommunicationException;

	public abstract String peekFromQueue(String aConnectionKey, String aQueueLib, String aQueueName);

	public abstract void clearQueue(String aConnectionKey, String aQueueLib, String aQueueName, String aQueueKey);

	public abstract void preloadQueue(String aConnectionKey, String aQueueLib, String aQueueName);

	public abstract void unloadQueue(String aConnectionKey, String aQueueLib, String aQueueName);

	public abstract boolean deleteQueue(String aConnectionKey, String aQueueLib, String aQueueName);

	public abstract boolean isKeyedQueue(String aConnectionKey, String aQueueLib, String aQueueName);

	public abstract boolean isGuiEnvironment(String aConnectionKey);

	public abstract void releaseResources(String aConnectionKey);

	public abstract AbstractConnectionObject connectToServer(String aConnectionKey, String aSystem, String aUserCode,
			String aPassword, String aEnvironment, String aLib, String aPgm, boolean aIsGuiEnvironment, int aCcsid)
			throws NetServerConnectionFailedException;

	public abstract void disconnect(String aConnectionKey, boolean aEndSession);

	/**
	 * NetBaseObject.execute calls this after setting its receipt to "ERROR", so a message whose
	 * response is never processed reads as failed.
	 */
	public abstract void executeProgram(String aConnectionKey, NetBaseObject aNetComObj);

	public abstract boolean pingServer(String aConnectionKey, int aTimeout);

	public abstract byte[] convertString(String aConnectionKey, String aString) throws UnsupportedEncodingException;

	/**
	 * getInstance compares this value with AS400_SERVER or ASUP_SERVER, so an implementation that
	 * returns another value is replaced by a new instance on every call.
	 */
	public abstract int getNetServerType();
}
