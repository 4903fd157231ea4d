/*
 * Serves files, folder listings and file deletes or checks over HTTP for the internal app server,
 * with GET handled the same way as POST. A request with a "customer" parameter is answered first,
 * by streaming a file that must lie inside the configured customer folder. Any other request is
 * checked in order: timestamp, then a checksum over codcon + p + timestamp, then the session,
 * unless isTest exempts it. An "action" value hands the raw path to a backend function whose XML
 * reply is sent back. With no action, the path is resolved, authorized and streamed by streamFile
 * inside an open session transaction.
 */
package Telbetix.smeui.uimainmodule.internalappserver.servlet;

import Telbetix.smec_s.utility.FileUtility;
import Telbetix.smec_s.utility.LogManager;
import Telbetix.smec_s.utility.StringUtility;
import Telbetix.smec_s.utility.SystemUtils;
import Telbetix.smec_s.utility.lang.LangManager;
import Telbetix.smeui.uicommon.uixmlservice.UIXmlProvider;
import Telbetix.smeui.uidatastructure.uigridxml.UIGridXmlObject;
import Telbetix.smeui.uimainmodule.MainGuiFrame;
import Telbetix.smeui.uimainmodule.UIFunInputStructure;
import Telbetix.smeui.uimainmodule.internalappserver.InternalAppServerManager;
import Telbetix.smeui.uimainmodule.session.SessionManager;
import Telbetix.smeui.uimainmodule.variables.UIVariableManager;
import Telbetix.smeui.uiresource.utility.UIResourceUtility;
import Telbetix.smeui.uiutilities.UIXmlUtilities;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.dom4j.Document;
import org.dom4j.Element;

/**
 * Servlet che permette la lettura di un file specificato, tramite il parametro "p", nella request
 *<br> esempio: 
 *<br> &nbsp;&nbsp;Servlet name = Resource
 *<br> &nbsp;&nbsp;Servlet path = /resource
 *<br> &nbsp;&nbsp;Servlet param p = "c\:\Descrizione del file.ext" or "\\Percorso\Del File\Management" o "/jjstatics/l/I1/L0.htm"
 *<br> &nbsp;&nbsp;Complete servlet path: http://localhost:7579/resource?p="myFile"<p>
 */
