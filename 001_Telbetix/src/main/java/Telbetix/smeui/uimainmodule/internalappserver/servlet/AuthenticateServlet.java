package Telbetix.smeui.uimainmodule.internalappserver.servlet;

import Telbetix.smec_s.utility.LogManager;
import Telbetix.smec_s.utility.StringUtility;
import Telbetix.smec_s.utility.lang.LangManager;
import Telbetix.smeui.uidatastructure.uigridxml.UIGridXmlObject;
import Telbetix.smeui.uimainmodule.MainGuiFrame;
import Telbetix.smeui.uimainmodule.internalappserver.InternalAppServerManager;
import Telbetix.smeui.uimainmodule.session.LoocupSession;
import Telbetix.smeui.uimainmodule.session.SessionManager;
import Telbetix.smeui.uimainmodule.variables.UIVariableManager;
import Telbetix.smeui.uiresource.utility.UIResourceUtility;
import Telbetix.smeui.uiutilities.UIXmlUtilities;

import Telbetix.smec_s.utility.DateTimeUtility;
import com.ibm.as400.access.AS400;
import com.ibm.as400.access.AS400SecurityException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Hashtable;
import java.util.Properties;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.dom4j.Document;
import org.dom4j.Element;

/**
 * Servlet che serve per autenticare un utente.
 *
 */
public class AuthenticateServlet extends UIAbstractServlet {
	

