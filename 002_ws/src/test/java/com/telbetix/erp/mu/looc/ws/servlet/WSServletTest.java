/*
 * Drives WSServlet through its INI, FUN and CLO commands and checks its error answers. setUp
 * builds one QApplication for all tests: a WSUSER/secret user, function programs from the answer
 * files, an extra WSPARTS program, then FunRestService and the servlet. Every test goes through
 * call, which fakes the HTTP request and response and returns "status|text". The servlet keeps
 * sessions by sessionID and the tests share it in no fixed order, so each test uses its own ID (T1
 * to T11).
 */
package com.telbetix.erp.mu.looc.ws.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.BeforeClass;
import org.junit.Test;
import org.telbetix.sys.os.core.jobs.QJob;
import org.telbetix.sys.os.core.jobs.QJobManager;
import org.telbetix.sys.os.dtaq.QDataQueueManager;
import org.telbetix.sys.os.pgm.QProgramManager;
import org.telbetix.sys.rt.core.QApplication;
import org.telbetix.sys.rt.core.auth.QAuthenticationManager;

import com.telbetix.erp.module.XX.gen.ua3UIB;
import com.telbetix.erp.module.XX.pgm.FunctionProgram;
import com.telbetix.erp.mu.looc.ws.service.FunRestService;

/** WSServlet jobs (INI, FUN, CLO) and its errors, on the Asup stand-in runtime, as the host example wires them. */
public class WSServletTest {

	/**
	 * Static so all tests share one servlet, and with it the sessions and jobs it keeps open.
	 */
	private static WSServlet sServlet;
	private static QApplication sApp;

	@BeforeClass
	public static void setUp() throws Exception {
		QApplication vApp = sApp = new QApplication("002_ws-test");
		// The user is stored in upper case; iniFunClo logs in as "wsuser" and still gets 200.
		vApp.getService(QAuthenticationManager.class).addUser("WSUSER", "secret");
		final QDataQueueManager vQueues = vApp.getService(QDataQueueManager.class);
		QProgramManager vPrograms = vApp.getService(QProgramManager.class);
		// The relative path is resolved against the working directory, so the tests must run from
		// the module folder; registerAll throws IllegalArgumentException when the folder is
		// missing.
		FunctionProgram.registerAll(vPrograms, vQueues, new File("../stubs/asup/fun"));
		// answers in three entries, then one more that comes after FINE
		vPrograms.registerProgram("WSPARTS", (aContextID, aParams) -> {
			ua3UIB.ua3UIBDS vUib = new ua3UIB.ua3UIBDS();
			// Parameter 0 is the request text; parsing it gives the reply queue name in £uibsc.
			vUib.eval(aParams[0].asString());
			// Entries are written as marker plus fragment, unpadded.
			for (String vEntry : new String[] { "CONT<A/>", "CONT<B/>", "FINE<C/>", "FINE<D/>" })
				vQueues.writeDataQueue(aContextID, "SMEUPUIDQ", vUib.£uibsc.trimR(), null, vEntry);
		});
		// Registered before the servlet is created, so the service is already in place when the
		// servlet is injected.
		vApp.putService(FunRestService.class, vApp.inject(new FunRestService()));
		sServlet = vApp.inject(new WSServlet());
	}

