package Telbetix.smeui.uimainmodule.internalappserver.servlet;

import Telbetix.smec_s.utility.DateTimeUtility;
import Telbetix.smec_s.utility.EmailValidator;
import Telbetix.smec_s.utility.FileUtility;
import Telbetix.smec_s.utility.LogManager.LEVEL;
import Telbetix.smec_s.utility.StringUtility;
import Telbetix.smec_s.utility.lang.LangManager;
import Telbetix.smeui.uicommon.uixmlservice.UIXmlProvider;
import Telbetix.smeui.uidatastructure.uigridxml.UIGridColumn;
import Telbetix.smeui.uidatastructure.uigridxml.UIGridRow;
import Telbetix.smeui.uidatastructure.uigridxml.UIGridXmlObject;
import Telbetix.smeui.uimainmodule.MainGuiFrame;
import Telbetix.smeui.uimainmodule.UIFunInputStructure;
import Telbetix.smeui.uimainmodule.internalappserver.InternalAppServerManager;
import Telbetix.smeui.uimainmodule.variables.UIVariableManager;
import Telbetix.smeui.uiutilities.UIXmlUtilities;
import Telbetix.smeww.utility.fileupload.MultipartRequest;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.binary.Base64;
import org.dom4j.Document;

public class UploadBSCServlet extends UIAbstractServlet {
	public void doPost(HttpServletRequest aRequest, HttpServletResponse aResponse) throws ServletException, IOException {
		doPut(aRequest, aResponse);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void doPut(HttpServletRequest aRequest, HttpServletResponse aResponse) throws ServletException, IOException {
		numrequest++;
		logRequest(aRequest, getLogParam(LOG_PARAM.attributes, LOG_PARAM.remote, LOG_PARAM.headers, LOG_PARAM.parameters));
		boolean esito=true;
		int maxUploadFileDim=-1;
		// The upload limit ends up as 100*1024*1024 = 104,857,600 bytes, which MultipartRequest
		// receives together with the container's temporary directory.
		if (maxUploadFileDim==-1)
			maxUploadFileDim=100*1024*1024;

		String destDir=UIVariableManager.resolveVariables(this.getServletDefinition().getParamValue("BSCFOLDER"));
		String saveMode=UIVariableManager.resolveVariables(this.getServletDefinition().getParamValue("SAVEMODE"));
		String saveLib=UIVariableManager.resolveVariables(this.getServletDefinition().getParamValue("LIB"));
		log(LEVEL.INFO, "Cartella destinazione "+destDir);

		String vTempDir = ((File) getServletContext().getAttribute("javax.servlet.context.tempdir")).getPath(); //ricavo la directory temporanea

		vTempDir=UIVariableManager.resolveVariables(vTempDir);

		// Parsing happens here: files are stored under vTempDir and are later copied to the
		// destination and deleted one by one.
		MultipartRequest vMultiReq = new MultipartRequest(aRequest, vTempDir, maxUploadFileDim); //dati con cui carico la richiesta

		Properties p=new Properties();

		Enumeration<String> names = vMultiReq.getParameterNames();
		String eMail=null;
		int mailAddressCount=0;
		String webAddress=null;
		int webAddressCount=0;
		// Used as a set of values already recorded, so the same address found in several
		// parameters gets only one ExtractedMail[n] or ExtractedSite[n] key.
		Hashtable<String, String> data=new Hashtable<String, String>();
		while (names.hasMoreElements()) {
			String name = names.nextElement();
			String value= vMultiReq.getParameter(name);
			log(LEVEL.DEBUG,"multireq."+name+": "+value);
			int posAt=value.indexOf("@");
			int posWWW=StringUtility.indexOf(value, "www.", true);
			// Only an '@' after the first character triggers a search; eMail is overwritten by
			// each such parameter, so the folder name follows the last parameter that contained
			// one, even when that address failed validation.
			if (posAt>0) {
				eMail = EmailValidator.getInstance().find(value);
				if (EmailValidator.getInstance().validate(eMail) && data.get(eMail)==null) {
					p.put("ExtractedMail["+(mailAddressCount++)+"]", eMail);
					data.put(eMail, eMail);
				}
			}

			if (posWWW>=0) {
				int posInizioWWW=0;
				for (int i=posWWW;i>=0;i--) {
					if (value.charAt(i)<=' '||value.charAt(i)>=128) {
						posInizioWWW=i+1;
						break;
					}
				}
				int posFineWWW=-1;
				for (int i=posWWW;i<value.length();i++) {
					if (value.charAt(i)<=' '||value.charAt(i)>=128) {
						posFineWWW=i;
						break;
					}
				}
				if (posInizioWWW>=0) {
					webAddress = value.substring(posInizioWWW, posFineWWW>=0 ? posFineWWW : value.length());
					if (webAddress.length()>4) {
						if (data.get(webAddress)==null) {
							p.put("ExtractedSite["+webAddressCount+++"]", webAddress);
							data.put(webAddress, webAddress);
						}
						continue;
					}
					else webAddress=null;
				}
			}
		}
		// With no address found, the current time in milliseconds names the folder and the files
		// instead.
		if (eMail==null)
			eMail=""+System.currentTimeMillis();

		eMail=FileUtility.validateStringAsPath(eMail);

		// From here destDir is the per-address folder, destDir/eMail, which receives both the
		// files and the summary.
		if (destDir.endsWith(File.separator))
			destDir+=eMail;
		else
			destDir+=File.separator+eMail;
		StringBuilder savedFilesInfo=new StringBuilder();
		int savedFileCount=0;
		Enumeration fileNameEnum = vMultiReq.getFileNames();
		while (fileNameEnum.hasMoreElements()) {
			String name = (String) fileNameEnum.nextElement();
			log(LEVEL.INFO, "multipart file: " + name);
			File f = vMultiReq.getFile(name);

			File destFile=null;

			String extension="";
			int vPosDot = f.getName().lastIndexOf('.');
			if (vPosDot > 0)
				extension = f.getName().substring(vPosDot); // estensione del file

			// The first saved file is named eMail+extension, and later ones eMail_1, eMail_2 and
			// so on. The counter only grows on a successful copy, so a name whose copy failed is
			// tried again for the next file.
			String baseName=savedFileCount>0 ? eMail+"_"+savedFileCount : eMail;
			if (destDir.endsWith(File.separator))
				destFile=FileUtility.getFileWithMkDirs(destDir+baseName+extension);
			else 
				destFile=FileUtility.getFileWithMkDirs(destDir+File.separator+baseName+extension);

			if (FileUtility.copy(f, destFile)) {
				savedFileCount++;
				// Entries are numbered from 1, because the counter is incremented before the line
				// is appended.
				savedFilesInfo.append("SAVED_FILE[").append(StringUtility.toSizedString(savedFileCount, 3)).append("]= ").append(destFile.getAbsolutePath()).append("\r\n");
				log(LEVEL.INFO, "multipart salvato file: " + destFile.getAbsolutePath());
			}else
				log(LEVEL.ERR, "multipart impossibile salvare file: " + destFile.getAbsolutePath());
			// The temporary upload is removed whether or not the copy succeeded.
			f.delete();
		}
		// salvo i dati estratti in un file
		String eMailData=destDir+File.separator+eMail+".txt";

		StringBuilder vExtractedData=new StringBuilder();
		vExtractedData.append("InfoType= ").append("BSC").append("\r\n");;
		vExtractedData.append("RequestDate= ").append(DateTimeUtility.getDataOdiernaISO()).append("\r\n");
		vExtractedData.append("RequestTime= ").append(DateTimeUtility.getOraAttuale(true)).append("\r\n");
		if (savedFileCount>0) {
			vExtractedData.append("SavedFileCount= ").append(savedFileCount).append("\r\n");
			vExtractedData.append(savedFilesInfo);
		}

		// In the second pass, parameters whose name contains "otherInfo" are reduced to printable
		// ASCII. A SAVEMODE parameter overrides the configured save mode and is left out of the
		// summary.
		names = vMultiReq.getParameterNames();
		while (names.hasMoreElements()) {
			String name = names.nextElement();
			String value= vMultiReq.getParameter(name);
			// rimuovo caratteri strani dal message
			if (StringUtility.indexOf(name, "otherInfo", true)>-1)
				value=cleanInvalidChar(value);
			if (StringUtility.indexOf(name, "SAVEMODE", true)>-1)
				saveMode=value;
			else {
				vExtractedData.append(name).append("= ").append(value).append("\r\n");
				log(LEVEL.INFO, "source param: "+name+": "+value);
			}
		}//fine while

		File eMailDataFile=FileUtility.getFileWithMkDirs(eMailData);

		// The third argument is false, so an existing summary for the same address is rewritten.
		FileUtility.write(vExtractedData.toString(), eMailDataFile, false);

		// salvataggio su AS400 (se previsto)
		if (saveMode!=null) {
			// Turns the summary back into properties, adding to the Extracted keys already in p. A
			// line is kept only if "= " comes after a non-empty name and is followed by a value,
			// so "SavedFileCount= 2" becomes SavedFileCount=2 while "x= " is dropped.
			String props[]=vExtractedData.toString().split("[\r][\n]");
			for (int i=0;i<props.length;i++) {
				int pos=props[i].indexOf("= ");
				if (pos>0 && pos+2<props[i].length())
					p.put(props[i].substring(0, pos), props[i].substring(pos+2));
			}
			if (StringUtility.isEmpty(saveLib))
				saveLib="SMEUPUIDQ";
			String userName=p.getProperty("username");
			if (userName==null)
				userName="";
			p.put("username", userName);
			writeProperties(saveMode, p, eMailDataFile, saveLib, userName);
		}

		// The reply is the same whether or not saving to the database succeeded, because
		// writeProperties only logs its failures.
		aResponse.setContentType("application/xml;charset=" + Charset.defaultCharset().name());
		ServletOutputStream vOut = aResponse.getOutputStream();
		String vXml="OK";
		vOut.println(vXml);
		log(LEVEL.INFO, "request num.:"+ numrequest + " Xml: " + vXml);
		vOut.flush();
		vOut.close();
	}

	/**
	 * Keeps characters 32 to 127 and turns each other character into a space, so the length stays
	 * the same; "a\tb" becomes "a b".
	 */
	private String cleanInvalidChar(String value) {
		if (value==null)
			return null;
		StringBuilder b=new StringBuilder();
		for (int i=0;i<value.length();i++) {
			if (value.charAt(i)>=32 && value.charAt(i)<=127)
				b.append(value.charAt(i));
			else
				b.append(' ');
		}
		return b.toString();
	}

	/**
	 * Writes one grid row (type, request date and time, user, and all properties as INFO) to a
	 * temporary .S01 file named with the session ID. A DBE.INS fun then loads that file into table
	 * BSCARD through the library given in saveLib, using the current user's credentials.
	 */
	private void writeProperties(String saveMode, Properties p, File f, String saveLib, String userName) {
		UIFunInputStructure fun=new UIFunInputStructure();

		UIGridColumn[] cols={
				new UIGridColumn("TIPO","Tipo informazione","",10,"","","",""),
				new UIGridColumn("DATACR","Data Creazione","",10,"","","",""),
				new UIGridColumn("ORACR","Ora Creazione","",20,"","","",""),
				new UIGridColumn("UTENTE","Utente","",10,"","","",""),
				new UIGridColumn("INFO","INFO","",30000,"","","","")
		};
		UIGridRow[] rows={
				new UIGridRow("","","",new String[] {
						"BSC",
						p.getProperty("RequestDate"),
						p.getProperty("RequestTime"),
						userName==null ? "" : userName,
								getInfo(p)
				})
		};

		UIGridXmlObject grid=new UIGridXmlObject(cols, rows);
		File tmpDataFile=FileUtility.createTempFile(MainGuiFrame.getSessionID(), "BSC_TMP", ""+System.currentTimeMillis()+".S01");
		grid.toFile(tmpDataFile.getAbsolutePath());

		fun=new UIFunInputStructure();
		fun.setCompServFunMetodo("INT", "JA_00_39", "DBE.INS");
		fun.setOggetto(1, "J1", "PATHFILE", tmpDataFile.getAbsolutePath());
		fun.setParamValue("TABLE", "BSCARD");
		fun.setParamValue("DBTYPE", "DB2400");
		fun.setParamValue("LMAXCOL", "G");
		fun.setParamValue("NONULL", "ALL");
		fun.setParamValue("SERVER", UIVariableManager.getVarValue("*SYSTEM"));
		fun.setParamValue("CAT", saveLib);
		fun.setParamValue("USER", MainGuiFrame.getUser());
		fun.setParamValue("PASS", MainGuiFrame.getPassword());

		String s=UIXmlProvider.readXml(fun, true);
		try  {
			Document d=UIXmlUtilities.buildDocumentFromXmlString(s);
			if (d!=null) {
				// The reply counts as failed if it has any message with Livello above 89 or an
				// Esito with Stato ERRORE; this is only logged.
				if (!d.selectNodes("//Messaggio[@Livello>89]|//Esito[@Stato='ERRORE']").isEmpty()) {
					log(LEVEL.ERR, "WriteProperties. Impossibile salvare su AS400: "+s);
				}
			}
		}
		catch (Exception exc) {
			log(LEVEL.ERR, "WriteProperties. Impossibile salvare su AS400: "+s, exc);
			return;
		}

	}


	/**
	 * Produces "key(value) " for each property in the Hashtable's iteration order, so the order of
	 * entries in INFO is not fixed.
	 */
	private String getInfo(Properties p) {
		StringBuilder b=new StringBuilder();
		for (Object k:p.keySet()) {
			b.append(k).append("(").append(p.get(k)).append(") ");
		}
		return b.toString();
	}

	@Override
	protected UIGridXmlObject getInnerOAVTable() {

		String vServletCode = this.getServletDefinition().getName();
		String vServletName = this.getServletDefinition().getServicePath();
		String vIp = UIVariableManager.getVarValue("*IP");
		String vPort = String.valueOf(InternalAppServerManager.getInstance().getHttpPort());
		UIGridXmlObject vRetGrid = Telbetix.smeui.uiutilities.UIXmlUtilities.createOAVTable();
		vRetGrid.addRow(Telbetix.smeui.uiutilities.UIXmlUtilities.getOAVGridRow(LangManager.getMsgDef("LAB.0046", "Nome"), "", vServletCode, vServletName, "", "J/01", "", ""));
		vRetGrid.addRow(Telbetix.smeui.uiutilities.UIXmlUtilities.getOAVGridRow(LangManager.getMsgDef("XXX.0000", "URL"), "J1URL",
				InternalAppServerManager.getInstance().getProtocol() + vIp + (StringUtility.isNotEmptyString(vPort) ? ":" + vPort : "") + vServletName, vServletCode, "", "J/02", "", ""));
		return vRetGrid;
	}


	/**
	 * Reads an "Authorization: Basic <token>" header and decodes the token as UTF-8. It splits at
	 * the first colon and trims both parts, so "user:pw" gives login "user" and password "pw". It
	 * returns null if there is no header, the scheme is not Basic, or there is no colon.
	 */
	public Credentials getCredentialsWithBasicAuthentication(HttpServletRequest req) { 
		String authHeader = req.getHeader("Authorization"); 

		if (authHeader != null) { 
			StringTokenizer st = new StringTokenizer(authHeader); 
			if (st.hasMoreTokens()) { 
				String basic = st.nextToken(); 

				// We only handle HTTP Basic authentication 
				if (basic.equalsIgnoreCase("Basic")) { 
					try {        
						// The Base64 encoded login and password                         
						String credentials = new String(Base64.decodeBase64(st.nextToken()), "UTF-8");    
						log( LEVEL.DEBUG, "Credentials received");

						// Let's divide the credentials in login and password 
						// the separator is the COLON ':' 
						int p = credentials.indexOf(":"); 
						if (p == -1) { 
							// The credentials are not formatted correctly. 
							// Deal with the error here. 
							log( LEVEL.ERR, "Invalid authentication token");
							return null; 
						} else { 
							String login = credentials.substring(0, p).trim(); 
							String password = credentials.substring(p + 1).trim();   

							// Return the credentials back to the caller 
							return new Credentials(login, password);
						} 
					}
					catch (UnsupportedEncodingException e) {  
						// The Character Encoding is not supported. 
						// Deal with this error.                
						log( LEVEL.WARN, "Couldn't retrieve authentication", e );
					} 
				} 
			} 
		} 

		// We return null if we did not handle the BASIC AUTHENTICATION correctly. 
		// We could not find the authentication info in the HTTP request header. 
		return null; 
	}

	@Override
	String getParametersValue(HttpServletRequest aRequest) {
		return null;
	}

	@Override
	String[] getParametersList() {
		return null;
	}
}
