package Telbetix.smeui.uiresource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import Telbetix.smeui.uimainmodule.UIFunInputStructure;
import Telbetix.smeui.uimainmodule.internalappserver.ProviderServer;
import Telbetix.smeui.uiresource.connector.ResourceURI;
import Telbetix.smeui.uiresource.connector.impl.LoocupServiceResourceConnectorImpl;
import Telbetix.smeui.uiresource.utility.UIResourceUtility;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Hashtable;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The resource service JA_00_55 and its connector towards a provider on 127.0.0.1.
 */
public class ResourceServiceTest
{
  @BeforeClass
  public static void startProvider() throws Exception
  {
    ProviderServer.start();
    // the provider's internal services (file service JA_00_05) run for its main window
    ProviderServer.openFrame();
  }

  @AfterClass
  public static void closeFrame() throws Exception
  {
    ProviderServer.closeFrame();
  }

  /**
   * Object 1 carries the resource. Object 2 carries the target, such as the new name in aK2 for
   * REN or the destination URI for PUT.
   */
  private static UIFunInputStructure fun(String aMethod, String aT1, String aP1, String aK1, String aT2, String aP2, String aK2)
  {
    UIFunInputStructure vFun = new UIFunInputStructure();
    vFun.setCompServFunMetodo("INT", "JA_00_55", aMethod);
    vFun.setOggetto(1, aT1, aP1, aK1);
    vFun.setOggetto(2, aT2, aP2, aK2);
    return vFun;
  }

  private static String uri(File aFile)
  {
    // Host and port are the provider's; the path is the file's own path, appended after the last
    // colon.
    return "telbetix:127.0.0.1:" + ProviderServer.PORT + ":" + aFile.getPath();
  }

  /** NEW, LST, REN, CHK and DEL of a remote folder are done by the provider's file service JA_00_05. */
  @Test
  public void folderOperationsThroughTheProvidersFileService() throws Exception
  {
    UIResourceServiceManager vMgr = UIResourceServiceManager.getInstance();
    File vDir = new File(ProviderServer.WORK, "ops/dir");
    File vRenamed = new File(ProviderServer.WORK, "ops/dir2");
    vMgr.manageNew(fun("NEW", "J8", "DIR", uri(vDir), "", "", ""));
    assertTrue(vDir.isDirectory());
    Files.write(new File(vDir, "a.txt").toPath(), "abc".getBytes("UTF-8"));
    String vList = vMgr.manageList(fun("LST", "J8", "DIR", uri(vDir), "", "", ""));
    // The listed file appears with type J9TXT, its URI and its name between bars, and its size, 3
    // bytes for abc.
    assertTrue(vList, vList.contains("J9TXT|" + uri(new File(vDir, "a.txt")) + "|a.txt|") && vList.contains("|3|"));
    // K2 holds only the new name, dir2, and the folder ends up beside the old one as ops/dir2.
    vMgr.manageRename(fun("REN", "J8", "DIR", uri(vDir), "", "", "dir2"));
    assertTrue(new File(vRenamed, "a.txt").exists() && !vDir.exists());
    // The old name no longer exists, so the check answers with Stato ERRORE.
    assertTrue(vMgr.manageCheck(fun("CHK", "J8", "DIR", uri(vDir), "", "", "")).contains("Stato=\"ERRORE\""));
    // a folder with files stays; emptied, it goes
    assertTrue(vMgr.manageDelete(fun("DEL", "J8", "DIR", uri(vRenamed), "", "", "")).contains("Livello=\"90\""));
    // Deleting the file as J9 TXT empties the folder, so the next folder delete answers OK.
    vMgr.manageDelete(fun("DEL", "J9", "TXT", uri(new File(vRenamed, "a.txt")), "", "", ""));
    assertTrue(vMgr.manageDelete(fun("DEL", "J8", "DIR", uri(vRenamed), "", "", "")).contains("Stato=\"OK\""));
    assertTrue(!vRenamed.exists());
  }

  /** SECCHK: a folder outside PROVIDER_PATHS is not listed (the provider answers 403). */
  @Test
  public void listOutsideProviderPathsIsRefused() throws Exception
  {
    // The parent of WORK lies outside the provider's allowed paths. The reply carries the 403
    // error and none of that folder's entries.
    String vList = UIResourceServiceManager.getInstance().manageList(fun("LST", "J8", "DIR", uri(ProviderServer.WORK.getParentFile()), "", "", ""));
    assertTrue(vList, vList.contains("Error 403") && !vList.contains("provider-test"));
  }

  @Test
  public void oavListsTheObjectOrRefusesAnEmptyOne()
  {
    String vUri = "telbetix:127.0.0.1:" + ProviderServer.PORT + ":/a.txt";
    // With a URI, the OAV answer lists attributes. With an empty K1, it answers at level 90 and
    // lists none.
    assertTrue(UIResourceServiceManager.getInstance().manageOAV(fun("OAV", "J9", "FIL", vUri, "", "", "")).contains("Attributo1"));
    String vRefused = UIResourceServiceManager.getInstance().manageOAV(fun("OAV", "J9", "FIL", "", "", "", ""));
    assertTrue(vRefused, vRefused.contains("Livello=\"90\"") && !vRefused.contains("Attributo1"));
  }

