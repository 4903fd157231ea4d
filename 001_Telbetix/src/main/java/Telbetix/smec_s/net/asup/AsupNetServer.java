/*
 * Implements the application's net server over the Asup runtime; every operation works on the job
 * of an AsupConnectionObject, stored under a connection key in the inherited
 * sConnectionObjectLists map. connectToServer must run first: it creates and authenticates the
 * job, stores the connection and initialises it, and disconnect stops the sessions, closes the job
 * and removes the entry. Queue operations act only on queues registered on the connection, and
 * they ask the runtime for the queue type so that keyed and FIFO calls do not cross.
 * executeProgram wraps each string parameter in a character field, calls the connection's library
 * and program, and hands the resulting field values back to the NetBaseObject.
 */
package Telbetix.smec_s.net.asup;

import Telbetix.smec_s.businnesObj.datses.GestoreDatSes;
import Telbetix.smec_s.businnesObj.inzjac.InzjacManager;
import Telbetix.smec_s.net.AbstractConnectionObject;
import Telbetix.smec_s.net.AbstractNetServer;
import Telbetix.smec_s.net.NetBaseObject;
import Telbetix.smec_s.net.NetCommunicationException;
import Telbetix.smec_s.net.NetServerConnectionFailedException;
import Telbetix.smec_s.utility.LogLoocup;
import Telbetix.smec_s.utility.LogManager;
import Telbetix.smec_s.utility.StringUtility;
import Telbetix.smeui.uimainmodule.MainApplication;
import Telbetix.smeui.uimainmodule.MainGuiFrame;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.Vector;

import org.telbetix.sys.il.data.QCharacter;
import org.telbetix.sys.il.data.QData;
import org.telbetix.sys.il.data.QDataFactory;
import org.telbetix.sys.il.data.QDataManager;
import org.telbetix.sys.os.core.jobs.QJob;
import org.telbetix.sys.os.core.jobs.QJobManager;
import org.telbetix.sys.os.dtaq.DataQueueType;
import org.telbetix.sys.os.dtaq.QDataQueueManager;
import org.telbetix.sys.os.pgm.QProgramManager;
import org.telbetix.sys.rt.core.QApplication;
import org.telbetix.sys.stub.erp.ErpHost;

/**
 * <p>Description: comunicazione tra l'applicazione e il runtime Asup, sullo schema di
 * AS400NetServer: un lavoro per connessione, code dati del runtime, chiamate al programma di
 * connessione (JAJAC0) con parametri a carattere.</p>
 */
public class AsupNetServer extends AbstractNetServer {

	/**
	 * Resolved once in the constructor and shared by every connection; the data factory is created
	 * in the application's context and builds the character parameters for executeProgram.
	 */
	private final QApplication iApplication;
	private final QJobManager iJobManager;
	private final QDataQueueManager iQueueManager;
	private final QProgramManager iProgramManager;
	private final QDataFactory iDataFactory;

	public AsupNetServer() {
		// All five services come from this application, so ErpHost must already return it when the
		// server is constructed.
		iApplication = ErpHost.getApplication();
		iJobManager = iApplication.getService(QJobManager.class);
		iQueueManager = iApplication.getService(QDataQueueManager.class);
		iProgramManager = iApplication.getService(QProgramManager.class);
		iDataFactory = iApplication.getService(QDataManager.class).createFactory(iApplication.getContext());
	}

	private AsupConnectionObject getAsupConnection(String aConnectionKey) {
		// Returns null for an unknown key; the cast relies on the map holding AsupConnectionObject
		// entries for this server.
		return (AsupConnectionObject) sConnectionObjectLists.get(aConnectionKey);
	}

	/** Connessione con la coda registrata, altrimenti null (con log dell'errore logico) */
	private AsupConnectionObject getQueueConnection(String aConnectionKey, String aQueueName, String aMethod) {
		AsupConnectionObject vConnObj = getAsupConnection(aConnectionKey);
		if (vConnObj == null) {
			LogManager.error("Logic error in " + aMethod + " method of AsupNetServer class");
			LogManager.error("Cannot use a queue on a not existing connection");
			return null;
		}
		// Registration is a local flag on the connection object, so a queue that exists on the
		// server but was never created or preloaded here is still refused.
		if (!vConnObj.isQueueRegistered(aQueueName)) {
			LogManager.error("Logic error in " + aMethod + " method of AsupNetServer class");
			LogManager.error("Queue " + aQueueName + " do not exists");
			return null;
		}
		return vConnObj;
	}

