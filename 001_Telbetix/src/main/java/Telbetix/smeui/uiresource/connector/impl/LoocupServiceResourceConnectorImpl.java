/*
 * Connects the resource layer to a remote file service by handing each operation (read, write,
 * list, delete, create folder, existence check, rename, server variables, login) to one
 * LoocupServiceProviderClient over an HTTP URL built from the global protocol and the resource
 * URI. Every operation except authenticateUser first ensures codConn is set, which
 * connectToProvider fills from UIResourceServiceManager together with privateHashKey; both are
 * then passed on every client call. Most XML replies containing a Messaggi element are scanned for
 * error-level messages, which are gathered into one ResourceException. authenticateUser is
 * separate: it resolves credentials and returns the client's reply without touching the stored
 * connection values.
 */
package Telbetix.smeui.uiresource.connector.impl;

import Telbetix.smec_s.utility.TelbetixUtility;
import Telbetix.smec_s.utility.StringUtility;
import Telbetix.smec_s.utility.lang.LangManager;
import Telbetix.smeui.uiannotation.ResourceConnectorAnnotation;
import Telbetix.smeui.uicommand.uimessage.LoocupMessage;
import Telbetix.smeui.uicommon.uiexternalservices.http.LoocupServiceProviderClient;
import Telbetix.smeui.uidatastructure.uigridxml.UIGridRow;
import Telbetix.smeui.uidatastructure.uigridxml.UIGridXmlObject;
import Telbetix.smeui.uimainmodule.EncodingManager;
import Telbetix.smeui.uimainmodule.MainGuiFrame;
import Telbetix.smeui.uimainmodule.UIFunInputStructure;
import Telbetix.smeui.uiresource.UIResourceProvider;
import Telbetix.smeui.uiresource.UIResourceServiceManager;
import Telbetix.smeui.uiresource.connector.Resource;
import Telbetix.smeui.uiresource.connector.ResourceConnector;
import Telbetix.smeui.uiresource.connector.ResourceException;
import Telbetix.smeui.uiresource.connector.ResourceURI;
import Telbetix.smeui.uiresource.utility.UIResourceUtility;
import Telbetix.smeui.uiutilities.UIXmlUtilities;
import Telbetix.smeui.uiutilities.file.UIFileServicesManager;

import java.io.File;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;

import org.dom4j.Document;
import org.dom4j.Element;

@ResourceConnectorAnnotation(provider = "telbetix")
public class LoocupServiceResourceConnectorImpl implements ResourceConnector {

	// Colonne DataStructure utilizzate per le liste File/Cartella
	private static final String COL_SIZE_CODE = "C05";
	private static final String COL_DATETIME_CODE = "C06";
	/**
	 * Derived codes: with C06 as the base, the date column is "C06DT" and the time column is
	 * "C06HR".
	 */
	private static final String COL_DATE_CODE = COL_DATETIME_CODE + "DT";
	private static final String COL_TIME_CODE = COL_DATETIME_CODE + "HR";
	private static final String COL_ATTRIB_CODE = "C07";

	// Client interrogato
	private LoocupServiceProviderClient client;
	
	// Parametri connessione
	private String codConn;
	private String protocol;
	private String hashKey;
	private String privateHashKey;
	
	// Costruttore
	public LoocupServiceResourceConnectorImpl() {
		// Each connector instance owns its own client, so connection values and client are never
		// shared between instances.
		this.client = new LoocupServiceProviderClient();
	}

	// Recupera un file
	@Override
	public Resource getResource(ResourceURI aResourceURI, Properties aParams) throws ResourceException {
		File file;
		
		// A null codConn means no connection values have been loaded yet; once set, this class
		// never reloads them, so later calls reuse the same code and key.
		if (this.codConn == null) {
			connectToProvider(aResourceURI, null);
		}
		
		String path = aResourceURI.getPath();
		String providerUrl = UIResourceUtility.getHttpUrl(UIResourceUtility.getProtocol(), aResourceURI);
		
		// No operating user is passed, so the client receives null for it.
		String opUser = null;
		file = client.getResource(providerUrl, path, opUser, this.codConn, this.privateHashKey);
		// The listener is registered only for a file that was actually produced; the Resource is
		// still returned when the file is null, with null data.
		if(file != null && file.exists()) {
			UIResourceServiceManager.getInstance().addListener(file, aResourceURI);
		}
		
		Resource resource = new Resource(aResourceURI);
		resource.setData(file);
		return resource;
	}

