package Telbetix.smeui.uimainmodule.session;

import Telbetix.smec_s.net.as400.AS400ConnectionObject;
import Telbetix.smec_s.utility.LogManager;
import Telbetix.smec_s.utility.LogManager.LOGGER;
import Telbetix.smec_s.utility.StringUtility;
import Telbetix.smeui.uimainmodule.variables.UIVariable;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedList;

public class SessionManager {
	/** Tempo di inattivita' massimo di una sessione. Dopo tale soglia la sessione viene automaticamente chiusa. */
	private final static long MAX_INACTIVITY_TIME = 1000 * 60 * 30;
	/** Struttura dati contenente la lista di sessioni aperte. La chiave è rappresentata dal {@code Session ID}.*/
	private Hashtable<String, LoocupSession> sessionList = new Hashtable<String, LoocupSession>();

	private static SessionManager sessionManager;
	private static long sessionProgID;
	private static final SecureRandom SESSION_ID_RANDOM = new SecureRandom();

	/**
	 * Istanzia il manager per le sessioni.
	 */
	private SessionManager() {
		sessionProgID = -1;
		startControlThread();
	}
	
	/**
	 * Avvia il controllo in background per la chiusura automatica delle sessioni scadute.
	 */
	private void startControlThread() {
		Thread t= new Thread(){
			@Override
			public void run() {
				super.run();
				while(true) {
					try {
						// With a 5-minute check interval, an idle session can stay open up to
						// about 35 minutes.
						Thread.sleep( 1000 * 60 * 5); //elapse 5 minuti
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					SessionManager.getInstance().checkExpiredSession();
				}
			}
		};
		t.start();
	}
	
	/**
	 * Controlla il tempo di inattività di ciascuna sessione aperta e la chiude se ha superato il tempo limite di
	 * inattività. Il tempo di inattività massimo è definito dalla costante {@link #MAX_INACTIVITY_TIME}.
	 */
	protected void checkExpiredSession() {
		// Sessions are removed via closeSession while this loop runs; a Hashtable keys()
		// Enumeration does not throw ConcurrentModificationException when that happens.
		Enumeration<String> codList = sessionList.keys();
		long curTime = System.currentTimeMillis();
		while (codList.hasMoreElements()) {
			String codConn = codList.nextElement();
			// The default session is never expired.
			if ("_DEFAULT".equals(codConn)) {
				continue;
			}
			LoocupSession s = sessionList.get(codConn);
			if (s != null && (curTime - s.getLastActivityTime()) > MAX_INACTIVITY_TIME) {
				LogManager.warn(LOGGER.ALL, 
						"La sessione " + s + 
						" è scaduta: è rimasta inattiva per " +  (MAX_INACTIVITY_TIME / 1000) + 
						"secondi ed è stata chiusa.");			
				closeSession(codConn);
			}
			
		}
		
	}

	/**
	 * The first call also starts the background expiry thread.
	 */
	public static synchronized SessionManager getInstance() {
		if(sessionManager==null) {
			sessionManager=new SessionManager();
		}
		return sessionManager;
	}

	public synchronized LoocupSession createSession(String server, String user, String password, String environment) {
		LoocupSession ls = new LoocupSession(server, user, password, environment);
		String sessionId = generateSessionId();
		ls.setCodiceConnessione(sessionId);
		ls.setSessionProgID(sessionProgID);
		sessionList.put(sessionId, ls);
		return ls;
	}

	private LoocupSession createDefaultSession() {
		LoocupSession ls = new LoocupSession("","","","");
		ls.setCodiceConnessione("_DEFAULT");
		ls.setSessionProgID(0);
		sessionList.put("_DEFAULT",ls);
		return ls;
	}

	/**
	 * genera un sessionID
	 * @return returns un Session ID
	 */
	private String generateSessionId() {
		String vSessionId = null;
		sessionProgID++;
		if (sessionProgID == 0) {
			vSessionId = "_DEFAULT";
		} else {
			vSessionId = randomSessionToken() + "_" + sessionProgID;
		}
		//controllo che non sia presente a sistema un sessionID valido.
		while (sessionList.containsKey(vSessionId)) {
			sessionProgID++;
			vSessionId = randomSessionToken() + "_" + sessionProgID;
		}
		return vSessionId;
	}

	/**
	 * @return una stringa casuale non prevedibile da usare nel Session ID
	 */
	private static String randomSessionToken() {
		// 130 random bits in base 32 give at most 26 characters, fewer when the leading digits are
		// zero.
		return new BigInteger(130, SESSION_ID_RANDOM).toString(32);
	}

	private static final ThreadLocal<LoocupSession> transaction= new ThreadLocal<LoocupSession>();



	/**
	 * Setta una transazione con il sessionID
	 * @param codConn
	 */
	public void openTransaction(String codConn) {
		LoocupSession ls = sessionList.get(codConn);
		if (ls == null) {
			if (!"_DEFAULT".equals(codConn)) {
				throw new RuntimeException("codice connessione " + codConn + " non valido!");
			}
			ls = createDefaultSession();
		}
		StringBuilder b;
		LoocupSession currThreadSession = transaction.get();
		if (currThreadSession != null && codConn.equals(currThreadSession.getCodiceConnessione())) {
			b = new StringBuilder("openTransaction - GIA' APERTA - ID: ")
					.append(ls.getCodiceConnessione()).append(" STACK: ");		
			logThread(b);
		} 
		b = new StringBuilder("openTransaction ID: ")
				.append(ls.getCodiceConnessione()).append(" STACK: ");
		logThread(b);
		transaction.set(ls);
	}

	/**
	 * Stampa sul log gli stack delle informazioni sul thread corrente (attivo solo in modalità DEBUG);
	 * @param b
	 */
	private void logThread(StringBuilder b) {
		if (LogManager.isDebugMode()) {
			StackTraceElement[] st = Thread.currentThread().getStackTrace();
			for (int i=0; i< st.length; i++) {
				b.append(st[i]).append(" ");
			}
			
			log(b.toString());
		}
	}

	/**
	 * With no session bound to this thread, the default session is bound and returned. Each call
	 * refreshes the last-activity time, which keeps the session from expiring.
	 */
	public LoocupSession getTransaction() {
		LoocupSession ls = transaction.get();
		StringBuilder b;
		if (ls != null) {
			b = new StringBuilder("get transaction OK: ")
					.append(ls.getCodiceConnessione()).append(" STACK:");
			logThread(b);
		} else {
			//restituisco la sessione di default
			openTransaction("_DEFAULT");
			ls = transaction.get();
			b = new StringBuilder("get transaction ERROR: ").append(ls.getCodiceConnessione())
			.append(" creata come default. STACK: ");

			logThread(b);
		}
		if (ls != null) {
			ls.setLastActivityTime(System.currentTimeMillis());
		}
		return ls;
	}

	/**
	 * Expects a session bound to this thread; get() is dereferenced before remove().
	 */
	public void closeTransaction() {
		log("closeTransaction: " + transaction.get().getCodiceConnessione());
		transaction.remove();
	}


	/**
	 * chiude la sessione disconnettendola e la rimuove dalla lista delle sessioni.
	 * @param codConn
	 */
	public void closeSession(String codConn) {
		LoocupSession ls = sessionList.get(codConn);
		if (ls == null) {
			log("closeSession: codice " + codConn + " non valido!");
			return;
		}
		// A session that is not connected is still removed from the list.
		if (ls.isConnected()){
			ls.disconnect();
			log("closeSession: " + ls.getCodiceConnessione());
		} else {
			log("closeSession: Sessione " + ls.getCodiceConnessione() + "gia' chiusa.");
			
		}
		sessionList.remove(codConn);
	}

	/**
	 * Controlla se ID è valido
	 * @param codConn
	 * @return true se il codice di connessione è valido
	 */
	public boolean isValidSession(String codConn) {
		LoocupSession ls = sessionList.get(codConn);
		boolean isValidSession = ls != null;
		log("isValidSession ID: " + codConn + " =" + (isValidSession ? "YES" : "NO"));
		return isValidSession;
	}

	/**
	 * Se nello stack del thread corrente compare una classe LogManager scrive su System.out (solo con livello di
	 * debug attivo), altrimenti effettua una chiamata al LogManager.info.
	 * @param aMessage Il messaggio di log.
	 */
	private void log(String aMessage) {
		boolean logOnOut = false;
		StackTraceElement[] t = Thread.currentThread().getStackTrace();
		for (int i = 0; i < t.length; i++) {
			if (t[i].getClassName().indexOf("LogManager") >= 0) {
				logOnOut = true;
				break;
			}
		}
		if (logOnOut) {
			if (LogManager.isDebugLevel(LOGGER.ALL)) {
				System.out.println(aMessage);
			}
		} else {
			LogManager.info(LOGGER.ALL, aMessage);
		}
	}
	

	/**
	 * Counts every open session, the default one included.
	 */
	public long getTransactionCount() {
		return sessionList.size();
	}

	/**
	 * Gestisce l'uscita del sistema. Questo metodo cerca nello stack trace del thread che ha invocato la chiusura la
	 * presenza del metodo {@literal main}. Se tale metodo è presente viene chiamato il {@link System#exit(int)}.
	 * Altrimenti tenta di terminare la sessione invocandone il {@link LoocupSession#disconnect()}.
	 * 
	 * @param exitCode Il codice di uscita.
	 */
	public void manageSystemExit(int exitCode) {
		StackTraceElement[] st = Thread.currentThread().getStackTrace();
		// cerco nello stack trace se la chiamata e' stata effettuata dal main
		for (int j = 0; j < st.length; j++) {
			if (st[j].getMethodName().equals("main")) {
				System.exit(exitCode);
			}
		}		
		LoocupSession session = transaction != null ? transaction.get() : null;
		if (session == null) {
			System.err.println("Errore nell'applicazione. Sessione non definita! Verranno chiuse tutte le sessioni.");
			if (sessionList != null && !sessionList.isEmpty()) {
				Enumeration<String> keys = sessionList.keys();
				while (keys.hasMoreElements()) {
					String key = keys.nextElement();
					closeSession(key);
				}
			}
			System.exit(-1);			
		}
		
		// More than one session is open.
		if (getTransactionCount() > 1) {
			if ("_DEFAULT".equalsIgnoreCase(session.getCodiceConnessione())) {
				LogManager.warn(LOGGER.ALL, 
				"Richiesta chiusura sessione DEFAULT di Loocup. Verranno chiuse tutte le sessioni.");
				Enumeration<String> keys = sessionList.keys();
				while (keys.hasMoreElements()) {
					String key = keys.nextElement();
					closeSession(key);
				}
				System.exit(exitCode);	
			} else {
				LogManager.error(
						"Richiesta chiusura loocup. Sono attive più connessioni: non è possibile chiudere loocup.. "
						+ "Verrà effettuato un tentativo di chiudere la connessione: " +  session.toString());
				try {
					closeSession(session.getCodiceConnessione());
					LogManager.info(LOGGER.ALL, "Sessione: " + session + " chiusa correttamente");
				} catch (Exception exc) {
					LogManager.error(exc);		
				}
			}
		} else {
			LogManager.info(LOGGER.ALL, 
				"Richiesta chiusura loocup della sessione: " + session.toString() + 
				". Verrà effettuato un tentativo di chiudere la connessione. LoocUp verra' terminato in ogni caso.");
			try {
				closeSession(session.getCodiceConnessione());
				LogManager.info(LOGGER.ALL, "Sessione: " + 
					session + " chiusa correttamente - si procede alla chiusura di Loocup");
			} catch (Exception exc) {
				LogManager.error(exc);
			}			
			System.exit(exitCode);	
		}
		
		
	}

	/**
	 * Aggiorna le informazioni inerenti al sessionID
	 * @param conObj
	 */
	public void updateSessionInfo(AS400ConnectionObject conObj) {
		if (conObj == null) {
			return;
		}
		String vConnCode = conObj.getConnectionCode();
		LoocupSession s = sessionList.get(vConnCode);
		if (s == null) {
			return;
		}
		// Only non-empty values overwrite; the environment code is checked for null only, so an
		// empty code does overwrite.
		if (StringUtility.isNotEmpty(conObj.getSystemName()))
			s.setServer(conObj.getSystemName());
		if (StringUtility.isNotEmpty(conObj.getLinkUser()))
			s.setUser(conObj.getLinkUser());
		if (StringUtility.isNotEmpty(conObj.getPassword()))
			s.setPassword(conObj.getPassword());
		if (conObj.getEnvironmentCode()!=null)
			s.setEnvironmentCode(conObj.getEnvironmentCode());
	}
	
	/**
	 * @return Restituisce la lista di sessioni come lista di {@link UIVariable} con
	 * chiave (name di {@link UIVariable}) = SESSID_<ID> e valore = stringa della sesione.
	 */
	public LinkedList<UIVariable> getSessionListAsVariable() {
		LinkedList<UIVariable> list = new LinkedList<UIVariable>();
		Enumeration<String> keys = sessionList.keys();
		while (keys.hasMoreElements()) {
			LoocupSession s = sessionList.get(keys.nextElement());
			if (s == null) {
				continue;
			}
			// The variable name uses getSessionID, not the map key.
			String varKey = "SESSID_" + s.getSessionID();
			UIVariable sessVar = new UIVariable(varKey, "", s.toString());
			list.add(sessVar);
		}
		return list;
	}
	
	/**
	 * @return La lista delle sessioni attive.
	 */
	public Collection<LoocupSession> getSessionList() {
		// The collection is backed by the Hashtable, so it changes as sessions open and close.
		return sessionList.values();
	}
	
	/**
	 * Restituisce la sessione che ha l'ID passato. Se la sessione non esiste restitusce {@code null}.
	 * 
	 * @param sessionID Il {@code SessionID} per il quale è richigsta la sessione.
	 * @return La sessione considerata o {@code null}.
	 */
	public LoocupSession getSessionByID(long sessionID) {
		Enumeration<String> keys = sessionList.keys();
		while (keys.hasMoreElements()) {
			LoocupSession s = sessionList.get(keys.nextElement());
			if (s != null && s.getSessionID() == sessionID) {
				return s;
			}
		}
		return null;
	}
	
	/**
	 * Restituisce la {@link LoocupSession} che corrisponde al codice {@code sessionCode}. Se non esiste una sessione 
	 * corrispondente al codice viene restituito {@code null}.
	 * 
	 * @param sessionCode Il codice associato alla sessione.
	 * @return La sessione corrispondente al codice dato o {@code null} se non esiste alcuna sessione corrispondente.
	 */
	public LoocupSession getSession(String sessionCode) {
		// Null or empty codes return null without a lookup.
		if (StringUtility.isNotEmpty(sessionCode)) {
			return sessionList.get(sessionCode);
		}
		return null;
		
	}
}
