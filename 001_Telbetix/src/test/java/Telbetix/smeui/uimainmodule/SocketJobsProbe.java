package Telbetix.smeui.uimainmodule;

import Telbetix.smeui.uimainmodule.events.ProgramCallEvent;
import Telbetix.smeui.uiprogramcall.UIProgramCallListener;
import Telbetix.smeui.uiutilities.UIFunctionDecoder;
import java.awt.Dialog;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.concurrent.Callable;

import Telbetix.smeui.uimainmodule.extmodules.UIExternalModule;
import Telbetix.smeui.uimainmodule.extmodules.UIExternalModulesManager;

/**
 * Test helper run in its own JVM by UISocketServerTest: starts the client (MainApplication.main
 * with the given arguments, Asup stand-in), puts a fake tray and a fake 5250 emulator on its
 * ports, sends each command to the Java port like they do and prints "JOB-<name> <result>" lines:
 * the message written back to the fake program, or the effect on the main window. Ends with
 * |HALT, which must end the process.
 * With /SERVERPORT= and /MYPORT= (as the client launches the external module declared in
 * application.xml) it is that module instead: it listens on its port, sends its INIT and appends
 * each message it receives, on one line, to the file of -Dmodule.log, until |EXIT|.
 */
public class SocketJobsProbe {
	static ServerSocket TRAY, EMU;
	static String ANSWER;

	public static void main(String[] args) throws Exception {
		if (args.length == 2 && args[1].startsWith("/MYPORT=")) {
			module(Integer.parseInt(args[0].substring(12)), Integer.parseInt(args[1].substring(8)));
			return;
		}
		Thread vDialogs = new Thread() {
			public void run() {
				while (true) {
					for (Window vWin : Window.getWindows())
						if (vWin instanceof Dialog && vWin.isShowing()) vWin.dispose();
					pause(200);
				}
			}
		};
		vDialogs.setDaemon(true);
		vDialogs.start();
		MainApplication.main(args);
		try {
			jobs();
		} catch (Throwable exc) {
			exc.printStackTrace(System.out);
		}
		send("|HALT");
		pause(30000);
		out("JOB-NOT-HALTED");
		Runtime.getRuntime().halt(3);
	}

