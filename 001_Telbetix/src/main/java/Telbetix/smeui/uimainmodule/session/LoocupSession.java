/*
 * Keeps the data of one work session and drives its connection. connect opens the connection named
 * by the connection code through AbstractNetServer and creates the environment manager;
 * initEnvironment then builds the master AS400Session and reads the environment description. With
 * a GUI, connect runs both steps and lets the user pick an environment; without one, the caller
 * must call initEnvironment itself. setEnvironmentCode repeats initEnvironment when a connected
 * session moves to another environment. The remaining state holds variables, activity times, the
 * setup element and the icon and image paths with their caches.
 */
package Telbetix.smeui.uimainmodule.session;

import Telbetix.smec_s.net.AbstractConnectionObject;
import Telbetix.smec_s.net.AbstractNetServer;
import Telbetix.smec_s.net.NetServerConnectionFailedException;
import Telbetix.smec_s.utility.ExtendedOptionPane;
import Telbetix.smec_s.utility.LogManager;
import Telbetix.smec_s.utility.StringUtility;
import Telbetix.smec_s.utility.filesystemcache.Node;
import Telbetix.smec_s.utility.lang.LangManager;
import Telbetix.smeui.uicommon.uixmlservice.UIXmlService;
import Telbetix.smeui.uidisplay.UI5250MultiSessionManager;
import Telbetix.smeui.uimainmodule.AS400Session;
import Telbetix.smeui.uimainmodule.MainApplication;
import Telbetix.smeui.uimainmodule.UIEnvironmentManager;
import Telbetix.smeui.uimainmodule.UIFunInputStructure;
import Telbetix.smeui.uimainmodule.variables.UIVariable;

import java.io.File;
import java.util.Hashtable;
import java.util.TreeMap;

import javax.swing.ImageIcon;

import org.dom4j.Element;

/**
 * Sessione di lavoro di Looc.Up: dati di connessione (server, utente, password, ambiente), la
 * connessione al server con le sue sessioni (master e 5250), le variabili e i percorsi di icone e
 * immagini della sessione.
 */
public class LoocupSession {

	/** Libreria e programma di connessione */
	public static final String CONNECT_LIB = "*LIBL";
	/**
	 * This library and program are passed with the credentials on every connect.
	 */
	public static final String CONNECT_PGM = "JAJAC0";

	/**
	 * Only the session whose connection code equals this value sets the session id used by
	 * LogManager.
	 */
	public static final String DEFAULT_CONNECTION = "_DEFAULT";

	/**
	 * Static, so a single index of the default image path is shared by all sessions.
	 */
	private static Node<File> sDefaultImagePathIdx = null;

	private String iServer;
	private String iUser;
	private String iPassword;
	private String iEnvironmentCode;
	private String iAmbienteDesc = "";
	private String iCodiceConnessione = null;
	/**
	 * Stays -1 until setSessionProgID is called.
	 */
	private long iSessionProgID = -1;
	private String iDevice = null;
	private long iCreationTime = System.currentTimeMillis();
	/**
	 * Starts at creation time; only setLastActivityTime moves it.
	 */
	private long iLastActivityTime = System.currentTimeMillis();
	private Element iMainSetupElement = null;
	private UIEnvironmentManager iEnvironmentManager = null;
	private AS400Session iAs400Session = null;
	private UI5250MultiSessionManager iUi5250SessionManager = null;
	/**
	 * Variables sorted by name; getVarList returns this same map, so callers change it in place.
	 */
	private TreeMap<String, UIVariable> iVarList = new TreeMap<String, UIVariable>();

	private String iDefaultIconPath = "LOOCUP_ICO";
	private String iEnvironmentIconPath = "LOOCUP_ICO";
	/**
	 * All three icon paths start equal, so isDefaultIcons is true until setIconPath gives another
	 * folder.
	 */
	private String iIconPath = "LOOCUP_ICO";
	private String iIconDefaultName = "default";
	private Hashtable<String, String> iIconFolderHastable = new Hashtable<String, String>();
	private Hashtable<String, ImageIcon> iIconHastable = new Hashtable<String, ImageIcon>();
	private String iDefaultImagePath = "LOOCUP_IMG";
	/**
	 * Three slots, all empty at start; isDefaultImages stays true while every slot is empty.
	 */
	private String[] iImageDirsList = { "", "", "" };

	public LoocupSession(String aServer, String aUser, String aPassword, String aEnvironment) {
		iServer = aServer;
		iUser = aUser;
		iPassword = aPassword;
		iEnvironmentCode = aEnvironment;
	}

	// ---------------------------------------------------------------- connessione

