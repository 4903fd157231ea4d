/*
 * Runs HTTPSRequester against an HTTPS-only HttpsServer on loopback, keyed from a PKCS12 store
 * made by the JDK keytool. Before each test, start creates the self-signed store once if it is
 * absent, starts the server and removes J8_ACCEPT_SELFSIGNED from the shared UIVariableManager
 * list. stop removes it again so a test that sets it cannot affect the next one. Answers are
 * encoded in ISO-8859-1 and declare that charset, so a correct result shows the requester decodes
 * with the answer's charset. In the refusal tests iBody staying null proves no request ever
 * reached a handler.
 */
package Telbetix.smec_s.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import Telbetix.smeui.uimainmodule.variables.UIVariable;
import Telbetix.smeui.uimainmodule.variables.UIVariableManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * HTTPS requester against an HTTPS-only server on 127.0.0.1 with a self-signed certificate
 * (keystore made by keytool under target). The URLs are given as http: to check they are turned
 * into https:.
 */
public class HTTPSRequesterTest {

	/**
	 * Resolved once against the working directory; the store is kept across tests and runs and
	 * only generated when missing.
	 */
	private static final File KEYSTORE = new File("target/https-test.p12").getAbsoluteFile();
	private HttpsServer iServer;
	private String iBase;
	private volatile String iQuery, iBody;

