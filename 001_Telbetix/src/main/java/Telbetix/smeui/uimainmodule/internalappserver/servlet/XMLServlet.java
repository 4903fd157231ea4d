/*
 * Runs a fun named in a GET or POST request and returns the XML it produces, with any
 * PROVIDER_HASH_KEY value masked. Before running, exec checks the timestamp, then a hash over
 * codcon+fun+timestamp, then the session, unless isTest recognises the fun. A transaction is
 * opened for the connection code and closed in the same request, on success and on failure.
 */
package Telbetix.smeui.uimainmodule.internalappserver.servlet;

import Telbetix.smec_s.utility.LogManager.LEVEL;
import Telbetix.smec_s.utility.StringUtility;
import Telbetix.smec_s.utility.lang.LangManager;
import Telbetix.smeui.uicommon.uixmlservice.UIXmlProvider;
import Telbetix.smeui.uidatastructure.uigridxml.UIGridXmlObject;
import Telbetix.smeui.uimainmodule.UIFunInputStructure;
import Telbetix.smeui.uimainmodule.internalappserver.InternalAppServerManager;
import Telbetix.smeui.uimainmodule.session.SessionManager;
import Telbetix.smeui.uimainmodule.variables.UIVariableManager;
import Telbetix.smeui.uiresource.utility.UIResourceUtility;
import Telbetix.smeui.uiutilities.UIXmlUtilities;

import java.io.IOException;
import java.nio.charset.Charset;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.dom4j.Document;
import org.dom4j.Element;

/**
 * Servlet per l'esecuzione di una Fun e la propria restituzione di un XML
 *
 */
public class XMLServlet extends UIAbstractServlet {

	@Override
	protected void doPost(HttpServletRequest aRequest, HttpServletResponse aResponse) throws ServletException, IOException {
		exec(aRequest, aResponse);
	}

	protected void exec(HttpServletRequest aRequest, HttpServletResponse aResponse) throws ServletException, IOException {
		numrequest++;
		logRequest(aRequest, getLogParam(LOG_PARAM.attributes, LOG_PARAM.remote, LOG_PARAM.headers, LOG_PARAM.parameters));
		String fun = this.getFun(aRequest);
		// Recognised test funs skip the timestamp, checksum and session checks entirely.
		boolean vIsDebugFun = isTest(fun);

		if (!vIsDebugFun) {
			String timeStamp = this.getTimestamp(aRequest);
			if (!verifyTimeStamp(timeStamp, aResponse)) {
				return;
			}

			// calcola il codice hash dei parametri
			String paramsAlmHash = this.getHash(aRequest);
			// The checksum is computed over getParametersValue, the concatenation of codcon, fun
			// and timestamp in the order getParametersList declares.
			String paramsAlmValore = this.getParametersValue(aRequest);
			if (!verifyChecksum(paramsAlmHash, paramsAlmValore, aResponse)) {
				return;
			}
		}

		String codConn = this.getCodCon(aRequest);
		if (!vIsDebugFun && !isValidSession(aResponse, codConn, this.getHash(aRequest))) {
			return;
		}
		// A missing fun is rejected only after the session check, and before any transaction is
		// opened.
		if( fun == null ) {
			this.logWarn("Manca la fun da eseguire");
			aResponse.setContentType("text/html;charset=" + Charset.defaultCharset().name());
			aResponse.sendError(HttpServletResponse.SC_FORBIDDEN, LangManager.getMsgDef("MSG.0909", "Manca la fun da eseguire!"));
			return;
		}
		if( codConn != null ){
			SessionManager.getInstance().openTransaction(codConn);
		}

		String vRequestCharSet = aRequest.getCharacterEncoding(); // charset della richiesta

		if("GET".equalsIgnoreCase(aRequest.getMethod()))  {
			String queryString=aRequest.getQueryString();
		}

		logInfo("fun :" + fun);

		// Resolving remote variables can leave fun empty; that case is answered with 403 in the
		// else branch below, after the transaction is closed.
		fun = UIVariableManager.resolveRemoteVariables(fun);

		if (StringUtility.isNotEmptyString(fun)) {
			log(LEVEL.DEBUG,"request num.:"+numrequest+" Fun: "+fun);

			ServletOutputStream vOut = null;
			try { 
				UIFunInputStructure vFunStr = UIFunInputStructure.getFunInputStructure(fun);
				String vXml = UIXmlProvider.readXml(vFunStr);

				// mascheramento della PROVIDER_HASH_KEY nella risposta
				int vPos=vXml.indexOf("PROVIDER_HASH_KEY");
				if (vPos>0) {
					Document vDoc = null;
					try {
						vDoc = UIXmlUtilities.buildDocumentFromXmlString(vXml);
					} catch (Exception exc) {
						log("XML non convertibile in documento", exc);// se l'xml è un messaggio non può essere convertito in doc
					}
					if (vDoc!=null) {
						// Two layouts are masked, and only the first matching node of each. An
						// Oggetto whose Codice is the key gets a fixed run of x's as its Testo.
						// Otherwise, in a Riga whose Fld contains the key, each '|' token other
						// than the key is replaced by x's of the same length, so
						// "PROVIDER_HASH_KEY|ab12" becomes "PROVIDER_HASH_KEY|xxxx".
						Element vElem=(Element) vDoc.selectSingleNode("//Oggetto[@Codice=\"PROVIDER_HASH_KEY\"]");
						boolean docModified=false;
						if (vElem!=null) {
							vElem.addAttribute("Testo", "xxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxx");
							docModified=true;
						}else {
							vElem=(Element) vDoc.selectSingleNode("//Riga[contains(@Fld, \"PROVIDER_HASH_KEY\")]");
							if (vElem!=null) {
								String vFld=vElem.attributeValue("Fld");
								String []vTok = vFld.split("[|]");
								StringBuilder b=new StringBuilder();
								for (int i=0;i<vTok.length;i++) {
									if ("PROVIDER_HASH_KEY".equalsIgnoreCase(vTok[i]))
										b.append(vTok[i]);
									else
										b.append(StringUtility.toSizedString("x", vTok[i].length(), true, 'x'));
									if (i+1<vTok.length)
										b.append('|');
								}
								vElem.addAttribute("Fld", b.toString());
								docModified=true;
							}
						}
						if (docModified) {
							vXml=UIXmlUtilities.writeToStringFromDocument(vDoc);
						}
					}else {
						// XML that cannot be parsed is logged and sent back unchanged.
						log(vXml);
					}
				}
				aResponse.setContentType("application/xml;charset=" + Charset.defaultCharset().name());
				vOut = aResponse.getOutputStream();
				vOut.println( vXml );
				log(LEVEL.INFO, "Esito OK. request num.:"+numrequest+" Xml: " + vXml);

				vOut.flush();
			} catch (RuntimeException e) {
				aResponse.setContentType("text/html;charset=" + Charset.defaultCharset().name());
				aResponse.sendError(HttpServletResponse.SC_BAD_REQUEST, e.getMessage());
				return;
			} finally {
				if (vOut!=null) vOut.close();
				if( codConn != null ){
					SessionManager.getInstance().closeTransaction();
				}
			}
		}else{
			if( codConn != null ){
				SessionManager.getInstance().closeTransaction();
			}
			this.logWarn("Manca la fun da eseguire");
			aResponse.setContentType("text/html;charset=" + Charset.defaultCharset().name());
			aResponse.sendError(HttpServletResponse.SC_FORBIDDEN, LangManager.getMsgDef("MSG.0909", "Manca la fun da eseguire!"));
			return;
		}
	}