	@Override
	public String putResource(Resource aResource, Properties aParams) throws ResourceException {
		
		if (this.codConn == null) {
			connectToProvider(aResource.getUri(), null);
		}
		
		String path = aResource.getUri().getPath();
		File data = aResource.getData();
		String providerUrl = UIResourceUtility.getHttpUrl(UIResourceUtility.getProtocol(), aResource.getUri());

		// The P entry must be a Hashtable of strings; a value of any other type fails this cast
		// with ClassCastException.
		Hashtable<String,String> paramTable = (Hashtable<String,String>)(aParams != null ? aParams.get(UIResourceServiceManager.PARAM.P) : null);
		String overWriteParamValue = null;
		if(paramTable != null){
			overWriteParamValue = paramTable.get("OVERWRITE");
		}
		// Overwrite is true only for "YES" in any case; a missing P table or OVERWRITE entry gives
		// false.
		Boolean overwrite = "YES".equalsIgnoreCase(overWriteParamValue);
		// A top-level DESTYPE wins over the one inside the P table, which is read only when the
		// top-level value is absent.
		String destType = (String)(aParams != null ? aParams.get("DESTYPE") : null);
		if(destType == null && paramTable != null){
			destType = paramTable.get("DESTYPE");
		}

		String result = client.putResource(providerUrl, data, path, null, overwrite, destType, codConn, privateHashKey);
		
		return result;
	}

	/**
	 * Restituisce la lista di Risorse relative alla directory indicata nella URI
	 * 
	 * Al servizio vengono passati i parametri DET (default SI), ShwDi (default 1)
	 * e RIS (default *NO), sovrascrivibili tramite i parametri P.
	 * 
	 */
	@Override
	public List<Resource> getResourceList(ResourceURI aResourceURI, Properties aParams) throws ResourceException {
		
		if (this.codConn == null) {
			connectToProvider(aResourceURI, null);
		}

		String path = aResourceURI.getPath();
		
		UIFunInputStructure fun = new UIFunInputStructure();
		fun.setCompServFunMetodo("EXB", "JA_00_05", "LIS.ALL");
		fun.setOggetto(1, "J1", "PATHDIR", path);
		fun.setParamValue("SECCHK", "YES");

		
		String vShowDetail = "SI"; 
		String vShowDimension = "1";
		String vConsentiRisalita = "*NO";
		
		if(aParams!=null){

			Hashtable<Object, String> funP = (Hashtable<Object, String>) aParams.get(UIResourceServiceManager.PARAM.P);
			
			if(funP!=null){
				
				// Every P entry is copied onto the request first, so the three defaults set below
				// overwrite any DET, ShwDi or RIS copied here.
				for (Object key : funP.keySet()) {
					fun.setParamValue((String)key, funP.get(key));
				}

				// Only non-empty values replace a default: DET="" in P leaves "SI", while DET="NO"
				// makes vShowDetail "NO".
				if(StringUtility.isNotEmpty(funP.get("DET"))){
					vShowDetail = funP.get("DET");
				}

				if(StringUtility.isNotEmpty(funP.get("ShwDi"))){
					vShowDimension = funP.get("ShwDi");
				}

				if(StringUtility.isNotEmpty(funP.get("RIS"))){
					vConsentiRisalita = funP.get("RIS");
				}

			}
		}
		fun.setParamValue("DET", vShowDetail);
		fun.setParamValue("ShwDi", vShowDimension);
		fun.setParamValue("RIS", vConsentiRisalita);
		
		
		String url = UIResourceUtility.getHttpUrl(UIResourceUtility.getProtocol(), aResourceURI);
		
		// Only these three values reach the client; other P entries are set on the request
		// structure alone.
		Properties p = new Properties();
		p.setProperty("DET",	vShowDetail);
		p.setProperty("ShwDi",	vShowDimension);
		p.setProperty("RIS",	vConsentiRisalita);
		
		String xml = client.getResourceList(url, path, this.codConn, this.privateHashKey,p);
		

		// The reply is parsed only when "<Messaggi" occurs after its first character; otherwise
		// the XML goes straight to the grid conversion.
		if(xml.indexOf("<Messaggi")>0){

			Document vDoc = UIXmlUtilities.buildDocumentFromXmlString(xml);

			// The union selects messages whose Esito has Stato ERRORE or whose Livello is 90 or
			// more; a message matching both is returned once.
			List vMsgList = vDoc.selectNodes("//Messaggio[Esito[@Stato='ERRORE']]|//Messaggio[@Livello>=90]");
			
			ResourceException e = null;
			
			for(int i=0; i<vMsgList.size(); i++){
				
				// The exception is created lazily, so no matching message means nothing is thrown
				// and the list is built normally.
				if(e==null){
					e = new ResourceException();
				}
				
				Element vMsg = (Element)vMsgList.get(i);
				LoocupMessage message = new LoocupMessage();
				message.setMessage(vMsg);
				e.addMessage(message);
			}

			if(e!=null){
				throw e;
			}
						
		}
		// Builds the resource list from the grid XML using columns C04 and C01, relative to the
		// requested URI.
		return UIResourceUtility.gridXmlToResourceList(xml, "C04", "C01", aResourceURI);
	}

