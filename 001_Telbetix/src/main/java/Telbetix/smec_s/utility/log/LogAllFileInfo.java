package Telbetix.smec_s.utility.log;

/**
 * Informazioni di una sessione lette dal suo file di stato della connessione (LO_ALL).
 */
public class LogAllFileInfo {

	private boolean iClosed;
	private String iSessionId;
	private String iUserName;
	private String iAllFilePath;

	public boolean isClosed() {
		return iClosed;
	}

	public void setClosed(boolean aClosed) {
		iClosed = aClosed;
	}

	public void setSessionId(String aSessionId) {
		iSessionId = aSessionId;
	}

	public void setUserName(String aUserName) {
		iUserName = aUserName;
	}

	public void setAllFilePath(String aAllFilePath) {
		iAllFilePath = aAllFilePath;
	}
}