  /** PUT uploads a local file to the provider (UploadService); with OVERWRITE(NO) an existing file stays as it is. */
  @Test
  public void putUploadsToTheProviderAndKeepsExistingFiles() throws Exception
  {
    File vLocal = new File(ProviderServer.WORK, "local/a.txt");
    vLocal.getParentFile().mkdirs();
    Files.write(vLocal.toPath(), "primo".getBytes("UTF-8"));
    File vRemote = new File(ProviderServer.WORK, "remote/a.txt");
    vRemote.delete();
    String vUri = "telbetix:127.0.0.1:" + ProviderServer.PORT + ":" + vRemote.getPath();
    // Object 1 is the local path as J1 PATHFILE; object 2 is the destination URI on the provider.
    UIFunInputStructure vFun = fun("PUT", "J1", "PATHFILE", vLocal.getPath(), "J9", "FIL", vUri);
    vFun.setParamValue("OVERWRITE", "YES");
    UIResourceServiceManager.getInstance().managePut(vFun);
    assertEquals("primo", new String(Files.readAllBytes(vRemote.toPath()), "UTF-8"));

    Files.write(vLocal.toPath(), "secondo".getBytes("UTF-8"));
    // With OVERWRITE NO, a second upload leaves the remote content as primo and replies at level
    // 90.
    vFun.setParamValue("OVERWRITE", "NO");
    String vReply = UIResourceServiceManager.getInstance().managePut(vFun);
    assertEquals("primo", new String(Files.readAllBytes(vRemote.toPath()), "UTF-8"));
    assertTrue(vReply, vReply.contains("Livello=\"90\""));
  }

  /** GET of a file missing on the provider offers a balanced PUT function to add it. */
  @Test
  public void getOfAMissingFileOffersToUploadIt()
  {
    String vUri = "telbetix:127.0.0.1:" + ProviderServer.PORT + ":" + new File(ProviderServer.WORK, "remote/none.txt").getPath();
    String vReply = UIResourceServiceManager.getInstance().manageGet(fun("GET", "J9", "FIL", vUri, "", "", ""));
    // The offered Exec must be a PUT on JA_00_55, captured up to the closing quote.
    Matcher vExec = Pattern.compile("Exec=\"(F\\(INT;JA_00_55;PUT\\)[^\"]*)\"").matcher(vReply);
    assertTrue(vReply, vExec.find());
    // Removing every ) and removing every ( give equal lengths only when both counts match, so the
    // parentheses are balanced.
    assertEquals(vExec.group(1), vExec.group(1).replace(")", "").length(), vExec.group(1).replace("(", "").length());
  }

  /** A GET of a file missing on the provider does not stop a later GET from downloading it once it is there. */
  @Test
  public void getDownloadsAFileAddedAfterAGetFoundItMissing() throws Exception
  {
    File vRemote = new File(ProviderServer.WORK, "remote/later.txt");
    vRemote.getParentFile().mkdirs();
    vRemote.delete();
    UIFunInputStructure vFun = fun("GET", "J9", "FIL", uri(vRemote), "", "", "");
    // This first GET finds no file. The second, after the file is written, must not reuse that
    // result.
    UIResourceServiceManager.getInstance().manageGet(vFun);
    Files.write(vRemote.toPath(), "dopo".getBytes("UTF-8"));
    String vReply = UIResourceServiceManager.getInstance().manageGet(vFun);
    // The reply names the downloaded local copy in the Codice of the PATHFILE object, and reading
    // that copy gives the new content.
    Matcher vPath = Pattern.compile("Parametro=\"PATHFILE\"[^>]*Codice=\"([^\"]+)\"").matcher(vReply);
    assertTrue(vReply, vPath.find());
    assertEquals("dopo", new String(Files.readAllBytes(new File(vPath.group(1)).toPath()), "UTF-8"));
  }

  /** Renaming a folder sends the folder as PATHDIR to the provider's XMLService. */
  @Test
  public void renameOfAFolderSendsPathDir() throws Exception
  {
    final StringBuilder vFuns = new StringBuilder();
    Server vServer = new Server();
    ServerConnector vConnector = new ServerConnector(vServer);
    vConnector.setHost("127.0.0.1");
    vServer.addConnector(vConnector);
    ServletContextHandler vContext = new ServletContextHandler();
    vContext.addServlet(new ServletHolder(new HttpServlet()
    {
      protected void doGet(HttpServletRequest aReq, HttpServletResponse aResp) throws IOException
      {
        vFuns.append(aReq.getParameter("fun"));
        aResp.getWriter().print("<UiSmeup/>");
      }
    }), "/XMLService");
    vServer.setHandler(vContext);
    vServer.start();
    try
    {
      ResourceURI vUri = UIResourceUtility.decodeFileUri("telbetix:127.0.0.1:" + vConnector.getLocalPort() + ":/dati/vecchia");
      Properties vParams = new Properties();
      vParams.put(UIResourceServiceManager.PARAM.T1, "J8");
      vParams.put(UIResourceServiceManager.PARAM.P1, "DIR");
      vParams.put(UIResourceServiceManager.PARAM.K2, "nuova");
      // P is an empty table of extra parameters.
      vParams.put(UIResourceServiceManager.PARAM.P, new Hashtable<String, String>());
      // renameResource returns the new name taken from K2.
      assertEquals("nuova", new LoocupServiceResourceConnectorImpl().renameResource(vUri, vParams));
      // The old folder path travels as object 1, J1 PATHDIR.
      assertTrue(vFuns.toString(), vFuns.toString().contains("1(J1;PATHDIR;/dati/vecchia)"));
    }
    finally
    {
      // Stopped in finally, so a failed assertion still frees the port.
      vServer.stop();
    }
  }
}