	private static void jobs() throws Exception {
		final MainGuiFrame vFrame = MainGuiFrame.getFramePrincipale();
		waitFor(() -> vFrame.isVisible() && vFrame.countOpenedModules() > 0);
		TRAY = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		EMU = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		TRAY.setSoTimeout(20000);
		EMU.setSoTimeout(20000);
		MainGuiFrame.SMETRAY_PORT = TRAY.getLocalPort();
		MainGuiFrame.SMEUICTL_PORT = EMU.getLocalPort();
		String vStack = vFrame.getFrameCode() + "-1";
		String vObjs = "|000001| | | | | | | | | |";

		String vInit = ask(TRAY, "|INIT|4.1.0|4321", "|INITRES|");
		out("JOB-INIT " + MainApplication.SMETRAY_PID + "|" + MainGuiFrame.SMETRAY_VERSION + "|" + vInit.startsWith("|INITRES|<"));
		vInit = ask(EMU, "|INIT5250|2.0|99", "|INITRES|");
		out("JOB-INIT5250 " + MainApplication.SMEUICLT_PID + "|" + UISocketServer.SMEUICLT_OK + "|" + vInit.startsWith("|INITRES|<"));
		String vXml = ask(TRAY, "|XML|F(TRE;LOA10_SE;LIS) 1(CN;CLI;[1])" + vObjs + vStack, "<");
		out("JOB-XML " + vXml.contains("CodiceFinestra=\"" + vStack + "\"") + "|" + vXml.contains("Titolo2=\"CN CLI 000001\""));
		out("JOB-PRE " + ask(TRAY, "|PRE|CN|CLI|000001", "<").contains("<UiSmeup"));
		String vPopup = ask(TRAY, "|POPUP|CN|CLI|000001", "|POPUP|");
		out("JOB-POPUP " + vPopup.startsWith("|POPUP|<") + "|" + vPopup.contains("Codice=\"000001\""));
		String vGeneric = ask(TRAY, "|LIS|F(TRE;A;B)$_$F(EXB;C;D)" + vObjs + vStack, "|LIS|");
		out("JOB-GENERIC " + vGeneric.startsWith("|LIS|<multiplo nr=\"2\">") + "|" + vGeneric.endsWith("</multiplo>"));
		send("|SRV42|risposta|altro");
		waitFor(() -> UISocketServer.getExternalResponse("SRV42") != null);
		out("JOB-SRV " + UISocketServer.getExternalResponse("SRV42"));

		final int vModules = vFrame.countOpenedModules();
		send("|ACTION|F(TRE;LOA10_SE;LIS) 1(CN;CLI;[1])" + vObjs + vStack);
		waitFor(() -> vFrame.countOpenedModules() == vModules + 1);
		out("JOB-ACTION " + (vFrame.countOpenedModules() - vModules) + "|" + vFrame.getLastModuleInStack().getXMLDocument().asXML().contains("Codice=\"000002\""));
		send("|ACTIONXML|" + vStack + "|<UiSmeup><Service Funzione=\"F(TRE;X;Y)\"/><Oggetti><Oggetto Tipo=\"CN\" Parametro=\"CLI\" Codice=\"XYZ\" Testo=\"Statico\"/></Oggetti></UiSmeup>|");
		waitFor(() -> vFrame.countOpenedModules() == vModules + 2);
		out("JOB-ACTIONXML " + (vFrame.countOpenedModules() - vModules) + "|" + vFrame.getLastModuleInStack().getXMLDocument().asXML().contains("Codice=\"XYZ\""));
		send("|UNDO|" + vFrame.getLastModuleInStack().getStackCode());
		waitFor(() -> vFrame.countOpenedModules() == vModules + 1);
		out("JOB-UNDO " + (vFrame.countOpenedModules() - vModules));

		// a program in a secondary 5250 session: the host shows a screen, the emulator sends it back
		UIProgramCallListener vListener = new UIProgramCallListener() {
			public void returnedAnswerFromProgramCall(String aAnswer) {
				ANSWER = aAnswer;
			}
		};
		vFrame.guiActionRequested(new ProgramCallEvent(vListener, new UIFunctionDecoder("F(PGM;PGMA;X) 1(CN;CLI;000001)").getFunInput(), false, null));
		String vScreen = receive(EMU, "|BUFFER|");
		String v5250Stack = vScreen.substring(8, vScreen.indexOf('|', 8));
		out("JOB-5250-SCREEN " + vScreen.startsWith("|BUFFER|") + "|" + vScreen.substring(8 + v5250Stack.length() + 1 + 41).startsWith("READ")
				+ "|" + MainGuiFrame.get5250SessionManager().countActiveSessions());
		String vEnd = ask(EMU, "|BUFFER|" + v5250Stack + "|" + String.format("%-69s%s", vScreen.substring(8 + v5250Stack.length() + 1, 8 + v5250Stack.length() + 1 + 41), "SCELTA 1"), "|BUFFER|");
		waitFor(() -> ANSWER != null);
		out("JOB-5250-END " + vEnd.contains("*EOF") + "|" + ANSWER + "|" + MainGuiFrame.get5250SessionManager().countActiveSessions());
		String vDisplay = ask(EMU, "|DISPLAY|" + v5250Stack + "|MYDSPF", "|" + v5250Stack + "|<");
		out("JOB-DISPLAY " + vDisplay.startsWith("|" + v5250Stack + "|<") + "|" + vDisplay.contains("F(DSP;DDS;LET)"));

		// the same from the tray (source: the window's module, no listener): the answer goes to the window, then the UNDO
		send("|ACTION|F(PGM;PGMTST;RUN) 1(CN;CLI;[1])" + vObjs + vStack);
		vScreen = receive(EMU, "|BUFFER|");
		v5250Stack = vScreen.substring(8, vScreen.indexOf('|', 8));
		String vUndo = ask(EMU, "|BUFFER|" + v5250Stack + "|" + vScreen.substring(8 + v5250Stack.length() + 1), "|HIDE|");
		out("JOB-5250-TRAY " + vUndo.startsWith("|HIDE|" + v5250Stack + "|ON|") + "|" + MainGuiFrame.get5250SessionManager().countActiveSessions());

		// the external module of the component ZZZ: its own XML and MODACT requests, then the tray's function of ZZZ
		final UIExternalModule vModule = UIExternalModulesManager.getExternalModuleForComponent("ZZZ");
		waitFor(() -> vModule.isReady());
		String vTail = "| | | | | | | | | | |" + vStack;
		send("|" + vModule.getPort() + "|XML|F(EXB;B_MOD;LIS) 1(MO;MOD;X)" + vTail);
		send("|" + vModule.getPort() + "|MODACT|F(EXB;B_MOD;TRE) 1(MO;MOD;X)" + vTail);
		send("|ACTION|F(ZZZ;B_EXT;LIS) 1(CN;CLI;Y)" + vTail);
		final File vLog = new File(System.getProperty("module.log"));
		waitFor(() -> new String(Files.readAllBytes(vLog.toPath())).split("\n").length >= 4);
		String vLines = new String(Files.readAllBytes(vLog.toPath()));
		out("JOB-MODULE " + vLines.startsWith("|INITRES|<") + "|" + vLines.contains("\n<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?> <UiTelbetix Testo=\"F(EXB;B_MOD;LIS)\"")
				+ "|" + vLines.contains("\n|MODACT|<") + "|" + vLines.matches("(?s).*Funzione=\"F\\(ZZZ;B_EXT;LIS\\)\"[^\\n]*CodiceFinestra=.*"));
	}