public class ResourceServlet extends UIAbstractServlet 
{
	@Override
	protected void doPost(HttpServletRequest aRequest, HttpServletResponse aResponse) throws ServletException, IOException 
	{
		// Counter of handled requests; the list, delete and check methods print it in their "Esito
		// OK" log lines.
		numrequest++;
		boolean vIsGet = "GET".equalsIgnoreCase(aRequest.getMethod());
		
		// Attributes, remote address, headers and parameters are logged before any check, so
		// rejected requests are logged too.
		logRequest(aRequest, getLogParam(LOG_PARAM.attributes,LOG_PARAM.remote,LOG_PARAM.headers, LOG_PARAM.parameters));
		
		//viene gestito il caso in cui la richiesta sia per il logo di un cliente
		String vCustomer = aRequest.getParameter("customer");
		// This branch runs before the timestamp, checksum and session checks and returns on every
		// path, so the code below never sees a request that carries "customer".
		if (StringUtility.isNotEmpty(vCustomer))
		{
			String vCustomerDir = UIVariableManager.getVarValue("SPR_CUSTOMER_FOLDER");  //path dove si trovano i file dei clienti
			
			// When SPR_CUSTOMER_FOLDER is empty the IMG.STD variable is used as the customer
			// folder instead.
			if (StringUtility.isEmpty(vCustomerDir))
				vCustomerDir = UIVariableManager.getVarValue("IMG.STD");
			
			File vCustFile = null;

			if (StringUtility.isNotEmpty(vCustomerDir))
			{
				vCustomerDir = UIVariableManager.resolveVariables(vCustomerDir);
				// The check below compares canonical paths against the folder plus a separator, so
				// names that climb out are rejected: folder C:\cust with customer ..\secret.txt
				// canonicalizes to C:\secret.txt, fails the prefix test and gets 403.
				vCustFile = new File(vCustomerDir , vCustomer);
				//il file deve trovarsi all'interno della cartella dei clienti
				if (vCustFile.exists() && vCustFile.getCanonicalPath().startsWith(new File(vCustomerDir).getCanonicalPath() + File.separator))
					streamFile(vCustFile, aResponse); //se il file viene trovato viene scaricato
				else
				{
					// A missing file and a file outside the folder both give 403 with MSG.0912,
					// not 404.
					log(LogManager.LEVEL.WARN,"Customer file non found");
					aResponse.setContentType("text/html;charset=" + Charset.defaultCharset().name());
					//non è stato trovato il logo /immagine relativa al cliente. --> messaggio di errore
					aResponse.sendError(HttpServletResponse.SC_FORBIDDEN, LangManager.getMsgDef("MSG.0912","Non \u00e8 stato trovato il logo del cliente indicato nel file %0. Consultare la documentazione di TelbeTix Provider.",vCustomer));
				}
				// Returning here keeps a customer request from falling through to the generic
				// resource handling.
				return;
			}
			else
			{
				// No folder variable is set at all, so the same 403 message is sent without
				// looking for the file.
				log(LogManager.LEVEL.WARN,"Customer file non found");
				aResponse.setContentType("text/html;charset=" + Charset.defaultCharset().name());
				//se non è stato definito il path della var dell'immagine del cliente viene dato lo stesso messaggio di errore
				aResponse.sendError(HttpServletResponse.SC_FORBIDDEN, LangManager.getMsgDef("MSG.0912","Non \u00e8 stato trovato il logo del cliente indicato nel file %0. Consultare la documentazione di TelbeTix Provider.",vCustomer));
				return;
			}
		}
		
		String vPath = getResourcePath(aRequest);
		String vAction = getParameterValue(aRequest, "action");
		String vTest = getParameterValue(aRequest, "test");
		
		// A test request skips the timestamp, checksum, session and null-path checks and the
		// PROVIDER_PATHS authorization below.
		boolean vIsTest = isTest(vPath, vAction, vTest);
		
		// Each verify method receives the response, so on a false result this method returns
		// without writing anything further.
		if (!vIsTest)
		{
			//aggiunta per security vanno controllati i parametri della request
			if (!verifyTimeStamp(getTimestamp(aRequest), aResponse))
				return;
			
			// The checksum is checked against getParametersValue, which is codcon, p and timestamp
			// joined with no separator.
			if (!verifyChecksum(getHash(aRequest), getParametersValue(aRequest), aResponse))
				return;
		}
		
		// The codcon parameter is used both for session validation and to open the session
		// transaction further down.
		String codConn = getCodCon(aRequest); // sessionId
		
		if (!vIsTest && !isValidSession(aResponse, codConn, getHash(aRequest)))
			return;
		
		// isTest returns false for a null path, so every request without a path ends here with
		// 400.
		if (!vIsTest && vPath == null)
		{
			log(LogManager.LEVEL.WARN,"resource path is null");
			aResponse.setContentType("text/html;charset=" + Charset.defaultCharset().name());
			aResponse.sendError(HttpServletResponse.SC_BAD_REQUEST, LangManager.getMsgDef("MSG.0807", "Nessuna risorsa richiesta"));
			return;
		}

		// Actions are dispatched before the transaction is opened and before variable resolution
		// and path authorization. listResource resolves only remote variables itself, while delete
		// and check pass the path on unchanged.
		if (StringUtility.isNotEmpty(vAction))
		{
			if ("list".equals(vAction))
			{
				// vIsTest is passed on so that a test listing is sent without the SECCHK
				// parameter.
				listResource(vPath, aRequest, aResponse, vIsTest);
			}
			else if ("delete".equals(vAction))
			{
				deleteResource(vPath, aResponse);
			}
			else if ("check".equals(vAction))
			{
				checkResource(vPath, aResponse);
			}
			else
			{
				// Any action other than list, delete or check gets 400; the return below covers
				// every action branch.
				log(LogManager.LEVEL.WARN,"Azione richiesta on supportata");
				aResponse.setContentType("text/html;charset=" + Charset.defaultCharset().name());
				aResponse.sendError(HttpServletResponse.SC_BAD_REQUEST, LangManager.getMsgDef("MSG.0807", "Azione richiesta non supportata!"));
			}
			return;
		}
		
		// The transaction opens only when a session code exists; each exit below closes it under
		// the same condition.
		if (codConn != null)
			SessionManager.getInstance().openTransaction(codConn);
		
		// Remote variables are resolved before local ones, and both are resolved before
		// authorization, so the check sees the final path.
		vPath = UIVariableManager.resolveRemoteVariables(vPath);
		vPath = UIVariableManager.resolveVariables(vPath);

		if (!vIsTest && !UIResourceUtility.isPathAuthorized(vPath))
		{
			log(LogManager.LEVEL.WARN,"You cannot access to resource: "+vPath+". The folder is not defined in SCP_CLO variable " + "\"" + "PROVIDER_PATHS" + "\". System-i: " + MainGuiFrame.getSystem() + ". User: " + MainGuiFrame.getUser() + " Environment: " + MainGuiFrame.getDescAmbiente());
			if (codConn != null)
				SessionManager.getInstance().closeTransaction();
			
			aResponse.setContentType("text/html;charset=" + Charset.defaultCharset().name());
			aResponse.sendError(HttpServletResponse.SC_FORBIDDEN, LangManager.getMsgDef("MSG.0808", "Non sei autorizzato ad accedere alla risorsa %0", vPath));
			return;
		}

		//il path attuale potrebbe contenere qualche carattere problematico, che viene in primis tolto. per es. "/c;/mydir/miofile.pdf" diventa "c:/mydir/miofile.pdf"
		vPath = FileUtility.validateStringAsCompletePath(vPath);

		// getFile may return null; null, a missing file and a directory all give 404 after the
		// transaction is closed.
		File vResource = FileUtility.getFile(vPath);

		if (vResource == null || !vResource.exists() || vResource.isDirectory()) 
		{
			log(LogManager.LEVEL.WARN,"the resource " + vPath + " doesn't exist");
			if (codConn != null)
				SessionManager.getInstance().closeTransaction();
			
			aResponse.setContentType("text/html;charset=" + Charset.defaultCharset().name());
			aResponse.sendError(HttpServletResponse.SC_NOT_FOUND, LangManager.getMsgDef("MSG.0809","La risorsa non esite"));
			return;           
		}

		// A failure while logging is recorded as an error and does not stop the download.
		try
		{
			log(LogManager.LEVEL.INFO, "found resource. Path: " + vResource.getAbsolutePath());
		}
		catch (Exception exc)
		{
			log(LogManager.LEVEL.ERR, "",exc);
		}

		// The transaction is closed before streaming, so the file copy runs outside it.
		if (codConn != null)
			SessionManager.getInstance().closeTransaction();
		streamFile(vResource, aResponse);
	}
	