	private boolean isKeyed(AsupConnectionObject aConnObj, String aQueueLib, String aQueueName) {
		// The runtime is asked on every call, without caching; an exception from the lookup
		// reaches the caller's catch block.
		return iQueueManager.getDataQueueType(aConnObj.getJobID(), aQueueLib, aQueueName) == DataQueueType.KEYED;
	}

	/** Attesa in secondi (-1 = senza limite) come attesa del runtime in millisecondi */
	private static long toMillis(int aWait) {
		// Example: aWait 5 gives 5000 ms and 0 gives 0; any negative value, not only -1, becomes
		// -1, the runtime's unlimited wait.
		return aWait < 0 ? -1L : aWait * 1000L;
	}

	/**
	 * Logs the operation and the queue name, then returns the wrapped exception instead of
	 * throwing it, so callers write throw communicationError(...).
	 */
	private NetCommunicationException communicationError(String aWhat, String aQueueName, Exception aExc) {
		LogManager.error(LogManager.LOGGER.ERR, "Exception on " + aQueueName + " queue " + aWhat, aExc);
		return new NetCommunicationException(aExc);
	}

	// ---------------------------------------------------------------- code

	@Override
	public boolean createQueue(String aConnectionKey, String aLib, String aQueueName, String aQueueDescription) {
		// The description is not passed to the runtime; a FIFO queue is requested with key length
		// 0.
		return createQueue(aConnectionKey, aLib, aQueueName, DataQueueType.FIFO, 0);
	}

	@Override
	public boolean createKeyedQueue(String aConnectionKey, String aLib, String aQueueName, int aKeyLenght, String aQueueDescription) {
		return createQueue(aConnectionKey, aLib, aQueueName, DataQueueType.KEYED, aKeyLenght);
	}

	/**
	 * Come in AS400NetServer: false senza chiamate al runtime per una connessione sconosciuta o
	 * una coda gia' registrata; una coda che esiste gia' viene solo registrata.
	 */
	private boolean createQueue(String aConnectionKey, String aLib, String aQueueName, DataQueueType aType, int aKeyLength) {
		boolean vResult = false;
		AsupConnectionObject vConnObj = getAsupConnection(aConnectionKey);
		if (vConnObj != null && !vConnObj.isQueueRegistered(aQueueName)) {
			try {
				// Creation is skipped when the queue already exists, so an existing queue is
				// registered as it is, whatever its type or key length.
				if (!iQueueManager.existsDataQueue(vConnObj.getJobID(), aLib, aQueueName))
					iQueueManager.createDataQueue(vConnObj.getJobID(), aLib, aQueueName, aType, 32256, aKeyLength);
				vResult = true;
			} catch (Exception vExc) {
				LogManager.error(vExc);
				// creata nel frattempo da un altro lavoro
				vResult = iQueueManager.existsDataQueue(vConnObj.getJobID(), aLib, aQueueName);
			}
			// Only a queue that exists after the attempt is registered; from then on the read and
			// write methods accept it on this connection.
			if (vResult)
				vConnObj.registerQueue(aQueueName);
		}
		return vResult;
	}

	@Override
	public boolean writeToKeyedQueue(String aConnectionKey, String aQueueKey, String aQueueLib, String aQueueName, String aValue)
			throws NetCommunicationException {
		AsupConnectionObject vConnObj = getQueueConnection(aConnectionKey, aQueueName, "writeToKeyedQueue");
		if (vConnObj == null)
			return false;
		try {
			// Writing to a FIFO queue with this method returns false and writes nothing; the type
			// check and the write share one try, so a runtime error from either becomes
			// NetCommunicationException.
			if (!isKeyed(vConnObj, aQueueLib, aQueueName))
				return false;
			iQueueManager.writeDataQueue(vConnObj.getJobID(), aQueueLib, aQueueName, aQueueKey, aValue);
			return true;
		} catch (Exception exc) {
			throw communicationError("write", aQueueName, exc);
		}
	}

