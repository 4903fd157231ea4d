/*
 * Serves a browser debug page for the internal server and forwards test requests to the other
 * services. When both fun and type are present, doPost redirects to the service named by type.
 * Otherwise it writes an HTML page showing request attributes and headers, the JVM encodings,
 * three server reports read through UIXmlProvider, and a form that submits back to this servlet.
 * No timestamp, checksum or session check is made.
 */
package Telbetix.smeui.uimainmodule.internalappserver.servlet;

import Telbetix.smec_s.utility.StringUtility;
import Telbetix.smec_s.utility.lang.LangManager;
import Telbetix.smeui.uicommon.uixmlservice.UIXmlProvider;
import Telbetix.smeui.uidatastructure.uigridxml.UIGridXmlObject;
import Telbetix.smeui.uimainmodule.internalappserver.InternalAppServerManager;
import Telbetix.smeui.uimainmodule.variables.UIVariableManager;
import Telbetix.smeui.uiutilities.UIFunctionDecoder;
import Telbetix.smeui.uiutilities.UIXmlUtilities;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.Enumeration;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DebugServlet extends UIAbstractServlet {
	
	protected void doPost(HttpServletRequest aRequest, HttpServletResponse aResponse) throws ServletException,
	                                                                                         IOException {
		numrequest++;

		// log the raw HttpServletRequest
		logRequest(aRequest, getLogParam(LOG_PARAM.attributes, LOG_PARAM.remote, LOG_PARAM.headers, LOG_PARAM.parameters));
		
		// The form below sends type and fun back here, so this branch turns a form submission into
		// a redirect; with fun but no type, nothing is written.
		if (null != aRequest.getParameter("fun")) {
			String fun = aRequest.getParameter("fun");
			if (null != aRequest.getParameter("type")) {
				String type = aRequest.getParameter("type");
				String url = aRequest.getRequestURL().toString();
				int idx = url.lastIndexOf("debug");
				String target = idx < 0 ? url : url.substring(0, idx) + type + url.substring(idx + "debug".length());
				// ResourceService takes a path in p, the other services a function in fun; the
				// value is URL-encoded as UTF-8 so parentheses, semicolons and spaces in a
				// function survive the query string.
				aResponse.sendRedirect(target + ("ResourceService".equals(type) ? "?p=" : "?fun=") + URLEncoder.encode(fun, "UTF-8"));
			}
		}
		else {
		
		// The JVM file encoding and default charset are printed on the page next to the request
		// data.
		String systemCharEncoding = System.getProperty("file.encoding");
		Charset defaultCharset = Charset.defaultCharset ();
		String defaultCharsetName = defaultCharset.displayName();
		
			aResponse.setContentType ("text/html;charset=utf-8");
			StringBuilder	html=new StringBuilder ("<html>");
				html.append ("<head>");
					html.append("</head>");
					
					html.append ("<body>");
						html.append ("<h2>-- Smeu.UP Provider Debug --</h2>");
						// --- log the raw HttpServletRequest
						html.append (getRequestInfo (aRequest)).append ("<br>");
						// --- log other parameters of server
						html.append ("--- server INFO --- <br>");
						html.append ("file encoding=").append (systemCharEncoding).append ("<br>");
						html.append ("defaultCharsetName=").append (defaultCharsetName).append ("<br>");
						// The form has no submit button; pressing Enter in the text field sends
						// type and fun to debug in a new window, which reaches the redirect branch
						// above.
						html.append ("<form action=\"debug\" target=\"_blank\">");
						html.append ("<select name=\"type\">");
						html.append ("<option value=\"XMLService\">Streammare un xml (inserire la fun)</option>");
						html.append ("<option value=\"CommandService\">Eseguire una azione (inserire la fun)</option>");
						html.append ("<option value=\"ResourceService\">Streammare un file (inserire il percorso)</option>");
						html.append ("</select>");
						html.append ("<input type=\"text\" name=\"fun\" size=\"100\" maxlenght=\"1000\"/>");
						html.append ("</form>");
						// esempi di utilizzo delle info di sistemo
				        html.append ("<h3>Informazioni del server</h3>");
      				    // Each report is read for a fixed function and HTML-escaped so its XML
      				    // tags show as text inside the pre block.
      				    html.append ("<pre>").append(StringUtility.escapeHTML(UIXmlProvider.readXml(UIFunctionDecoder.getFunInputStructure("F(INT;JA_00_46;INF.SPR)")))).append ("</pre>");
				        html.append ("<h3>Informazioni dettaglio sessione</h3>");
				        html.append ("<pre>").append(StringUtility.escapeHTML(UIXmlProvider.readXml(UIFunctionDecoder.getFunInputStructure("F(INT;JA_00_46;INF.DET) P(SESID(_DEFAULT))")))).append ("</pre>");
				        html.append ("<h3>SERVIZI ATTIVI</h3>");
				        html.append ("<pre>").append(StringUtility.escapeHTML(UIXmlProvider.readXml(UIFunctionDecoder.getFunInputStructure("F(INT;JA_00_46;NAM.SVL)")))).append ("</pre>");
					html.append ("<pre>");			        
						html.append ("</pre>");
				    html.append ("</body>");
				html.append ("</html>");
			aResponse.getOutputStream().println(html.toString());

		}
	}

	/**
	 * Lists every request attribute and then every header as escaped name=value lines, followed by
	 * the request's toString; for a repeated header only the first value appears, since getHeader
	 * returns one.
	 */
	private String getRequestInfo (HttpServletRequest aRequest) {
		StringBuilder 	b=new StringBuilder ();
		String attrCode;
		Object value;
		Enumeration e=aRequest.getAttributeNames();
		for (; e.hasMoreElements (); ) {
			attrCode=(String) e.nextElement ();
			value=aRequest.getAttribute (attrCode);
			b.append (StringUtility.escapeHTML(String.valueOf(attrCode))).append ("=").append (StringUtility.escapeHTML(String.valueOf(value))).append ("<br>");
		}
		e = aRequest.getHeaderNames ();
		for (; e.hasMoreElements (); ) {
			attrCode=(String) e.nextElement ();
			value=aRequest.getHeader (attrCode);
			b.append (StringUtility.escapeHTML(String.valueOf(attrCode))).append ("=").append (StringUtility.escapeHTML(String.valueOf(value))).append ("<br>");
		}
		b.append ("request.toString()=").append (StringUtility.escapeHTML(String.valueOf(aRequest.toString ()))).append ("<br>");
		return b.toString ();
	}
	
	
	@Override
	protected void doGet(HttpServletRequest aRequest, HttpServletResponse aResponse)
			throws ServletException, IOException {
		doPost(aRequest, aResponse);
	}

	/**
	 * Builds the same name and URL grid as the other servlets, taking the name and path from
	 * getServletDefinition.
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
