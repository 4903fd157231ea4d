package Telbetix.smeui.uiserverside;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLEncoder;

import org.junit.BeforeClass;
import org.junit.Test;

import Telbetix.smec_s.net.AbstractNetServer;
import Telbetix.smeui.uimainmodule.MainApplication;
import Telbetix.smeui.uimainmodule.MainGuiFrame;
import Telbetix.smeui.uimainmodule.ServerConnectionThread;
import Telbetix.smeui.uimainmodule.UISocketServer;
import Telbetix.smeui.uimainmodule.internalappserver.ProviderServer;
import Telbetix.smeui.uimainmodule.session.LoocupSession;
import Telbetix.smeui.uimainmodule.session.SessionManager;
import Telbetix.smeui.uiserverside.businesscontinuity.BCSingletonManager;
import Telbetix.smeui.uiutilities.UIFunctionDecoder;

/**
 * Server mode on the Asup stand-in, in one JVM (the stand-in's queues live in its process): the
 * server without a name property is "SERVER"; a request of another Loocup (LoocupServerDispatcher,
 * client SERVER.SERVER) goes through its queues and comes back answered; a node client
 * (ServerConnectionThread, as with --client:ip:port:code) connects to its NodeServer over TCP.
 * User and password of the stand-in's users file: -Dasup.user / -Dasup.pwd.
 */
public class UILoocupServerTest {

	private static UILoocupServer SERVER;
	private static int PORT;

	@BeforeClass
	public static void startServer() throws Exception {
		System.setProperty(AbstractNetServer.SERVER_PROPERTY, AbstractNetServer.ASUP);
		System.clearProperty("Telbetix.smeui.uiserverside.name");
		try (ServerSocket vProbe = new ServerSocket(0)) {
			PORT = vProbe.getLocalPort();
		}
		System.setProperty("Telbetix.smeui.uiserverside.port", "" + PORT);
		SessionManager.getInstance().openTransaction("_DEFAULT");
		LoocupSession vSession = SessionManager.getInstance().getSession("_DEFAULT");
		vSession.setServer("127.0.0.1");
		vSession.setUser(System.getProperty("asup.user", "SMEUP"));
		vSession.setPassword(System.getProperty("asup.pwd", "SMEUP"));
		vSession.setEnvironmentCode("01");
		vSession.connect(false);
		vSession.initEnvironment();
		SERVER = new UILoocupServer();
		SERVER.start();
		// the server waits 60 s before reading its queue; an interrupt starts it at once
		SERVER.interrupt();
	}

	@Test
	public void serverWithoutNameIsTheDefaultServer() throws Exception {
		String vCode = MainGuiFrame.getCodiceConnessione();
		assertEquals("SERVER", SERVER.getServerName());
		assertTrue(System.getProperty("server_log_file_name").endsWith("server_SERVER_" + MainGuiFrame.getSystem() + ".log"));
		assertTrue(AbstractNetServer.getInstance().getConnectionObject(vCode).isQueueRegistered("ESTCSERVER"));
		assertTrue(AbstractNetServer.getInstance().getConnectionObject(vCode).isQueueRegistered("ECTSSERVER"));
	}

	@Test
	public void dispatcherRequestIsAnsweredThroughTheServerQueues() throws Exception {
		String vXml = MainGuiFrame.SERVER_DISPATCHER.sendCommand(
				new UIFunctionDecoder("F(XML;LOA10_SE;LIS) 1(CN;CLI;000001) CLI(SERVER.SERVER)").getFunInput(), 30);
		assertTrue(vXml, vXml.contains("Funzione F(XML;LOA10_SE;LIS) 1(CN;CLI;000001) eseguita"));
		assertTrue(vXml, vXml.trim().endsWith("</UiTelbetix>"));
	}

	/** A request for a node that is not connected still gets an (empty) answer, it does not hang the caller. */
	@Test
	public void requestForAnAbsentNodeGetsTheEmptyAnswer() throws Exception {
		String vXml = MainGuiFrame.SERVER_DISPATCHER.sendCommand(
				new UIFunctionDecoder("F(XML;LOA10_SE;LIS) 1(CN;CLI;000001) CLI(SERVER.SERVER.ASSENTE)").getFunInput(), 30);
		assertTrue(vXml, vXml.contains("CLI(ASSENTE)") && !vXml.contains("eseguita"));
	}

	/** /CommandService with CLI(SERVER.SERVER): the servlet's request returns once its event, sent to the server, has ended. */
	@Test(timeout = 60000)
	public void commandServiceRequestForTheServerReturns() throws Exception {
		MainApplication.vSocketServer = new UISocketServer();
		ProviderServer.start();
		ProviderServer.openFrame(MainGuiFrame.class);
		try {
			String vReply = ProviderServer.get("/CommandService?codcon=_DEFAULT&hash=x&fun="
					+ URLEncoder.encode("F(XML;LOA10_SE;LIS) 1(CN;CLI;000001) CLI(SERVER.SERVER)", "UTF-8"));
			assertTrue(vReply, vReply.startsWith("200 "));
		} finally {
			ProviderServer.closeFrame();
		}
	}

	/** A node that drops its connection while a request waits for it: the request ends at once, not after 60 s. */
	@Test(timeout = 20000)
	public void requestToANodeThatDisconnectsReturnsAtOnce() throws Exception {
		final Socket vNode = new Socket("127.0.0.1", PORT);
		DataOutputStream vOut = new DataOutputStream(vNode.getOutputStream());
		byte[] vHello = "HELLO|0|NODO2".getBytes("UTF-8");
		vOut.writeInt(vHello.length);
		vOut.write(vHello);
		vOut.flush();
		new Thread() {
			public void run() {
				try {
					DataInputStream vIn = new DataInputStream(vNode.getInputStream());
					vIn.readFully(new byte[vIn.readInt()]);
					vNode.close();
				} catch (IOException vExc) {
				}
			}
		}.start();
		String vXml = null;
		while (!vNode.isClosed()) {
			Thread.sleep(100);
			vXml = SERVER.requestXmlToNode("NODO2", new UIFunctionDecoder("F(TRE;LOA10_SE;LIS) 1(CN;CLI;000001)").getFunInput());
		}
		assertNull(vXml);
	}

	@Test
	public void nodeClientConnectsAndExchangesXmlWithTheServer() throws Exception {
		BCSingletonManager.BC_CLIENT_CODE = "NODO1";
		ServerConnectionThread vThread = new ServerConnectionThread(MainApplication.CLIENT_MODE, "127.0.0.1", PORT);
		vThread.start();
		try {
			String vToNode = null;
			for (int i = 0; i < 100 && vToNode == null; i++) {
				Thread.sleep(100);
				vToNode = SERVER.requestXmlToNode("NODO1", new UIFunctionDecoder("F(TRE;LOA10_SE;LIS) 1(CN;CLI;000001)").getFunInput());
			}
			assertTrue(vToNode, vToNode.contains("Codice=\"000002\""));
			String vToServer = MainApplication.LOOCUP_CLIENT_OBJ.requestXML(new UIFunctionDecoder("F(EXB;LOA10_SE;LIS) 1(CN;CLI;000001) CLI(SERVER)").getFunInput());
			assertTrue(vToServer, vToServer.contains("<Griglia"));
		} finally {
			vThread.stopThread();
			MainApplication.LOOCUP_CLIENT_OBJ.stopNode();
		}
	}
}