	/**
	 * Only test=test (any case) with an action other than delete can qualify. The decoded path is
	 * then compared without case: the APPDATA log folder, the TMP folder and USER.DIR itself give
	 * false; USER.DIR\version.info and plain names under the SPR\TEST folder give true. Any
	 * exception is logged and gives false.
	 */
	private boolean isTest(String aPath, String aAction, String aTest)
	{
		//la cancellazione non è mai una richiesta di test: richiede i controlli di sessione
		if (!"test".equalsIgnoreCase(aTest) || "delete".equals(aAction))
			return false;

		try
		{
			//verifica path di test ammessi
			if(UIResourceUtility.decodeURLUTF8("${*APPDATA}$\\Loocup\\LOG").equalsIgnoreCase(aPath))
				return false;
			
			if (UIResourceUtility.decodeURLUTF8("${*TMP}$\\Loocup").equalsIgnoreCase(aPath))
				return false;
			
			if (UIResourceUtility.decodeURLUTF8("${USER.DIR}$").equalsIgnoreCase(aPath))
				return false;
			
			if (UIResourceUtility.decodeURLUTF8("${USER.DIR}$\\version.info").equalsIgnoreCase(aPath))
				return true;
			
			String vTestDir = UIResourceUtility.decodeURLUTF8("${USER.DIR}$\\LOOCUP_SET\\SPR\\TEST\\");
			// regionMatches with ignoreCase matches the test folder prefix in any case; the
			// remainder, for example "a.txt", must then pass isPlainRelativeName, while "..\x"
			// fails.
			if (aPath != null && aPath.regionMatches(true, 0, vTestDir, 0, vTestDir.length()) && isPlainRelativeName(aPath.substring(vTestDir.length())))
				return true;
		}
		catch (Exception e)
		{
			logWarn("Path non ammesso per l'esecuzione dei test. path=" + aPath + ", action= " + aAction, e);
			return false;
		}

		return false;
	}