	private static void module(int aServerPort, int aMyPort) throws Exception {
		ServerSocket vServer = new ServerSocket(aMyPort, 50, InetAddress.getByName("127.0.0.1"));
		vServer.setSoTimeout(180000);
		try (Socket vSocket = new Socket("127.0.0.1", aServerPort)) {
			vSocket.getOutputStream().write(("|" + aMyPort + "|INIT|1.0|1").getBytes("UTF-8"));
		}
		while (true) {
			String vMsg = read(vServer, "UTF-8").replaceAll("[\r\n]", " ");
			Files.write(new File(System.getProperty("module.log")).toPath(), (vMsg + "\n").getBytes("UTF-8"),
					StandardOpenOption.CREATE, StandardOpenOption.APPEND);
			if (vMsg.startsWith("|EXIT|")) System.exit(0);
		}
	}

	/** Sends a request to the Java port like the tray does: one connection, closed at the end. */
	static void send(String aText) throws Exception {
		try (Socket vSocket = new Socket("127.0.0.1", MainGuiFrame.JAVA_PORT)) {
			OutputStream vOut = vSocket.getOutputStream();
			vOut.write(aText.getBytes(MainApplication.ENCODING));
		}
	}

	/** Next message starting with aPrefix that the client writes to a fake program (one per connection, read to EOF). */
	static String receive(ServerSocket aProgram, String aPrefix) throws Exception {
		while (true) {
			String vMsg = read(aProgram, MainApplication.ENCODING).trim();
			if (vMsg.startsWith(aPrefix)) return vMsg;
		}
	}

	/** The next connection to aProgram, read to EOF. */
	static String read(ServerSocket aProgram, String aEncoding) throws Exception {
		try (Socket vSocket = aProgram.accept()) {
			InputStream vIn = vSocket.getInputStream();
			ByteArrayOutputStream vOut = new ByteArrayOutputStream();
			byte[] vBuf = new byte[4096];
			for (int vLen; (vLen = vIn.read(vBuf)) != -1;) vOut.write(vBuf, 0, vLen);
			return vOut.toString(aEncoding);
		}
	}

	static String ask(ServerSocket aProgram, String aRequest, String aPrefix) throws Exception {
		send(aRequest);
		return receive(aProgram, aPrefix);
	}

	static void waitFor(Callable<Boolean> aCondition) throws Exception {
		for (int i = 0; i < 200 && !aCondition.call(); i++) pause(100);
	}

	static void pause(long aMillis) {
		try {
			Thread.sleep(aMillis);
		} catch (InterruptedException exc) {
		}
	}

	static void out(String aLine) {
		System.out.println(aLine.replaceAll("[\r\n]", " "));
		System.out.flush();
	}
}
