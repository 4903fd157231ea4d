package Telbetix.smeui.uiserverside;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;

import org.junit.Test;

import Telbetix.smec_s.net.AbstractNetServer;
import Telbetix.smeui.uimainmodule.MainGuiFrame;

/**
 * Server mode on the Asup stand-in: without a name property the server is "SERVER", with the
 * default queue pair ESTCSERVER/ECTSSERVER and a log file named after it.
 * User and password of the stand-in's users file: -Dasup.user / -Dasup.pwd.
 */
public class UILoocupServerTest {

	@Test
	public void serverWithoutNameIsTheDefaultServer() throws Exception {
		System.setProperty(AbstractNetServer.SERVER_PROPERTY, AbstractNetServer.ASUP);
		System.clearProperty("Telbetix.smeui.uiserverside.name");
		try (ServerSocket vProbe = new ServerSocket(0)) {
			System.setProperty("Telbetix.smeui.uiserverside.port", "" + vProbe.getLocalPort());
		}
		String vCode = MainGuiFrame.getCodiceConnessione();
		AbstractNetServer.getInstance().connect(vCode, "127.0.0.1", System.getProperty("asup.user", "SMEUP"),
				System.getProperty("asup.pwd", "SMEUP"), "", "", "", false, -1);

		UILoocupServer vServer = new UILoocupServer();

		assertEquals("SERVER", vServer.getServerName());
		assertTrue(System.getProperty("server_log_file_name").endsWith("server_SERVER_" + MainGuiFrame.getSystem() + ".log"));
		assertTrue(AbstractNetServer.getInstance().getConnectionObject(vCode).isQueueRegistered("ESTCSERVER"));
		assertTrue(AbstractNetServer.getInstance().getConnectionObject(vCode).isQueueRegistered("ECTSSERVER"));
	}
}