	@Override
	public Boolean deleteRemoteFolder(ResourceURI resourceURI, Properties params) throws ResourceException {
		// Folders are deleted through the same call as files.
		return deleteResource(resourceURI, params);
	}
	
	@Override
	public Boolean deleteResource(ResourceURI resourceURI, Properties params) throws ResourceException {
		
		if (this.codConn == null) {
			connectToProvider(resourceURI, null);
		}

		String path = resourceURI.getPath();
		
		String providerUrl = UIResourceUtility.getHttpUrl(UIResourceUtility.getProtocol(), resourceURI);
				
		UIFunInputStructure fun = new UIFunInputStructure();
		fun.setCompServFunMetodo("INT","JA_00_05","DEL.ALL");
		fun.setOggetto(1, "J1", "PATHFILE", path);
		fun.setParamValue("SECCHK", "YES");
		fun.setParamValue("CONFDEL", "0");
		
		String url = UIResourceUtility.getHttpUrl(UIResourceUtility.getProtocol(), resourceURI);
		
		String xml = client.deleteResource(url, path, this.codConn, this.privateHashKey);
		
		if(xml.indexOf("<Messaggi")>0){

			Document vDoc = UIXmlUtilities.buildDocumentFromXmlString(xml);

			List vMsgList = vDoc.selectNodes("//Messaggio[Esito[@Stato='ERRORE']]|//Messaggio[@Livello>=90]");
			
			ResourceException e = null;
			
			for(int i=0; i<vMsgList.size(); i++){
				
				if(e==null){
					e = new ResourceException();
				}
				
				Element vMsg = (Element)vMsgList.get(i);
				LoocupMessage message = new LoocupMessage();
				message.setMessage(vMsg);
				e.addMessage(message);
			}

			if(e!=null){
				throw e;
			}
						
		}
		// Returns true whenever no error message was found; this method never returns false.
		return true;
	}