	/**
	 * Rejects ".." so the name cannot climb out of the test folder, and "$" because a ${...}$
	 * marker would be resolved by doPost after this check. Subfolder names without these
	 * characters are accepted.
	 */
	private static boolean isPlainRelativeName(String aName)
	{
		return aName.indexOf("..") < 0 && aName.indexOf('$') < 0;
	}
	/**
	 * Maps test01 to test05 to fixed folder listings or fixed files under USER.DIR; any other
	 * value streams version.info. Listings are passed a null request and isTest false, so they
	 * carry SECCHK.
	 */
	private void testResource(String aAction, HttpServletResponse aResponse) throws IOException 
	{
		if ("test01".equalsIgnoreCase(aAction)) 
		{
			listResource("${USER.DIR}$\\", null, aResponse, false);
		}
		else if ("test02".equalsIgnoreCase(aAction)) 
		{
			listResource("${*APPDATA}$\\LOOCUP\\LOG", null, aResponse, false);
		}
		else if ("test03".equalsIgnoreCase(aAction)) 
		{
			listResource("${*TMP}$\\LOOCUP\\", null, aResponse, false);
		}
		else if ("test04".equalsIgnoreCase(aAction)) 
		{
			File f = new File(SystemUtils.USER_DIR + File.separator + "LOOCUP_SET" + File.separator + "SPR" + File.separator + "TEST" + File.separator + "B\u00A3#\u00A7\u00E8TEST.txt");
			streamFile(f, aResponse);
		}
		else if ("test05".equalsIgnoreCase(aAction)) 
		{
			File f = new File(SystemUtils.USER_DIR + File.separator + "LOOCUP_SET" + File.separator + "SPR" + File.separator + "TEST" + File.separator + "big.pdf");
			streamFile(f, aResponse);
		}
		else
		{
			// default test
			File f = new File(SystemUtils.USER_DIR + File.separator + "version.info");
			streamFile(f, aResponse);
		}
	}

	/**
	 * Builds the EXB/JA_00_05/LIS.ALL backend call for the folder with remote variables resolved.
	 * DET, ShwDi and RIS default to "SI", "1" and "*NO", and each is replaced by the request
	 * parameter of the same name when present.
	 */
	private void listResource(String resourcePath, HttpServletRequest aRequest, HttpServletResponse aResponse, boolean isTest) throws IOException
	{
		UIFunInputStructure fun = new UIFunInputStructure();
		fun.setCompServFunMetodo("EXB","JA_00_05","LIS.ALL");
		
		String path = UIVariableManager.resolveRemoteVariables(resourcePath);
		fun.setOggetto(1, "J1", "PATHDIR", path);
		if (!isTest)
			fun.setParamValue("SECCHK", "YES"); //aggiunta una security in più prima di procedere control se l'utente ha accesso alla cartella su IFS.

		//il parametro DET definisce se si vuole il dettaglio oppure no
		String vShowDetail = "SI";
		
		//ShwDi != 1 --> il campo dimesione deve mostare le informazioni di dettaglio. Cioè anche il calcolo delle dimensioni in modo ricorsivo su tutto l'albero
		String vShowDimension = "1";
		
		String vConsentiRisalita = "*NO";
		
		if (getParameterValue(aRequest, "DET") != null)
			vShowDetail = getParameterValue(aRequest, "DET");
		
		if (getParameterValue(aRequest, "ShwDi") != null)
			vShowDimension = getParameterValue(aRequest, "ShwDi");

		if (getParameterValue(aRequest, "RIS") != null)
			vConsentiRisalita = getParameterValue(aRequest, "RIS");

		fun.setParamValue("DET", vShowDetail);
		fun.setParamValue("ShwDi", vShowDimension);
		fun.setParamValue("RIS", vConsentiRisalita);

		// readXml returns the backend reply as an XML string; it is parsed only when it contains a
		// "<Messaggi" block.
		String xml = UIXmlProvider.readXml(fun);
		
		if (xml.indexOf("<Messaggi") > 0) //se MSG è presente
		{
			Document vDoc = UIXmlUtilities.buildDocumentFromXmlString(xml);
			
			// Selects messages whose outcome state is ERRORE or whose level is 90 or more, and
			// joins their Testo values with ", ", so two messages "A" and "B" give "A, B". If none
			// match, the XML is sent as a normal reply.
			List vMsgList = vDoc.selectNodes("//Messaggio[Esito[@Stato='ERRORE']]|" + "//Messaggio[@Livello>=90]");

			StringBuilder b = new StringBuilder();

			for (int i = 0; i < vMsgList.size(); i++) 
			{
				Element vMsg = (Element) vMsgList.get(i);

				b.append(vMsg.attributeValue("Testo"));

				if (i + 1 < vMsgList.size()) 
				{
					b.append(", ");
				}
			}

			if (b.length() > 0) 
			{
				log(LogManager.LEVEL.WARN,"Errore. impossibile fornire il contenuto della cartella: " + resourcePath);

				aResponse.setContentType("text/html;charset=" + Charset.defaultCharset().name());
				aResponse.sendError(HttpServletResponse.SC_FORBIDDEN, b.toString());

				return;
			}
		}

		// The reply XML is written as one line, flushed, and the stream is closed in finally even
		// when writing fails.
		ServletOutputStream vOut = null;

		try 
		{
			aResponse.setContentType("application/xml;charset=" + Charset.defaultCharset().name());

			vOut = aResponse.getOutputStream();
			vOut.println(xml);
			log(LogManager.LEVEL.INFO,"Esito OK. request num.:"+numrequest+ " Xml: "+xml);
			vOut.flush();
		}
		finally 
		{
			if (vOut != null)
				vOut.close();
		}
	}

