/*
 * Each test calls one servlet of the shared provider over HTTP and checks the answer. Most calls
 * go through ProviderServer.get, which returns "status body", so a test checks the status with
 * startsWith and the body with contains. The multipart uploads use a Jetty HttpClient instead. The
 * class setup starts the provider, installs QuickFrame as main window and denies one user. The
 * _DEFAULT session's variables are state shared by all tests, so tests that change PROVIDER_PATHS
 * or the checksum settings restore them in finally.
 */
package Telbetix.smeui.uimainmodule.internalappserver;

import static Telbetix.smeui.uimainmodule.internalappserver.ProviderServer.URL;
import static Telbetix.smeui.uimainmodule.internalappserver.ProviderServer.WORK;
import static Telbetix.smeui.uimainmodule.internalappserver.ProviderServer.get;
import static Telbetix.smeui.uimainmodule.internalappserver.ProviderServer.setVar;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import Telbetix.smeui.uicommon.uiexternalservices.http.LoocupServiceProviderClient;
import Telbetix.smeui.uimainmodule.MainApplication;
import Telbetix.smeui.uimainmodule.UISocketServer;
import Telbetix.smeui.uimainmodule.session.SessionManager;
import Telbetix.smeui.uiresource.connector.ResourceException;
import Telbetix.smeui.uiresource.utility.UIResourceUtility;
import Telbetix.smeui.uiutilities.UIFunctionDecoder;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.api.ContentResponse;
import org.eclipse.jetty.client.util.MultiPartContentProvider;
import org.eclipse.jetty.client.util.StringContentProvider;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The provider's servlets over HTTP on 127.0.0.1 (InternalAppServerManager started as by --http).
 */
public class ProviderServletsTest
{
  /**
   * The function sent to XMLService, CommandService and readXml; the tests expect Attributo1 in
   * each answer to it.
   */
  private static final String FUN_OAV = "F(INT;JA_00_55;OAV) 1(J9;FIL;telbetix:127.0.0.1:1:/x)";

  @BeforeClass
  public static void startProvider() throws Exception
  {
    // Returns at once when URL is already set, so every test class in the JVM shares one server
    // and one _DEFAULT session.
    ProviderServer.start();
    // Puts a QuickFrame, built without its constructor, in place of the opened frames, so GUI
    // events end at once with <Eseguito/>.
    ProviderServer.openFrame();
    // The refusal test sends the lowercase user pluto against this list.
    setVar("PROVIDER_DENIED_USER_LIST", "PLUTO");
  }

  @AfterClass
  public static void closeFrame() throws Exception
  {
    // Puts back the frames table saved by openFrame, so later classes see the main window as it
    // was.
    ProviderServer.closeFrame();
  }

  private static String q(String aValue)
  {
    // Encodes a value for a query string, so a function with spaces such as FUN_OAV travels as a
    // single parameter.
    return UIResourceUtility.encodeURL(aValue);
  }

  private static File file(String aName, String aText) throws Exception
  {
    // Files.write truncates, so a rerun starts from aText even when the file is left over from a
    // run before.
    File vFile = new File(WORK, aName);
    vFile.getParentFile().mkdirs();
    Files.write(vFile.toPath(), aText.getBytes("UTF-8"));
    return vFile;
  }

  /** A file of the provider's test folder (user.dir/LOOCUP_SET/SPR/TEST), removed when the JVM exits */
  private static File testFile(String aName, String aText) throws Exception
  {
    // The folder sits under user.dir rather than WORK, because XMLProviderService accepts
    // TEST_PATH only inside this test folder.
    File vFile = new File(System.getProperty("user.dir"), "LOOCUP_SET/SPR/TEST/" + aName);
    vFile.getParentFile().mkdirs();
    Files.write(vFile.toPath(), aText.getBytes("UTF-8"));
    vFile.deleteOnExit();
    return vFile;
  }