	/**
	 * Crea una nuova cartella remota
	 */
	@Override
	public String newRemoteFolder(ResourceURI aResourceURI, Properties aParams) throws ResourceException {
		
		if (this.codConn == null) {
			connectToProvider(aResourceURI, null);
		}
		String path = aResourceURI.getPath();
		
		String url = UIResourceUtility.getHttpUrl(UIResourceUtility.getProtocol(), aResourceURI);
				
		UIFunInputStructure fun = new UIFunInputStructure();
		fun.setCompServFunMetodo("INT","JA_00_05","NEW.DIR");
		fun.setOggetto(1, "J1", "PATHDIR", path);
		fun.setParamValue("SECCHK", "YES");
		
		String url2 = UIResourceUtility.getHttpUrl(UIResourceUtility.getProtocol(), aResourceURI);
		
		// Unlike the list and delete calls, the request structure is sent to the client here
		// through readXml.
		String xml = client.readXml(url2, fun, null, this.codConn, this.privateHashKey);
		String vResult = null;
		if(xml.indexOf("<Messaggi")>0){

			Document vDoc = UIXmlUtilities.buildDocumentFromXmlString(xml);

			List vMsgList = vDoc.selectNodes("//Messaggio[Esito[@Stato='ERRORE']]|//Messaggio[@Livello>=90]");
			
			ResourceException e = null;
			
			for(int i=0; i<vMsgList.size(); i++){
				
				if(e==null){
					e = new ResourceException();
				}
				
				Element vMsg = (Element)vMsgList.get(i);
				LoocupMessage message = new LoocupMessage();
				message.setMessage(vMsg);
				e.addMessage(message);
			}

			if(e!=null){
				throw e;
			}
			
			// Reached only without error messages: the Testo attribute of the first Messaggio
			// becomes the result.
			Element vMsg = (Element)vDoc.selectSingleNode("//Messaggio");
			if(vMsg!=null){
				vResult = vMsg.attributeValue("Testo");
			}
						
		}
		// With no messages, or a first message without Testo, the result is "OK".
		if(vResult==null){
			vResult = "OK";
		}
		return vResult;
	}

	@Override
	public Boolean existResource(ResourceURI aResourceURI, Properties aParams) throws ResourceException {

		if (this.codConn == null) {
			connectToProvider(aResourceURI, null);
		}

		String path = aResourceURI.getPath();
		
		UIFunInputStructure fun = new UIFunInputStructure();
		fun.setCompServFunMetodo("TRE","JA_00_05","CHK");
		fun.setOggetto(1, "J1", "PATHFILE", path);

		String url = UIResourceUtility.getHttpUrl(UIResourceUtility.getProtocol(), aResourceURI);
				
		String xml = client.checkResource(url, path, this.codConn, this.privateHashKey);


		if(xml.indexOf("<Messaggi")>0){

			Document vDoc = UIXmlUtilities.buildDocumentFromXmlString(xml);

			// This query matches any Esito with Stato ERRORE anywhere in the reply, not only Esito
			// elements that are children of a Messaggio.
			List	vMsgList = vDoc.selectNodes("//Esito[@Stato='ERRORE']|//Messaggio[@Livello>=90]");

			if(vMsgList!=null && vMsgList.size()>0){
				// An error reply is reported as "not existing" with false rather than thrown as an
				// exception.
				return false;
			}
						
		}
		
		// A reply without Messaggi, or with only lower-level messages, counts as existing.
		return true;
	}

	public Boolean existResource_OLD(ResourceURI aResourceURI, Properties aParams) throws ResourceException {

		if (this.codConn == null) {
			connectToProvider(aResourceURI, null);
		}

		String path = aResourceURI.getPath();
		
		UIFunInputStructure fun = new UIFunInputStructure();
		fun.setCompServFunMetodo("TRE","JA_00_05","CHK");
		fun.setOggetto(1, "J1", "PATHFILE", path);

		String url = UIResourceUtility.getHttpUrl(UIResourceUtility.getProtocol(), aResourceURI);
				
		// Same check as existResource, but the request structure is sent through readXml instead
		// of checkResource.
		String xml = client.readXml(url, fun, null, this.codConn, this.privateHashKey);


		if(xml.indexOf("<Messaggi")>0){

			Document vDoc = UIXmlUtilities.buildDocumentFromXmlString(xml);

			List	vMsgList = vDoc.selectNodes("//Esito[@Stato='ERRORE']|//Messaggio[@Livello>=90]");

			if(vMsgList!=null && vMsgList.size()>0){
				return false;
			}
						
		}
		
		return true;
	}

