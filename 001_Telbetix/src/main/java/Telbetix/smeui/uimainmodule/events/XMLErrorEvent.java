package Telbetix.smeui.uimainmodule.events;

/**
 * XML ricevuto non valido: MainGuiFrame mostra l'errore e il testo dell'XML.
 */
public class XMLErrorEvent extends GenericGuiEvent {

	private static final long serialVersionUID = 1L;

	private final String iXml;

	public XMLErrorEvent(Object aSource, String aXml) {
		super(aSource);
		iXml = aXml;
	}

	public String getXml() {
		return iXml;
	}

	@Override
	public String getEventType() {
		return "XML_ERROR_EVENT";
	}
}