	/**
	 * Calls INT/JA_00_05/DEL.ALL on the path with SECCHK always set and CONFDEL "0". Any error or
	 * high-level message becomes a 403 carrying the joined message texts; otherwise the backend
	 * XML is returned.
	 */
	private void deleteResource(String resourcePath, HttpServletResponse aResponse) throws IOException 
	{
		UIFunInputStructure fun = new UIFunInputStructure();
		
		fun.setCompServFunMetodo("INT","JA_00_05","DEL.ALL");

		fun.setOggetto(1, "J1", "PATHFILE", resourcePath);
		fun.setParamValue("SECCHK", "YES");

		// SI=Rimuove qualsiasi tipo di file o directory - NO=Rimuove SOLO (se ESISTE) File o folder vuoto
		fun.setParamValue("CONFDEL", "0");

		String xml = UIXmlProvider.readXml(fun);

		if (xml.indexOf("<Messaggi") > 0) //se MSG è presente
		{
			Document vDoc = UIXmlUtilities.buildDocumentFromXmlString(xml);

			List vMsgList = vDoc.selectNodes("//Messaggio[Esito[@Stato='ERRORE']]|" + "//Messaggio[@Livello>=90]");

			StringBuilder b = new StringBuilder();

			for (int i = 0; i < vMsgList.size(); i++) 
			{
				Element vMsg = (Element) vMsgList.get(i);

				b.append(vMsg.attributeValue("Testo"));

				if (i + 1 < vMsgList.size()) 
				{
					b.append(", ");
				}
			}

			if (b.length() > 0) 
			{
				log(LogManager.LEVEL.WARN,"Errore. impossibile eliminare la risorsa: " + resourcePath);

				aResponse.setContentType("text/html;charset=" + Charset.defaultCharset().name());
				aResponse.sendError(HttpServletResponse.SC_FORBIDDEN, b.toString());

				return;
			}
		}

		ServletOutputStream vOut = null;

		try 
		{
			aResponse.setContentType("application/xml;charset=" + Charset.defaultCharset().name());

			vOut = aResponse.getOutputStream();
			vOut.println(xml);
			log(LogManager.LEVEL.INFO,"Esito OK. request num.:"+numrequest+ " Xml: "+xml);
			vOut.flush();
		}
		finally 
		{
			if (vOut != null)
				vOut.close();
		}
	}