	public UIResourceProvider verifyServerSimple(ResourceURI aResourceURI, Properties aParams) throws ResourceException {
		
		if (this.codConn == null) {
			connectToProvider(aResourceURI, null);
		}
		
		UIResourceProvider	rp = new UIResourceProvider();
		Properties	map = new Properties();
		
		String url2 = UIResourceUtility.getHttpUrl(UIResourceUtility.getProtocol(), aResourceURI);
		
		UIFunInputStructure fun = new UIFunInputStructure();
		fun.setCompServFunMetodo("EXB","JA_00_20","LIS.VAR");
		fun.setOggetto(1, "TA", EncodingManager.filterForbiddenChars("B£AMO"), EncodingManager.filterForbiddenChars("B£WSME"));
		
		// The reply is read as a grid, and its columns are located by their names CODVAR, DESVAR
		// and VALORE.
		Document vXmlDocument = UIXmlUtilities.buildDocumentFromXmlString(client.readXml(url2, fun, null, this.codConn, this.privateHashKey));
		UIGridXmlObject	grid = new UIGridXmlObject(vXmlDocument);
		
		int	vColCode = grid.getColumnIndex("CODVAR");
		int	vColDesc = grid.getColumnIndex("DESVAR");
		int	vColVal = grid.getColumnIndex("VALORE");
		
		UIGridRow[]	rows = grid.getRows();
		
		for(int j=0; j<rows.length;j++){
			
			String code = rows[j].getValues()[vColCode];
			
			// Only rows whose code has one of these prefixes or equals one of these names are
			// kept; all other variables are ignored.
			if(StringUtility.startsWith(code, "J8_") ||
					StringUtility.startsWith(code, "*J8_") ||
					StringUtility.startsWith(code, "*ENV") ||
					"*SYSTEM".equalsIgnoreCase(code) ||
					"*USER".equalsIgnoreCase(code) ||
					"*USER_DEC".equalsIgnoreCase(code) ||
					"PROVIDER_PATHS".equalsIgnoreCase(code)){

				// The map key is the description column, not the code, so two kept rows with the
				// same description overwrite each other, last one winning.
				String key = rows[j].getValues()[vColDesc];
				
				if("PROVIDER_PATHS".equalsIgnoreCase(code)){					

					String path = rows[j].getValues()[vColVal];
					
					// Example: description X with value "A;B" yields X(1)=A and X(2)=B;
					// String.split drops trailing empty pieces, so "A;" yields only X(1)=A.
					String[] paths = path.split("[;]");
					for(int i=0; i<paths.length; i++){
						
						map.put(key+"("+(i+1)+")", paths[i]);
					}
					
				}else{

					String value = rows[j].getValues()[vColVal];
					map.put(key, value);
				}
			}
		}
		
		rp.setProperties(map);
		
		return rp;
	}
	
	
	// Rinomina una risorsa (file o cartella) e restituisce il nuovo nome
	@Override
	public String renameResource(ResourceURI aResourceURI, Properties aParams) {

		if (this.codConn == null) {
			connectToProvider(aResourceURI, null);
		}

		String path = aResourceURI.getPath();
		
		String providerUrl = UIResourceUtility.getHttpUrl(UIResourceUtility.getProtocol(), aResourceURI);

		UIFunInputStructure fun = new UIFunInputStructure();
		fun.setCompServFunMetodo("INT","JA_00_05","REN");
		
		String vParametro = "PATHFILE";
		
		// aParams must not be null here. T1 and P1 are looked up by the enum constants.
		if(TelbetixUtility.isRemoteFolder((String)aParams.get(UIResourceServiceManager.PARAM.T1),			
									   (String)aParams.get(UIResourceServiceManager.PARAM.P1))){
			
			// A remote folder is sent as PATHDIR, anything else as PATHFILE.
			vParametro = "PATHDIR";
			
		}
		
		String s = (String)aParams.get(UIResourceServiceManager.PARAM.K2.name());
		// The new name is read with the K2 enum constant as key and sent as the second object of
		// the request.
		String vNewName = (String)aParams.get(UIResourceServiceManager.PARAM.K2);
			
		fun.setOggetto(1, "J1", vParametro, path);
		fun.setOggetto(2, "**", "**", vNewName);
		fun.setParamValue("SECCHK", "YES");
		
		Hashtable<String, String> paramTable = (Hashtable<String, String>)(aParams != null ? aParams.get(UIResourceServiceManager.PARAM.P) : null);
		String vOWrMode = null;
		if(paramTable != null){
			vOWrMode = paramTable.get("OVERW");
		}
		// Empty or missing OVERW falls back to the name of OVERWRITE_MODE.NO.
		if(StringUtility.isEmpty(vOWrMode)){
			vOWrMode = UIFileServicesManager.OVERWRITE_MODE.NO.name();
		}
		fun.setParamValue("OVERW", vOWrMode);
		
		String url = UIResourceUtility.getHttpUrl(UIResourceUtility.getProtocol(), aResourceURI);

		String xml = client.readXml(url, fun, null, this.codConn, this.privateHashKey);
		
		if(xml.indexOf("<Messaggi")>0){

			Document vDoc = UIXmlUtilities.buildDocumentFromXmlString(xml);

			List vMsgList = vDoc.selectNodes("//Messaggio[Esito[@Stato='ERRORE']]|//Messaggio[@Livello>=90]");
			
			ResourceException e = null;
			
			for(int i=0; i<vMsgList.size(); i++){
				
				if(e==null){
					e = new ResourceException();
				}
				
				Element vMsg = (Element)vMsgList.get(i);
				LoocupMessage message = new LoocupMessage();
				message.setMessage(vMsg);
				e.addMessage(message);
			}

			if(e!=null){
				throw e;
			}
						
		}
		// Returns the requested name, not a name read from the reply.
		return vNewName;
	}