	/**
	 * Ho vari tipi di Richiesta
	 * 1) Se passo il parametro check faccio la verifica del codice sessione e ritorno "OK" se valido.
	 * 2) Altrimenti autentico l'utente (usr, pwd) sul server (server o system; se assenti uso il file
	 *    c:\AuthenticateService.properties oppure il server del provider).
	 * 3) Se il parametro initenv non vale "NO" creo la sessione, collego al sistema, apro la transazione,
	 *    verifico l'ambiente (env) e lo inizializzo.
	 * 4) Ritorno il codice sessione ed un msg di avvenuto connect, oppure un errore http.
	 *      
	 * @param aRequest
	 * @param aResponse
	 * @throws ServletException
	 * @throws IOException
	 */
	protected void doPost(HttpServletRequest aRequest, HttpServletResponse aResponse) throws ServletException, IOException {
		
		numrequest++;
		long rt1=System.currentTimeMillis();
		String vPath = null;    
		logRequest(aRequest,getLogParam(LOG_PARAM.attributes,LOG_PARAM.remote,LOG_PARAM.headers,LOG_PARAM.parameters));
		
		// 1) Se passo il parametro check faccio la verifica
		String sessionCode = aRequest.getParameter("check");

		if (StringUtility.isNotEmpty(sessionCode)) { // Verifica della sessione valida
			aResponse.setContentType("text/html;charset=" + Charset.defaultCharset().name());
			if( SessionManager.getInstance().isValidSession(sessionCode)){
				ServletOutputStream vOut=aResponse.getOutputStream();
				try{
					vOut.print("OK");
					vOut.flush();
				}
				finally{
					if( vOut!=null)
						vOut.close();
				}
			}
			else{
				aResponse.sendError(HttpServletResponse.SC_UNAUTHORIZED, LangManager.getMessage("MSG.0914", sessionCode)); // sessione non valida

			}
			return; // esco
		}

		String user = aRequest.getParameter("usr");
		
		if( user != null)
			user = user.toUpperCase();
		String password = aRequest.getParameter("pwd");
		String server=aRequest.getParameter("server"); // Nome server o ip
		if (StringUtility.isEmpty(server)) server=aRequest.getParameter("system");
		String env = aRequest.getParameter("env"); // Parametro Ambiente
		String device = aRequest.getParameter("device");
		String mod = aRequest.getParameter("mod"); // Modalita di autenticazione
		
		if("FUN".equalsIgnoreCase(mod)){// 2) MODALITA NON PREVISTA : ERRORE
			logWarn("La modalità di autenticazione "+mod+" non è gestita.");
			aResponse.setContentType("text/html;charset="+Charset.defaultCharset().name()); 
			aResponse.sendError(HttpServletResponse.SC_BAD_REQUEST, "La modalità di autenticazione "+mod+" non è gestita.");
			return;// non continuo : errore
		}
		String hashKey = UIResourceUtility.getServerVarValue("PROVIDER_HASH_KEY");
		boolean vServerIsEmpty=false; // Server non passato
		if (StringUtility.isEmpty(server)) { 
			// Legge da file di definizione proprietà (AuthenticateService.properties)
			server = getPropValue("server");
			if (StringUtility.isEmpty(server)){// se non ho alcun parametro mi autentico e collego sul server del provider 
				vServerIsEmpty = true;
				server=MainGuiFrame.getSystem();
				logInfo("Server non fornito: uso quello del provider");
				
				if("MOB_01".equalsIgnoreCase(user) ) { 
					logWarn("ATTENZIONE: PER L'UTENTE MOB_01 FORZATO COLLEGAMENTO AD AS400C ");
					server = "as400host.example";
					env = "0015";
				}
			}
		}
		if(StringUtility.isEmpty(env))
			env = getPropValue("env");

		if(StringUtility.isEmpty(env)) 
			env = "";
		else {
			env = env.toUpperCase(); // Devo forzare lo UpperCase dato che uso l'ambiente
		}
		if(vServerIsEmpty && StringUtility.isEmpty(env)){
			logInfo("Ambiente e server non forniti: uso anche l'ambiente del provider.");
			env = MainGuiFrame.getCodiceAmbienteStatic();
		}
		if (StringUtility.isEmpty(user)) {
			logWarn("MISSING_USERID");
			aResponse.setContentType("text/html;charset="+Charset.defaultCharset().name());
			aResponse.sendError(HttpServletResponse.SC_UNAUTHORIZED,LangManager.getMsgDef("MSG.0894", "Utente non fornito!"));
			return;
		}
			boolean authenticated = false;
			AS400 as400=null;
			if (password == null) {
				password = ""; // Serve per abilitare le connessioni con solo user
			}
			if(!isValidUser(user)) {
				logWarn("Il tentativo di connessione con l'utente "+user+" e' stato bloccato");
				aResponse.setContentType("text/html;charset="+Charset.defaultCharset().name());
				aResponse.sendError(HttpServletResponse.SC_UNAUTHORIZED,LangManager.getMsgDef("MSG.0895", "Utente non abilitato al login remoto"));
				return;
			}
			logInfo("trying authentication for user "+user);
			LoocupSession ls=null;
			boolean errorState = false;

			try {// Login su iSeries
				
				as400 = new AS400(server);
				authenticated = as400.validateSignon(user, password);
				logDebug("authenticated "+user);
				String vInitEnv = getParameterValue(aRequest, "initenv");// Inizializza l'environment
				if( vInitEnv==null || !"NO".equalsIgnoreCase(vInitEnv) ) // se non passiamo NO parte l'inizializzazione
				{
					// Creo la sessione
					ls=SessionManager.getInstance().createSession(server, user, password, env);
					ls.setDevice(device);
					logDebug("create session: "+ls.getCodiceConnessione());
					ls.connect(false);
					logDebug("connection completed");
					SessionManager.getInstance().openTransaction(ls.getCodiceConnessione());
	
					// L'ambiente puo' essere vuoto
					String vEnvCode = ls.getEnvironmentCode();
					String vEsisteAmbiente="SI";
					if(StringUtility.isEmpty(vEnvCode)){ // Environment fornito?
						// Se gli ambienti sono piu di 1 ... dovro' verificare l'ambiente piu avanti...
						if(ls.getEnvironmentManager().contaAmbienti()>1){
							vEsisteAmbiente = "NO"; // non ho l'ambiente controllo l'esistenza di un ambiente valido piu' avanti
							if(StringUtility.isNotEmpty(MainGuiFrame.getCodiceAmbienteStatic()))
								vEnvCode = MainGuiFrame.getCodiceAmbienteStatic(); // uso l'ambiente del provider
						} // Se ho solo un ambiente NON servono controlli
					}
					
					if(StringUtility.isNotEmpty(vEnvCode)){ // Environment fornito?
						vEsisteAmbiente = ls.getEnvironmentManager().esisteAmbiente(vEnvCode);
					}
					
					if(StringUtility.startsWith(vEsisteAmbiente,"NO")){// Verifico che il codice passato sia corretto
						if(StringUtility.isEmpty(env)){
							logWarn("You must specify the environmet for user "+user+", on system "+server);
							throw new AuthServletException(HttpServletResponse.SC_UNAUTHORIZED,LangManager.getMsgDef("MSG.0896", "E' necessario specificare l'ambiente per l'utente %0, sul server %1 ",user, server));
						}
						logWarn("The environment "+env+", are not defined  for user "+user+", on system "+server+" Error message is:"+vEsisteAmbiente.substring(2));
						throw new AuthServletException(HttpServletResponse.SC_UNAUTHORIZED,LangManager.getMsgDef("MSG.0897", "L'ambiente %0 dell'utente %1, non e' definito sul server %2 ", env, user, server));// crea messaggio su oggetto
					}
					logDebug("check on environment completed");
					// Ora passo l'ambiente alla sessione e leggo le varibili relative ad esso....
					ls.setEnvironmentCode(vEnvCode);
					logDebug("set environment code:"+vEnvCode);
	
					ls.initEnvironment();
					logDebug("int environment completed");
				}
				
			}
			catch (AS400SecurityException e) {
				errorState = true;
				switch (e.getReturnCode()) {
				// Se information/status non valida e password scaduta devo ritornare lo stato come non autorizzato!!!!
				case 7: {
					// 7 - password scaduta
					logWarn("PASSWORD_EXPIRED "+user,e );
					aResponse.setContentType("text/html;charset="+Charset.defaultCharset().name()); 
					aResponse.sendError(HttpServletResponse.SC_UNAUTHORIZED,LangManager.getMsgDef("MSG.0902", "La password dell'utente %0 e' scaduta. Server %1", user, server));
					break;
				}
				case 8:
				case 9: {
					// 8 - password non valida
					// 9 - password non valida - limite tentativi raggiunto
					logWarn("PASSWORD_INCORRECT "+user,e);
					aResponse.setContentType("text/html;charset="+Charset.defaultCharset().name()); 
					aResponse.sendError(HttpServletResponse.SC_UNAUTHORIZED,LangManager.getMsgDef("MSG.0903", "La password dell'utente %0 non e' valida. Server %1", user, server));
					break;
				}
				case 28: {
					// 28 - campo userid troppo lungo o vuoto
					logWarn("USERID_ERROR "+user ,e  );
					aResponse.setContentType("text/html;charset="+Charset.defaultCharset().name()); 
					aResponse.sendError(HttpServletResponse.SC_UNAUTHORIZED,LangManager.getMsgDef("MSG.0899", "L'utente %0 non e' autorizzato ad accedere al server %1",user, server));
					break;
				}
				case 30: {
					// 30 - Userid vuoto
					logWarn("USERID_NOT_SET "+user,e);
					aResponse.setContentType("text/html;charset="+Charset.defaultCharset().name()); 
					aResponse.sendError(HttpServletResponse.SC_UNAUTHORIZED,LangManager.getMsgDef("MSG.0901", "L'utente %0 non e' definito sul server %1", user, server));
					break;
				}
				case 31: {
					// 31 - userid disabilitato
					logWarn("USERID_DISABLE "+user,e );
					aResponse.setContentType("text/html;charset="+Charset.defaultCharset().name()); 
					aResponse.sendError(HttpServletResponse.SC_UNAUTHORIZED,LangManager.getMsgDef("MSG.0900", "L'utente %0 e' disabilitato sul server %1", user, server));
					break;
				}
				case 32: {
					// 32 - userid sconosciuto
					logWarn("USERID_UNKNOWN "+user,e );
					aResponse.setContentType("text/html;charset="+Charset.defaultCharset().name()); 
					aResponse.sendError(HttpServletResponse.SC_UNAUTHORIZED, LangManager.getMsgDef("MSG.0898", "L'utente %0 e' sconosciuto al server %1", user, server));
					break;
				}
				case 64: {
					// 64 - userid con caratteri doppio-byte errati
					logWarn("USERID_MISMATCH "+user,e );
					aResponse.setContentType("text/html;charset="+Charset.defaultCharset().name()); 
					aResponse.sendError(HttpServletResponse.SC_UNAUTHORIZED, LangManager.getMsgDef("MSG.0901", "L'utente %0 non e' definito sul server %1", user, server));
					break;
				}
				default:{
					logInfo(e.getMessage());
					aResponse.setContentType("text/html;charset="+Charset.defaultCharset().name()); 
					aResponse.sendError(HttpServletResponse.SC_UNAUTHORIZED, LangManager.getMsgDef("MSG.0899", "L'utente %0 non e' autorizzato ad accedere al server %1",user, server));
				}
				}
			} 
			catch (IOException e) {
				errorState = true;
				log(LogManager.LEVEL.ERR, "", e);
				aResponse.setContentType("text/html;charset="+Charset.defaultCharset().name()); 
				aResponse.sendError(HttpServletResponse.SC_UNAUTHORIZED,LangManager.getMsgDef("MSG.0905", "Il server %0 non e' raggiungibile! Impossibile autenticare l'utente %1", server, user));
			}
			catch (AuthServletException e) {
				errorState = true;
				aResponse.setContentType("text/html;charset="+Charset.defaultCharset().name());
				aResponse.sendError(e.getHttpErrorCode(),e.getMessage());
			}
			finally {

				if(as400!= null){
					as400.disconnectAllServices();
				}
				// Aborto la transazione e chiudo la connessione
				if( errorState){ // Rollback della sessione
					if( (ls!=null) ){
						SessionManager.getInstance().closeTransaction();
						SessionManager.getInstance().closeSession(ls.getCodiceConnessione());
					}
					return; // Se ho un Errore, non continuo
				}
				// Se l'esito e' OK la sessione resta aperta
			}
			ServletOutputStream vOut=null;
			try{
				aResponse.setContentType("application/xml;charset="+Charset.defaultCharset().name());
				vOut=aResponse.getOutputStream();
				// 1) Inizializzo xml da ritornare
				Document vDoc=UIXmlUtilities.buildDocumentFromXmlString("<Base></Base>");// inizializzo xml
				Element vOggetto=vDoc.getRootElement().addElement("Oggetto");
				// Senza sessione utilizzo il codice di tipo _DEFAULT
				if( ls!=null)
					vOggetto.addAttribute("Codice",ls.getCodiceConnessione());
				else
					vOggetto.addAttribute("Codice","_DEFAULT");
				vOggetto.addAttribute("J8_HASH_KEY", hashKey)
						.addAttribute("ProviderTime", UIResourceUtility.getTimestampServer());
	
				String m=null;
				if(ls!=null)
					m=LangManager.getMsgDef("MSG.0906", "L'utente %0 e' autorizzato ad accedere al server %1, ambiente %2",user, server,ls.getEnvironmentDesc());
				else
					m=LangManager.getMsgDef("MSG.0907", "L'utente %0 e' autorizzato a richiedere risorse al provider",user);
				UIXmlUtilities.addMessage(20,m,vDoc);
				// Ritorno il timestamp 
				UIXmlUtilities.addMessage(20,LangManager.getMsgDef("MSG.0908", "Autenticato il %0",DateTimeUtility.getDataOra(true)),vDoc);
				UIXmlUtilities.setEsito(vDoc, true);
				String vXml=UIXmlUtilities.writeToStringFromDocument(vDoc);
				vOut.println(vXml);
				
				long rt2=System.currentTimeMillis();
				logInfo(" Esito OK: "+m+". Autenticato in "+(rt2-rt1)+" ms.");
				logDebug("Esito OK. Xml: "+vXml);
				vOut.flush();
			}
			finally{
				if( vOut!=null)
					vOut.close();
				if( ls!=null){
					// Chiudo la transazione
					SessionManager.getInstance().closeTransaction();
				}
			}
	}
	/**
	 * Utenti di sistema a cui non e' permesso il login remoto.
	 */
	private static final String[] INVALID_USER_LIST={"QDIRSRV","QIBMHELP","QLWISVR","QMSF","QNTP","QPGMR","QPM400","QSECADM","QSECOFR","QSPLJOB","QSRV"
												   ,"QSYS","QSYSOPER","QSYSOPR","QTCP","QTMHHTTP","QUSER","QYPSJSVR"};

