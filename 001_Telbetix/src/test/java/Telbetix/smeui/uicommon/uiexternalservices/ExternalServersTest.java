package Telbetix.smeui.uicommon.uiexternalservices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import Telbetix.smeui.uicommon.uiexternalservices.http.LoocupServiceProviderDownloaderPlugin;
import Telbetix.smeui.uicommon.uiexternalservices.http.LoocupServiceProviderPlugin;
import Telbetix.smeui.uicommon.uiexternalservices.java.TestJavaExternalService;
import Telbetix.smeui.uimainmodule.internalappserver.ProviderServer;
import Telbetix.smeui.uimainmodule.session.SessionManager;
import Telbetix.smeui.uiutilities.UIFunctionDecoder;

import java.io.File;
import java.nio.file.Files;

import org.dom4j.DocumentHelper;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * External servers of the setup's BAS/Servers: java plugins (the sample service, the Loocup
 * service provider on 127.0.0.1 and its downloader) and an AS400-type server on the Asup stand-in.
 */
public class ExternalServersTest
{
  @BeforeClass
  public static void startServers() throws Exception
  {
    // the downloader's provider is srv-provider.example:9090, this machine (.ci/run adds it to /etc/hosts)
    ProviderServer.PORT = 9090;
    ProviderServer.start();
    ProviderServer.openFrame();
    ProviderServer.setVar("J8_SERVER", "telbetix:127.0.0.1:" + ProviderServer.PORT);
    UIExternalServersManager.setServerList(DocumentHelper.parseText("<Servers>"
        + "<Server Cod=\"TST\" Tipo=\"JAVA\"><Param Cod=\"class\" Val=\"" + TestJavaExternalService.class.getName() + "\"/></Server>"
        + "<Server Cod=\"SPR\" Tipo=\"JAVA\"><Param Cod=\"class\" Val=\"" + LoocupServiceProviderPlugin.class.getName() + "\"/>"
        + "<Param Cod=\"sch_var_prot\" Val=\"MY_PROT\"/></Server>"
        + "<Server Cod=\"DWN\" Tipo=\"JAVA\"><Param Cod=\"class\" Val=\"" + LoocupServiceProviderDownloaderPlugin.class.getName() + "\"/></Server>"
        + "<Server Cod=\"AS4\" Tipo=\"AS400\" Ind=\"127.0.0.1\"><Param Cod=\"user\" Val=\"SMEUP\"/><Param Cod=\"pwd\" Val=\"SMEUP\"/>"
        + "<Param Cod=\"env\" Val=\"01\"/></Server>"
        + "<Server Cod=\"BAD\" Tipo=\"AS400\" Ind=\"127.0.0.1\"><Param Cod=\"user\" Val=\"NOUSER\"/><Param Cod=\"pwd\" Val=\"X\"/></Server>"
        + "</Servers>").getRootElement());
    for (int vI = 0; vI < 600 && !UIExternalServersManager.wasServersInitialized(); vI++)
      Thread.sleep(100);
  }

  @AfterClass
  public static void destroyServers() throws Exception
  {
    UIExternalServersManager.destroyAllServer();
    ProviderServer.closeFrame();
  }

  private static String read(String aServer, String aFun)
  {
    return UIExternalServersManager.getWrapperForServer(aServer).readExtServiceXml(UIFunctionDecoder.getFunInputStructure(aFun));
  }

  @Test
  public void sampleJavaServiceAnswers()
  {
    assertTrue(read("TST", "F(EXB;X;Y) SRV(TST)").contains("Test plugin response"));
  }

  /** The provider plugin forwards the fun to the provider's XMLService and names its protocol variable after sch_var_prot. */
  @Test
  public void providerPluginForwardsToTheProvider()
  {
    assertTrue(read("SPR", "F(INT;JA_00_55;OAV) 1(J9;FIL;telbetix:127.0.0.1:1:/x)").contains("Attributo1"));
    assertEquals("http://", SessionManager.getInstance().getSession("_DEFAULT").getVarList().get("MY_PROT").getValore());
  }

  @Test
  public void as400ServerAnswersPingAndRequests()
  {
    assertEquals("PING", read("AS4", "F(EXB;X;PNG)"));
    String vXml = read("AS4", "F(TRE;LOA10_SE;ELE) 1(CN;COL;X)");
    assertTrue(vXml, vXml != null && vXml.contains("Servizio=\"LOA10_SE\""));
  }

  /** The downloader signs on to its provider and downloads the file of object 1: the reply names the local copy. */
  @Test
  public void downloaderGetsTheFileFromItsProvider() throws Exception
  {
    File vFile = new File(ProviderServer.WORK, "dwn.txt");
    Files.write(vFile.toPath(), "scaricato".getBytes("UTF-8"));
    // the provider's path in Windows form: the client names its local copy after the part behind the last backslash
    String vXml = read("DWN", "F(EXB;X;Y) 1(J1;PATHFILE;" + vFile.getPath().replace('/', '\\') + ")");
    File vLocal = new File(vXml.replaceAll("(?s).*Parametro=\"PATHFILE\" Codice=\"([^\"]*)\".*", "$1"));
    assertTrue(vXml, vLocal.isFile() && !vLocal.equals(vFile));
    assertEquals("scaricato", new String(Files.readAllBytes(vLocal.toPath()), "UTF-8"));
  }

  /** A local copy whose name holds "&" still comes back in well-formed XML. */
  @Test
  public void downloaderReplyKeepsAPathWithAnAmpersand() throws Exception
  {
    File vFile = new File(ProviderServer.WORK, "R&D.txt");
    Files.write(vFile.toPath(), "scaricato".getBytes("UTF-8"));
    String vXml = read("DWN", "F(EXB;X;Y) 1(J1;PATHFILE;" + vFile.getPath().replace('/', '\\') + ")");
    File vLocal = new File(DocumentHelper.parseText(vXml).getRootElement().element("Oggetto").attributeValue("Codice"));
    assertEquals("scaricato", new String(Files.readAllBytes(vLocal.toPath()), "UTF-8"));
  }

  /** A server that cannot sign on stays disabled with its message. */
  @Test
  public void serverThatFailsToSignOnIsDisabled()
  {
    assertFalse(UIExternalServersManager.getServer("BAD").isServerEnabled());
    assertNotNull(UIExternalServersManager.getServer("BAD").getErrorMessage());
    assertNull(UIExternalServersManager.getWrapperForServer("BAD"));
  }
}
