package Telbetix.smeui.uiserverside;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.telbetix.sys.os.dtaq.QDataQueueManager;

/**
 * Server mode between two processes (SharedQueuesProbe, own JVMs), as two instances started with the same
 * -Dasup.dtaq.port: this JVM holds the stand-in's shared data queues, one process serves SERVER.XPR01 and the
 * other sends it a request through LoocupServerDispatcher and gets the answer back.
 */
public class LoocupServerAcrossProcessesTest {

	private static int freePort() throws Exception {
		try (ServerSocket vProbe = new ServerSocket(0)) {
			return vProbe.getLocalPort();
		}
	}

	private static Process probe(int aQueuePort, File aOut, String... aArgs) throws Exception {
		String[] vCmd = { System.getProperty("java.home") + File.separator + "bin" + File.separator + "java", "-cp",
				System.getProperty("java.class.path"), "-Dasup.dtaq.port=" + aQueuePort, "-Djava.io.tmpdir=" + aOut.getParent(),
				"-DTelbetix.smeui.uiserverside.name=XPR01", "-DTelbetix.smeui.uiserverside.port=" + freePort(),
				SharedQueuesProbe.class.getName() };
		String[] vAll = new String[vCmd.length + aArgs.length];
		System.arraycopy(vCmd, 0, vAll, 0, vCmd.length);
		System.arraycopy(aArgs, 0, vAll, vCmd.length, aArgs.length);
		return new ProcessBuilder(vAll).redirectErrorStream(true).redirectOutput(aOut).start();
	}

	@Test
	public void requestOfAnotherProcessIsAnsweredThroughTheSharedQueues() throws Exception {
		int vPort = freePort();
		System.setProperty("asup.dtaq.port", "" + vPort);
		QDataQueueManager vQueues = new QDataQueueManager();
		System.clearProperty("asup.dtaq.port");
		File vDir = Files.createTempDirectory("xproc").toFile();
		File vOut = new File(vDir, "dispatch.out");
		Process vServer = probe(vPort, new File(vDir, "server.out"), "server");
		try {
			for (int i = 0; i < 300 && !vQueues.existsDataQueue("T", "SMEUPUIDQ", "ECTSXPR01"); i++)
				Thread.sleep(100);
			Process vClient = probe(vPort, vOut, "dispatch", "XPR01");
			if (!vClient.waitFor(60, TimeUnit.SECONDS))
				vClient.destroyForcibly();
			String vText = new String(Files.readAllBytes(vOut.toPath()), "UTF-8");
			assertTrue(vText, vText.contains("ANSWER ") && vText.contains("Funzione F(XML;LOA10_SE;LIS) 1(CN;CLI;000001) eseguita"));
		} finally {
			vServer.destroyForcibly();
		}
	}
}
