package Telbetix.smeui.uimainmodule.externallistener.java;

import Telbetix.smeui.uicommon.uiexternalservices.UILoocupSession;
import Telbetix.smeui.uimainmodule.MainGuiFrame;
import Telbetix.smeui.uimainmodule.UIFunInputStructure;

/**
 * Classe di un listener esterno di tipo Java (es. IMAPFolderListener): avviata da
 * UIJavaExternalListener, manda i suoi eventi al frame.
 */
public interface UIJavaExternalListenerInterface {

	/** Legge i parametri del listener e si avvia; false se non puo' partire */
	public boolean initialize(UILoocupSession aLoocupSession, UIJavaExternalListener aListener);

	public void destroy();

	/** Evento di "listener attivo" verso il frame; stringa vuota se il listener non e' collegato */
	public String ping(MainGuiFrame aFrame);

	/** Manda al frame l'evento della funzione */
	public String sendEvt(MainGuiFrame aFrame, UIFunInputStructure aFunInput);
}
