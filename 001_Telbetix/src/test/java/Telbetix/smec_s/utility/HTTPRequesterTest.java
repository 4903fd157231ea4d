/*
 * Runs HTTPRequester's static post, postEncodedParameters, get and getFile calls against an
 * in-process HttpServer on a loopback port that the system picks. Before each test, start builds a
 * fresh server with three contexts: /echo answers 200 with a two-line body, /fail answers 401 with
 * an HTML error page, and /empty answers 404 with no body. The shared answer helper stores the
 * method, raw query and UTF-8 body of the request in volatile fields, and the tests read them
 * after the requester returns to check what was sent. stop shuts the server down after each test.
 */
package Telbetix.smec_s.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/** HTTP requester against a small server on 127.0.0.1: form, multipart, GET to file, errors. */
public class HTTPRequesterTest {

	private HttpServer iServer;
	private String iBase;
	/** Last request seen by the server: method, query and body */
	private volatile String iMethod, iQuery, iBody;

	@Before
	public void start() throws Exception {
		// Port 0 lets the system choose a free port, so tests never depend on a fixed one, and
		// iBase is built from the port actually bound.
		iServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		iServer.createContext("/echo", new HttpHandler() {
			public void handle(HttpExchange aEx) {
				// The body holds a newline so the form post test can show that lines are joined:
				// "risposta\nok" comes back as "rispostaok".
				answer(aEx, 200, "risposta\nok");
			}
		});
		iServer.createContext("/fail", new HttpHandler() {
			public void handle(HttpExchange aEx) {
				// The test expects only the text inside the pre element, without its leading
				// spaces, to become the exception message.
				answer(aEx, 401, "<html><head><title>Error 401</title></head><body><h2>HTTP ERROR 401</h2><p>Reason:<pre>    Utente non fornito!</pre></p></body></html>");
			}
		});
		iServer.createContext("/empty", new HttpHandler() {
			public void handle(HttpExchange aEx) {
				try {
					// A length of -1 sends headers with no body, so the requester must report the
					// code with nothing to parse.
					aEx.sendResponseHeaders(404, -1);
					aEx.close();
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		});
		iServer.start();
		iBase = "http://127.0.0.1:" + iServer.getAddress().getPort();
	}

	@After
	public void stop() {
		// A delay of 0 closes the server at once, without waiting for open exchanges.
		iServer.stop(0);
	}

	private void answer(HttpExchange aEx, int aStatus, String aBody) {
		try {
			// These writes happen on the server's thread and are read on the test thread after the
			// response arrives, hence the volatile fields.
			iMethod = aEx.getRequestMethod();
			iQuery = aEx.getRequestURI().getRawQuery();
			InputStream vIn = aEx.getRequestBody();
			ByteArrayOutputStream vBuf = new ByteArrayOutputStream();
			byte[] b = new byte[4096];
			// Drains the request body in 4096-byte chunks until read returns no more bytes.
			for (int n; (n = vIn.read(b)) > 0;)
				vBuf.write(b, 0, n);
			iBody = vBuf.toString("UTF-8");
			byte[] vOut = aBody.getBytes("UTF-8");
			// The fixed length is the UTF-8 byte count, not the character count, and headers must
			// be sent before the body stream is written.
			aEx.sendResponseHeaders(aStatus, vOut.length);
			OutputStream vOs = aEx.getResponseBody();
			vOs.write(vOut);
			vOs.close();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@Test
	public void formPostSendsTheParametersAndJoinsTheAnswerLines() throws Exception {
		assertEquals("rispostaok", HTTPRequester.post(iBase + "/echo", "fun=F(A;B;C)&x=1"));
		assertEquals("POST", iMethod);
		assertEquals("fun=F(A;B;C)&x=1", iBody);
	}

	@Test
	public void multipartPostSendsFieldsAndFile() throws Exception {
		File vFile = File.createTempFile("upl", ".pdf");
		Files.write(vFile.toPath(), "contenuto del file".getBytes("UTF-8"));
		Properties vProps = new Properties();
		vProps.setProperty("WTX_FSDEST", "C:\\dir\\a b.pdf");
		assertEquals("rispostaok", HTTPRequester.postEncodedParameters(iBase + "/echo", vProps, new File[] { vFile }));
		// Multipart field values are URL-encoded inside their part: colon becomes %3A, backslash
		// %5C and space +.
		assertTrue(iBody.contains("name=\"WTX_FSDEST\"\r\n\r\nC%3A%5Cdir%5Ca+b.pdf\r\n"));
		// The file part is always named WTX_FILE and, for a .pdf name, typed application/pdf.
		assertTrue(iBody.contains("name=\"WTX_FILE\"; filename=\"" + vFile.getName() + "\"\r\nContent-Type: application/pdf\r\n\r\ncontenuto del file\r\n"));
		// The closing boundary ends in "--"; trim drops the trailing CRLF.
		assertTrue(iBody.trim().endsWith("--"));
	}

	@Test
	public void getToFileWritesTheAnswerAndSendsTheQuery() throws Exception {
		File vOut = File.createTempFile("get", ".txt");
		// The query is form-encoded onto the URL (space becomes +), and unlike post the answer
		// keeps its newline in the file.
		HTTPRequester.getFile(iBase + "/echo", "p=a b", vOut);
		assertEquals("GET", iMethod);
		assertEquals("p=a+b", iQuery);
		assertEquals("risposta\nok", new String(Files.readAllBytes(vOut.toPath()), "UTF-8"));
	}

	@Test
	public void errorStatusGivesTheServerMessageAndCode() throws Exception {
		File vFile = File.createTempFile("upl", ".pdf");
		try {
			HTTPRequester.post(iBase + "/fail", "a=1", new File[] { vFile });
			fail("no exception");
		} catch (HTTPRequesterException e) {
			assertEquals(401, e.getHttpErrorCode());
			assertEquals("Utente non fornito!", e.getMessage());
		}
	}

	@Test
	public void errorStatusWithoutBodyGivesTheCode() throws Exception {
		// Each of the four calls is expected to throw HTTPRequesterException carrying 404 even
		// though the answer has no body.
		File vFile = File.createTempFile("upl", ".pdf");
		try {
			HTTPRequester.post(iBase + "/empty", "a=1", new File[] { vFile });
			fail("post");
		} catch (HTTPRequesterException e) {
			assertEquals(404, e.getHttpErrorCode());
		}
		try {
			HTTPRequester.postEncodedParameters(iBase + "/empty", new Properties(), new File[] { vFile });
			fail("postEncodedParameters");
		} catch (HTTPRequesterException e) {
			assertEquals(404, e.getHttpErrorCode());
		}
		try {
			// A null query is accepted and simply adds nothing to the URL.
			HTTPRequester.get(iBase + "/empty", null);
			fail("get");
		} catch (HTTPRequesterException e) {
			assertEquals(404, e.getHttpErrorCode());
		}
		try {
			HTTPRequester.getFile(iBase + "/empty", null, File.createTempFile("get", ".txt"));
			fail("getFile");
		} catch (HTTPRequesterException e) {
			assertEquals(404, e.getHttpErrorCode());
		}
	}
}
