/*
 * Wraps a request sent to an external module so that it can sit in the window's stack. The
 * constructor fixes the frame, function text, port and XML. The stack code and the GUI event start
 * as null and are filled in later through their setters. Each call to getXMLDocument parses the
 * XML string into a new document. The function input comes from the event when the event has one,
 * and otherwise from decoding the stored function text.
 */
package Telbetix.smeui.uimainmodule;

import org.dom4j.Document;

import Telbetix.smeui.uiutilities.UIFunctionDecoder;
import Telbetix.smeui.uiutilities.UIXmlUtilities;
import Telbetix.smeui.uimainmodule.events.GenericGuiEvent;

/**
 * Richiesta aperta presso un modulo esterno (Smetray, emulatore 5250 o modulo dinamico): occupa
 * un posto nella pila della finestra con il proprio codice; la finestra la mostra con un
 * ExtRequestMirrorPanel.
 */
public class UIExternalObjRequest implements UIStackableObject {

	private final MainGuiFrame iMainFrame;
	private final String iFunction;
	private final int iExternalModulePort;
	private final String iXml;
	/**
	 * Stays null until setStackCode is called, so toString prints "null" in its place before then.
	 */
	private String iStackCode = null;
	private GenericGuiEvent iGuiEvent = null;

	public UIExternalObjRequest(MainGuiFrame aMainFrame, String aFunction, int aExternalModulePort, String aXml) {
		iMainFrame = aMainFrame;
		iFunction = aFunction;
		iExternalModulePort = aExternalModulePort;
		iXml = aXml;
	}

	public MainGuiFrame getMainFrame() {
		return iMainFrame;
	}

	public int getExternalModulePort() {
		return iExternalModulePort;
	}

	@Override
	public String getObjectType() {
		return "EXTERNAL_REQUEST";
	}

	@Override
	public String getStackCode() {
		return iStackCode;
	}

	@Override
	public void setStackCode(String aStackCode) {
		iStackCode = aStackCode;
	}

	@Override
	public Document getXMLDocument() {
		return iXml == null ? null : UIXmlUtilities.buildDocumentFromXmlString(iXml);
	}

	@Override
	public GenericGuiEvent getGuiEvent() {
		return iGuiEvent;
	}

	public void setGuiEvent(GenericGuiEvent aGuiEvent) {
		iGuiEvent = aGuiEvent;
	}

	@Override
	public UIFunInputStructure getFunInputStructure() {
		// The event's structure takes precedence. With no event, or an event without a structure,
		// the stored text is decoded instead, and a null iFunction gives null.
		if (iGuiEvent != null && iGuiEvent.getFunInputStructure() != null) {
			return iGuiEvent.getFunInputStructure();
		}
		return iFunction == null ? null : new UIFunctionDecoder(iFunction).getFunInput();
	}

	@Override
	public String toString() {
		return iStackCode + " " + iFunction + " (" + iExternalModulePort + ")";
	}
}