  /** The client's verifyCodConn reaches the check of AuthenticateService: a known code is OK, an unknown one 401. */
  @Test
  public void authenticateChecksConnectionCode()
  {
    // verifyCodConn answers OK with surrounding whitespace, hence the trim; a refusal comes back
    // as a ResourceException carrying the HTTP status.
    LoocupServiceProviderClient vClient = new LoocupServiceProviderClient();
    assertEquals("OK", vClient.verifyCodConn(URL, "_DEFAULT").trim());
    try
    {
      vClient.verifyCodConn(URL, "NOSESSION");
      fail();
    }
    catch (ResourceException e)
    {
      assertEquals(401, e.getHttpErrorCode());
    }
  }

  @Test
  public void authenticateRefusals() throws Exception
  {
    // The refusals are: no parameters at all gives 401, mod=FUN without a password gives 400, and
    // QSECOFR or a denied user gives 401.
    assertTrue(get("/AuthenticateService").startsWith("401 "));
    assertTrue(get("/AuthenticateService?usr=U&mod=FUN").startsWith("400 "));
    assertTrue(get("/AuthenticateService?usr=QSECOFR").startsWith("401 "));
    assertTrue(get("/AuthenticateService?usr=pluto").startsWith("401 "));
    // user unknown to the sign-on stand-in
    assertTrue(get("/AuthenticateService?usr=U&pwd=P&server=127.0.0.1").startsWith("401 "));
  }

  @Test
  public void xmlServiceAnswersTheFunAndRefuses() throws Exception
  {
    // With PROVIDER_CHECKSUM_ENABLED unset, the hash value x is accepted. A missing codcon, a
    // missing hash or an unknown session each gives 403.
    String vReply = get("/XMLService?codcon=_DEFAULT&hash=x&fun=" + q(FUN_OAV));
    assertTrue(vReply, vReply.startsWith("200 ") && vReply.contains("Attributo1"));
    assertTrue(get("/XMLService?fun=" + q(FUN_OAV)).startsWith("403 "));
    assertTrue(get("/XMLService?codcon=_DEFAULT&fun=" + q(FUN_OAV)).startsWith("403 "));
    assertTrue(get("/XMLService?codcon=NOSESSION&hash=x&fun=" + q(FUN_OAV)).startsWith("403 "));
  }

  /** The client's timestamp and hash pass the provider's checks; another key (406) and an old timestamp (406) do not. */
  @Test
  public void clientTimestampAndHashPassProviderChecks() throws Exception
  {
    // Checksums stay on for this test only. The key is K, and a timestamp may be at most 60000 ms
    // old.
    setVar("PROVIDER_CHECKSUM_ENABLED", "YES");
    setVar("PROVIDER_HASH_KEY", "K");
    setVar("PROVIDER_MAX_DELAY", "60000");
    try
    {
      LoocupServiceProviderClient vClient = new LoocupServiceProviderClient();
      // readXml signs the request with the key it is given: K matches the provider, while X
      // further down fails with 406.
      assertTrue(vClient.readXml(URL, UIFunctionDecoder.getFunInputStructure(FUN_OAV), null, "_DEFAULT", "K").contains("Attributo1"));
      try
      {
        vClient.readXml(URL, UIFunctionDecoder.getFunInputStructure(FUN_OAV), null, "_DEFAULT", "X");
        fail();
      }
      catch (ResourceException e)
      {
        assertEquals(406, e.getHttpErrorCode());
      }
      // The hash is made with the right key over codcon, fun and timestamp, so only the age can
      // fail. A timestamp of 1 ms lies far outside the 60000 ms window, giving 406.
      String vOld = "1";
      String vHash = UIResourceUtility.getHash("_DEFAULT" + FUN_OAV + vOld, "K");
      assertTrue(get("/XMLService?codcon=_DEFAULT&timestamp=" + vOld + "&hash=" + vHash + "&fun=" + q(FUN_OAV)).startsWith("406 "));
    }
    finally
    {
      // Only the switch and the delay are removed; PROVIDER_HASH_KEY stays K for any later test.
      setVar("PROVIDER_CHECKSUM_ENABLED", null);
      setVar("PROVIDER_MAX_DELAY", null);
    }
  }

