/*
 * Plain stand-in of the ERP's connect program (JAJAC0) on the Asup runtime. Parameters (character):
 *  1 request (200): message type 10, message 10, function 10, object type 2, parameter 10, code 15, data 143
 *  2 return receipt (10): blank = ok, ERROR = error;  3 answer D1 (256);  4 answer D2 (4000)
 * Messages: INZJAC CCS (job CCSID), DATSES CRM/CRS/STS/STM (master and secondary sessions and their queues),
 * SMEVER JAC (version), DATAMB VER/NUM/LIS (environments of the users file), DATOGG DEC/VER (decode and existence of
 * what the host holds, see ErpHost.decode).
 */
package org.telbetix.sys.stub.erp;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.telbetix.sys.il.data.QData;
import org.telbetix.sys.os.core.jobs.QJob;
import org.telbetix.sys.os.core.jobs.QJobManager;
import org.telbetix.sys.os.dtaq.DataQueueType;
import org.telbetix.sys.os.dtaq.QDataQueueManager;
import org.telbetix.sys.os.pgm.QProgramManager;
import org.telbetix.sys.rt.core.QApplication;

public class ErpConnectProgram implements QProgramManager.QProgram {

	public static final String VERSION = "V5R1M231201";
	/** CCSID of the host when the client asks for none (-1) */
	public static final int HOST_CCSID = 280;

	private static final AtomicInteger sSessionNumber = new AtomicInteger();

	private final QApplication iApplication;
	private final QDataQueueManager iQueues;

	public ErpConnectProgram(QApplication aApplication) {
		iApplication = aApplication;
		iQueues = aApplication.getService(QDataQueueManager.class);
	}

	private static String field(String aText, int aFrom, int aTo) {
		return aText.substring(aFrom, aTo).trim();
	}

	/** aValue cut or padded with blanks to aLength (null as "") */
	static String sized(String aValue, int aLength) {
		StringBuilder b = new StringBuilder(aValue == null ? "" : aValue);
		while (b.length() < aLength)
			b.append(' ');
		return b.substring(0, aLength);
	}

	@Override
	public void call(String aContextID, QData[] aParameters) throws Exception {
		String vRequest = sized(aParameters[0].asString(), 200);
		String vMessage = field(vRequest, 10, 20);
		String vFunction = field(vRequest, 20, 30);
		String vType1 = field(vRequest, 30, 32);
		String vParameter1 = field(vRequest, 32, 42);
		String vCode1 = field(vRequest, 42, 57);
		String vData = vRequest.substring(57);
		QJob vJob = iApplication.getService(QJobManager.class).lookup(aContextID);
		String vUser = vJob == null ? "" : vJob.getJobUser();
		String vReceipt = "";
		String vD1 = "";
		String vD2 = "";
		String vKey = vMessage + " " + vFunction;
		if ("INZJAC CCS".equals(vKey)) {
			String vCcsid = vData.trim();
			vD1 = vCcsid.matches("[0-9]+") ? vCcsid : "" + HOST_CCSID;
		} else if ("DATSES CRM".equals(vKey)) {
			String vSession = newSession(aContextID);
			createQueues(aContextID, vSession, "ECTS", "ESTC");
			new ErpSession(iApplication, vSession, vUser, vData.trim()).start();
			vD1 = sized(vSession, 10) + sized(vSession + aContextID.substring(0, 8), 20) + sized(vData.trim(), 10);
		} else if ("DATSES CRS".equals(vKey)) {
			String vSession = newSession(aContextID);
			createQueues(aContextID, vSession, "MCTS", "ICTS", "ISTC");
			new ErpSession5250(iApplication, vSession).start();
			vD1 = vSession;
		} else if ("DATSES STS".equals(vKey)) {
			deleteQueues(aContextID, vCode1, "MCTS", "ICTS", "ISTC");
		} else if ("DATSES STM".equals(vKey)) {
			deleteQueues(aContextID, vCode1, "ECTS", "ESTC");
		} else if ("SMEVER JAC".equals(vKey)) {
			vD2 = VERSION;
		} else if ("DATAMB NUM".equals(vKey)) {
			vD2 = "" + ErpHost.getEnvironments(vParameter1).size();
		} else if ("DATAMB VER".equals(vKey)) {
			String vDesc = ErpHost.getEnvironments(vParameter1).get(vCode1);
			if (vDesc == null) {
				vReceipt = "ERROR";
				vD2 = "Ambiente " + vCode1 + " non autorizzato per l'utente " + vParameter1;
			} else {
				vD1 = vDesc;
			}
		} else if ("DATAMB LIS".equals(vKey)) {
			StringBuilder b = new StringBuilder();
			for (Map.Entry<String, String> vEnv : ErpHost.getEnvironments(vParameter1).entrySet())
				b.append(sized(vEnv.getKey(), 10)).append(sized(vEnv.getValue(), 40));
			vD2 = b.toString();
		} else if ("DATOGG DEC".equals(vKey) || "DATOGG VER".equals(vKey)) {
			// a code longer than its field travels in the data as K1(value), the field holding [K1]
			Matcher m = Pattern.compile("(^| )K1\\((.*)\\)").matcher(vData.trim());
			String vCode = "[K1]".equals(vCode1) && m.find() ? m.group(2) : vCode1;
			vD1 = ErpHost.decode(vType1, vParameter1, vCode);
			if (vD1 == null) {
				vD1 = "";
				vReceipt = "ERROR";
				vD2 = "Oggetto " + vType1 + " " + vParameter1 + " " + vCode + " non trovato";
			}
		} else {
			vReceipt = "ERROR";
			vD2 = "Messaggio " + vKey + " non gestito";
		}
		aParameters[1].eval(vReceipt);
		aParameters[2].eval(vD1);
		aParameters[3].eval(vD2);
	}

	/** Session IDs of 6 characters, so that the queue names stay within 10; skips those whose queues exist (taken by
	 * another process sharing the queues, see QDataQueueManager) */
	private String newSession(String aContextID) {
		String vSession;
		do
			vSession = String.format("%06d", sSessionNumber.incrementAndGet());
		while (iQueues.existsDataQueue(aContextID, ErpHost.LIBRARY, "ECTS" + vSession)
				|| iQueues.existsDataQueue(aContextID, ErpHost.LIBRARY, "MCTS" + vSession));
		return vSession;
	}

	private void createQueues(String aContextID, String aSession, String... aPrefixes) {
		for (String vPrefix : aPrefixes)
			if (!iQueues.existsDataQueue(aContextID, ErpHost.LIBRARY, vPrefix + aSession))
				iQueues.createDataQueue(aContextID, ErpHost.LIBRARY, vPrefix + aSession, DataQueueType.FIFO, 32256);
	}

	private void deleteQueues(String aContextID, String aSession, String... aPrefixes) {
		for (String vPrefix : aPrefixes)
			if (iQueues.existsDataQueue(aContextID, ErpHost.LIBRARY, vPrefix + aSession))
				iQueues.deleteDataQueue(aContextID, ErpHost.LIBRARY, vPrefix + aSession);
	}
}
