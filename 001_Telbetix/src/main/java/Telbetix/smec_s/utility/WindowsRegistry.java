package Telbetix.smec_s.utility;

import java.io.ByteArrayOutputStream;

/**
 * Reads a value from the Windows registry through "reg query". Where there is no registry (or no
 * such value) the result is "".
 */
public class WindowsRegistry
{
  public static String readRegistry(String aLocation, String aKey)
  {
    if (!System.getProperty("os.name", "").toLowerCase().startsWith("windows")) return "";
    try
    {
      Process vProcess = Runtime.getRuntime().exec(new String[] {"reg", "query", aLocation, "/v", aKey});
      ByteArrayOutputStream vOut = new ByteArrayOutputStream();
      RuntimeStreamGobbler vReader = new RuntimeStreamGobbler(vProcess.getInputStream(), "OUTPUT", vOut);
      vReader.start();
      vProcess.waitFor();
      vReader.join();
      // Value line: "    <name>    REG_SZ    <value>"
      String[] vLines = vOut.toString().split("\r?\n");
      for (int vI = 0; vI < vLines.length; vI++)
      {
        String vLine = vLines[vI].trim();
        int vType = vLine.indexOf("REG_");
        if (vLine.startsWith(aKey) && vType > 0)
        {
          String vRest = vLine.substring(vType);
          int vSep = vRest.indexOf("    ");
          return vSep < 0 ? "" : vRest.substring(vSep).trim();
        }
      }
    }
    catch (Exception exc)
    {
      LogManager.error(exc);
    }
    return "";
  }
}
