package Telbetix.smec_s.utility;

import java.io.File;

/**
 * Path of the jar (or class folder) the given object's class was loaded from.
 */
public class JarInfo
{
  public static String getJarPath(Object aObject)
  {
    try
    {
      return new File(aObject.getClass().getProtectionDomain().getCodeSource().getLocation().toURI()).getAbsolutePath();
    }
    catch (Exception exc)
    {
      LogManager.error(exc);
      return "";
    }
  }
}