	// Recupera i parametri di connessione dal gestore delle risorse
	private void connectToProvider(ResourceURI aResourceURI, Object object) {
	
		// manageAut(null) is called first, so the connection info read next reflects that step.
		UIResourceServiceManager.getInstance().manageAut(null);
		if(UIResourceServiceManager.getInstance().getProviderConnInfo()!=null){

			// Only the connection code and the private hash key are copied; the protocol and
			// hashKey fields are not set here.
			this.codConn = UIResourceServiceManager.getInstance().getProviderConnInfo().getCodConn();
			this.privateHashKey = UIResourceServiceManager.getInstance().getProviderConnInfo().getPrivateHashKey();
		
		}else{
			
			// Without connection info a RuntimeException is thrown with message MSG.0948, or the
			// given default text.
			throw new RuntimeException(LangManager.getMsgDef("MSG.0948", "L'autenticazione non è stata effettuata!"));
		}
	}
	
	@Override
	public String authenticateUser(ResourceURI aResourceURI, Properties aParams){

		// No connection check happens here, so this call does not need codConn or privateHashKey.
		String providerUrl = UIResourceUtility.getHttpUrl(UIResourceUtility.getProtocol(), aResourceURI);

		Hashtable<String, String> p = (Hashtable<String, String>)(aParams != null ? aParams.get(UIResourceServiceManager.PARAM.P) : null);
		
		// Properties.getProperty returns null for a missing key or a non-String value, so only
		// then is the P table consulted.
		String system = (aParams != null ? aParams.getProperty("SYSTEM") : null);
		if(system == null && p != null){
			system = p.get("SYSTEM");
		}
		String usr = (aParams != null ? aParams.getProperty("USR") : null);
		if(usr == null && p != null){
			usr = p.get("USR");
		}
		String pwd = (aParams != null ? aParams.getProperty("PWD") : null);
		if(pwd == null && p != null){
			pwd = p.get("PWD");
		}
		String environment = (aParams != null ? aParams.getProperty("ENV") : null);
		if(environment == null && p != null){
			environment = p.get("ENV");
		}
		String	initEnv = (aParams != null ? aParams.getProperty("initenv") : null);
		if(initEnv == null && p != null){
			initEnv = p.get("initenv");
		}
				
		// An empty top-level value is not null, so it skips the P table and lands here: SYSTEM=""
		// with P SYSTEM="S1" still gives MainGuiFrame.getSystem().
		if (StringUtility.isEmpty(system)){
			system = MainGuiFrame.getSystem();
		}
		
		if (StringUtility.isEmpty(usr)){
			usr = MainGuiFrame.getUser();
		}
		
		if (StringUtility.isEmpty(pwd)){
			pwd = MainGuiFrame.getPassword();
		}
		
		if (StringUtility.isEmpty(environment)){
			environment = MainGuiFrame.getCodiceAmbienteStatic();
		}
		
		// initEnv is the only value with a fixed default, "NO", instead of a value taken from the
		// main frame.
		if (StringUtility.isEmpty(initEnv)){
			initEnv = "NO";
		}
		
		String vResult = client.authenticateUser(providerUrl, system, usr, pwd, environment, initEnv);
		
		return vResult;
	}
}
