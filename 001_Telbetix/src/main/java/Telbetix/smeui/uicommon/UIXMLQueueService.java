package Telbetix.smeui.uicommon;

/**
 * Lettura delle risposte XML dalle code di sessione. Il server scrive la risposta a blocchi:
 * ogni elemento ha un prefisso di 7 caratteri, XMLCONT sui blocchi che proseguono e un altro
 * (XMLFINE) sull'ultimo.
 */
public class UIXMLQueueService extends UIQueueService {

	public static final String XML_CONT = "XMLCONT";
	public static final int MARKER_LENGTH = 7;

	/**
	 * Legge e concatena i blocchi della risposta fino all'ultimo. Null se il primo blocco non
	 * arriva (attesa scaduta o errore); se manca un blocco successivo restituisce quanto letto.
	 */
	public String ciclicXmlReadFromQueue(String aKey, String aQueueName, int aWait) {
		String vEntry = readFromQueue(aKey, aQueueName, aWait);
		if (vEntry == null)
			return null;
		StringBuilder vXml = new StringBuilder();
		while (vEntry != null && vEntry.startsWith(XML_CONT)) {
			vXml.append(vEntry.substring(MARKER_LENGTH));
			vEntry = readFromQueue(aKey, aQueueName, aWait);
		}
		if (vEntry != null && vEntry.length() >= MARKER_LENGTH)
			vXml.append(vEntry.substring(MARKER_LENGTH));
		return vXml.toString();
	}

	@Override
	public String toString() {
		return getHeader() + getInput();
	}
}
