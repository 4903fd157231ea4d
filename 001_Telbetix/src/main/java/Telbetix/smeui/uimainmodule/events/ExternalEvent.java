package Telbetix.smeui.uimainmodule.events;

import org.dom4j.Document;

import Telbetix.smeui.uimainmodule.UIFunInputStructure;

/**
 * Funzione resa da un modulo esterno in ascolto sulla porta data (Smetray o un modulo esterno
 * dinamico). Registrato = il modulo entra nella pila della finestra con un proprio codice.
 */
public class ExternalEvent extends GenericGuiEvent {

	private static final long serialVersionUID = 1L;

	private final int iExternalModulePort;
	private final boolean iRegistred;

	public ExternalEvent(Object aSource, UIFunInputStructure aFunInput, boolean aPopupRequested, Document aStaticXML,
			int aExternalModulePort, boolean aRegistred) {
		super(aSource, aFunInput, aPopupRequested, aStaticXML);
		iExternalModulePort = aExternalModulePort;
		iRegistred = aRegistred;
	}

	public int getExternalModulePort() {
		return iExternalModulePort;
	}

	public boolean isRegistred() {
		return iRegistred;
	}

	@Override
	public String getEventType() {
		return "EXTERNAL_EVENT";
	}
}