	@Before
	public void start() throws Exception {
		if (!KEYSTORE.exists())
			assertEquals(0, new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-storetype", "PKCS12", "-keyalg", "RSA",
					"-alias", "test", "-dname", "CN=127.0.0.1", "-storepass", "testpass", "-keystore", KEYSTORE.getPath())
					.inheritIO().start().waitFor());
		startServer(KEYSTORE);
		// With the variable absent the default applies, and the tests expect that default to
		// accept this self-signed certificate on its own host.
		setAcceptSelfSigned(null);
	}

	/** Starts the server with the key (and chain) of aKeystore */
	private void startServer(File aKeystore) throws Exception {
		KeyStore vKs = KeyStore.getInstance("PKCS12");
		// The password must equal the -storepass given to keytool, both for the store and for its
		// key.
		vKs.load(new FileInputStream(aKeystore), "testpass".toCharArray());
		KeyManagerFactory vKmf = KeyManagerFactory.getInstance("SunX509");
		vKmf.init(vKs, "testpass".toCharArray());
		SSLContext vSsl = SSLContext.getInstance("TLS");
		// The server only needs key managers to present its certificate; null trust managers and
		// random source take the defaults.
		vSsl.init(vKmf.getKeyManagers(), null, null);
		iServer = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		iServer.setHttpsConfigurator(new HttpsConfigurator(vSsl));
		iServer.createContext("/echo", new HttpHandler() {
			public void handle(HttpExchange aEx) {
				// The accented letter is one byte in ISO-8859-1 but two in UTF-8, so decoding with
				// the wrong charset would not give back this string.
				answer(aEx, 200, "citt\u00e0");
			}
		});
		iServer.createContext("/fail", new HttpHandler() {
			public void handle(HttpExchange aEx) {
				answer(aEx, 500, "negato");
			}
		});
		iServer.start();
		// The scheme is http: on purpose; the requester is expected to switch it to https: before
		// connecting.
		iBase = "http://127.0.0.1:" + iServer.getAddress().getPort();
	}

	@After
	public void stop() {
		setAcceptSelfSigned(null);
		iServer.stop(0);
	}

	private static void setAcceptSelfSigned(String aValue) {
		// null removes the variable so the default rule applies; any other value is stored as a
		// UIVariable under the same name.
		if (aValue == null)
			UIVariableManager.getVariableList().remove("J8_ACCEPT_SELFSIGNED");
		else
			UIVariableManager.getVariableList().put("J8_ACCEPT_SELFSIGNED", new UIVariable("J8_ACCEPT_SELFSIGNED", "", aValue, UIVariable.ORIG_LOC));
	}

	/** Answers aBody in ISO-8859-1, saying so in its Content-Type */
	private void answer(HttpExchange aEx, int aStatus, String aBody) {
		try {
			iQuery = aEx.getRequestURI().getRawQuery();
			InputStream vIn = aEx.getRequestBody();
			ByteArrayOutputStream vBuf = new ByteArrayOutputStream();
			byte[] b = new byte[4096];
			for (int n; (n = vIn.read(b)) > 0;)
				vBuf.write(b, 0, n);
			// The request body is read as UTF-8 whatever the answer's charset is.
			iBody = vBuf.toString("UTF-8");
			byte[] vOut = aBody.getBytes("ISO-8859-1");
			aEx.getResponseHeaders().set("Content-Type", "text/plain; charset=ISO-8859-1");
			aEx.sendResponseHeaders(aStatus, vOut.length);
			OutputStream vOs = aEx.getResponseBody();
			vOs.write(vOut);
			vOs.close();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@Test
	public void getDecodesWithTheCharsetOfTheAnswer() throws Exception {
		// The answer is decoded as ISO-8859-1 from its Content-Type, and the query "p=a b" reaches
		// the server as "p=a+b".
		assertEquals("citt\u00e0", HTTPSRequester.get(iBase + "/echo", "p=a b"));
		assertEquals("p=a+b", iQuery);
	}

	@Test
	public void multipartPostSendsTheFileAndTheEncodedFields() throws Exception {
		File vFile = File.createTempFile("upl", ".txt");
		Files.write(vFile.toPath(), "contenuto".getBytes("UTF-8"));
		Properties vProps = new Properties();
		vProps.setProperty("WTX_FSDEST", "C:\\dir\\a b.txt");
		assertEquals("citt\u00e0", HTTPSRequester.postEncodedParameters(iBase + "/echo", vProps, vFile));
		assertTrue(iBody, iBody.contains("name=\"WTX_FILE\"; filename=\"" + vFile.getName() + "\""));
		assertTrue(iBody, iBody.contains("\r\n\r\ncontenuto\r\n"));
		// As with plain HTTP, multipart field values are URL-encoded: C:\dir\a b.txt becomes
		// C%3A%5Cdir%5Ca+b.txt.
		assertTrue(iBody, iBody.contains("name=\"WTX_FSDEST\"\r\n\r\nC%3A%5Cdir%5Ca+b.txt\r\n"));
	}

	@Test
	public void getToFileWritesTheAnswerBytes() throws Exception {
		File vOut = File.createTempFile("get", ".txt");
		HTTPSRequester.getFile(iBase + "/echo", null, vOut);
		// getFile writes the answer bytes unchanged, so reading them back as ISO-8859-1 must give
		// the same text.
		assertEquals("citt\u00e0", new String(Files.readAllBytes(vOut.toPath()), "ISO-8859-1"));
	}

	@Test
	public void errorStatusOfEachJob() throws Exception {
		try {
			// Each call reports a 500 differently: get throws HTTPRequesterException with the
			// code, post also prefixes the body with "ERRORE", and getFile throws a
			// RuntimeException carrying the status reason phrase.
			HTTPSRequester.get(iBase + "/fail", null);
			fail("get");
		} catch (HTTPRequesterException e) {
			assertEquals(500, e.getHttpErrorCode());
		}
		try {
			HTTPSRequester.postEncodedParameters(iBase + "/fail", new Properties(), File.createTempFile("upl", ".txt"));
			fail("post");
		} catch (HTTPRequesterException e) {
			assertEquals(500, e.getHttpErrorCode());
			assertEquals("ERRORE" + "negato", e.getMessage());
		}
		try {
			HTTPSRequester.getFile(iBase + "/fail", null, File.createTempFile("get", ".txt"));
			fail("getFile");
		} catch (RuntimeException e) {
			assertEquals("Internal Server Error", e.getMessage());
		}
	}

	@Test
	public void selfSignedCertificateOfAnotherHostIsRefused() throws Exception {
		String vOther = iBase.replace("127.0.0.1", "localhost");
		try {
			// get is allowed to fail with any exception, post must fail with SSLException and
			// getFile with an IOException.
			HTTPSRequester.get(vOther + "/echo", null);
			fail("get");
		} catch (Exception e) {
		}
		try {
			HTTPSRequester.postEncodedParameters(vOther + "/echo", new Properties(), File.createTempFile("upl", ".txt"));
			fail("post");
		} catch (SSLException e) {
		}
		try {
			HTTPSRequester.getFile(vOther + "/echo", null, File.createTempFile("get", ".txt"));
			fail("getFile");
		} catch (IOException e) {
		}
		assertEquals(null, iBody);
	}

	@Test
	public void selfSignedCertificateRefusedWithAcceptSelfSignedNo() throws Exception {
		// With the variable set to NO even the matching-host self-signed certificate is refused by
		// post and getFile.
		setAcceptSelfSigned("NO");
		try {
			HTTPSRequester.postEncodedParameters(iBase + "/echo", new Properties(), File.createTempFile("upl", ".txt"));
			fail("post");
		} catch (SSLException e) {
		}
		try {
			HTTPSRequester.getFile(iBase + "/echo", null, File.createTempFile("get", ".txt"));
			fail("getFile");
		} catch (SSLException e) {
		}
		assertEquals(null, iBody);
	}

	/** A certificate that is not self-signed, issued by a CA the JVM does not know, is refused by get and getFile */
	@Test
	public void certificateOfAnUnknownAuthorityIsRefused() throws Exception {
		// Old stores are deleted first so -genkeypair does not meet an existing alias; a fresh CA
		// and server key are made on every run.
		File vCa = new File("target/https-ca.p12"), vSrv = new File("target/https-ca-server.p12");
		vCa.delete();
		vSrv.delete();
		// bc:c marks the first key as a certificate authority so it can sign the server
		// certificate.
		keytool("-genkeypair", "-keyalg", "RSA", "-alias", "ca", "-dname", "CN=Test CA", "-ext", "bc:c", "-keystore", vCa.getPath());
		keytool("-genkeypair", "-keyalg", "RSA", "-alias", "server", "-dname", "CN=127.0.0.1", "-keystore", vSrv.getPath());
		keytool("-certreq", "-alias", "server", "-keystore", vSrv.getPath(), "-file", "target/https-ca-server.csr");
		keytool("-gencert", "-alias", "ca", "-keystore", vCa.getPath(), "-ext", "SAN=ip:127.0.0.1", "-infile", "target/https-ca-server.csr", "-outfile", "target/https-ca-server.crt");
		keytool("-exportcert", "-alias", "ca", "-keystore", vCa.getPath(), "-file", "target/https-ca.crt");
		// The CA certificate is imported before the signed reply so keytool can build the chain
		// when the reply is imported into the server alias.
		keytool("-importcert", "-noprompt", "-alias", "ca", "-keystore", vSrv.getPath(), "-file", "target/https-ca.crt");
		keytool("-importcert", "-alias", "server", "-keystore", vSrv.getPath(), "-file", "target/https-ca-server.crt");
		iServer.stop(0);
		// The restarted server binds a new port, and startServer reassigns iBase to it.
		startServer(vSrv);
		try {
			// get may fail with any exception, while getFile must fail with SSLException.
			HTTPSRequester.get(iBase + "/echo", null);
			fail("get");
		} catch (Exception e) {
		}
		try {
			HTTPSRequester.getFile(iBase + "/echo", null, File.createTempFile("get", ".txt"));
			fail("getFile");
		} catch (SSLException e) {
		}
		assertEquals(null, iBody);
	}

	private static void keytool(String... aArgs) throws Exception {
		// Every call gets the PKCS12 store type and the same "testpass" password that startServer
		// uses to open the stores.
		List<String> vCmd = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/keytool", "-storetype", "PKCS12", "-storepass", "testpass"));
		vCmd.addAll(Arrays.asList(aArgs));
		assertEquals(0, new ProcessBuilder(vCmd).inheritIO().start().waitFor());
	}
}