	/** Calls the servlet with the given name/value pairs; returns "status|body or error message" */
	private static String call(String... aParams) throws Exception {
		// Arguments are taken as name/value pairs: call("cmd", "CLO", "sessionID", "T3") gives
		// {cmd=CLO, sessionID=T3}. An odd count throws ArrayIndexOutOfBoundsException; a missing
		// name gives null from getParameter.
		final Map<String, String> vParams = new HashMap<String, String>();
		for (int i = 0; i < aParams.length; i += 2)
			vParams.put(aParams[i], aParams[i + 1]);
		final StringWriter vBody = new StringWriter();
		final PrintWriter vWriter = new PrintWriter(vBody);
		// A one-element array because the lambda below can only capture effectively final locals;
		// it holds the last status set.
		final String[] vResult = { "" };
		HttpServletRequest vReq = (HttpServletRequest) Proxy.newProxyInstance(WSServletTest.class.getClassLoader(),
				new Class<?>[] { HttpServletRequest.class }, (p, m, a) -> {
					if (m.getName().equals("getParameter"))
						return vParams.get(a[0]);
					if (m.getName().equals("getMethod"))
						return "GET";
					// Other methods return -1 for long, 0 for int and null otherwise; a servlet
					// call to a method returning boolean would get null and fail with
					// NullPointerException on unboxing.
					return m.getReturnType() == long.class ? -1L : m.getReturnType() == int.class ? 0 : null;
				});
		HttpServletResponse vResp = (HttpServletResponse) Proxy.newProxyInstance(WSServletTest.class.getClassLoader(),
				new Class<?>[] { HttpServletResponse.class }, (p, m, a) -> {
					// setStatus(200) gives "200" and sendError(400, "Unknown job") gives
					// "400|Unknown job"; a later call overwrites an earlier one.
					if (m.getName().equals("setStatus") || m.getName().equals("sendError"))
						vResult[0] = a[0] + (a.length > 1 ? "|" + a[1] : "");
					if (m.getName().equals("getWriter"))
						return vWriter;
					return null;
				});
		sServlet.service(vReq, vResp);
		vWriter.flush();
		// The body, if any, follows the status: "200" alone for INI, "200|<?xml..." for FUN.
		return vResult[0] + (vBody.getBuffer().length() > 0 ? "|" + vBody : "");
	}

	@Test
	public void iniFunClo() throws Exception {
		// A lower-case user name logs in as WSUSER.
		assertEquals("200", call("cmd", "INI", "sessionID", "T1", "user", "wsuser", "password", "secret"));
		String vXml = call("cmd", "FUN", "sessionID", "T1", "fun", "F(TRE;LOA10_SE;LIS) 1(CN;COL;ROSSI)");
		assertTrue(vXml, vXml.startsWith("200|<?xml"));
		assertTrue(vXml, vXml.contains("Funzione=\"F(TRE;LOA10_SE;LIS)\" Servizio=\"LOA10_SE\""));
		assertTrue(vXml, vXml.contains("Codice=\"ROSSI\""));
		assertTrue(vXml, vXml.endsWith("</Oggetti></UiTelbetix>"));
		// the job's queue exists now: a second function uses it again
		assertTrue(call("cmd", "FUN", "sessionID", "T1", "fun", "F(EXB;LOA13_SE;) 1(CN;COL;ROSSI)").startsWith("200|"));
		assertEquals("200", call("cmd", "CLO", "sessionID", "T1"));
	}

	@Test
	public void funReadsEntriesUntilFine() throws Exception {
		call("cmd", "INI", "sessionID", "T2", "user", "WSUSER", "password", "secret");
		String vXml = call("cmd", "FUN", "sessionID", "T2", "fun", "F(EXB;WSPARTS;)");
		// Fragments are joined in order and reading stops at the first FINE entry, so <D/> never
		// appears.
		assertTrue(vXml, vXml.endsWith("/><A/><B/><C/></UiTelbetix>"));
	}

	@Test
	public void cloEndsTheSession() throws Exception {
		call("cmd", "INI", "sessionID", "T3", "user", "WSUSER", "password", "secret");
		assertEquals("200", call("cmd", "CLO", "sessionID", "T3"));
		// After CLO the session is gone: FUN finds no connection and a second CLO no job.
		assertEquals("400|No active connection", call("cmd", "FUN", "sessionID", "T3", "fun", "F(TRE;LOA10_SE;LIS)"));
		assertEquals("400|Unknown job", call("cmd", "CLO", "sessionID", "T3"));
	}

