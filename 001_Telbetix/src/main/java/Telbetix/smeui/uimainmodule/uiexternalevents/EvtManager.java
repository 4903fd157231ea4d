package Telbetix.smeui.uimainmodule.uiexternalevents;

import Telbetix.smec_s.utility.FileUtility;
import Telbetix.smec_s.utility.LogManager;
import Telbetix.smeui.uicommand.uimessage.UIMessageShower;
import Telbetix.smeui.uicommon.uixmlservice.UIXmlProvider;
import Telbetix.smeui.uimainmodule.MainApplication;
import Telbetix.smeui.uimainmodule.MainGuiFrame;
import Telbetix.smeui.uimainmodule.UIFunInputStructure;
import Telbetix.smeui.uimainmodule.events.EvtEvent;
import Telbetix.smeui.uiutilities.UIXmlUtilities;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.Element;

/**
 * Eventi applicativi F(EVT;servizio;metodo) dei listener esterni (es. arrivo di una mail).
 * L'evento va al suo servizio; ogni messaggio della risposta e' mostrato con le sue opzioni:
 * una funzione scelta e' eseguita dal frame, l'opzione *DELAY mette l'evento fra quelli a gestione
 * posticipata. Gli eventi posticipati stanno in memoria; LAT.SAV (JA_00_16) li salva nel file degli
 * eventi, che loadPendingEvent rilegge all'avvio.
 */
public class EvtManager {

	public static final String DELAY = "*DELAY";

	private static final List<String> PENDING_EVENTS = new ArrayList<String>();

	private MainGuiFrame iFrame;

	public EvtManager(MainGuiFrame aFrame) {
		iFrame = aFrame;
	}

	public void processEvent(EvtEvent aEvt) {
		UIFunInputStructure vFunInput = aEvt.getFunInputStructure();
		String vXml = UIXmlProvider.readXml(iFrame, vFunInput);
		Document vDoc = UIXmlUtilities.buildDocumentFromXmlString(vXml);
		Element vMessaggi = vDoc == null ? null : vDoc.getRootElement().element("Messaggi");
		if (vMessaggi == null)
			return;
		for (Object vObj : vMessaggi.elements("Messaggio")) {
			String vAnswer = new UIMessageShower(iFrame).displaySingleMessage((Element) vObj);
			if (DELAY.equalsIgnoreCase(vAnswer))
				addPendingEvent(vFunInput.toString());
		}
	}

	private static void addPendingEvent(String aFun) {
		synchronized (PENDING_EVENTS) {
			PENDING_EVENTS.add(aFun.replace('\r', ' ').replace('\n', ' '));
		}
		LogManager.logSYSOUT("EvtManager: evento posticipato " + aFun);
		if (MainApplication.TRAY_ICON != null) {
			try {
				MainApplication.TRAY_ICON.setLaterEventExist(true);
			} catch (InterruptedException e) {
				LogManager.error(e);
			}
		}
	}

	private static File getPendingEventFile() {
		return new File(FileUtility.getLoocupAPPDATASubpath("EVT"), "pending.evt");
	}

	/** Rilegge gli eventi posticipati salvati */
	public static void loadPendingEvent() {
		synchronized (PENDING_EVENTS) {
			PENDING_EVENTS.clear();
			File vFile = getPendingEventFile();
			if (vFile.exists())
				for (String vRow : FileUtility.readFileRowsInVar(vFile))
					if (vRow.trim().length() > 0)
						PENDING_EVENTS.add(vRow);
		}
	}

	public static boolean hasPendingEvent() {
		synchronized (PENDING_EVENTS) {
			return !PENDING_EVENTS.isEmpty();
		}
	}

	/** Scrive gli eventi posticipati nel file, uno per riga */
	public static void savePendingEvent() {
		StringBuilder vText = new StringBuilder();
		synchronized (PENDING_EVENTS) {
			for (String vFun : PENDING_EVENTS)
				vText.append(vFun).append(System.getProperty("line.separator"));
		}
		FileUtility.write(vText.toString(), getPendingEventFile());
	}

	public static void deleteFile() {
		File vFile = getPendingEventFile();
		if (vFile.exists() && !vFile.delete())
			LogManager.logSYSOUT("EvtManager: file " + vFile + " non cancellato");
	}
}