	/**
	 * Apre la connessione della sessione. Con interfaccia (aGui) sceglie anche l'ambiente e lo
	 * inizializza; un accesso rifiutato mostra il messaggio del server e chiude l'applicazione.
	 * Senza interfaccia il rifiuto arriva al chiamante e l'ambiente va inizializzato con
	 * initEnvironment().
	 */
	public void connect(boolean aGui) {
		try {
			AbstractNetServer.getInstance().connect(iCodiceConnessione, iServer, iUser, iPassword, iEnvironmentCode, CONNECT_LIB,
					CONNECT_PGM, aGui, MainApplication.CCSID);
		} catch (NetServerConnectionFailedException exc) {
			LogManager.error("Connessione al server " + iServer + " dell'utente " + iUser + " non riuscita: " + exc.getMessage());
			// Without a GUI the failure is rethrown to the caller; it needs no throws clause, so
			// the exception is unchecked.
			if (!aGui)
				throw exc;
			ExtendedOptionPane.showErrorDialog(null, LangManager.getMessage("MSG.0002"), exc.getMessage());
			// With a GUI, a refused login ends the application with status -1 and nothing else is
			// set up.
			SessionManager.getInstance().manageSystemExit(-1);
			return;
		}
		// Created only after a successful connection, in both modes, so hasMultipleEnvironment is
		// false before that.
		iEnvironmentManager = new UIEnvironmentManager(this);
		if (aGui) {
			String vEnv = iEnvironmentCode;
			if (StringUtility.isNotEmpty(vEnv)) {
				String vEsiste = iEnvironmentManager.esisteAmbiente(vEnv);
				// An answer starting with SI is accepted. Otherwise the text after its first two
				// characters is shown, so NOClosed shows Closed, and an answer of two characters
				// or fewer falls back to MSG.0009.
				if (!vEsiste.startsWith("SI")) {
					ExtendedOptionPane.showWarningDialog(null, LangManager.getMessage("MSG.0127"),
							vEsiste.length() > 2 ? vEsiste.substring(2) : LangManager.getMessage("MSG.0009", vEnv, iUser));
					// Clearing the code forces the selection below.
					vEnv = null;
				}
			}
			if (StringUtility.isEmpty(vEnv)) {
				vEnv = iEnvironmentManager.selezionaAmbiente();
				// A cancelled selection ends the application with status 0.
				if (UIEnvironmentManager.NONE.equals(vEnv)) {
					LogManager.logSYSOUT("Selezione ambiente annullata");
					SessionManager.getInstance().manageSystemExit(0);
					return;
				}
				// The DEFAULT choice is stored as an empty environment code.
				iEnvironmentCode = "DEFAULT".equals(vEnv) ? "" : vEnv;
			}
			initEnvironment();
		}
	}

	/**
	 * Crea la sessione master sull'ambiente corrente e ne legge la descrizione.
	 */
	public void initEnvironment() {
		AbstractConnectionObject vConn = AbstractNetServer.getInstance().getConnectionObject(iCodiceConnessione);
		// A null environment code reaches the connection as an empty string.
		if (vConn != null)
			vConn.setEnvironmentCode(iEnvironmentCode == null ? "" : iEnvironmentCode);
		// Each call replaces the master session with a new one on the current environment.
		iAs400Session = new AS400Session(this);
		// I log di codice e il file di stato del client portano la sessione master della sua connessione
		if (isDefaultConnection())
			LogManager.setAs400SessionId(iAs400Session.getCodConnAS400Master());
		// Without an environment manager, as when connect was never called, the description is
		// empty.
		iAmbienteDesc = iEnvironmentManager != null ? iEnvironmentManager.decodificaAmbiente(iEnvironmentCode) : "";
	}

	public boolean isConnected() {
		return AbstractNetServer.getInstance().isConnected(iCodiceConnessione);
	}

	public void disconnect() {
		AbstractNetServer.getInstance().disconnect(iCodiceConnessione, true);
		// Dropping the master session also stops setEnvironmentCode from re-initializing the
		// environment.
		iAs400Session = null;
	}

	public boolean hasMultipleEnvironment() {
		return iEnvironmentManager != null && iEnvironmentManager.multiEnvironmentAvailable();
	}

	/** Funzione del menu iniziale dell'ambiente */
	public UIFunInputStructure getFunInputFirstMenu() {
		UIFunInputStructure vFun = new UIFunInputStructure();
		vFun.setMessaggio("MNU");
		vFun.setCompServFunMetodo("TRE", "*MNU", "");
		return vFun;
	}

	/** XML del menu iniziale, letto dalla sessione master (senza cache) */
	public String readFirstMenuForEnvironment() {
		// Before initEnvironment there is no master session, and the request goes out with a null
		// session id.
		String vSessionID = iAs400Session != null ? iAs400Session.getCodConnAS400Master() : null;
		return new UIXmlService(getFunInputFirstMenu()).requestXML(iCodiceConnessione, vSessionID, true);
	}

	public boolean isDefaultConnection() {
		return DEFAULT_CONNECTION.equals(iCodiceConnessione);
	}

	// ---------------------------------------------------------------- accessori

	public String getServer() {
		return iServer;
	}

	public void setServer(String aServer) {
		iServer = aServer;
	}

	public String getUser() {
		return iUser;
	}

	public void setUser(String aUser) {
		iUser = aUser;
	}

	public String getPassword() {
		return iPassword;
	}