	@Override
	public boolean writeToQueue(String aConnectionKey, String aQueueLib, String aQueueName, String aValue)
			throws NetCommunicationException {
		AsupConnectionObject vConnObj = getQueueConnection(aConnectionKey, aQueueName, "writeToQueue");
		if (vConnObj == null)
			return false;
		try {
			// The mirror of the keyed check: a keyed queue is refused here, and the entry is
			// written with a null key.
			if (isKeyed(vConnObj, aQueueLib, aQueueName))
				return false;
			iQueueManager.writeDataQueue(vConnObj.getJobID(), aQueueLib, aQueueName, null, aValue);
			return true;
		} catch (Exception exc) {
			throw communicationError("write", aQueueName, exc);
		}
	}

	@Override
	public String readFromKeyedQueue(String aConnectionKey, String aQueueKey, String aQueueLib, String aQueueName, int aWait)
			throws NetCommunicationException {
		AsupConnectionObject vConnObj = getQueueConnection(aConnectionKey, aQueueName, "readFromKeyedQueue");
		if (vConnObj == null)
			return null;
		try {
			if (!isKeyed(vConnObj, aQueueLib, aQueueName))
				return null;
			// Reads the entry whose key equals aQueueKey ("EQ"), waiting as toMillis converts
			// aWait, and returns the runtime's result as it is.
			return iQueueManager.readDataQueue(vConnObj.getJobID(), aQueueLib, aQueueName, toMillis(aWait), aQueueKey, "EQ");
		} catch (Exception exc) {
			throw communicationError("read", aQueueName, exc);
		}
	}

	/**
	 * Con -1 attende un elemento; se la coda viene eliminata durante l'attesa (sessione chiusa
	 * dal server) l'errore arriva al chiamante come NetCommunicationException.
	 */
	@Override
	public String readFromQueue(String aConnectionKey, String aQueueLib, String aQueueName, int aWait)
			throws NetCommunicationException {
		AsupConnectionObject vConnObj = getQueueConnection(aConnectionKey, aQueueName, "readFromQueue");
		if (vConnObj == null)
			return null;
		try {
			if (isKeyed(vConnObj, aQueueLib, aQueueName))
				return null;
			String vResult = null;
			// With aWait -1 the read repeats until it yields an entry, so the caller blocks; any
			// other value reads once and may return null. Example: aWait 2 waits 2000 ms once, and
			// -5 also maps to an unlimited wait but is not retried.
			do {
				vResult = iQueueManager.readDataQueue(vConnObj.getJobID(), aQueueLib, aQueueName, toMillis(aWait), null, null);
			} while (vResult == null && aWait == -1);
			return vResult;
		} catch (Exception exc) {
			throw communicationError("read", aQueueName, exc);
		}
	}

	@Override
	public String peekFromKeyedQueue(String aConnectionKey, String aQueueLib, String aQueueKey, String aQueueName)
			throws NetCommunicationException {
		AsupConnectionObject vConnObj = getQueueConnection(aConnectionKey, aQueueName, "peekFromKeyedQueue");
		if (vConnObj == null)
			return null;
		try {
			// A FIFO queue gives null here rather than an error; the key selects which entry is
			// peeked.
			return isKeyed(vConnObj, aQueueLib, aQueueName) ? iQueueManager.peekDataQueue(vConnObj.getJobID(), aQueueLib, aQueueName, aQueueKey) : null;
		} catch (Exception exc) {
			throw communicationError("peek", aQueueName, exc);
		}
	}

