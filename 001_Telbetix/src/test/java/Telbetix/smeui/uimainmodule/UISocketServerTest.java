package Telbetix.smeui.uimainmodule;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The commands of the Java port (UISocketServer) as the tray and the 5250 emulator send them to
 * a running client on the Asup stand-in (SocketJobsProbe, own JVM): the message UIExternalInvoker
 * or the module writes back to the program, or the effect on the main window.
 * User and password of the stand-in's users file: -Dasup.user / -Dasup.pwd.
 */
public class UISocketServerTest {
	private static String OUT;
	private static int EXIT;

	@BeforeClass
	public static void run() throws Exception {
		File vTmp = File.createTempFile("socket", "");
		vTmp.delete();
		vTmp.mkdirs();
		Process vProc = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
				"-cp", System.getProperty("java.class.path"), "-Duser.language=en", "-Duser.country=US",
				"-Djava.io.tmpdir=" + vTmp.getAbsolutePath(), SocketJobsProbe.class.getName(),
				"127.0.0.1", System.getProperty("asup.user", "DEMO"), System.getProperty("asup.pwd", "demo"), "01",
				"--asup", "--nologo", "--noredir").redirectErrorStream(true).start();
		final InputStream vIn = vProc.getInputStream();
		final ByteArrayOutputStream vOut = new ByteArrayOutputStream();
		Thread vReader = new Thread() {
			public void run() {
				try {
					byte[] vBuf = new byte[4096];
					for (int vLen; (vLen = vIn.read(vBuf)) != -1;) vOut.write(vBuf, 0, vLen);
				} catch (Exception exc) {
				}
			}
		};
		vReader.start();
		if (!vProc.waitFor(150, TimeUnit.SECONDS)) vProc.destroyForcibly();
		vReader.join(5000);
		EXIT = vProc.exitValue();
		OUT = vOut.toString();
	}

	private static String line(String aTag) {
		for (String vLine : OUT.split("\r?\n"))
			if (vLine.startsWith(aTag + " ")) return vLine.substring(aTag.length() + 1);
		return "MISSING\n" + OUT.substring(Math.max(0, OUT.length() - 3000));
	}

	/** |INIT (tray) and any other INIT code (emulator): recorded, then answered with |INITRES|. */
	@Test
	public void initHandshakesAreAnsweredWithInitres() {
		assertEquals("4321|4.1.0|true", line("JOB-INIT"));
		assertEquals("99|true|true", line("JOB-INIT5250"));
	}

	/** |XML: the function's XML to the tray, with the requester's window code; [1] is the first object. */
	@Test
	public void xmlRequestAnswersTheFunctionXml() {
		assertEquals("true|true", line("JOB-XML"));
	}

	/** |PRE: the favourites; |POPUP: the object's popup XML prefixed with |POPUP|. */
	@Test
	public void favouritesAndPopupGoBackToTheTray() {
		assertEquals("true", line("JOB-PRE"));
		assertEquals("true|true", line("JOB-POPUP"));
	}

	/** Any other action code: several functions joined by $_$ answer as one <multiplo>. */
	@Test
	public void genericRequestJoinsSeveralFunctions() {
		assertEquals("true|true", line("JOB-GENERIC"));
	}

	/** |SRV...: the answer to an earlier service request is kept under its key. */
	@Test
	public void serviceAnswerIsKept() {
		assertEquals("risposta", line("JOB-SRV"));
	}

	/** |ACTION opens the function in the window, |ACTIONXML opens the XML given, |UNDO closes the last. */
	@Test
	public void actionActionXmlAndUndoChangeTheWindowStack() {
		assertEquals("1|true", line("JOB-ACTION"));
		assertEquals("2|true", line("JOB-ACTIONXML"));
		assertEquals("1", line("JOB-UNDO"));
	}

	/**
	 * A program call in a secondary 5250 session: the host's screen goes to the emulator, the
	 * screen it sends back with |BUFFER ends the program, whose answer reaches the caller; the
	 * session is free again. |DISPLAY answers the display file's XML.
	 */
	@Test
	public void programRunsInASecondary5250Session() {
		assertEquals("true|true|1", line("JOB-5250-SCREEN"));
		assertEquals("true|SCELTA 1|0", line("JOB-5250-END"));
		assertEquals("true|true", line("JOB-DISPLAY"));
	}

	/** |HALT ends the client through the controlled exit. */
	@Test
	public void haltEndsTheClient() {
		assertEquals(OUT.substring(Math.max(0, OUT.length() - 3000)), -1, OUT.indexOf("JOB-NOT-HALTED"));
		assertEquals(0, EXIT);
	}
}
