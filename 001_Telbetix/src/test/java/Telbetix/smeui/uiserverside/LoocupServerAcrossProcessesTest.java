package Telbetix.smeui.uiserverside;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.telbetix.sys.os.dtaq.QDataQueueManager;

import Telbetix.smeui.uimainmodule.ProbeRun;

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

	private static List<String> options(int aQueuePort, File aTmpDir) throws Exception {
		return Arrays.asList("-Dasup.dtaq.port=" + aQueuePort, "-Djava.io.tmpdir=" + aTmpDir, "-DTelbetix.smeui.uiserverside.name=XPR01",
				"-DTelbetix.smeui.uiserverside.port=" + freePort());
	}

	@Test
	public void requestOfAnotherProcessIsAnsweredThroughTheSharedQueues() throws Exception {
		int vPort = freePort();
		System.setProperty("asup.dtaq.port", "" + vPort);
		QDataQueueManager vQueues = new QDataQueueManager();
		System.clearProperty("asup.dtaq.port");
		File vDir = Files.createTempDirectory("xproc").toFile();
		Process vServer = ProbeRun.command(options(vPort, vDir), SharedQueuesProbe.class, "server").redirectOutput(new File(vDir, "server.out"))
				.start();
		try {
			for (int i = 0; i < 300 && !vQueues.existsDataQueue("T", "SMEUPUIDQ", "ECTSXPR01"); i++)
				Thread.sleep(100);
			String vText = new ProbeRun(60, options(vPort, vDir), SharedQueuesProbe.class, "dispatch", "XPR01").iOutput;
			assertTrue(vText, vText.contains("ANSWER ") && vText.contains("Funzione F(XML;LOA10_SE;LIS) 1(CN;CLI;000001) eseguita"));
		} finally {
			vServer.destroyForcibly();
		}
	}
}
