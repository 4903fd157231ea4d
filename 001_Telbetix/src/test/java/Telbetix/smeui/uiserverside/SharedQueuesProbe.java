package Telbetix.smeui.uiserverside;

import Telbetix.smec_s.net.AbstractNetServer;
import Telbetix.smeui.uimainmodule.MainGuiFrame;
import Telbetix.smeui.uimainmodule.session.LoocupSession;
import Telbetix.smeui.uimainmodule.session.SessionManager;
import Telbetix.smeui.uiutilities.UIFunctionDecoder;

/**
 * Test helper run in its own JVM by LoocupServerAcrossProcessesTest, signed on to the Asup stand-in whose data
 * queues are shared (-Dasup.dtaq.port): "server" starts UILoocupServer without its 60-s wait and stays up;
 * "dispatch NAME" sends one request to server NAME through LoocupServerDispatcher and prints the answer.
 */
public class SharedQueuesProbe {

	public static void main(String[] aArgs) throws Exception {
		System.setProperty(AbstractNetServer.SERVER_PROPERTY, AbstractNetServer.ASUP);
		SessionManager.getInstance().openTransaction("_DEFAULT");
		LoocupSession vSession = SessionManager.getInstance().getSession("_DEFAULT");
		vSession.setServer("127.0.0.1");
		vSession.setUser(System.getProperty("asup.user", "SMEUP"));
		vSession.setPassword(System.getProperty("asup.pwd", "SMEUP"));
		vSession.setEnvironmentCode("01");
		vSession.connect(false);
		vSession.initEnvironment();
		if ("server".equals(aArgs[0])) {
			UILoocupServer vServer = new UILoocupServer();
			vServer.start();
			vServer.interrupt();
			Thread.sleep(120000);
		} else {
			String vXml = MainGuiFrame.SERVER_DISPATCHER.sendCommand(
					new UIFunctionDecoder("F(XML;LOA10_SE;LIS) 1(CN;CLI;000001) CLI(SERVER." + aArgs[1] + ")").getFunInput(), 30);
			System.out.println("ANSWER " + String.valueOf(vXml).replaceAll("[\r\n]", " "));
		}
		Runtime.getRuntime().halt(0);
	}
}