  /** CommandService locks before it fires the event: an event that ends before guiActionRequested returns still answers. */
  @Test(timeout = 30000)
  public void commandServiceAnswersAnEventThatEndsAtOnce() throws Exception
  {
    // CommandService relies on the socket server, which is created here when no earlier start made
    // one.
    if (MainApplication.vSocketServer == null)
      MainApplication.vSocketServer = new UISocketServer();
    // QuickFrame finishes the event inside guiActionRequested. The 30000 ms timeout turns a wait
    // for an already finished event into a failure rather than a hang.
    String vReply = get("/CommandService?codcon=_DEFAULT&hash=x&fun=" + q("F(EXB;LOA10_SE;ELE) 1(CN;COL;X)"));
    assertTrue(vReply, vReply.startsWith("200 ") && vReply.contains("<Eseguito/>"));
  }

  @Test
  public void infoServiceAnswers() throws Exception
  {
    assertTrue(get("/InfoService").startsWith("200 "));
  }

  /** The debug form redirects to the chosen service with the text as its fun (or p) parameter. */
  @Test
  public void debugPageAndRedirect() throws Exception
  {
    String vPage = get("/debug");
    assertTrue(vPage, vPage.startsWith("200 ") && vPage.contains("Provider Debug"));
    // With redirects not followed, get returns 302 and appends the Location header to the body, so
    // endsWith checks the target URL.
    String vReply = get("/debug?type=XMLService&fun=" + q("F(A;B;C) 1(;;x y)"), false);
    assertTrue(vReply, vReply.startsWith("302 ") && vReply.endsWith("/XMLService?fun=" + q("F(A;B;C) 1(;;x y)")));
    assertTrue(get("/debug?type=ResourceService&fun=x", false).endsWith("/ResourceService?p=x"));
  }

  @Test
  public void resourceServiceStreamsAuthorizedFilesAndCustomerLogos() throws Exception
  {
    String vPath = file("res/a.txt", "contenuto").getPath();
    // The file is served because PROVIDER_PATHS holds WORK; the body is compared whole.
    assertEquals("200 contenuto", get("/ResourceService?codcon=_DEFAULT&hash=x&p=" + q(vPath)));
    assertTrue(get("/ResourceService?codcon=_DEFAULT&hash=x&p=" + q(vPath + "x")).startsWith("404 "));
    // The path resolves outside WORK, so it is refused with 403 rather than 404.
    assertTrue(get("/ResourceService?codcon=_DEFAULT&hash=x&p=" + q(WORK + "/../pom.xml")).startsWith("403 "));
    assertTrue(get("/ResourceService?codcon=_DEFAULT&hash=x").startsWith("400 "));
    assertTrue(get("/ResourceService?codcon=_DEFAULT&hash=x&action=list&p=" + q(WORK.getPath())).contains("F(EXB;JA_00_05;LIS.ALL)"));
    // A request without p gives 400, list answers a listing function, and copy gives 400.
    assertTrue(get("/ResourceService?codcon=_DEFAULT&hash=x&action=copy&p=" + q(vPath)).startsWith("400 "));
    file("cust/logo.png", "logo");
    // The customer parameter needs no session; a name climbing out of the customer folder gives
    // 403.
    setVar("SPR_CUSTOMER_FOLDER", WORK + "/cust");
    assertEquals("200 logo", get("/ResourceService?customer=logo.png"));
    assertTrue(get("/ResourceService?customer=" + q("../res/a.txt")).startsWith("403 "));
  }

  @Test
  public void updaterServiceGivesInfoAndZip() throws Exception
  {
    // The layout is <folder>/<version>/update.info plus any files; action=info answers the content
    // of update.info.
    file("upd/V1/update.info", "versione=V1");
    file("upd/V1/lib/a.jar", "jar");
    setVar("PROVIDER_UPDATE_FOLDER", WORK + "/upd");
    assertEquals("200 versione=V1", get("/UpdaterService?action=info&version=V1"));
    // info prepares the zip in background: a download waits for it as the updater does
    for (int i = 0; i < 100 && !new java.io.File(WORK + "/upd/V1_zip_created.txt").exists(); i++)
      Thread.sleep(50);
    // A ZIP stream begins with the bytes PK, so this shows a real archive was sent.
    assertTrue(get("/UpdaterService?version=V1").startsWith("200 PK"));
    assertTrue(get("/UpdaterService?version=V2").startsWith("404 "));
    // A version that climbs out of the update folder is treated like an unknown one, giving 404.
    assertTrue(get("/UpdaterService?version=" + q("../upd/V1")).startsWith("404 "));
  }

