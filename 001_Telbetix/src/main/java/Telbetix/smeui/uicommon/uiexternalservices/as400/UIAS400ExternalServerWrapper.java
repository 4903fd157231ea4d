/*
 * Wraps an external server that is reached through a network connection to an AS400 system.
 * initialize opens that connection and stores its connection code and session ID in the two
 * fields. readExtServiceXml and destroy then reuse those fields, so initialize must succeed before
 * any read or disconnect. Requests whose method is "PNG" are answered by ping. The TESTXML and
 * PINGTEST parameters switch reads and pings to their test variants.
 */
package Telbetix.smeui.uicommon.uiexternalservices.as400;

import Telbetix.smec_s.net.AbstractNetServer;
import Telbetix.smec_s.net.NetServerConnectionFailedException;
import Telbetix.smec_s.utility.LogManager;
import Telbetix.smeui.uicommon.uiexternalservices.UIAbstractExternalServer;
import Telbetix.smeui.uicommon.uiexternalservices.UIAbstractExternalServerWrapper;
import Telbetix.smeui.uicommon.uixmlservice.UIXmlService;
import Telbetix.smeui.uimainmodule.UIFunInputStructure;

import java.util.GregorianCalendar;

public class UIAS400ExternalServerWrapper extends UIAbstractExternalServerWrapper {

	private String iCodConnessione;
	private String iCodSessione;

	public UIAS400ExternalServerWrapper(UIAbstractExternalServer aExtServer) {
		super(aExtServer);
	}

	@Override
	public boolean initialize() {

		String vAS400Addr                        = getServer().getAddress();
		String vAS400User                        = getServer().getParameterValue("user");
		String vAS400Pwd                         = getServer().getParameterValue("pwd");
		String vAS400Env                         = getServer().getParameterValue("env");

		// The connection code is the server code followed by the current time in milliseconds, so
		// codes differ between initializations; for example, code "AS1" at 123 ms gives "AS1123".
		iCodConnessione                  = getServer().getCodice() + Long.toString((new GregorianCalendar()).getTimeInMillis());

		try {
			AbstractNetServer.getInstance().connect(iCodConnessione, vAS400Addr, vAS400User, vAS400Pwd,vAS400Env,"*LIBL","JAJAC0",true,-1);
			// The session ID is read only after connect succeeds and is passed with the connection
			// code on every real request.
			iCodSessione = AbstractNetServer.getInstance().getSessionID(iCodConnessione);
			
			return true;
		}
		catch (NetServerConnectionFailedException exc) {
			LogManager.error(getServer().getCodice() + " server initializatin failed on external AS400 connection");
			return false;
		}
	 }

	 @Override
	 public String readExtServiceXml(UIFunInputStructure aFunInput) {

		 String vResult = null;

		 if (aFunInput != null && "PNG".equals(aFunInput.getMetodo())) {
			 vResult = ping();
		 }
		 else
		 {
			 if ("1".equals(getServer().getParameterValue("TESTXML"))) {
				 vResult = readExtServiceXmlTest(aFunInput);
			 }
			 else {
				 // The server field of the input is blanked before UIXmlService sends it over this
				 // wrapper's connection and session.
				 aFunInput.setServer("");
				 UIXmlService vExtService = new UIXmlService(aFunInput);
				 vResult = vExtService.requestXML(iCodConnessione,iCodSessione);
			 }
		 }

		 return vResult;
	 }

	 /**
 	 * ping : verifico lo stato del server esterno
 	 * @return stringa di esito
 	 */
 	@Override
	public String ping() {

 		String vResult = null;

		// Only the value "1" enables pingTest; anything else returns the fixed string "PING"
		// without contacting the server.
		if ("1".equals(getServer().getParameterValue("PINGTEST"))) {
		 vResult = pingTest();
		}
		else
		 vResult = "PING";

		return vResult;
 	}

	@Override
	public void destroy() {
		// Disconnects by the same code that initialize built, so it relies on initialize having
		// run.
		AbstractNetServer.getInstance().disconnect(iCodConnessione, true);
	}
}