	public void setPassword(String aPassword) {
		iPassword = aPassword;
	}

	public String getEnvironmentCode() {
		return iEnvironmentCode;
	}

	/** A new environment of a connected session gets its own master session and description. */
	public void setEnvironmentCode(String aEnvironmentCode) {
		// Re-initialization needs an existing master session and a new non-null code: going from A
		// to B reinitializes, while A to A or A to null only stores the value.
		boolean vChanged = iAs400Session != null && aEnvironmentCode != null && !aEnvironmentCode.equals(iEnvironmentCode);
		iEnvironmentCode = aEnvironmentCode;
		if (vChanged)
			initEnvironment();
	}

	public String getAmbienteDesc() {
		return iAmbienteDesc;
	}

	/**
	 * Reads the same field as getAmbienteDesc.
	 */
	public String getEnvironmentDesc() {
		return iAmbienteDesc;
	}

	public String getCodiceConnessione() {
		return iCodiceConnessione;
	}

	public void setCodiceConnessione(String aCodiceConnessione) {
		iCodiceConnessione = aCodiceConnessione;
	}

	/**
	 * Returns the progressive id set by setSessionProgID, not the connection code.
	 */
	public long getSessionID() {
		return iSessionProgID;
	}

	public void setSessionProgID(long aSessionProgID) {
		iSessionProgID = aSessionProgID;
	}

	public String getDevice() {
		return iDevice;
	}

	public void setDevice(String aDevice) {
		iDevice = aDevice;
	}

	public long getCreationTime() {
		return iCreationTime;
	}

	public long getLastActivityTime() {
		return iLastActivityTime;
	}

	public void setLastActivityTime(long aTime) {
		iLastActivityTime = aTime;
	}

	public Element getMainSetupElement() {
		return iMainSetupElement;
	}

	public void setMainSetupElement(Element aElement) {
		iMainSetupElement = aElement;
	}

	public UIEnvironmentManager getEnvironmentManager() {
		return iEnvironmentManager;
	}

	public void setEnvironmentManager(UIEnvironmentManager aManager) {
		iEnvironmentManager = aManager;
	}

	public AS400Session getAs400Session() {
		return iAs400Session;
	}

	/**
	 * Synchronized so concurrent callers get the same lazily created manager.
	 */
	public synchronized UI5250MultiSessionManager getUi5250SessionManager() {
		if (iUi5250SessionManager == null)
			iUi5250SessionManager = new UI5250MultiSessionManager();
		return iUi5250SessionManager;
	}

	public TreeMap<String, UIVariable> getVarList() {
		return iVarList;
	}

	// ---------------------------------------------------------------- icone e immagini

	public String getDefaultIconPath() {
		return iDefaultIconPath;
	}

	public void setDefaultIconPath(String aPath) {
		iDefaultIconPath = aPath;
	}

	public String getEnvironmentIconPath() {
		return iEnvironmentIconPath;
	}

	public void setEnvironmentIconPath(String aPath) {
		iEnvironmentIconPath = aPath;
	}

	public String getIconPath() {
		return iIconPath;
	}

	public void setIconPath(String aPath) {
		iIconPath = aPath;
	}

	/** Le icone sono quelle del percorso di default */
	public boolean isDefaultIcons() {
		// A null icon path counts as default, and the comparison ignores case.
		return iIconPath == null || iIconPath.equalsIgnoreCase(iDefaultIconPath);
	}

	public String getIconDefaultName() {
		return iIconDefaultName;
	}

	public void setIconDefaultName(String aName) {
		iIconDefaultName = aName;
	}

	public Hashtable<String, String> getIconFolderHastable() {
		return iIconFolderHastable;
	}

	public void setIconFolderHastable(Hashtable<String, String> aTable) {
		iIconFolderHastable = aTable;
	}

	public Hashtable<String, ImageIcon> getIconHastable() {
		return iIconHastable;
	}

	public void setIconHastable(Hashtable<String, ImageIcon> aTable) {
		iIconHastable = aTable;
	}

	public String getDefaultImagePath() {
		return iDefaultImagePath;
	}

	/** Cartelle immagini IMG.003, IMG.002, IMG.001 (in quest'ordine) */
	public String[] getImageDirsList() {
		return iImageDirsList;
	}

	/** Nessuna cartella immagini impostata oltre a quella di default */
	public boolean isDefaultImages() {
		// Any non-empty slot, in any position, makes the images non-default.
		for (String vDir : iImageDirsList)
			if (StringUtility.isNotEmpty(vDir))
				return false;
		return true;
	}

	public static Node<File> getDefaultImagePathIdx() {
		return sDefaultImagePathIdx;
	}

	public static void setDefaultImagePathIdx(Node<File> aIdx) {
		sDefaultImagePathIdx = aIdx;
	}

	@Override
	public String toString() {
		// Shows the connection code, user, server and environment, e.g. [_DEFAULT] U1@SRV env E1.
		return "[" + iCodiceConnessione + "] " + iUser + "@" + iServer + " env " + iEnvironmentCode;
	}
}