  /** While the zip of a version is still being made, a download does not get the unfinished zip. */
  @Test
  public void updaterServiceDoesNotStreamAnUnfinishedZip() throws Exception
  {
    // A started marker with no created marker means the zip is still in progress, so the
    // placeholder V3.zip must not be sent.
    file("upd/V3/update.info", "versione=V3");
    file("upd/V3_zip_started.txt", "Started zip time");
    file("upd/V3.zip", "PK");
    setVar("PROVIDER_UPDATE_FOLDER", WORK + "/upd");
    assertFalse(get("/UpdaterService?version=V3").startsWith("200 "));
  }

  /** The provider's folders are listed through XMLService or ResourceService only for a session. */
  @Test
  public void folderListingsNeedASession() throws Exception
  {
    // Both listings of user.dir are refused with 403 when codcon is missing.
    assertTrue(get("/XMLService?fun=" + q("F(EXB;JA_00_05;LIS.ALL) 1(J1;PATHDIR;${USER.DIR}$)")).startsWith("403 "));
    assertTrue(get("/ResourceService?test=test&action=list&p=" + q("${USER.DIR}$")).startsWith("403 "));
  }

  /** A delete in test mode without a session is refused and the file remains. */
  @Test
  public void resourceServiceTestDeleteNeedsASession() throws Exception
  {
    // the delete takes the test path as given (${USER.DIR}$ not resolved), relative to user.dir: the file is there, in a provider's folder
    File vDir = new File("${USER.DIR}$").getAbsoluteFile();
    // The directory is literally named ${USER.DIR}$ under user.dir, matching the unresolved test
    // path.
    File vFile = new File(vDir, "LOOCUP_SET/SPR/TEST/cancella.txt");
    vFile.getParentFile().mkdirs();
    Files.write(vFile.toPath(), "resta".getBytes("UTF-8"));
    // The directory is added to PROVIDER_PATHS, so a refusal can come only from the missing
    // session and not from the path.
    setVar("PROVIDER_PATHS", WORK + ";" + vDir);
    try
    {
      String vReply = get("/ResourceService?test=test&action=delete&p=" + q("${USER.DIR}$\\LOOCUP_SET\\SPR\\TEST\\cancella.txt"));
      assertTrue(vReply, vReply.startsWith("403 ") && vFile.exists());
    }
    finally
    {
      setVar("PROVIDER_PATHS", WORK.getPath());
      // The loop deletes the file, then each parent up to and including vDir. File.delete leaves a
      // folder that is not empty in place.
      for (File vF = vFile; !vF.equals(vDir.getParentFile()); vF = vF.getParentFile())
        vF.delete();
    }
  }

  @Test
  public void disconnectServiceClosesSessionsButNotTheDefault() throws Exception
  {
    // createSession opens a second session. DisconnectService closes it and echoes its code, but
    // refuses _DEFAULT with 403.
    String vCode = SessionManager.getInstance().createSession("127.0.0.1", "U", "P", "").getCodiceConnessione();
    String vReply = get("/DisconnectService?codcon=" + q(vCode) + "&hash=x");
    assertTrue(vReply, vReply.startsWith("200 ") && vReply.contains(vCode));
    assertFalse(SessionManager.getInstance().isValidSession(vCode));
    assertTrue(get("/DisconnectService?codcon=_DEFAULT&hash=x").startsWith("403 "));
  }

  /** XMLProviderService with TEST_PATH answers the XML of that file of the provider's test folder. */
  @Test
  public void xmlProviderServiceTestPath() throws Exception
  {
    // TEST_PATH is an absolute path inside the test folder, and the answer carries that file's
    // XML.
    String vReply = get("/XMLProviderService?TEST_PATH=" + q(testFile("prova.xml", "<Prova Testo=\"x\"/>").getPath()));
    assertTrue(vReply, vReply.startsWith("200 ") && vReply.contains("<Prova Testo=\"x\"/>"));
  }