	/**
	 * Non lancia eccezioni: una coda non piu' presente sul server equivale alla connessione persa
	 * e, come in AS400NetServer, in modalita' client/server viene richiesta la funzione di avviso.
	 */
	@Override
	public String peekFromQueue(String aConnectionKey, String aQueueLib, String aQueueName) {
		AsupConnectionObject vConnObj = getAsupConnection(aConnectionKey);
		// An unknown connection or an unregistered queue returns null without the logging that
		// getQueueConnection does.
		if (vConnObj == null || !vConnObj.isQueueRegistered(aQueueName))
			return null;
		try {
			return isKeyed(vConnObj, aQueueLib, aQueueName) ? null : iQueueManager.peekDataQueue(vConnObj.getJobID(), aQueueLib, aQueueName, null);
		} catch (Exception exc) {
			// CLIENT is tested before SERVER, so at most one GUI action is requested; with neither
			// flag set, only the log entry is written.
			if (MainApplication.CLIENT) {
				MainGuiFrame.getFramePrincipale().guiActionRequested("F(INT;BC_CLIENT;EVT.ASLOST)");
			} else if (MainApplication.SERVER) {
				MainGuiFrame.getFramePrincipale().guiActionRequested("F(INT;BC_SERVER;EVT.ASLOST) 1(;;SERVER)");
			}
			LogManager.error(LogManager.LOGGER.ERR, "Exception on " + aQueueName + " queue peek", exc);
			return null;
		}
	}

	@Override
	public void clearQueue(String aConnectionKey, String aQueueLib, String aQueueName, String aQueueKey) {
		AsupConnectionObject vConnObj = getAsupConnection(aConnectionKey);
		if (vConnObj != null && vConnObj.isQueueRegistered(aQueueName)) {
			try {
				boolean vKeyed = isKeyed(vConnObj, aQueueLib, aQueueName);
				// A keyed queue is cleared only when a key is given, and then only for that key; a
				// FIFO queue is cleared entirely and the key is ignored. Example: a keyed queue
				// with an empty key is left untouched.
				if (!vKeyed || StringUtility.isNotEmptyString(aQueueKey))
					iQueueManager.clearDataQueue(vConnObj.getJobID(), aQueueLib, aQueueName, vKeyed ? aQueueKey : null);
			} catch (Exception vExc) {
				LogManager.error(vExc);
			}
		}
	}

	/** Registra una coda esistente; niente se non esiste */
	@Override
	public void preloadQueue(String aConnectionKey, String aQueueLib, String aQueueName) {
		AsupConnectionObject vConnObj = getAsupConnection(aConnectionKey);
		// The existence check runs outside any try, so a runtime error here reaches the caller.
		if (vConnObj != null && !vConnObj.isQueueRegistered(aQueueName)
				&& iQueueManager.existsDataQueue(vConnObj.getJobID(), aQueueLib, aQueueName)) {
			vConnObj.registerQueue(aQueueName);
		}
	}

	@Override
	public void unloadQueue(String aConnectionKey, String aQueueLib, String aQueueName) {
		AsupConnectionObject vConnObj = getAsupConnection(aConnectionKey);
		// Only forgets the queue on this connection; the queue stays on the server and can be
		// preloaded again.
		if (vConnObj != null)
			vConnObj.unregisterQueue(aQueueName);
	}

	@Override
	public boolean deleteQueue(String aConnectionKey, String aQueueLib, String aQueueName) {
		AsupConnectionObject vConnObj = getAsupConnection(aConnectionKey);
		if (vConnObj == null || !vConnObj.isQueueRegistered(aQueueName))
			return false;
		try {
			// The queue is unregistered only after the runtime deletion succeeds; on failure it
			// stays registered and false is returned.
			iQueueManager.deleteDataQueue(vConnObj.getJobID(), aQueueLib, aQueueName);
			vConnObj.unregisterQueue(aQueueName);
			return true;
		} catch (Exception vExc) {
			LogManager.error(vExc);
			return false;
		}
	}

	@Override
	public boolean isKeyedQueue(String aConnectionKey, String aQueueLib, String aQueueName) {
		AsupConnectionObject vConnObj = getAsupConnection(aConnectionKey);
		try {
			// The short-circuit means the runtime is asked only for a known connection and a
			// registered queue; any error counts as not keyed.
			return vConnObj != null && vConnObj.isQueueRegistered(aQueueName) && isKeyed(vConnObj, aQueueLib, aQueueName);
		} catch (Exception vExc) {
			return false;
		}
	}

	// ---------------------------------------------------------------- connessione

	@Override
	public boolean isGuiEnvironment(String aConnectionKey) {
		// Returns the flag that connectToServer stored from aIsGuiEnvironment.
		return getAsupConnection(aConnectionKey).isGuiEnv();
	}

