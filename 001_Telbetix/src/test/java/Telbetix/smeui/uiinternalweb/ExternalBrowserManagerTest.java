package Telbetix.smeui.uiinternalweb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import Telbetix.smeui.uimainmodule.MainGuiFrame;
import Telbetix.smeui.uimainmodule.UIFunInputStructure;
import Telbetix.smeui.uimainmodule.session.LoocupSession;
import Telbetix.smeui.uimainmodule.session.SessionManager;

/**
 * The web agenda bound to the session: a real OpenMQ broker on 127.0.0.1:7676 (../stubs/agenda/broker.sh)
 * and the Agenda stand-in (../stubs/agenda/Agenda.java) on 8080. The test plays the browser: it opens the
 * login page with the session id as qbn, and sends a function from the page's form. The function that reaches
 * the client is taken at manageRequest, where the client hands it to the main window.
 */
public class ExternalBrowserManagerTest {

	private static final String PAGE = "http://127.0.0.1:8080/Agenda/faces/external/";
	/** its input names the host of broker and agenda */
	private static final String CLIENT_FUN = "F(EXB;B_CLI;LIS) 1(CN;CLI;000123) INPUT(127.0.0.1)";
	/**
	 * Filled by the manageRequest override, whatever thread calls it, and read with a timeout.
	 */
	private static final BlockingQueue<String> RECEIVED = new LinkedBlockingQueue<String>();

	private static LoocupSession sSession;
	private static Process sAgenda;
	private static ExternalBrowserManager sManager;
	/**
	 * The result of initialize, checked in a test rather than in setup.
	 */
	private static boolean sOpened;
	/**
	 * The property's earlier value, or null when it was unset, so close can put it back.
	 */
	private static String sNetServer;

	@BeforeClass
	public static void open() throws Exception {
		assertTrue("no OpenMQ broker on 127.0.0.1:7676 (stubs/agenda/broker.sh)", answers(7676));
		// The jars holding the JMS API and the OpenMQ client, found from their classes, become the
		// child's class path.
		String vJms = new File(javax.jms.Message.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
		String vImq = new File(com.sun.messaging.ConnectionFactory.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
		File vLog = File.createTempFile("agenda", ".log");
		// Launched with a .java file, the java launcher compiles and runs that source itself; all
		// output goes to a temporary log.
		sAgenda = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java", "-cp",
				vImq + File.pathSeparator + vJms, "../stubs/agenda/Agenda.java").redirectErrorStream(true).redirectOutput(vLog).start();
		// At most 300 tries of 100 ms, 30 seconds, for the agenda to accept connections.
		for (int i = 0; i < 300 && !answers(8080); i++)
			Thread.sleep(100);

		// setProperty returns the previous value, kept for close.
		sNetServer = System.setProperty("Telbetix.smec_s.net.server", "ASUP");
		// The session is created, gets an open transaction, connects and initializes its
		// environment before the manager is built.
		sSession = SessionManager.getInstance().createSession("127.0.0.1", "DEMO", "demo", "01");
		SessionManager.getInstance().openTransaction(sSession.getCodiceConnessione());
		sSession.connect(false);
		sSession.initEnvironment();

		sManager = new ExternalBrowserManager() {
			@Override
			public void manageRequest(String aReq) {
				RECEIVED.add(aReq);
			}
		};
		sOpened = sManager.initialize(UIFunInputStructure.getFunInputStructure(CLIENT_FUN));
		// the browser opens the login page of the session
		get("loocupLogin.xhtml?username=" + MainGuiFrame.getUser() + "&password=" + MainGuiFrame.getPassword() + "&qbn="
				+ MainGuiFrame.getSessionID());
	}

	@AfterClass
	public static void close() {
		if (sManager != null)
			sManager.close();
		if (sSession != null)
			sSession.disconnect();
		if (sNetServer == null)
			System.clearProperty("Telbetix.smec_s.net.server");
		else
			System.setProperty("Telbetix.smec_s.net.server", sNetServer);
		if (sAgenda != null)
			sAgenda.destroy();
	}

	@Test
	public void functionOfTheClientShowsOnTheAgendaPage() throws Exception {
		assertTrue(sOpened);
		String vPage = "";
		// Up to 100 reloads, the sleep running after each one, about 10 seconds for the function
		// to appear on the page.
		for (int i = 0; i < 100 && !vPage.contains("<li>" + CLIENT_FUN + "</li>"); i++, Thread.sleep(100))
			vPage = get("loocupLogin.xhtml?username=" + MainGuiFrame.getUser() + "&qbn=" + MainGuiFrame.getSessionID());
		assertTrue(vPage, vPage.contains("<li>" + CLIENT_FUN + "</li>"));
	}

	@Test
	public void functionFromTheAgendaReachesTheClient() throws Exception {
		String vFun = "F(EXD;*SCO;) 1(CN;;000123)";
		get("send?qbn=" + MainGuiFrame.getSessionID() + "&fun=" + URLEncoder.encode(vFun, "UTF-8"));
		// poll gives null after 10 seconds without a request, which then fails the comparison.
		assertEquals(vFun, RECEIVED.poll(10, TimeUnit.SECONDS));
	}

	private static boolean answers(int aPort) {
		// Any accepted connection counts as an answer; try-with-resources closes the socket.
		try (Socket vSocket = new Socket("127.0.0.1", aPort)) {
			return true;
		} catch (Exception exc) {
			return false;
		}
	}

	private static String get(String aPath) throws Exception {
		HttpURLConnection vConn = (HttpURLConnection) new URL(PAGE + aPath).openConnection();
		// The path is the message, so a failure names the page that did not return 200.
		assertEquals(aPath, 200, vConn.getResponseCode());
		try (InputStream vIn = vConn.getInputStream(); Scanner vScan = new Scanner(vIn, "UTF-8")) {
			// The \A delimiter makes the whole body a single token.
			return vScan.useDelimiter("\\A").next();
		}
	}
}
