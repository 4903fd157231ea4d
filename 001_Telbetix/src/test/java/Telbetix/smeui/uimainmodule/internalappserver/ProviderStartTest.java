package Telbetix.smeui.uimainmodule.internalappserver;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

import Telbetix.smeui.uimainmodule.ProbeRun;

/**
 * The start with --http:port (and --asup): the running client serves its provider on that port,
 * with the servlets of the stand-in's setup; with --https:port the same over TLS.
 */
public class ProviderStartTest
{
  /** Runs ProviderStartProbe with --<aProtocol>:port and gives its output */
  private static String probe(String aProtocol) throws Exception
  {
    ServerSocket vFree = new ServerSocket(0);
    int vPort = vFree.getLocalPort();
    vFree.close();
    File vTmp = Files.createTempDirectory("provider").toFile();
    return new ProbeRun(120, Arrays.asList("-Djava.io.tmpdir=" + vTmp, "-Dprobe.port=" + vPort, "-Dprobe.https=" + "https".equals(aProtocol)),
        ProviderStartProbe.class, "127.0.0.1", "DEMO", "demo", "--asup", "--nologo", "--noredir", "--" + aProtocol + ":" + vPort).iOutput;
  }

  @Test
  public void startWithHttpServesTheProvider() throws Exception
  {
    String vOutput = probe("http");
    assertTrue(vOutput, vOutput.contains("PROBE-CHECK 200 OK"));
    assertTrue(vOutput, vOutput.matches("(?s).*PROBE-XML 200 .*Servizio=\"LOA10_SE\".*"));
    assertTrue(vOutput, vOutput.matches("(?s).*PROBE-COMMAND 200 [^\n]*Attributo1.*"));
    // setup's BAS/Servlets: UploadBSCServlet is mapped (POST only)
    assertTrue(vOutput, vOutput.contains("PROBE-BSC 405"));
  }

  /** --https:port with no PROVIDER_CERT_NAME: TLS with the test keystore that .ci/run makes with keytool */
  @Test
  public void startWithHttpsServesTheProviderOverTls() throws Exception
  {
    assertTrue("no test keystore (made by .ci/run)", new File("LOOCUP_SET/SPR/SSL/providertest.jks").exists());
    String vOutput = probe("https");
    assertTrue(vOutput, vOutput.contains("PROBE-HTTPS OK"));
  }
}
