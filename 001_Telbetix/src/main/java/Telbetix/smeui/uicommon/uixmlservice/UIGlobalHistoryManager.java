package Telbetix.smeui.uicommon.uixmlservice;

import Telbetix.smeui.uimainmodule.UIFunInputStructure;

import java.util.LinkedList;

/**
 * Storico globale delle ultime funzioni richieste e delle loro risposte XML (per il debug).
 */
public class UIGlobalHistoryManager {

	/** Storico delle richieste XML: le ultime MAX_SIZE coppie funzione / risposta */
	public static class UIXmlHistoryManager {

		public static final int MAX_SIZE = 20;

		private final LinkedList<String[]> iHistory = new LinkedList<String[]>();

		public synchronized void addXML(UIFunInputStructure aFun, String aXml) {
			iHistory.addFirst(new String[] { aFun == null ? "" : aFun.toString(), aXml == null ? "" : aXml });
			while (iHistory.size() > MAX_SIZE)
				iHistory.removeLast();
		}
	}

	private static UIGlobalHistoryManager iInstance = null;

	private final UIXmlHistoryManager iHistoryManager = new UIXmlHistoryManager();

	public static synchronized UIGlobalHistoryManager getInstance() {
		if (iInstance == null)
			iInstance = new UIGlobalHistoryManager();
		return iInstance;
	}

	public UIXmlHistoryManager getHistoryManager() {
		return iHistoryManager;
	}
}
