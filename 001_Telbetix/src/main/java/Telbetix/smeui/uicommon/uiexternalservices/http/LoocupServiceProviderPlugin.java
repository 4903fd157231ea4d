/*
 * Forwards service requests to a provider whose address is read from a UI variable. initialize
 * finds the variable name, resolves its value, and decodes it into a ResourceURI. It publishes
 * host and protocol variables, builds the provider URL, creates the client, and fetches a
 * connection code and hash key. readServiceXml uses these fields, so it needs a prior initialize
 * that returned true. Provider errors are returned as error XML, not thrown.
 */
package Telbetix.smeui.uicommon.uiexternalservices.http;

import Telbetix.smec_s.utility.LogManager;
import Telbetix.smec_s.utility.StringUtility;
import Telbetix.smec_s.utility.lang.LangManager;
import Telbetix.smeui.uicommon.uiexternalservices.UILoocupSession;
import Telbetix.smeui.uicommon.uiexternalservices.java.UIJavaExternalServer;
import Telbetix.smeui.uicommon.uiexternalservices.java.UIJavaExternalServerInterface;
import Telbetix.smeui.uimainmodule.UIFunInputStructure;
import Telbetix.smeui.uimainmodule.variables.UIVariable;
import Telbetix.smeui.uimainmodule.variables.UIVariableManager;
import Telbetix.smeui.uiresource.UIResourceServiceManager;
import Telbetix.smeui.uiresource.connector.ResourceURI;
import Telbetix.smeui.uiresource.utility.UIResourceUtility;
import Telbetix.smeui.uiutilities.UIXmlUtilities;

public class LoocupServiceProviderPlugin implements UIJavaExternalServerInterface {

	private UILoocupSession iLoocupSession;

	private UIJavaExternalServer iServer;
	/**
	 * Each constant pairs a server parameter code with an optional default; the one-argument
	 * constructor leaves the default null.
	 */
	private enum PARAM {
		CLASS("class"),
		PROTOCOL("protocol"),
		URL("url"),
		SERVERVAR("srv_var", "J8_SERVER"),
		SCHVARSPR("sch_var_spr", "*J8_HOST"),
		SCHVARPROT("sch_var_prot", "*J8_PROT");
		private String code;
		private String defValue;
		PARAM(String code) {
			this(code, null);
		}
		PARAM(String code, String defValue) {
			this.code = code;
			this.defValue = defValue;
		}
		public String getCode() {
			return code;
		}
		public String getDefValue() {
			return defValue;
		}
	}
	private final static String SERVICE_URL = "SERVICE_URL";

	private String iLoocupServiceProviderUrl;
	private ResourceURI uri;
	private LoocupServiceProviderClient client;
	private String codConn;
	private String privateHashKey;

	@Override
	public boolean initialize(UILoocupSession aLoocupSession, UIJavaExternalServer aServer) {
		iLoocupSession = aLoocupSession;
		iServer = aServer;
		// A non-empty srv_var parameter overrides the default variable name J8_SERVER.
		String vServerVarName = aServer.getParameterValue(PARAM.SERVERVAR.getCode());
		if (StringUtility.isEmpty(vServerVarName))
			vServerVarName = PARAM.SERVERVAR.getDefValue();
		String vServiceProviderUrl = UIVariableManager.getVarValue(vServerVarName);
		// If the variable is missing or empty, the plugin logs at info level and declines to
		// start.
		if (StringUtility.isEmpty(vServiceProviderUrl)) {

			LogManager.info(LogManager.LOGGER.ALL, "La variabile " + vServerVarName +
					"  non è definita: non sarà possibile attivare il service provider");
			return false;
		}
		// References to other variables inside the value are resolved before it is decoded as a
		// URI.
		vServiceProviderUrl = UIVariableManager.resolveVariables(vServiceProviderUrl);
		uri = UIResourceUtility.decodeFileUri(vServiceProviderUrl);
		// A URI without a server part is treated like an undefined URL: it is logged as an error
		// and false is returned.
		if (uri != null && !StringUtility.isEmpty(uri.getServer())) {
			// Inizializza la var servizio (con la porta)
			String vSchVarNameServiceProvider = aServer.getParameterValue(PARAM.SCHVARSPR.getCode());
			if (StringUtility.isEmpty(vSchVarNameServiceProvider))
				vSchVarNameServiceProvider = PARAM.SCHVARSPR.getDefValue();
			// The host variable holds uri.getServer(), which may include the port, and the server
			// is also the %0 argument of its description.
			UIVariable vServiceProviderVar = new UIVariable(vSchVarNameServiceProvider, LangManager.getMsgDef("MSG.0800", "Variabile che definisce l'indirizzo completo di porta per il service provider %0",uri.getServer()),
					uri.getServer(),UIVariable.ORIG_LOC);
			UIVariableManager.addVar(vServiceProviderVar);
			// Inizializza la var per il protocollo
			String vProt = UIResourceUtility.getProtocol();
			String vProtocol  =vProt + "://";
			String vSchVarNameProtocol = aServer.getParameterValue(PARAM.SCHVARPROT.getCode());
			if (StringUtility.isEmpty(vSchVarNameProtocol))
				vSchVarNameProtocol = PARAM.SCHVARPROT.getDefValue();
			UIVariable vProtocolVar = new UIVariable(vSchVarNameProtocol, LangManager.getMsgDef("MSG.0801", "Variabile che definisce il protocollo per il service provider %0",uri.getServer()), vProtocol,UIVariable.ORIG_LOC);
			UIVariableManager.addVar(vProtocolVar);
			// Definisce l'url completo del service provider
			iLoocupServiceProviderUrl = vProtocol + uri.getServer();
			client = new LoocupServiceProviderClient();
			// The connection code and hash key are fetched only when codConn is still null, so a
			// repeated initialize reuses the values it got the first time.
			if (codConn == null) {
				// manageAut is called before getProviderConnInfo, so the connection info is read
				// after it.
				UIResourceServiceManager.getInstance().manageAut(null);
				codConn = UIResourceServiceManager.getInstance().getProviderConnInfo().getCodConn();
				privateHashKey = UIResourceServiceManager.getInstance().getProviderConnInfo().getPrivateHashKey();
			}
			return true;
		}
		LogManager.error(LogManager.LOGGER.ALL,"LoocupServiceProviderPlugin - URL not defined");
		return false;
	}

	@Override
	public String readServiceXml(UIFunInputStructure aFunInput) {
		String vErrorMessage = null;
		try {
			String secret = null;
			// No secret is passed; authentication relies on the connection code and private hash
			// key.
			return client.readXml(iLoocupServiceProviderUrl, aFunInput,  secret, codConn,  privateHashKey);
		} catch (RuntimeException exc) {
			LogManager.error(exc);
			String vErrMsg = LangManager.getMsgDef("MSG.0875", "Errore! Sme.Up Provider ha risposto con il seguente messaggio di errore %0",  exc.getMessage());
			vErrorMessage = UIXmlUtilities.buildErrorXml(aFunInput, vErrMsg, exc);
		}
		return vErrorMessage;
	}

	@Override
	public void destroy() {
	}

}