	/**
	 * 
	 * Controlla se un utente e' abilitato ad accedere al WS in modo remoto.
	 * @param user
	 * @return
	 */
	private boolean isValidUser(String user) {
		if( StringUtility.isEmpty(user))
			return false;
		for( int i=0; i<INVALID_USER_LIST.length; i++) 
			if( INVALID_USER_LIST[i].equalsIgnoreCase(user))
				return false;
		String vInvalidUsers=UIVariableManager.getVarValue("PROVIDER_DENIED_USER_LIST");
		if(StringUtility.isNotEmpty(vInvalidUsers)){
			String[] vInvalidUserList = vInvalidUsers.split("[;]");
			for( int i=0; i<vInvalidUserList.length; i++) 
				if( vInvalidUserList[i].equalsIgnoreCase(user))
					return false;
		
		}
		
		return true;
	}
	
	/**
	 * Lancia il metodo doPost
	 */
	@Override
	protected void doGet(HttpServletRequest aRequest, HttpServletResponse aResponse) throws ServletException, IOException{
		doPost(aRequest, aResponse);
	}

	/**
	 * Tabella OAV con nome e URL della servlet.
	 */
	@Override
	protected UIGridXmlObject getInnerOAVTable() {
		String vServletCode = getServletDefinition().getName();
		String vServletName = getServletDefinition().getServicePath();
		String vIp = UIVariableManager.getVarValue("*IP");
		String vPort = String.valueOf(InternalAppServerManager.getInstance().getHttpPort());
		UIGridXmlObject vRetGrid = UIXmlUtilities.createOAVTable();
		vRetGrid.addRow(UIXmlUtilities.getOAVGridRow(LangManager.getMsgDef("LAB.0046", "Nome"), "", vServletCode, vServletName, "", "J/01", "", ""));
		vRetGrid.addRow(UIXmlUtilities.getOAVGridRow(LangManager.getMsgDef("XXX.0000", "URL"), "J1URL", InternalAppServerManager.getInstance().getProtocol() + vIp + (StringUtility.isNotEmptyString(vPort) ? ":" + vPort : "") + vServletName, vServletCode, "", "J/02", "", ""));
		return vRetGrid;
	}
	
