/*
 * Stand-in for the two Windows programs the desktop client launches next to itself: the tray
 * "Smetray" and the 5250 emulator "Smeuiclt". Plain replacement, not the real programs.
 *
 * Run as: java TrayStandIn.java <Smetray|Smeuiclt> /SERVERPORT=<java port> /MYPORT=<my port> [...]
 * (the launchers Smetray.exe / Smeuiclt.exe in this folder do it; put the folder on PATH).
 *
 * - listens on 127.0.0.1:MYPORT before anything else (the client exits if its first write is refused);
 * - sends |INIT|<version>|<pid> (Smetray) or |INIT5250|<version>|<pid> (Smeuiclt) to the Java port;
 * - logs every message it receives (one per connection, read to EOF) to <tmpdir>/<name>_<myport>.log
 *   (not to stdout: the client launching it never reads that pipe);
 * - the emulator answers each |BUFFER|<stack>|<buffer> plainly with the same buffer (Enter with
 *   no change), at most MAX_ANSWERS times per stack code, except the last buffer of an ended program
 *   (*EOF or *ERR at position 41);
 * - |EXIT| ends the program.
 */
import java.io.*;
import java.net.*;
import java.nio.charset.Charset;
import java.util.*;

public class TrayStandIn {

	static final String VERSION = "0.0-standin";
	static final int MAX_ANSWERS = 20;

	static PrintWriter LOG;

	public static void main(String[] args) throws Exception {
		String vName = args.length > 0 ? args[0] : "Smetray";
		int vServerPort = -1, vMyPort = -1;
		for (String vArg : args) {
			if (vArg.toUpperCase().startsWith("/SERVERPORT=")) vServerPort = Integer.parseInt(vArg.substring(12).trim());
			if (vArg.toUpperCase().startsWith("/MYPORT=")) vMyPort = Integer.parseInt(vArg.substring(8).trim());
		}
		if (vServerPort < 0 || vMyPort < 0) {
			System.err.println(vName + ": usage " + vName + " /SERVERPORT=<port> /MYPORT=<port>");
			System.exit(2);
		}
		boolean vEmulator = vName.toLowerCase().startsWith("smeuiclt");
		LOG = new PrintWriter(new FileWriter(new File(System.getProperty("java.io.tmpdir"), vName + "_" + vMyPort + ".log"), true), true);
		ServerSocket vServer = new ServerSocket(vMyPort, 50, InetAddress.getByName("127.0.0.1"));
		log(vName + " listening on " + vMyPort + ", Java port " + vServerPort);

		long vPid = ProcessHandle.current().pid();
		send(vServerPort, "|" + (vEmulator ? "INIT5250" : "INIT") + "|" + VERSION + "|" + vPid);

		Map<String, Integer> vAnswers = new HashMap<>();
		while (true) {
			String vMsg;
			try (Socket vSocket = vServer.accept()) {
				vMsg = new String(vSocket.getInputStream().readAllBytes(), Charset.defaultCharset());
			}
			log("received: " + vMsg);
			if (vMsg.startsWith("|EXIT|")) {
				log(vName + " exit");
				System.exit(0);
			}
			if (vEmulator && vMsg.startsWith("|BUFFER|")) {
				int vSep = vMsg.indexOf('|', 8);
				String vStack = vSep > 0 ? vMsg.substring(8, vSep) : "";
				String vBuffer = vSep > 0 ? vMsg.substring(vSep + 1) : "";
				int vCount = vAnswers.merge(vStack, 1, Integer::sum);
				if (vBuffer.startsWith("*EOF", 41) || vBuffer.startsWith("*ERR", 41)) {
					log("program ended for stack " + vStack);
				} else if (vCount <= MAX_ANSWERS) {
					send(vServerPort, "|BUFFER|" + vStack + "|" + vBuffer);
				} else {
					log("no more answers for stack " + vStack);
				}
			}
		}
	}

	static void send(int aPort, String aText) {
		try (Socket vSocket = new Socket("127.0.0.1", aPort)) {
			OutputStream vOut = vSocket.getOutputStream();
			vOut.write(aText.getBytes(Charset.defaultCharset()));
			vOut.flush();
			log("sent: " + aText);
		} catch (IOException vExc) {
			log("send to " + aPort + " failed: " + vExc);
		}
	}

	static synchronized void log(String aText) {
		LOG.println(new Date() + " " + aText);
	}
}
