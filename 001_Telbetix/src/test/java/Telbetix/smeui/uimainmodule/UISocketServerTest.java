package Telbetix.smeui.uimainmodule;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The commands of the Java port (UISocketServer) as the tray and the 5250 emulator send them to
 * a running client on the Asup stand-in (SocketJobsProbe, own JVM, in a folder like this one whose
 * application.xml declares an external module): the message UIExternalInvoker or the module
 * writes back to the program, or the effect on the main window.
 * User and password of the stand-in's users file: -Dasup.user / -Dasup.pwd.
 */
public class UISocketServerTest {
	private static String OUT;
	private static int EXIT;

	@BeforeClass
	public static void run() throws Exception {
		File vTmp = Files.createTempDirectory("socket").toFile();
		File vDir = new File(vTmp, "client");
		mirror(new File("").getAbsoluteFile(), vDir, "LOOCUP_SET/CFG/application.xml");
		String vLog = "-Dmodule.log=" + vTmp + "/module.log";
		Files.write(new File(vDir, "LOOCUP_SET/CFG/application.xml").toPath(), ("<Application><Module Name=\"ExternalModule\" Code=\"EXT\" Exe=\""
				+ System.getProperty("java.home") + "/bin/java -cp " + System.getProperty("java.class.path") + " " + vLog + " "
				+ SocketJobsProbe.class.getName() + "\" Components=\"ZZZ\"/></Application>").getBytes("UTF-8"));
		ProbeRun vRun = new ProbeRun(150, vDir, ProbeRun.options(vTmp, vLog), SocketJobsProbe.class, "127.0.0.1",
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

	/**
	 * A module declared in application.xml (SocketJobsProbe as module, launched by the client with
	 * its port) gets |INITRES| after its INIT, the answers to its XML and MODACT requests and the
	 * XML of its component's function sent by the tray.
	 */
	@Test
	public void externalModuleReceivesItsAnswers() {
		assertEquals("true|true|true|true", line("JOB-MODULE"));
	}

	/** aTo holds links to the files of aFrom, except the folders on the path aKeep, made anew, and aKeep itself. */
	private static void mirror(File aFrom, File aTo, String aKeep) throws Exception {
		aTo.mkdirs();
		for (File vFile : aFrom.listFiles())
			if (aKeep.startsWith(vFile.getName() + "/"))
				mirror(vFile, new File(aTo, vFile.getName()), aKeep.substring(vFile.getName().length() + 1));
			else if (!aKeep.equals(vFile.getName()))
				Files.createSymbolicLink(new File(aTo, vFile.getName()).toPath(), vFile.toPath());
	}

	/** |HALT ends the client through the controlled exit. */
	@Test
	public void haltEndsTheClient() {
		assertEquals(OUT.substring(Math.max(0, OUT.length() - 3000)), -1, OUT.indexOf("JOB-NOT-HALTED"));
		assertEquals(0, EXIT);
	}
}
