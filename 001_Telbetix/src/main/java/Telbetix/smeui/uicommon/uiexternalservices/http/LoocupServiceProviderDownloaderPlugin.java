/*
 * Downloads one resource through LoocupServiceProviderClient and answers with XML that points at
 * the local copy. Each read builds a new client and authenticates with the session constants and
 * the password from MainGuiFrame against a fixed service URL. It then fetches the path given in
 * the request under connection code "_DEFAULT". The reply holds a single Oggetto element of type
 * J1 with parameter PATHFILE. initialize only stores the session, and destroy does nothing.
 */
package Telbetix.smeui.uicommon.uiexternalservices.http;

import Telbetix.smec_s.utility.LogManager;
import Telbetix.smec_s.utility.StringUtility;
import Telbetix.smeui.uicommon.uiexternalservices.UILoocupSession;
import Telbetix.smeui.uicommon.uiexternalservices.java.UIJavaExternalServer;
import Telbetix.smeui.uicommon.uiexternalservices.java.UIJavaExternalServerInterface;
import Telbetix.smeui.uimainmodule.MainGuiFrame;
import Telbetix.smeui.uimainmodule.UIFunInputStructure;

import java.io.File;

public class LoocupServiceProviderDownloaderPlugin implements UIJavaExternalServerInterface {

	static final String PROP_LOOCUP_SERVICE_URL = "http://srv-provider.example:9090";

	UILoocupSession iLoocupSession;

	@Override
	public boolean initialize(UILoocupSession aLoocupSession, UIJavaExternalServer aServer) {
		iLoocupSession = aLoocupSession;
		return true;
	}

	@Override
	public String readServiceXml(UIFunInputStructure aFunInput) {
		// The resource path travels in the first object code of the request.
		String path = aFunInput.getCodiceOggetto1();
		try {
			LoocupServiceProviderClient client = new LoocupServiceProviderClient();
			client.authenticateUser(PROP_LOOCUP_SERVICE_URL, UILoocupSession.SYSTEM, UILoocupSession.USER, MainGuiFrame.getPassword(), UILoocupSession.ENV, "NO");
			String codConn = "_DEFAULT";
			File file = client.getResource(PROP_LOOCUP_SERVICE_URL,  path, null, codConn, null);
			// The absolute path is escaped before it is placed inside the Codice attribute, so
			// quotes or ampersands in it cannot break the XML.
			return "<?xml version=\"1.0\" encoding=\"WINDOWS-1252\"?>\n"
				+ "<UITelbetix>\n"
				+ "<Service DSep=\",\" TSep=\".\"/>\n"
				+ "<Oggetto Nome=\"\" Tipo=\"J1\" Parametro=\"PATHFILE\" Codice=\"" +
						StringUtility.escapeHTML(file.getAbsolutePath()) + "\" Testo=\"\" Fld=\"\" Leaf=\"\"/>\n"
				+ "</UITelbetix>";
		} catch (RuntimeException exc) {
			// Any runtime failure is logged and answered with the same XML shape, but with an
			// empty Codice.
			LogManager.error(exc);
			return "<?xml version=\"1.0\" encoding=\"WINDOWS-1252\"?>\n"
				+ "<UITelbetix>\n"
				+ "<Service DSep=\",\" TSep=\".\"/>\n"
				+ "<Oggetto Nome=\"\" Tipo=\"J1\" Parametro=\"PATHFILE\" Codice=\"\" Testo=\"\" Fld=\"\" Leaf=\"\"/>\n"
				+ "</UITelbetix>";
		}
	}

	@Override
	public void destroy() {
	}

}