	/** Il runtime non tiene risorse per il chiamante: solo log */
	@Override
	public void releaseResources(String aConnectionKey) {
		LogManager.debug(LogManager.LOGGER.BAS, "releaseResources " + aConnectionKey);
	}

	/**
	 * Apre un lavoro per l'utente (utente e password controllati dal runtime) e lo registra
	 * sotto aConnectionKey, poi inizializza il lavoro (InzjacManager). Null senza chiamate se la
	 * chiave e' gia' registrata. Un utente rifiutato da' NetServerConnectionFailedException con
	 * il flag di rifiuto.
	 */
	@Override
	public AbstractConnectionObject connectToServer(String aConnectionKey, String aSystem, String aUserCode, String aPassword,
			String aEnvironment, String aLib, String aPgm, boolean aIsGuiEnvironment, int aCcsid)
			throws NetServerConnectionFailedException {
		// An existing key returns null without any runtime call, so a second connect never
		// replaces or closes the first job.
		if (sConnectionObjectLists.containsKey(aConnectionKey))
			return null;
		String vSystem = aSystem == null ? "" : aSystem;
		// The user code is trimmed and upper-cased before authentication, for example " abc "
		// becomes "ABC"; a null user or password becomes an empty string and is left to the
		// runtime to accept or reject.
		String vUserCode = aUserCode == null ? "" : aUserCode.trim().toUpperCase();
		String vPassword = aPassword == null ? "" : aPassword;
		QJob vJob = null;
		try {
			// Any RuntimeException from job creation is treated as a rejected login and marked as
			// refused, which lets callers tell it apart from the plain connection failure thrown
			// further down.
			vJob = iJobManager.create(vUserCode, vPassword);
		} catch (RuntimeException exc) {
			LogManager.error(LogManager.LOGGER.ERR, "Asup user autentication failed", exc);
			NetServerConnectionFailedException vExc = new NetServerConnectionFailedException(exc.getMessage());
			vExc.setConnctionRefusedByUser(true);
			throw vExc;
		}
		try {
			AsupConnectionObject vConObj = new AsupConnectionObject(aConnectionKey);
			vConObj.setJob(vJob);
			vConObj.setSystemName(vSystem);
			// The user is the job user as the runtime reports it, while the link user keeps the
			// normalised code that was supplied.
			vConObj.setUser(vJob.getJobUser());
			vConObj.setLinkUser(vUserCode);
			vConObj.setPassword(vPassword);
			vConObj.setEnvironmentCode(aEnvironment == null ? "" : aEnvironment);
			vConObj.setLib(aLib);
			vConObj.setProgram(aPgm);
			vConObj.setGuiEnv(aIsGuiEnvironment);
			vConObj.setConnectionTypeSSO(false);
			vConObj.setCcsid("" + aCcsid);
			LogManager.logSYSOUT("Connection to system " + vSystem + " (Asup) requested by user " + vUserCode + " job " + vJob.getJobID());
			// The entry is stored before InzjacManager runs with the same key; if anything from
			// here on fails, the catch removes the entry and closes the job, so the key can be
			// connected again.
			sConnectionObjectLists.put(aConnectionKey, vConObj);
			new InzjacManager(aConnectionKey).initCCSID(aCcsid);
			return vConObj;
		} catch (Exception exc) {
			LogManager.error(LogManager.LOGGER.ERR, "Connection failed", exc);
			sConnectionObjectLists.remove(aConnectionKey);
			iJobManager.close(vJob);
			throw new NetServerConnectionFailedException(exc.getMessage());
		}
	}

