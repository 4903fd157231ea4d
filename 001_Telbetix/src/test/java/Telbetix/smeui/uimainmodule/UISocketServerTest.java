package Telbetix.smeui.uimainmodule;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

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
		File vTmp = Files.createTempDirectory("socket").toFile();
		ProbeRun vRun = new ProbeRun(150, ProbeRun.options(vTmp), SocketJobsProbe.class, "127.0.0.1",
				System.getProperty("asup.user", "DEMO"), System.getProperty("asup.pwd", "demo"), "01", "--asup", "--nologo", "--noredir");
		EXIT = vRun.iExitCode;
		OUT = vRun.iOutput;
	}

	private static String line(String aTag) {
		return ProbeRun.lineOrTail(OUT, aTag);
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

	/** The same program sent by the tray with |ACTION: its answer reaches the window, the UNDO closes the 5250 screen. */
	@Test
	public void programSentByTheTrayEndsWithTheUndo() {
		assertEquals("true|0", line("JOB-5250-TRAY"));
	}

	/** |HALT ends the client through the controlled exit. */
	@Test
	public void haltEndsTheClient() {
		assertEquals(OUT.substring(Math.max(0, OUT.length() - 3000)), -1, OUT.indexOf("JOB-NOT-HALTED"));
		assertEquals(0, EXIT);
	}
}
