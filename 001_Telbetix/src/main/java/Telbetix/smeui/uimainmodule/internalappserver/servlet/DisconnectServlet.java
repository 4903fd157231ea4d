/*
 * Closes a client session on request and answers with an XML outcome document. doPost runs the
 * same timestamp, checksum and session checks as the command service, with the checksum built over
 * codcon and timestamp only. It refuses the _DEFAULT session with 403, then calls
 * SessionManager.closeSession and writes a Base document holding the connection code, a localized
 * confirmation message and a true outcome flag.
 */
package Telbetix.smeui.uimainmodule.internalappserver.servlet;

import Telbetix.smec_s.utility.LogManager;
import Telbetix.smec_s.utility.StringUtility;
import Telbetix.smec_s.utility.lang.LangManager;
import Telbetix.smeui.uidatastructure.uigridxml.UIGridXmlObject;
import Telbetix.smeui.uimainmodule.internalappserver.InternalAppServerManager;
import Telbetix.smeui.uimainmodule.session.SessionManager;
import Telbetix.smeui.uimainmodule.variables.UIVariableManager;
import Telbetix.smeui.uiutilities.UIXmlUtilities;

import java.io.IOException;
import java.nio.charset.Charset;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.dom4j.Document;

public class DisconnectServlet extends UIAbstractServlet {

	protected void doPost(HttpServletRequest aRequest, HttpServletResponse aResponse)
			throws ServletException, IOException {
		
		numrequest++;
		
		String vPath = null;

		// log the raw HttpServletRequest
		logRequest(aRequest, getLogParam(LOG_PARAM.attributes, LOG_PARAM.remote, LOG_PARAM.headers, LOG_PARAM.parameters));

		// verify timestamp; return false in the case it is not valid
		if (!verifyTimeStamp(getTimestamp(aRequest), aResponse)) {
			return;
		}

		// verify checksum; return false in the case it is not valid
		if (!verifyChecksum(getHash(aRequest), getParametersValue(aRequest), aResponse)) {
			return;
		}

		String codConn = getCodCon(aRequest);
		
		if (!isValidSession(aResponse, codConn, getHash(aRequest))) {
			return;
		}
		
		// The _DEFAULT session is never closed here; this check comes after validation, so an
		// invalid request gets the validation error instead.
		if ("_DEFAULT".equals(codConn)) {
			log(LogManager.LEVEL.WARN, "Non e' possibile chiudere la sessione " + codConn);
			aResponse.setContentType("text/html;charset=" + Charset.defaultCharset().name());
		    aResponse.sendError(HttpServletResponse.SC_FORBIDDEN,
		    		LangManager.getMsgDef("MSG.0910", "Non e' possibile chiudere la sessione %0", codConn));
			return;
		}
		
		// The session is closed before the reply is built, so a failure while writing the XML
		// still leaves it closed.
		SessionManager.getInstance().closeSession(codConn);
		
			ServletOutputStream vOut = null;
			try {
				aResponse.setContentType("application/xml;charset=" + Charset.defaultCharset().name());
				vOut = aResponse.getOutputStream();

				// prepara il documento
				Document vDoc = UIXmlUtilities.buildDocumentFromXmlString("<Base></Base>");

				// componi l'oggetto
				UIXmlUtilities.addOggetto(vDoc.getRootElement(), "", "", codConn, "Codice connessione");

				// messaggio
				String m = LangManager.getMsgDef("MSG.0911", "Connessione %0 chiusa!", codConn);
				// The confirmation text puts codConn in place of %0 from MSG.0911, and setEsito
				// marks the document's outcome as true.
				UIXmlUtilities.addMessage(20, m, vDoc);
				UIXmlUtilities.setEsito(vDoc, true);

				String vXml = UIXmlUtilities.writeToStringFromDocument(vDoc);

				vOut.println(vXml);
				log(LogManager.LEVEL.INFO, "Esito OK:" + m);
				log(LogManager.LEVEL.DEBUG, "DisconnectServlet. Esito OK. Xml: " + vXml);
				vOut.flush();

			} finally {
				if (vOut != null) {
					vOut.close();
				}
			}
	}

	@Override
	protected void doGet(HttpServletRequest aRequest, HttpServletResponse aResponse)
			throws ServletException, IOException {
		doPost(aRequest, aResponse);
	}

	/**
	 * Same two-row name and URL grid as the other servlets; the port is added only when its text
	 * is non-empty.
	 */
	@Override
	protected UIGridXmlObject getInnerOAVTable() {

		String vServletCode = getServletDefinition().getName();
		String vServletName = getServletDefinition().getServicePath();

		String vIp = UIVariableManager.getVarValue("*IP"); //$NON-NLS-1$
		String vPort = String.valueOf(InternalAppServerManager.getInstance().getHttpPort());

		UIGridXmlObject vRetGrid = UIXmlUtilities.createOAVTable();

		vRetGrid.addRow(UIXmlUtilities.getOAVGridRow(
				LangManager.getMsgDef("LAB.0046", "Nome"),
				"", 
				vServletCode, 
				vServletName, "", "J/01", "", "")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		
		vRetGrid.addRow(UIXmlUtilities.getOAVGridRow(
				LangManager.getMsgDef("XXX.0000", "URL"),
				"J1URL",
				InternalAppServerManager.getInstance().getProtocol() + vIp + (StringUtility.isNotEmptyString(vPort) ? ":" + vPort : "") + vServletName, 
						vServletCode, "", "J/02", "", "")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

		return vRetGrid;
	}

	/**
	 * Checksum input is codcon followed by timestamp, in the order of getParametersList, e.g. S1
	 * and 123 give S1123.
	 */
	@Override
	String getParametersValue(HttpServletRequest aRequest) {
		return getCodCon(aRequest) + getTimestamp(aRequest);
	}

	@Override
	String[] getParametersList() {
		return new String[] {"codcon", "timestamp"};
	}

}