	/**
	 * Chiude le sessioni secondarie e la master sul server, termina il lavoro e rimuove la
	 * connessione. Chiavi sconosciute ignorate.
	 */
	@Override
	public void disconnect(String aConnectionKey, boolean aEndSession) {
		AsupConnectionObject vConnObj = getAsupConnection(aConnectionKey);
		if (vConnObj == null)
			return;
		GestoreDatSes vGesSess = new GestoreDatSes(aConnectionKey);
		String vMasterSessionCode = vConnObj.getMasterSessionID();
		if (StringUtility.isNotEmptyString(vMasterSessionCode))
			vGesSess.setMasterKey(vMasterSessionCode);
		Vector<String> vSecSessionsID = vConnObj.getSecSessionsIDList();
		for (int i = 0; i < vSecSessionsID.size(); i++) {
			// Empty IDs in the list are skipped.
			if (!StringUtility.isEmptyString(vSecSessionsID.elementAt(i)))
				vGesSess.stopSessioneSecondaria(vSecSessionsID.elementAt(i), vConnObj.getUser());
		}
		if (!StringUtility.isEmptyString(vMasterSessionCode))
			vGesSess.stopSessioneMaster(vMasterSessionCode, vConnObj.getUser());
		// The job is closed and the entry removed even when no session ID was recorded.
		iJobManager.close(vConnObj.getJob());
		sConnectionObjectLists.remove(aConnectionKey);
		if (LogManager.isLogComEnabled())
			LogLoocup.log("INFO", "1.1", "AsupNetServer", "Exit         ", "CHIUSURA LOOCUP               ", "Connection " + aConnectionKey + " closed");
	}

	/**
	 * Chiama il programma della connessione; ogni parametro e' un campo carattere lungo quanto il
	 * testo inviato, e le uscite tornano a processResponse con le stesse lunghezze.
	 */
	@Override
	public void executeProgram(String aConnectionKey, NetBaseObject aNetComObj) {
		AsupConnectionObject vConnObj = getAsupConnection(aConnectionKey);
		if (vConnObj == null) {
			LogManager.error("Errore di comunicazione");
			LogManager.error("Richiamato il metodo execute() senza prima aver creato la connessione con il server");
			return;
		}
		String[] vInputParamList = aNetComObj.prepareParameters();
		QData[] vParameters = new QData[vInputParamList.length];
		for (int i = 0; i < vInputParamList.length; i++) {
			// Each field is exactly as long as its input text, so the program's output for that
			// parameter comes back with the same length. Example: input "AB" gives a 2-character
			// field.
			QCharacter vPar = iDataFactory.createCharacter(vInputParamList[i].length(), false, true);
			vPar.eval(vInputParamList[i]);
			vParameters[i] = vPar;
		}
		try {
			// On failure the error is logged and processResponse is not called, so the
			// NetBaseObject receives no response.
			iProgramManager.callProgram(vConnObj.getJobID(), vConnObj.getLib(), vConnObj.getProgram(), vParameters);
		} catch (Exception exc) {
			LogManager.error(LogManager.LOGGER.ERR, "AsupNetServer: errore nella esecuzione del programma " + vConnObj.getProgram(), exc);
			return;
		}
		String[] vOutputParamList = new String[vParameters.length];
		// Reads back the same field objects that were passed to the call, so any values the
		// program changed are what gets returned.
		for (int i = 0; i < vParameters.length; i++)
			vOutputParamList[i] = vParameters[i].asString();
		aNetComObj.processResponse(vOutputParamList);
	}

	/** Il server risponde se il lavoro della connessione e' attivo */
	@Override
	public boolean pingServer(String aConnectionKey, int aTimeout) {
		AsupConnectionObject vConnObj = getAsupConnection(aConnectionKey);
		// A connection counts as reachable while its job reports active; an unknown key gives
		// false.
		return vConnObj != null && vConnObj.getJob().isActive();
	}

	/** Conversione con la code page del CCSID della connessione (ISO-8859-1 se non disponibile) */
	@Override
	public byte[] convertString(String aConnectionKey, String aString) throws UnsupportedEncodingException {
		if (!isConnected(aConnectionKey))
			return null;
		String vCcsid = getConnectionObject(aConnectionKey).getCcsid();
		String vCharset = "ISO-8859-1";
		try {
			// Example: CCSID 280 gives the charset Cp280 if the JVM supports it; an unsupported or
			// invalid name keeps ISO-8859-1.
			if (Charset.isSupported("Cp" + vCcsid))
				vCharset = "Cp" + vCcsid;
		} catch (IllegalArgumentException exc) {
			// CCSID non valido come nome di code page
		}
		return aString.getBytes(vCharset);
	}

	@Override
	public int getNetServerType() {
		return ASUP_SERVER;
	}
}