	Properties prop = null;
	Boolean fileExist = true;
	/**
	 * Restituisce il file di properties per la creazione oggetto
	 * @return
	 */
	private synchronized Properties getProperties() {
		if(prop == null && fileExist) {
			prop = new Properties();
			try {
				
				File f =  new File("c:\\AuthenticateService.properties");
				if(f.exists()) {
					FileInputStream in = new FileInputStream(f);
					try {
						prop.load(in);
					} finally {
						in.close();
					}
					logWarn("Caricato file  c:\\AuthenticateService.properties: la connessione avverrà " +
							"utilizzando le informazioni in esso definite. ");
				}
				else{
					fileExist = false;
				}
				
			} catch (IOException ioe) {
				prop = null;
				fileExist = false;
			}
		}
		return prop;
	}
	/**
	 * Restituisce il valore della proprietà del file AuthenticateService.properties
	 * @param propName
	 * @return
	 */
	private String getPropValue(String propName) {
		try{
			if(fileExist) {
				logWarn("la connessione avverrà " +
						"utilizzando la proprieta' "+propName+" del file  c:\\AuthenticateService.properties. ");
				return getProperties().getProperty(propName);
			}
		}
		catch (Exception exc) {
			log(LogManager.LEVEL.ERR, "",exc);
		}
		logWarn("Errore nel recupero della proprietà: "+propName +". Il file c:\\AuthenticateService.properties non esiste " +
				"oppure proprietà non definita.");
		return null;
	}
	// Log diverso per avere il file di log senza password
	@Override
	protected void logRequest(HttpServletRequest aRequest, Hashtable<String, Boolean> params) {
		
		StringBuilder b=new StringBuilder("servlet: ").append(getServletName()).append("; ");

		b.append("class.simpleName: ").append(this.getClass().getSimpleName());
		b.append("numrequest: ").append(numrequest).append("; ");
		if( aRequest.getMethod()!=null)
			b.append("method: ").append(aRequest.getMethod()).append("; ");
		if( aRequest.getRequestURI()!=null)
			b.append("requestURI: ").append(aRequest.getRequestURI()).append("; ");
	    b.append("server=").append(aRequest.getParameter("server")).append("; ");
	    b.append("usr=").append(aRequest.getParameter("usr")).append("; ");
	    b.append("env=").append(aRequest.getParameter("env")).append("; ");
	    b.append("device=").append(aRequest.getParameter("device")).append("; ");
	    b.append("timestamp=").append(aRequest.getParameter("timestamp")).append("; ");

	    logDebug(b.toString());

	}
	@Override
	String getParametersValue(HttpServletRequest aRequest) {
		StringBuilder b=new StringBuilder();
		
	    b.append(aRequest.getParameter("server"));
	    b.append(aRequest.getParameter("usr"));
	    b.append(aRequest.getParameter("env"));
	    b.append(aRequest.getParameter("device"));
	    b.append(aRequest.getParameter("timestamp"));

		return b.toString();
	}

	@Override
	String[] getParametersList() {
		return new String[] {"server","usr","env","device","timestamp"};
	}


}
