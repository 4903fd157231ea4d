/*
 * Exercises the client side of a Loocup session against the Asup host. Each test opens sessions
 * through open, which also registers them so that close disconnects them afterwards. Tests then
 * inspect the master connection's ECTS and ESTC queues, send functions through UIXmlService or
 * UIXmlProvider, delete the host's queues to mimic a lost session, and count secondary sessions.
 */
package Telbetix.smec_s.net.asup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import Telbetix.smec_s.net.AbstractNetServer;
import Telbetix.smec_s.net.NetCommunicationException;
import Telbetix.smec_s.net.NetServerConnectionFailedException;
import Telbetix.smec_s.net.PingException;
import Telbetix.smec_s.net.PingExceptionListener;
import Telbetix.smec_s.net.UITimerTask;
import Telbetix.smec_s.utility.TelbetixUtility;
import Telbetix.smeui.uicommon.uixmlservice.UIXmlProvider;
import Telbetix.smeui.uicommon.uixmlservice.UIXmlService;
import Telbetix.smeui.uimainmodule.AS400Session;
import Telbetix.smeui.uimainmodule.UIFunInputStructure;
import Telbetix.smeui.uimainmodule.session.LoocupSession;
import Telbetix.smeui.uimainmodule.session.SessionManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.telbetix.sys.os.dtaq.QDataQueueManager;
import org.telbetix.sys.stub.erp.ErpHost;

/**
 * Jobs of the client side of the Asup host: sign-on, master session and queues, first menu,
 * function XML round trip (cache, per-session lock), ping and lost connection, disconnect.
 */
public class AsupHostJobsTest {

	/**
	 * Sessions opened through open; close disconnects those still connected after each test, so no
	 * session leaks into the next test.
	 */
	private final List<LoocupSession> iOpened = new ArrayList<LoocupSession>();

	@BeforeClass
	public static void asup() {
		// Selects the Asup server before any session of this class is created.
		System.setProperty(AbstractNetServer.SERVER_PROPERTY, AbstractNetServer.ASUP);
	}

	@After
	public void close() {
		for (LoocupSession ls : iOpened)
			if (ls.isConnected())
				ls.disconnect();
	}

	/**
	 * Registers the session before connect, so close still disconnects it if initEnvironment
	 * throws after a successful connect.
	 */
	private LoocupSession open(String aUser, String aPassword, String aEnv) {
		LoocupSession ls = SessionManager.getInstance().createSession("127.0.0.1", aUser, aPassword, aEnv);
		SessionManager.getInstance().openTransaction(ls.getCodiceConnessione());
		iOpened.add(ls);
		ls.connect(false);
		ls.initEnvironment();
		return ls;
	}

	/**
	 * The master connection code is the suffix of the session's queue names, ECTS<code> and
	 * ESTC<code>.
	 */
	private static String master(LoocupSession ls) {
		return ls.getAs400Session().getCodConnAS400Master();
	}

	/**
	 * Sends the function with the session's connection and master codes; the tests treat a null
	 * result as no reply.
	 */
	private static String request(LoocupSession ls, String aFun) {
		return new UIXmlService(null, UIFunInputStructure.getFunInputStructure(aFun)).requestXML(ls.getCodiceConnessione(), master(ls));
	}

	/** The server ends the session: its queues are gone */
	private static void dropServerQueues(LoocupSession ls) {
		QDataQueueManager vQueues = ErpHost.getApplication().getService(QDataQueueManager.class);
		vQueues.deleteDataQueue("TEST", "SMEUPUIDQ", "ECTS" + master(ls));
		vQueues.deleteDataQueue("TEST", "SMEUPUIDQ", "ESTC" + master(ls));
	}

	@Test
	public void signOnOpensMasterSessionAndItsQueues() {
		// The user signs on in lower case but the server must record SMEUP.
		LoocupSession ls = open("smeup", "SMEUP", "02");
		assertTrue(ls.isConnected());
		assertEquals("02", ls.getAs400Session().getAmbiente());
		assertEquals("SMEUP", AbstractNetServer.getInstance().getUser(ls.getCodiceConnessione()));
		List<String> vQueues = Arrays.asList(AbstractNetServer.getInstance().getQueueNameListForConnection(ls.getCodiceConnessione()));
		assertTrue(vQueues.containsAll(Arrays.asList("ECTS" + master(ls), "ESTC" + master(ls))));
	}

