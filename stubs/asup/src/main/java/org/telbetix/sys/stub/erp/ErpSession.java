/*
 * Plain stand-in of the ERP's session server on the Asup runtime: serves the queues of one master session.
 * Reads the requests from ECTS<session> (1000-character header + input, split in CONT ... FINE messages; PING
 * entries are skipped) and writes the answer XML to ESTC<session> as XMLCONT... entries ending with XMLFINE...
 * WRI and CLO messages get no answer. Ends when the session's queues are deleted.
 */
package org.telbetix.sys.stub.erp;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.telbetix.sys.os.dtaq.QDataQueueManager;
import org.telbetix.sys.rt.core.QApplication;

public class ErpSession extends Thread {

	public static final int HEADER_LENGTH = 1000;
	/** Characters of XML per answer entry (entry = 7-character marker + block) */
	public static final int BLOCK_LENGTH = 30000;

	/** Header fields: name, start, end (the client's layout) */
	private static final Object[][] FIELDS = { { "TM", 0, 10 }, { "MSG", 10, 20 }, { "COMP", 20, 30 }, { "SERV", 30, 40 },
			{ "METH", 40, 50 }, { "T1", 50, 52 }, { "P1", 52, 62 }, { "K1", 62, 77 }, { "T2", 77, 79 }, { "P2", 79, 89 },
			{ "K2", 89, 104 }, { "T3", 104, 106 }, { "P3", 106, 116 }, { "K3", 116, 131 }, { "PARAM", 131, 387 },
			{ "CONT", 389, 396 }, { "T4", 416, 418 }, { "P4", 418, 428 }, { "K4", 428, 443 }, { "T5", 443, 445 },
			{ "P5", 445, 455 }, { "K5", 455, 470 }, { "T6", 470, 472 }, { "P6", 472, 482 }, { "K6", 482, 497 } };

	private final QDataQueueManager iQueues;
	private final String iSession;
	private final String iUser;
	private final String iEnvironment;

	public ErpSession(QApplication aApplication, String aSession, String aUser, String aEnvironment) {
		super("ERP session " + aSession);
		setDaemon(true);
		iQueues = aApplication.getService(QDataQueueManager.class);
		iSession = aSession;
		iUser = aUser;
		iEnvironment = aEnvironment;
	}

	@Override
	public void run() {
		String vContext = "ERP" + iSession;
		StringBuilder vInput = new StringBuilder();
		try {
			while (true) {
				String vEntry = iQueues.readDataQueue(vContext, ErpHost.LIBRARY, "ECTS" + iSession, -1L, null, null);
				if (vEntry == null)
					break;
				if ("PING".equals(vEntry.trim()))
					continue;
				String vHeader = ErpConnectProgram.sized(vEntry, HEADER_LENGTH);
				vInput.append(vEntry.length() > HEADER_LENGTH ? vEntry.substring(HEADER_LENGTH) : "");
				if ("CONT".equals(vHeader.substring(389, 396).trim()))
					continue;
				Map<String, String> vRequest = parse(vHeader, vInput.toString());
				vInput.setLength(0);
				String vMessage = vRequest.get("MSG");
				if ("WRI".equals(vMessage) || "CLO".equals(vMessage))
					continue;
				write(vContext, ErpAnswers.answer("MNU".equals(vMessage) ? "menu" : null, vRequest));
			}
		} catch (Exception e) {
			// the session's queues are gone: the session is over
		}
	}

	private Map<String, String> parse(String aHeader, String aInput) {
		Map<String, String> vResult = new LinkedHashMap<String, String>();
		for (Object[] vField : FIELDS)
			vResult.put((String) vField[0], aHeader.substring((Integer) vField[1], (Integer) vField[2]).trim());
		// codes longer than their field travel in the input as Kn(value), the field holding [Kn]
		String vInput = aInput;
		for (int i = 1; i <= 6; i++) {
			if (("[K" + i + "]").equals(vResult.get("K" + i))) {
				Matcher m = Pattern.compile("(^| )K" + i + "\\((.*?)\\)").matcher(vInput);
				if (m.find()) {
					vResult.put("K" + i, m.group(2));
					vInput = (vInput.substring(0, m.start()) + vInput.substring(m.end())).trim();
				}
			}
		}
		vResult.put("INPUT", vInput);
		vResult.put("USER", iUser);
		vResult.put("ENV", iEnvironment);
		vResult.put("ENVDESC", ErpHost.getEnvironments(iUser).containsKey(iEnvironment) ? ErpHost.getEnvironments(iUser).get(iEnvironment) : "");
		vResult.put("SESSION", iSession);
		return vResult;
	}

	private void write(String aContext, String aXml) {
		for (int i = 0; i < aXml.length() || i == 0; i += BLOCK_LENGTH) {
			boolean vLast = i + BLOCK_LENGTH >= aXml.length();
			String vBlock = aXml.substring(i, Math.min(aXml.length(), i + BLOCK_LENGTH));
			iQueues.writeDataQueue(aContext, ErpHost.LIBRARY, "ESTC" + iSession, null, (vLast ? "XMLFINE" : "XMLCONT") + vBlock);
		}
	}
}
