package Telbetix.smec_s.utility;

import java.io.File;
import java.net.InetAddress;
import java.net.URI;

/**
 * Turns a path (plain, "file:" URL or UNC "\\host\share\...") into a File. For a UNC path the host
 * is first tested for reachability (SMB test), unless the test is disabled.
 */
public class FileChecker
{
  private static boolean DISABLE_SMB_TEST = false;
  private static final int SMB_TIMEOUT = 2000;

  private String iPath;

  public FileChecker(String aPath)
  {
    iPath = aPath;
  }

  public static void setDISABLE_SMB_TEST(boolean aDisable)
  {
    DISABLE_SMB_TEST = aDisable;
  }

  public File getFile()
  {
    if (iPath == null) return null;
    String vPath = iPath;
    if (vPath.startsWith("file:"))
    {
      try
      {
        return new File(new URI(vPath.replace(" ", "%20")));
      }
      catch (Exception exc)
      {
        vPath = vPath.substring("file:".length());
      }
    }
    if (vPath.startsWith("\\\\") && !DISABLE_SMB_TEST)
    {
      String vHost = vPath.substring(2);
      int vIdx = vHost.indexOf('\\');
      if (vIdx > -1) vHost = vHost.substring(0, vIdx);
      try
      {
        if (!InetAddress.getByName(vHost).isReachable(SMB_TIMEOUT))
          LogManager.warn(LogManager.LOGGER.ALL, "FileChecker: host " + vHost + " non raggiungibile per " + vPath);
      }
      catch (Exception exc)
      {
        LogManager.warn(LogManager.LOGGER.ALL, "FileChecker: host " + vHost + " non raggiungibile per " + vPath);
      }
    }
    return new File(vPath);
  }
}