	/**
	 * Calls INT/JA_00_05/CHK on the path and returns its XML as is; unlike list and delete,
	 * messages in it are not turned into an error status.
	 */
	private void checkResource(String resourcePath, HttpServletResponse aResponse) throws IOException 
	{
		UIFunInputStructure fun = new UIFunInputStructure();

		fun.setCompServFunMetodo("INT","JA_00_05","CHK");

		fun.setOggetto(1, "J1", "PATHFILE", resourcePath);
		
		String xml = UIXmlProvider.readXml(fun);

		ServletOutputStream vOut = null;

		try 
		{
			aResponse.setContentType("application/xml;charset=" + Charset.defaultCharset().name());

			vOut = aResponse.getOutputStream();
			vOut.println(xml);
			log(LogManager.LEVEL.INFO,"Esito OK. request num.:"+numrequest+ " Xml: "+xml);
			vOut.flush();
		}
		finally 
		{
			if (vOut != null)
				vOut.close();
		}

	}

	/**
	 * Copies the file in 1024-byte chunks and counts the bytes. For example, a 2500-byte file is
	 * read as 1024, 1024 and 452 bytes, giving 2500. A missing file makes the FileInputStream
	 * constructor throw before any header is set, and the exception reaches the caller.
	 */
	private void streamFile(File aFile, HttpServletResponse aResponse) throws IOException 
	{
		String vFilePath = aFile.getAbsolutePath();
		FileInputStream vIs = null;
		ServletOutputStream vOut = null;

		try 
		{
			vIs = new FileInputStream(aFile);
			aResponse.setContentType("application/unknown;charset=" + Charset.defaultCharset().name());
			// The header sends the file name so that the client shows the file inline under its
			// own name.
			aResponse.setHeader("Content-disposition", "inline; filename=\"" + aFile.getName() + "\"");
			vOut = aResponse.getOutputStream();
			// Copy the contents of the file to the output stream
			int vLn = 0;
			int count = 0;
			byte[] data = new byte[1024];
			while ((count = vIs.read(data, 0, 1024)) != -1) 
			{
				vOut.write(data, 0, count);
				vLn = vLn + count;
			}
			aResponse.setContentLength(vLn);
			log(LogManager.LEVEL.INFO,"resource size: " + vLn);
			vOut.flush();
		}
		finally 
		{
			if (vIs != null)
				vIs.close();
			if (vOut != null)
				vOut.close();
		}
	}

	/**
	 * GET requests take exactly the POST path, including all security checks.
	 */
	@Override
	protected void doGet(HttpServletRequest aRequest, HttpServletResponse aResponse) throws ServletException, IOException 
	{
		doPost(aRequest, aResponse);
	}

	@Override
	protected UIGridXmlObject getInnerOAVTable() 
	{
		String vServletCode = getServletDefinition().getName();
		String vServletName = getServletDefinition().getServicePath();

		String vIp = UIVariableManager.getVarValue("*IP");
		
		String vPort = String.valueOf(InternalAppServerManager.getInstance().getHttpPort());

		UIGridXmlObject vRetGrid = UIXmlUtilities.createOAVTable();
		vRetGrid.addRow(UIXmlUtilities.getOAVGridRow(LangManager.getMsgDef("LAB.0046", "Nome"),"", vServletCode, vServletName,"","J/01","",""));
		vRetGrid.addRow(UIXmlUtilities.getOAVGridRow(LangManager.getMsgDef("XXX.0000", "URL"),"J1URL", InternalAppServerManager.getInstance().getProtocol() + vIp + (StringUtility.isNotEmptyString(vPort) ? ":" + vPort : "") + vServletName, vServletCode,"","J/02","",""));

		return vRetGrid;
	}
	
	/**
	 * Gives the string the request checksum is compared against: codcon, p and timestamp in that
	 * order with no separator, so changing the order or the parameters breaks checksum checks.
	 */
	@Override
	String getParametersValue(HttpServletRequest aRequest)
	{
		StringBuilder b = new StringBuilder();
		b.append(getCodCon(aRequest)).append(getResourcePath(aRequest)).append(getTimestamp(aRequest));
		return b.toString();
	}
	
	/**
	 * Names the parameters that go into the checksum, in the same order that getParametersValue
	 * joins them.
	 */
	@Override
	String[] getParametersList()
	{
		return new String[]{"codcon","p","timestamp"};
	}
}