  /** XMLProviderService with a TEST_PATH outside the provider's test folder answers 404, not the file. */
  @Test
  public void xmlProviderServiceTestPathOutsideTheTestFolder() throws Exception
  {
    Path vFile = Files.createTempFile("prova", ".xml");
    Files.write(vFile, "<Fuori Testo=\"x\"/>".getBytes("UTF-8"));
    String vReply = get("/XMLProviderService?TEST_PATH=" + q(vFile.toString()));
    // The test checks the status and also that none of the file's text leaked into the error page.
    assertTrue(vReply, vReply.startsWith("404 ") && !vReply.contains("Fuori"));
  }

  /** UploadBSCServlet, configured in BAS/Servlets: saves the card under the e-mail found in the fields. */
  @Test
  public void configuredUploadBSCServletSavesTheCard() throws Exception
  {
    // The servlet was configured in ProviderServer with BSCFOLDER set to WORK/bsc, so saved files
    // land there.
    HttpClient vClient = new HttpClient();
    vClient.start();
    try
    {
      MultiPartContentProvider vParts = new MultiPartContentProvider();
      vParts.addFieldPart("contatto", new StringContentProvider("Mario mario.rossi@example.com"), null);
      vParts.addFilePart("biglietto", "card.jpg", new StringContentProvider("JPEGDATA"), null);
      vParts.close();
      ContentResponse vResp = vClient.POST(URL + "/BSCService").content(vParts).send();
      assertEquals(200, vResp.getStatus());
      assertEquals("OK", vResp.getContentAsString().trim());
    }
    finally
    {
      vClient.stop();
    }
    StringBuilder vSaved = new StringBuilder();
    // Every regular file under bsc is collected as name=content. The card is expected saved as the
    // e-mail plus .jpg, and the field is saved as a file named contatto.
    for (Path vFile : Files.walk(new File(WORK, "bsc").toPath()).filter(Files::isRegularFile).toArray(Path[]::new))
      vSaved.append(vFile.getFileName()).append('=').append(new String(Files.readAllBytes(vFile), "UTF-8")).append('\n');
    assertTrue(vSaved.toString(), vSaved.toString().contains("mario.rossi@example.com.jpg=JPEGDATA")
        && vSaved.toString().contains("contatto= Mario mario.rossi@example.com"));
  }

  /** UploadBSCServlet keeps every file of a card, also two with the same extension. */
  @Test
  public void uploadBSCServletKeepsEachFileOfACard() throws Exception
  {
    // Files left over from earlier runs are removed first, so the check below sees only this
    // upload.
    File vDir = new File(WORK, "bsc/anna.bianchi@example.com");
    for (File vOld : vDir.exists() ? vDir.listFiles() : new File[0])
      vOld.delete();
    HttpClient vClient = new HttpClient();
    vClient.start();
    try
    {
      MultiPartContentProvider vParts = new MultiPartContentProvider();
      vParts.addFieldPart("contatto", new StringContentProvider("Anna anna.bianchi@example.com"), null);
      vParts.addFilePart("fronte", "fronte.jpg", new StringContentProvider("FRONTE"), null);
      vParts.addFilePart("retro", "retro.jpg", new StringContentProvider("RETRO"), null);
      vParts.close();
      assertEquals(200, vClient.POST(URL + "/BSCService").content(vParts).send().getStatus());
    }
    finally
    {
      vClient.stop();
    }
    StringBuilder vSaved = new StringBuilder();
    for (Path vFile : Files.walk(vDir.toPath()).filter(Files::isRegularFile).toArray(Path[]::new))
      vSaved.append(new String(Files.readAllBytes(vFile), "UTF-8")).append('\n');
    // Both contents must be present, so the second .jpg did not overwrite the first.
    assertTrue(vSaved.toString(), vSaved.toString().contains("FRONTE") && vSaved.toString().contains("RETRO"));
  }
}
