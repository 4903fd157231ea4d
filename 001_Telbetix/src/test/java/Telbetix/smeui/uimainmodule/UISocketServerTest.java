package Telbetix.smeui.uimainmodule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Handshake of the tray and of the 5250 emulator on the Java port: each program announces itself
 * with |INIT...|version|pid and is then known to the client.
 */
public class UISocketServerTest {

	private static ServerSocket TRAY;
	private static ServerSocket EMULATOR;

	private static int freePort() throws Exception {
		try (ServerSocket vProbe = new ServerSocket(0)) {
			return vProbe.getLocalPort();
		}
	}

	@BeforeClass
	public static void startServer() throws Exception {
		// the tray and the emulator listen before they announce themselves
		TRAY = new ServerSocket(0);
		EMULATOR = new ServerSocket(0);
		MainGuiFrame.SMETRAY_PORT = TRAY.getLocalPort();
		MainGuiFrame.SMEUICTL_PORT = EMULATOR.getLocalPort();
		MainGuiFrame.JAVA_PORT = freePort();
		MainGuiFrame.LOOCUP_INITIALIZED = true;
		UISocketServer vServer = new UISocketServer();
		vServer.setDaemon(true);
		vServer.start();
	}

	private static void send(String aText) throws Exception {
		try (Socket vSocket = new Socket("127.0.0.1", MainGuiFrame.JAVA_PORT)) {
			OutputStream vOut = vSocket.getOutputStream();
			vOut.write(aText.getBytes());
		}
	}

	private static boolean waitFor(java.util.concurrent.Callable<Boolean> aCondition) throws Exception {
		for (int vI = 0; vI < 100; vI++) {
			if (aCondition.call()) {
				return true;
			}
			Thread.sleep(100);
		}
		return false;
	}

	@Test
	public void trayInitRecordsVersionAndPid() throws Exception {
		send("|INIT|4.1.0|4321");
		assertTrue(waitFor(() -> MainApplication.SMETRAY_PID == 4321));
		assertTrue(UISocketServer.SMETRAY_OK);
		assertEquals("4.1.0", MainGuiFrame.SMETRAY_VERSION);
	}

	@Test
	public void anyOtherInitCodeIsTheEmulator() throws Exception {
		send("|INIT5250|2.0|99");
		assertTrue(waitFor(() -> MainApplication.SMEUICLT_PID == 99));
		assertTrue(UISocketServer.SMEUICLT_OK);
	}
}
