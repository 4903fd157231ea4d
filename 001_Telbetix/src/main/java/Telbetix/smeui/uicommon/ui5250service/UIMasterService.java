package Telbetix.smeui.uicommon.ui5250service;

import Telbetix.smeui.uicommon.UIQueueService;

/**
 * Comando alla sessione 5250 secondaria: la richiesta (stesso tracciato di UIQueueService) viene
 * scritta sulla coda di controllo MCTS&lt;sessione&gt;; la risposta arriva poi come buffer video
 * su ISTC&lt;sessione&gt; (UI5250Service).
 */
public class UIMasterService extends UIQueueService {

	public UIMasterService() {
		super();
	}

	/**
	 * Scrive il comando e lo restituisce (testata + input).
	 *
	 * @param aUseXmlCut taglio dell'input sui confini XML quando va diviso in blocchi
	 */
	public String requestCommand(String aConnectionKey, String aSessionID, boolean aUseXmlCut) {
		writeOnQueueWithBlocks(aConnectionKey, "MCTS" + aSessionID, aUseXmlCut);
		return getHeader() + getInput();
	}
}
