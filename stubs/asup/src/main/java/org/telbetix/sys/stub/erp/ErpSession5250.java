/*
 * Plain stand-in of the ERP's 5250 job behind one secondary session, on the Asup runtime. Reads the command
 * from MCTS<session> (same 1000-character header as ECTS, CONT ... FINE), writes one screen to ISTC<session>,
 * and answers the screen sent back on ICTS<session> (the user's Enter) with the end of the program.
 * Buffers: "FINE" at 0, operation at 41 ("READ" = screen, "*EOF" = program ended), text from 69 (the
 * ended program's answer is the text of the screen it got back). Ends when the session's queues are deleted.
 */
package org.telbetix.sys.stub.erp;

import org.telbetix.sys.os.dtaq.QDataQueueManager;
import org.telbetix.sys.rt.core.QApplication;

public class ErpSession5250 extends Thread {

	private final QDataQueueManager iQueues;
	private final String iSession;

	public ErpSession5250(QApplication aApplication, String aSession) {
		super("ERP 5250 session " + aSession);
		setDaemon(true);
		iQueues = aApplication.getService(QDataQueueManager.class);
		iSession = aSession;
	}

	static String buffer(String aOperation, String aText) {
		return String.format("%-41s%-28s%s", "FINE", aOperation, aText);
	}

	@Override
	public void run() {
		String vContext = "ERP" + iSession;
		try {
			while (true) {
				String vEntry = iQueues.readDataQueue(vContext, ErpHost.LIBRARY, "MCTS" + iSession, -1L, null, null);
				if (vEntry == null)
					break;
				if (vEntry.length() > 396 && "CONT".equals(vEntry.substring(389, 396).trim()))
					continue;
				String vHeader = vEntry.length() > 131 ? vEntry.substring(0, 131) : vEntry;
				iQueues.writeDataQueue(vContext, ErpHost.LIBRARY, "ISTC" + iSession, null,
						buffer("READ", "Programma " + vHeader.substring(Math.min(20, vHeader.length())).replaceAll("\\s+", " ").trim()));
				String vScreen = iQueues.readDataQueue(vContext, ErpHost.LIBRARY, "ICTS" + iSession, -1L, null, null);
				if (vScreen == null)
					break;
				iQueues.writeDataQueue(vContext, ErpHost.LIBRARY, "ISTC" + iSession, null,
						buffer("*EOF", vScreen.length() > 69 ? vScreen.substring(69).trim() : ""));
			}
		} catch (Exception e) {
			// the session's queues are gone: the session is over
		}
	}
}
