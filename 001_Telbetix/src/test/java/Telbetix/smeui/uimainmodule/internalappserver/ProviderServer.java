package Telbetix.smeui.uimainmodule.internalappserver;

import Telbetix.smec_s.net.AbstractNetServer;
import Telbetix.smeui.uimainmodule.MainGuiFrame;
import Telbetix.smeui.uimainmodule.events.GenericGuiEvent;
import Telbetix.smeui.uimainmodule.internalappserver.servlet.UploadBSCServlet;
import Telbetix.smeui.uimainmodule.session.LoocupSession;
import Telbetix.smeui.uimainmodule.session.SessionManager;
import Telbetix.smeui.uimainmodule.variables.UIVariable;
import Telbetix.smeui.uiresource.UIResourceServiceManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.util.Hashtable;

import org.dom4j.DocumentHelper;

/**
 * Test helper: the provider app server (InternalAppServerManager, HTTP on 127.0.0.1) started once
 * per JVM with the _DEFAULT session signed on to the Asup stand-in, the servlet UploadBSCServlet configured as in BAS/Servlets and
 * the provider's resource folder (PROVIDER_PATHS) under target.
 */
public class ProviderServer
{
  public static final File WORK = new File("target/provider-test").getAbsoluteFile();
  public static String URL;
  public static int PORT;

  public static synchronized String start() throws Exception
  {
    if (URL != null) return URL;
    WORK.mkdirs();
    // the host is the Asup stand-in, as with --asup
    System.setProperty(AbstractNetServer.SERVER_PROPERTY, AbstractNetServer.ASUP);
    MainGuiFrame.PROVIDER_PROTOCOL = "HTTP";
    SessionManager.getInstance().openTransaction("_DEFAULT");
    // the provider's own session, signed on to the stand-in (user of its users file)
    LoocupSession vDefault = SessionManager.getInstance().getSession("_DEFAULT");
    vDefault.setServer("127.0.0.1");
    vDefault.setUser("SMEUP");
    vDefault.setPassword("SMEUP");
    vDefault.setEnvironmentCode("01");
    if (!vDefault.isConnected())
    {
      vDefault.connect(false);
      vDefault.initEnvironment();
    }
    setVar("PROVIDER_PATHS", WORK.getPath());
    if (PORT == 0)
    {
      // a free port, unless the test set one
      ServerSocket vFree = new ServerSocket(0);
      PORT = vFree.getLocalPort();
      vFree.close();
    }
    InternalAppServerManager vMgr = InternalAppServerManager.getInstance();
    vMgr.setHttpPort(PORT);
    vMgr.setHttpProtocol("HTTP");
    vMgr.addServlets(DocumentHelper.parseText("<Servlets><Servlet CodSlt=\"BSC\" PathSlt=\"/BSCService\" ClasseSlt=\""
        + UploadBSCServlet.class.getName() + "\"><Param Cod=\"BSCFOLDER\" Val=\"" + WORK + "/bsc\"/></Servlet></Servlets>").getRootElement());
    URL = "http://127.0.0.1:" + PORT;
    for (int vI = 0; vI < 100 && !get("/index.html").startsWith("200 "); vI++) Thread.sleep(100);
    // the client side talks to this provider with the _DEFAULT session and hash key K
    UIResourceServiceManager.getInstance().setProviderAuth(new ProviderConnInfo(
        "<Base><Oggetto Codice=\"_DEFAULT\" J8_HASH_KEY=\"K\" ProviderTime=\"" + System.currentTimeMillis() + "\"/></Base>"));
    return URL;
  }

  /** The provider's main window: a frame whose events end before guiActionRequested returns. */
  public static class QuickFrame extends MainGuiFrame
  {
    /** The last event it was given */
    public static GenericGuiEvent LAST;

    @Override
    public void guiActionRequested(GenericGuiEvent aEvt)
    {
      LAST = aEvt;
      aEvt.setOriginatedResult("<Eseguito/>");
      MainGuiFrame.notifyFinishedGuiEvent(aEvt);
    }
  }

  private static Object OLD_FRAMES;

  /** Opens the QuickFrame as main window (built without its constructor, which needs a whole start). */
  public static void openFrame() throws Exception
  {
    openFrame(QuickFrame.class);
  }

  /** Opens a frame of aClass as main window, built the same way. */
  public static void openFrame(Class<? extends MainGuiFrame> aClass) throws Exception
  {
    Field vUnsafeField = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
    vUnsafeField.setAccessible(true);
    Object vUnsafe = vUnsafeField.get(null);
    Hashtable<String, Object> vFrames = new Hashtable<String, Object>();
    vFrames.put("0", vUnsafe.getClass().getMethod("allocateInstance", Class.class).invoke(vUnsafe, aClass));
    OLD_FRAMES = framesField().get(null);
    framesField().set(null, vFrames);
  }

  public static void closeFrame() throws Exception
  {
    framesField().set(null, OLD_FRAMES);
  }

  private static Field framesField() throws Exception
  {
    Field vField = MainGuiFrame.class.getDeclaredField("OPENED_FRAMES");
    vField.setAccessible(true);
    return vField;
  }

  /** Sets (null: removes) a variable of the provider's _DEFAULT session. */
  public static void setVar(String aCode, String aValue)
  {
    if (aValue == null)
      SessionManager.getInstance().getSession("_DEFAULT").getVarList().remove(aCode);
    else
      SessionManager.getInstance().getSession("_DEFAULT").getVarList().put(aCode, new UIVariable(aCode, "", aValue, UIVariable.ORIG_LOC));
  }

  /** GET of aPathQuery: "status body" (an error's body is its error page; a redirect adds its Location). */
  public static String get(String aPathQuery, boolean aFollow) throws IOException
  {
    HttpURLConnection vConn = (HttpURLConnection) new URL(URL + aPathQuery).openConnection();
    vConn.setInstanceFollowRedirects(aFollow);
    vConn.setReadTimeout(20000);
    int vStatus;
    try
    {
      vStatus = vConn.getResponseCode();
    }
    catch (IOException e)
    {
      return "-1 " + e;
    }
    InputStream vIn = vStatus < 400 ? vConn.getInputStream() : vConn.getErrorStream();
    ByteArrayOutputStream vOut = new ByteArrayOutputStream();
    byte[] vBuf = new byte[4096];
    for (int vLen; vIn != null && (vLen = vIn.read(vBuf)) != -1;) vOut.write(vBuf, 0, vLen);
    String vLocation = vConn.getHeaderField("Location");
    return vStatus + " " + vOut.toString("UTF-8") + (vLocation != null ? vLocation : "");
  }

  public static String get(String aPathQuery) throws IOException
  {
    return get(aPathQuery, true);
  }
}