	@Test
	public void wrongPasswordIsRefused() {
		// Built without open, so it is neither given a transaction nor registered for close; the
		// refused connect must throw NetServerConnectionFailedException and leave it disconnected.
		LoocupSession ls = SessionManager.getInstance().createSession("127.0.0.1", "SMEUP", "wrong", "01");
		try {
			ls.connect(false);
			fail("sign-on accepted");
		} catch (NetServerConnectionFailedException exc) {
			// refused
		}
		assertFalse(ls.isConnected());
	}

	@Test
	public void firstMenuHasSetupAndStartFunction() throws Exception {
		LoocupSession ls = open("DEMO", "demo", "01");
		Document vDoc = DocumentHelper.parseText(ls.readFirstMenuForEnvironment());
		assertNotNull(vDoc.getRootElement().selectSingleNode("Setup/Program/BAS"));
		assertEquals("F(TRE;*MNU;)", vDoc.getRootElement().element("Service").attributeValue("Funzione"));
		assertEquals("01", ((org.dom4j.Element) vDoc.selectSingleNode("//Variable[@Cod='*ERPENV']")).attributeValue("Value"));
	}

	@Test
	public void functionRoundTripThroughTheProvider() throws Exception {
		LoocupSession ls = open("SMEUP", "SMEUP", "01");
		// UIXmlProvider.readXml gets no connection code here, yet must return the host's two rows
		// for code 000123.
		String vXml = UIXmlProvider.readXml(UIFunInputStructure.getFunInputStructure("F(EXB;B_CLI;LIS) 1(CN;CLI;000123)"));
		Document vDoc = DocumentHelper.parseText(vXml);
		assertEquals(2, vDoc.selectNodes("//Righe/Riga").size());
		assertTrue(vDoc.asXML().contains("Riga 1 di B_CLI 000123"));
	}

	@Test
	public void codeLongerThanItsFieldTravelsInTheInput() {
		LoocupSession ls = open("SMEUP", "SMEUP", "01");
		// The twenty-character code must come back whole in the reply.
		assertTrue(request(ls, "F(EXB;B_CLI;LIS) 1(CN;CLI;ABCDEFGHIJKLMNOPQRST)").contains("Riga 1 di B_CLI ABCDEFGHIJKLMNOPQRST"));
	}

	/** DATOGG DEC/VER: what the host holds decodes and exists, the rest not; a long code (a resource URI) whole */
	@Test
	public void objectsOfTheHostAreDecodedAndFound() throws Exception {
		String vConn = open("SMEUP", "SMEUP", "01").getCodiceConnessione();
		// The environment code is padded to ten columns before its description. V2 SI/NO maps 1 to
		// Sì and a blank to No, and an unknown user decodes to an empty string.
		assertEquals("01        Produzione", TelbetixUtility.decodeObject(vConn, "IU", "SMEUP", "01"));
		assertEquals("Utente SMEUP", TelbetixUtility.decodeObject(vConn, "OJ", "*USRPRF", "SMEUP"));
		assertEquals("S\u00ec", TelbetixUtility.decodeObject(vConn, "V2", "SI/NO", "1"));
		assertEquals("No", TelbetixUtility.decodeObject(vConn, "V2", "SI/NO", " "));
		assertEquals("", TelbetixUtility.decodeObject(vConn, "OJ", "*USRPRF", "NESSUNO"));
		File vFile = File.createTempFile("risorsa", ".txt");
		vFile.deleteOnExit();
		// The real temporary file is found through its long code, while the same path with .no is
		// not.
		assertTrue(TelbetixUtility.existObject(vConn, "J9", "FIL", "telbetix:127.0.0.1:8090:" + vFile.getAbsolutePath()));
		assertFalse(TelbetixUtility.existObject(vConn, "J9", "FIL", "telbetix:127.0.0.1:8090:" + vFile.getAbsolutePath() + ".no"));
		assertFalse(TelbetixUtility.existObject(vConn, "CN", "CLI", "ROSSI"));
	}

	@Test
	public void standardServicesAreServedFromCacheOthersNot() {
		LoocupSession ls = open("SMEUP", "SMEUP", "01");
		// After the queues are dropped, the TRE menu must still come back identical, while EXB
		// returns null; only the standard service is answered from cache.
		String vMenu = request(ls, "F(TRE;*MNU;) 1(CN;CLI;C1)");
		assertNotNull(request(ls, "F(EXB;B_CLI;LIS) 1(CN;CLI;C1)"));
		dropServerQueues(ls);
		assertEquals(vMenu, request(ls, "F(TRE;*MNU;) 1(CN;CLI;C1)"));
		assertNull(request(ls, "F(EXB;B_CLI;LIS) 1(CN;CLI;C1)"));
	}

