package Telbetix.smeui.uimainmodule;

import org.dom4j.Document;

/**
 * Base di chi manda funzioni a un modulo esterno: tiene l'XML statico eventualmente gia' letto,
 * che viene inviato al posto di una nuova lettura dal server.
 */
public abstract class AbstractExternalModule {

	protected Document iXmlDocument;

	public AbstractExternalModule(Document aXmlDocument) {
		iXmlDocument = aXmlDocument;
	}

	public boolean hasStaticXML() {
		return iXmlDocument != null;
	}
}