	/** CLO ends the session's job and deletes the data queue its functions used. */
	@Test
	public void cloEndsTheJobAndDeletesItsQueue() throws Exception {
		QJobManager vJobs = sApp.getService(QJobManager.class);
		// A probe job is created and closed only to learn the current job number.
		QJob vProbe = vJobs.create("WSUSER", null);
		vJobs.close(vProbe);
		// Assumes the next job takes the probe's number plus one, formatted to 8 digits: probe
		// "00000041/WSUSER" gives "00000042/WSUSER" and queue "MU00000042". Another job created in
		// between breaks this.
		String vJobID = String.format("%08d/WSUSER", Integer.parseInt(vProbe.getJobID().substring(0, 8)) + 1);
		String vQueue = "MU" + vJobID.substring(0, 8);
		call("cmd", "INI", "sessionID", "T10", "user", "WSUSER", "password", "secret");
		call("cmd", "FUN", "sessionID", "T10", "fun", "F(TRE;LOA10_SE;LIS) 1(CN;COL;ROSSI)");
		// FUN has created the job's reply queue in library SMEUPUIDQ.
		assertTrue(sApp.getService(QDataQueueManager.class).existsDataQueue(vJobID, "SMEUPUIDQ", vQueue));
		assertEquals("200", call("cmd", "CLO", "sessionID", "T10"));
		// lookup gives null once CLO has ended the job.
		assertNull(vJobs.lookup(vJobID));
		assertFalse(sApp.getService(QDataQueueManager.class).existsDataQueue(vJobID, "SMEUPUIDQ", vQueue));
	}

	@Test
	public void iniRefusesUnknownUser() throws Exception {
		assertEquals("400|Error on user creation", call("cmd", "INI", "sessionID", "T4", "user", "NOBODY", "password", "secret"));
	}

	@Test
	public void iniRefusesAWrongOrMissingPassword() throws Exception {
		assertEquals("400|Error on user creation", call("cmd", "INI", "sessionID", "T11", "user", "WSUSER", "password", "wrong"));
		// No password is checked before the user, so the message names the password.
		assertEquals("400|Password not passed in XML request", call("cmd", "INI", "sessionID", "T11", "user", "WSUSER"));
		// Neither failed INI opened a session for T11.
		assertEquals("400|No active connection", call("cmd", "FUN", "sessionID", "T11", "fun", "F(TRE;LOA10_SE;LIS)"));
	}

	@Test
	public void funOfUnknownProgramFails() throws Exception {
		call("cmd", "INI", "sessionID", "T5", "user", "WSUSER", "password", "secret");
		String vResult = call("cmd", "FUN", "sessionID", "T5", "fun", "F(EXB;NOPGM;)");
		// The error message names the missing program.
		assertTrue(vResult, vResult.startsWith("400|") && vResult.contains("NOPGM"));
	}

	@Test
	public void noCommand() throws Exception {
		// Only the start is checked; the message continues after "Command not passed".
		assertTrue(call("sessionID", "T6").startsWith("400|Command not passed"));
	}

	@Test
	public void noSession() throws Exception {
		assertEquals("400|Session not passed in XML request", call("cmd", "INI", "user", "WSUSER"));
		// An empty sessionID is refused like a missing one.
		assertEquals("400|Session not passed in XML request", call("cmd", "INI", "sessionID", "", "user", "WSUSER"));
	}

	@Test
	public void noFunction() throws Exception {
		call("cmd", "INI", "sessionID", "T7", "user", "WSUSER", "password", "secret");
		assertEquals("400|Function not passed in XML request", call("cmd", "FUN", "sessionID", "T7"));
	}

	@Test
	public void noUser() throws Exception {
		assertEquals("400|User not passed in XML request", call("cmd", "INI", "sessionID", "T8"));
	}

	@Test
	public void unknownCommand() throws Exception {
		// The expected text is exactly the servlet's message followed by the command, with no
		// space between.
		assertEquals("400|Unknow command requestXYZ", call("cmd", "XYZ", "sessionID", "T9"));
	}
}
