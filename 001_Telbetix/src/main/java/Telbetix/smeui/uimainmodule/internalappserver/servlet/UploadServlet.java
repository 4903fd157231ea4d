/*
 * Handles an upload POST. It checks the timestamp, checksum and session, then resolves and
 * authorizes the destination path and writes the multipart file there. It answers with an XML
 * document that carries the saved path. Errors after the three checks go through sendError with an
 * HTTP status and a localized message. The session transaction opened for a connection code wraps
 * all the file work and is closed in a finally block.
 */
package Telbetix.smeui.uimainmodule.internalappserver.servlet;

import Telbetix.smec_s.utility.FileUtility;
import Telbetix.smec_s.utility.LogManager;
import Telbetix.smec_s.utility.StringUtility;
import Telbetix.smec_s.utility.lang.LangManager;
import Telbetix.smeui.uidatastructure.uigridxml.UIGridXmlObject;
import Telbetix.smeui.uimainmodule.internalappserver.InternalAppServerManager;
import Telbetix.smeui.uimainmodule.session.SessionManager;
import Telbetix.smeui.uimainmodule.variables.UIVariableManager;
import Telbetix.smeui.uiresource.utility.UIResourceUtility;
import Telbetix.smeui.uiutilities.UIXmlUtilities;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.Part;

import org.dom4j.Document;

/**
 * Servlet che riceve un file (multipart, campo WTX_FILE) e lo salva nel percorso WTX_FSDEST del
 * provider. WTX_DESTYPE=DIR indica una cartella di destinazione, WTX_OVERWRITE=1 permette di
 * sovrascrivere, WTX_LASTMODIFIED riporta la data di modifica del file originale. I valori dei
 * campi arrivano codificati URL (UTF-8).
 */
public class UploadServlet extends UIAbstractServlet
{
	@Override
	protected void doPost(HttpServletRequest aRequest, HttpServletResponse aResponse) throws ServletException, IOException
	{
		// numrequest counts requests and is shown in the log line written after the save.
		numrequest++;
		logRequest(aRequest, getLogParam(LOG_PARAM.remote, LOG_PARAM.headers, LOG_PARAM.parameters));

		// When a check fails, doPost writes no reply of its own and returns.
		if (!verifyTimeStamp(getTimestamp(aRequest), aResponse))
			return;
		if (!verifyChecksum(getHash(aRequest), getParametersValue(aRequest), aResponse))
			return;
		String codConn = getCodCon(aRequest);
		if (!isValidSession(aResponse, codConn, getHash(aRequest)))
			return;

		String vDest = getField(aRequest, "WTX_FSDEST");
		Part vPart = aRequest.getPart("WTX_FILE");
		if (vPart == null || StringUtility.isEmpty(vDest))
		{
			// Reached before the transaction is opened, so there is nothing to close here.
			sendError(aResponse, HttpServletResponse.SC_BAD_REQUEST, LangManager.getMsgDef("MSG.0807", "Nessuna risorsa richiesta"));
			return;
		}
		if (codConn != null)
			SessionManager.getInstance().openTransaction(codConn);
		try
		{
			// Remote variables are resolved first, then local ones, so the authorization test
			// below sees the fully resolved path.
			vDest = UIVariableManager.resolveVariables(UIVariableManager.resolveRemoteVariables(vDest));
			if (!UIResourceUtility.isPathAuthorized(vDest))
			{
				sendError(aResponse, HttpServletResponse.SC_FORBIDDEN, LangManager.getMsgDef("MSG.0808", "Non sei autorizzato ad accedere alla risorsa %0", vDest));
				return;
			}
			File vFile = FileUtility.getFile(FileUtility.validateStringAsCompletePath(vDest));
			// Backslashes become slashes so that getName keeps only the last part of a
			// Windows-style name: C:\docs\a.txt is saved as a.txt inside the destination folder.
			if ("DIR".equalsIgnoreCase(getField(aRequest, "WTX_DESTYPE")) || vFile.isDirectory())
				vFile = new File(vFile, new File(vPart.getSubmittedFileName().replace('\\', '/')).getName());
			// Only the exact value 1 allows replacing an existing file, which is why the copy
			// below can use REPLACE_EXISTING.
			if (vFile.exists() && !"1".equals(getField(aRequest, "WTX_OVERWRITE")))
			{
				sendError(aResponse, HttpServletResponse.SC_FORBIDDEN, LangManager.getMsgDef("XXX.0000", "La risorsa %0 esiste gia'", vFile.getPath()));
				return;
			}
			// getAbsoluteFile gives a relative path a parent, so any missing folders are created
			// before the copy.
			vFile.getAbsoluteFile().getParentFile().mkdirs();
			InputStream vIn = vPart.getInputStream();
			try
			{
				Files.copy(vIn, vFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
			finally
			{
				vIn.close();
			}
			String vLastModified = getField(aRequest, "WTX_LASTMODIFIED");
			// The value is milliseconds since the epoch, as File.setLastModified expects. A
			// non-numeric value throws after the file is already written, and the finally block
			// still closes the transaction.
			if (StringUtility.isNotEmpty(vLastModified))
				vFile.setLastModified(Long.parseLong(vLastModified));
			log(LogManager.LEVEL.INFO, "request num.: " + numrequest + " file salvato: " + vFile.getAbsolutePath());

			// The reply is a Base document with a J1 PATHFILE object holding the absolute path, a
			// level 20 message and a positive outcome.
			Document vDoc = UIXmlUtilities.buildDocumentFromXmlString("<Base></Base>");
			UIXmlUtilities.addOggetto(vDoc.getRootElement(), "J1", "PATHFILE", vFile.getAbsolutePath(), "");
			UIXmlUtilities.addMessage(20, LangManager.getMsgDef("MSG.0838", "Caricato file %0 su server remoto.", vFile.getName()), vDoc);
			UIXmlUtilities.setEsito(vDoc, true);
			aResponse.setContentType("application/xml;charset=" + Charset.defaultCharset().name());
			ServletOutputStream vOut = aResponse.getOutputStream();
			vOut.println(UIXmlUtilities.writeToStringFromDocument(vDoc));
			vOut.close();
		}
		finally
		{
			if (codConn != null)
				SessionManager.getInstance().closeTransaction();
		}
	}

	private String getField(HttpServletRequest aRequest, String aName)
	{
		// Null stays null; any other value is URL-decoded as UTF-8.
		String vValue = aRequest.getParameter(aName);
		return vValue == null ? null : UIResourceUtility.decodeURLUTF8(vValue);
	}

	private void sendError(HttpServletResponse aResponse, int aCode, String aMessage) throws IOException
	{
		logWarn(aMessage);
		// The message is logged as a warning first, then sent as an HTML error page in the
		// platform's default charset.
		aResponse.setContentType("text/html;charset=" + Charset.defaultCharset().name());
		aResponse.sendError(aCode, aMessage);
	}

	@Override
	protected UIGridXmlObject getInnerOAVTable()
	{
		return InternalAppServerManager.getInstance().getServletOAVTable(InternalAppServerManager.UPLOAD_SERVLET);
	}

	@Override
	String getParametersValue(HttpServletRequest aRequest)
	{
		// The parts follow the order of getParametersList: for codcon C1, destination /tmp/a and
		// timestamp 123 the string is C1/tmp/a123. The destination enters with its variables still
		// unresolved, and a missing value becomes the text null.
		return getCodCon(aRequest) + getField(aRequest, "WTX_FSDEST") + getTimestamp(aRequest);
	}

	@Override
	String[] getParametersList()
	{
		return new String[] { "codcon", "WTX_FSDEST", "timestamp" };
	}
}