	/*
	Metodo per verificare se è una chiamata di test al servizio
	 */
	@Override
	protected boolean isTest(String aFun) {
		try {
			// Compares the fun, ignoring case, with fixed strings after URL-decoding them. Three
			// of them count as tests; the other three, and any decoding error, return false.
			if (UIResourceUtility.decodeURLUTF8("F(EXB;B%C2%A3SER_01;CON.PRO) 1(TA;B%C2%A3AMO;B%C2%A3WSME)").equalsIgnoreCase(aFun)) // in caso di controllo versione 
				return true;
			if (UIResourceUtility.decodeURLUTF8("F(EXB;JA_00_20;LIS.VAR) 1(TA;B%C2%A3AMO;B%C2%A3WSME)").equalsIgnoreCase(aFun)) // in caso di controllo versione 
				return true;
			if (UIResourceUtility.decodeURLUTF8("F(EXB;LOSER_05;LIS.MVA) 1(;;${*ENV}$) 2(;;)").equalsIgnoreCase(aFun)) // in caso di controllo
				return true;
			if (UIResourceUtility.decodeURLUTF8("F(EXB;JA_00_05;LIS.ALL) 1(J1;PATHDIR;${*APPDATA}$\\Loocup\\LOG)").equalsIgnoreCase(aFun)) // in caso di controllo
				return false;
			if (UIResourceUtility.decodeURLUTF8("F(EXB;JA_00_05;LIS.ALL) 1(J1;PATHDIR;${*TMP}$\\Loocup)").equalsIgnoreCase(aFun)) // in caso di controllo
				return false;
			if (UIResourceUtility.decodeURLUTF8("F(EXB;JA_00_05;LIS.ALL) 1(J1;PATHDIR;${USER.DIR}$)").equalsIgnoreCase(aFun)) // in caso di controllo
				return false;
		} catch (Exception e) {
			logWarn("isDebugFun("+aFun+")", e);
		}
		return false;
	}

	@Override
	protected void doGet(HttpServletRequest aRequest, HttpServletResponse aResponse) throws ServletException, IOException {
		exec(aRequest, aResponse);
	}

	@Override
	protected UIGridXmlObject getInnerOAVTable() {
		String vServletCode=this.getServletDefinition().getName();
		String vServletName=this.getServletDefinition().getServicePath();
		String vIp=UIVariableManager.getVarValue("*IP");
		String vPort=String.valueOf(InternalAppServerManager.getInstance().getHttpPort());
		UIGridXmlObject vRetGrid=Telbetix.smeui.uiutilities.UIXmlUtilities.createOAVTable();
		vRetGrid.addRow(Telbetix.smeui.uiutilities.UIXmlUtilities.getOAVGridRow(LangManager.getMsgDef("LAB.0046", "Nome"),"",vServletCode,vServletName,"","J/01","",""));
		vRetGrid.addRow(Telbetix.smeui.uiutilities.UIXmlUtilities.getOAVGridRow(LangManager.getMsgDef("XXX.0000", "URL"),"J1URL", InternalAppServerManager.getInstance().getProtocol()+vIp+(StringUtility.isNotEmptyString(vPort)? ":"+vPort:"")+vServletName,vServletCode,"","J/02","",""));
		return vRetGrid;
	}

	@Override
	String getParametersValue(HttpServletRequest aRequest) {
		StringBuilder b=new StringBuilder();
		b.append( getCodCon(aRequest) ).append( getFun(aRequest) ).append( getTimestamp(aRequest));
		return b.toString();
	}

	@Override
	String[] getParametersList() {
		return new String[]{"codcon","fun","timestamp"};
	}

}
