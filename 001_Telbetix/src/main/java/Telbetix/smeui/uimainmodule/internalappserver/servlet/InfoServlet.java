/*
 * Returns the server information XML for a fixed function, with no timestamp, checksum or session
 * check. doPost reads the XML through UIXmlProvider and writes it in the default charset, and
 * getInnerOAVTable describes the servlet's name and URL.
 */
package Telbetix.smeui.uimainmodule.internalappserver.servlet;

import Telbetix.smec_s.utility.LogManager;
import Telbetix.smec_s.utility.StringUtility;
import Telbetix.smec_s.utility.lang.LangManager;
import Telbetix.smeui.uicommon.uixmlservice.UIXmlProvider;
import Telbetix.smeui.uidatastructure.uigridxml.UIGridXmlObject;
import Telbetix.smeui.uimainmodule.internalappserver.InternalAppServerManager;
import Telbetix.smeui.uimainmodule.variables.UIVariableManager;
import Telbetix.smeui.uiutilities.UIFunctionDecoder;
import Telbetix.smeui.uiutilities.UIXmlUtilities;

import java.io.IOException;
import java.nio.charset.Charset;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class InfoServlet extends UIAbstractServlet {

	@Override
	protected void doPost(HttpServletRequest aRequest, HttpServletResponse aResponse)
			throws ServletException, IOException {

		numrequest++;

		// log the raw HttpServletRequest
		logRequest(aRequest, getLogParam(LOG_PARAM.attributes, LOG_PARAM.remote, LOG_PARAM.headers, LOG_PARAM.parameters));

		String vMode = aRequest.getParameter("Mode");

		ServletOutputStream vOut = null;
		String vXml = "";
		// The function text is fixed, so every request, GET or POST, gets the same report whatever
		// its parameters.
		vXml = UIXmlProvider.readXml(UIFunctionDecoder.getFunInputStructure("F(INT;JA_00_46;INF.SPR)"));
		// When the XML is empty, no content type or body is set and the response stays empty.
		if (StringUtility.isNotEmptyString(vXml)) {
			aResponse.setContentType("application/xml;charset=" + Charset.defaultCharset().name());
			vOut = aResponse.getOutputStream();
			vOut.println(vXml);
			log(LogManager.LEVEL.INFO, "Request num.:" + numrequest + " Xml: " + vXml);
			vOut.flush();
			vOut.close();
		}

	}

	@Override
	protected void doGet(HttpServletRequest aRequest, HttpServletResponse aResponse)
			throws ServletException, IOException {
		doPost(aRequest, aResponse);
	}

	@Override
	protected UIGridXmlObject getInnerOAVTable() {

		String vServletCode = getServletDefinition().getName();
		String vServletName = getServletDefinition().getServicePath();

		String vIp = UIVariableManager.getVarValue("*IP"); //$NON-NLS-1$
		String vPort = String.valueOf(InternalAppServerManager.getInstance().getHttpPort());

		UIGridXmlObject vRetGrid = UIXmlUtilities.createOAVTable();

		// J/01 row with name and service path, then a J/02 row whose URL joins protocol, the *IP
		// variable, ':' plus port when non-empty, and the path.
		vRetGrid.addRow(UIXmlUtilities.getOAVGridRow(LangManager.getMsgDef("LAB.0046", "Nome"), 
				"", 
				vServletCode,
				vServletName, 
				"", "J/01", 
				"", "")
				); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		
		vRetGrid.addRow(UIXmlUtilities.getOAVGridRow(
				LangManager.getMsgDef("XXX.0000", "URL"), "J1URL", 
				InternalAppServerManager.getInstance().getProtocol() + vIp + (StringUtility.isNotEmptyString(vPort) ? ":" + vPort : "") + vServletName, 
						vServletCode, "", "J/02", "", "")
						); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

		return vRetGrid;
	}

	/**
	 * Null here and from getParametersList matches doPost, which never verifies a checksum.
	 */
	@Override
	String getParametersValue(HttpServletRequest aRequest) {
		// the function doesn't accept any parameter, it just serve the human user or a browser purposes
		return null;
	}


	@Override
	String[] getParametersList() {
		// the function doesn't accept any parameter, it just serve the human user or a browser purposes
		return null;
	}

}