	@Test
	public void concurrentRequestsOnOneSessionGetTheirOwnAnswers() throws Exception {
		final LoocupSession ls = open("SMEUP", "SMEUP", "01");
		final List<String> vWrong = Collections.synchronizedList(new ArrayList<String>());
		// Three threads send fifteen requests each on one session. Every reply must echo its own
		// code and method: thread K1 at i=7 expects Riga 1 di B_CLI K1|M7. A reply that crosses
		// over to another thread lands in vWrong.
		Thread[] vThreads = new Thread[3];
		for (int t = 0; t < vThreads.length; t++) {
			final String vCode = "K" + t;
			vThreads[t] = new Thread() {
				public void run() {
					for (int i = 0; i < 15; i++) {
						String vXml = request(ls, "F(EXB;B_CLI;M" + i + ") 1(CN;CLI;" + vCode + ")");
						if (vXml == null || !vXml.contains("Riga 1 di B_CLI " + vCode + "|M" + i))
							vWrong.add(vCode + " " + i);
					}
				}
			};
			vThreads[t].start();
		}
		for (Thread vThread : vThreads)
			vThread.join(60000);
		assertEquals(Collections.emptyList(), vWrong);
	}

	@Test
	public void lostSessionQueuesAreNotifiedByThePing() {
		LoocupSession ls = open("SMEUP", "SMEUP", "01");
		final List<PingException> vNotified = new ArrayList<PingException>();
		AbstractNetServer.PING_SERVICE.addPingExceptionListener(new PingExceptionListener() {
			public void managePingException(PingException exc) {
				vNotified.add(exc);
			}
		});
		// With the queues gone, a direct ping must notify the listener before it returns, and the
		// notified exception must wrap a NetCommunicationException.
		dropServerQueues(ls);
		UITimerTask.ping();
		assertFalse(vNotified.isEmpty());
		assertTrue(vNotified.get(0).getCause() instanceof NetCommunicationException);
	}

	@Test
	public void disconnectEndsTheServerSession() {
		LoocupSession ls = open("SMEUP", "SMEUP", "01");
		String vMaster = master(ls);
		ls.disconnect();
		assertFalse(ls.isConnected());
		// Disconnect must also delete the master's ECTS queue on the host.
		assertFalse(ErpHost.getApplication().getService(QDataQueueManager.class).existsDataQueue("TEST", "SMEUPUIDQ", "ECTS" + vMaster));
	}

	@Test
	public void closingAnUnknownSecondarySessionKeepsTheCount() {
		LoocupSession ls = open("SMEUP", "SMEUP", "01");
		AS400Session vSessions = ls.getAs400Session();
		// Closing the unknown code NOSUCH must leave the count at 1 and the ICTS<code> queue in
		// place; closing the real code brings the count to 0.
		String vSecondary = vSessions.creaSessioneSecondaria();
		vSessions.chiudiSessioneSecondaria("NOSUCH");
		assertEquals(1, vSessions.countConnAS400Secondarie());
		assertTrue(vSessions.getQueuesNames().contains("ICTS" + vSecondary));
		vSessions.chiudiSessioneSecondaria(vSecondary);
		assertEquals(0, vSessions.countConnAS400Secondarie());
	}

	@Test
	public void moreThan25SecondarySessionsAreTrackedAndClosed() {
		LoocupSession ls = open("SMEUP", "SMEUP", "01");
		AS400Session vSessions = ls.getAs400Session();
		List<String> vSecondaries = new ArrayList<String>();
		// Twenty-six secondary sessions, one more than 25: the last one, at index 25, must still
		// be counted and have its ICTS queue.
		for (int i = 0; i < 26; i++)
			vSecondaries.add(vSessions.creaSessioneSecondaria());
		assertEquals(26, vSessions.countConnAS400Secondarie());
		assertTrue(vSessions.getQueuesNames().contains("ICTS" + vSecondaries.get(25)));
		for (String vSecondary : vSecondaries)
			vSessions.chiudiSessioneSecondaria(vSecondary);
		assertEquals(0, vSessions.countConnAS400Secondarie());
	}
}
