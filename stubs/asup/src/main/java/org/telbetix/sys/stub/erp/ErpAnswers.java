/*
 * Plain stand-in of the ERP's services: the answer XML of a request comes from a few plain files under erp/xml
 * (stubs/asup resources), chosen by component/service/method (COMP_SERV_METH.xml, COMP_SERV.xml, COMP.xml,
 * default.xml; the first menu is menu.xml), with ${NAME} filled from the request (COMP, SERV, METH, FUN, T1..K6,
 * PARAM, INPUT, USER, ENV, ENVDESC, SESSION), XML-escaped.
 */
package org.telbetix.sys.stub.erp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ErpAnswers {

	private static final Pattern PLACEHOLDER = Pattern.compile("\\$\\{([A-Z0-9]+)\\}");

	/** aFile: file name without .xml, or null to choose by COMP/SERV/METH of the request */
	public static String answer(String aFile, Map<String, String> aRequest) {
		String vComp = name(aRequest.get("COMP"));
		String vServ = name(aRequest.get("SERV"));
		String vMeth = name(aRequest.get("METH"));
		String[] vNames = aFile != null ? new String[] { aFile }
				: new String[] { vComp + "_" + vServ + "_" + vMeth, vComp + "_" + vServ, vComp, "default" };
		String vTemplate = null;
		for (int i = 0; i < vNames.length && vTemplate == null; i++)
			vTemplate = read("/erp/xml/" + vNames[i] + ".xml");
		if (vTemplate == null)
			throw new IllegalStateException("No answer file for " + vNames[0]);
		aRequest.put("FUN", "F(" + nn(aRequest.get("COMP")) + ";" + nn(aRequest.get("SERV")) + ";" + nn(aRequest.get("METH")) + ")");
		Matcher m = PLACEHOLDER.matcher(vTemplate);
		StringBuffer b = new StringBuffer();
		while (m.find())
			m.appendReplacement(b, Matcher.quoteReplacement(escape(nn(aRequest.get(m.group(1))))));
		m.appendTail(b);
		return b.toString();
	}

	private static String nn(String aValue) {
		return aValue == null ? "" : aValue;
	}

	private static String name(String aValue) {
		return nn(aValue).replaceAll("[^A-Za-z0-9_.]", "_");
	}

	/** XML escape of a value (also used by FunctionProgram) */
	public static String escape(String aValue) {
		return aValue.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static String read(String aResource) {
		try (InputStream vIn = ErpAnswers.class.getResourceAsStream(aResource)) {
			if (vIn == null)
				return null;
			ByteArrayOutputStream vOut = new ByteArrayOutputStream();
			byte[] vBuf = new byte[4096];
			for (int n; (n = vIn.read(vBuf)) > 0;)
				vOut.write(vBuf, 0, n);
			return new String(vOut.toByteArray(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			return null;
		}
	}
}
