/*
 * Mutable state of one connection, stored by AbstractNetServer in its map under the connection
 * code. The master session ID is filled in when it is first needed. The secondary session IDs and
 * the registered queue names grow and shrink as sessions and queues are opened and closed. Queue
 * names are kept without duplicates and are handed out as a copy, while the secondary session list
 * is handed out as the live list.
 */
package Telbetix.smec_s.net;

import java.util.Vector;

/**
 * Dati di una connessione al server: utente, ambiente, programma di connessione, sessioni
 * (master e secondarie) e nomi delle code registrate.
 */
public abstract class AbstractConnectionObject {

	private String iConnectionCode = null;
	private String iSystemName = "";
	private String iUser = "";
	private String iLinkUser = "";
	private String iPassword = "";
	private String iEnvironmentCode = "";
	private String iLib = "";
	private String iProgram = "";
	private boolean iGuiEnv = false;
	private boolean iConnectionTypeSSO = false;
	/**
	 * InzjacManager replaces this with the numeric CCSID that the server returns in D1 after a
	 * successful INZJAC.
	 */
	private String iCcsid = "-1";
	/**
	 * AbstractNetServer.getSessionID treats null as "no master session yet" and creates one, so
	 * setting this back to null makes the next request create a new master session.
	 */
	private String iMasterSessionID = null;
	/**
	 * AbstractNetServer adds an ID here when a secondary session is created and removes it when
	 * the session is closed, working on the list itself.
	 */
	private Vector<String> iSecSessionsIDList = new Vector<String>();
	private Vector<String> iRegisteredQueues = new Vector<String>();

	public AbstractConnectionObject(String aConnectionCode) {
		iConnectionCode = aConnectionCode;
	}

	public String getConnectionCode() {
		return iConnectionCode;
	}

	public boolean isQueueRegistered(String aQueueName) {
		return iRegisteredQueues.contains(aQueueName);
	}

	public void registerQueue(String aQueueName) {
		// The contains check keeps each name once, so registering a queue twice is a no-op and a
		// single unregisterQueue removes it.
		if (!iRegisteredQueues.contains(aQueueName))
			iRegisteredQueues.add(aQueueName);
	}

	public void unregisterQueue(String aQueueName) {
		iRegisteredQueues.remove(aQueueName);
	}

	/** Copia dei nomi delle code registrate */
	public Vector<String> getRegisteredQueues() {
		// Callers can walk the copy while queues are registered or unregistered, and changes to
		// the copy do not touch this connection.
		return new Vector<String>(iRegisteredQueues);
	}

	public String getSystemName() {
		return iSystemName;
	}

	public void setSystemName(String aSystemName) {
		iSystemName = aSystemName;
	}

	public String getUser() {
		return iUser;
	}

	public void setUser(String aUser) {
		iUser = aUser;
	}

	public String getLinkUser() {
		return iLinkUser;
	}

	public void setLinkUser(String aLinkUser) {
		iLinkUser = aLinkUser;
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

	public void setEnvironmentCode(String aEnvironmentCode) {
		iEnvironmentCode = aEnvironmentCode;
	}

	public String getLib() {
		return iLib;
	}

	public void setLib(String aLib) {
		iLib = aLib;
	}

	public String getProgram() {
		return iProgram;
	}

	public void setProgram(String aProgram) {
		iProgram = aProgram;
	}

	public boolean isGuiEnv() {
		return iGuiEnv;
	}

	public void setGuiEnv(boolean aGuiEnv) {
		iGuiEnv = aGuiEnv;
	}

	public boolean isConnectionTypeSSO() {
		return iConnectionTypeSSO;
	}

	public void setConnectionTypeSSO(boolean aSSO) {
		iConnectionTypeSSO = aSSO;
	}

	public String getCcsid() {
		return iCcsid;
	}

	public void setCcsid(String aCcsid) {
		iCcsid = aCcsid;
	}

	public String getMasterSessionID() {
		return iMasterSessionID;
	}

	public void setMasterSessionID(String aMasterSessionID) {
		iMasterSessionID = aMasterSessionID;
	}

	/**
	 * The list itself is returned, not a copy, so add and remove done by callers change the state
	 * of this connection.
	 */
	public Vector<String> getSecSessionsIDList() {
		return iSecSessionsIDList;
	}
}
