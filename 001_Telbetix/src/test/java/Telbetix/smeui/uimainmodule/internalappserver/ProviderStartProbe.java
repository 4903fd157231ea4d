package Telbetix.smeui.uimainmodule.internalappserver;

import Telbetix.smec_s.utility.HTTPSRequester;
import Telbetix.smeui.uimainmodule.MainApplication;
import Telbetix.smeui.uiresource.utility.UIResourceUtility;

/**
 * Test helper run in its own JVM by ProviderStartTest: starts the program with the given
 * arguments (--http:port among them), then asks its provider for a few services and prints
 * "PROBE-<service> <status> <body>". With -Dprobe.https (--https:port) it asks AuthenticateService
 * through HTTPSRequester, as the client does, and prints "PROBE-HTTPS <answer>".
 */
public class ProviderStartProbe
{
  public static void main(String[] args) throws Exception
  {
    ProviderServer.URL = "http://127.0.0.1:" + System.getProperty("probe.port");
    MainApplication.main(args);
    if (Boolean.getBoolean("probe.https"))
    {
      String vAnswer = "";
      for (int vI = 0; vI < 300 && vAnswer.isEmpty(); vI++, Thread.sleep(100))
        try
        {
          vAnswer = HTTPSRequester.get("https://127.0.0.1:" + System.getProperty("probe.port") + "/AuthenticateService", "check=_DEFAULT");
        }
        catch (Exception e)
        {
          vAnswer = "";
        }
      System.out.println("PROBE-HTTPS " + vAnswer.trim());
      System.out.flush();
      Runtime.getRuntime().halt(0);
    }
    String vCheck = "";
    for (int vI = 0; vI < 300 && !vCheck.startsWith("200 "); vI++, Thread.sleep(100))
      vCheck = ProviderServer.get("/AuthenticateService?check=_DEFAULT");
    System.out.println("PROBE-CHECK " + vCheck.trim());
    String vFun = UIResourceUtility.encodeURL("F(TRE;LOA10_SE;ELE) 1(CN;COL;X)");
    System.out.println("PROBE-XML " + ProviderServer.get("/XMLService?codcon=_DEFAULT&hash=x&fun=" + vFun).replaceAll("\\s+", " "));
    String vInternal = UIResourceUtility.encodeURL("F(INT;JA_00_55;OAV) 1(J9;FIL;telbetix:127.0.0.1:1:/x)");
    System.out.println("PROBE-COMMAND " + ProviderServer.get("/CommandService?codcon=_DEFAULT&hash=x&fun=" + vInternal).replaceAll("\\s+", " "));
    System.out.println("PROBE-BSC " + ProviderServer.get("/BSCService").substring(0, 3));
    System.out.flush();
    Runtime.getRuntime().halt(0);
  }
}
