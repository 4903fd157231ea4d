package Telbetix.smec_s.utility;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Vector;

/**
 * Adds every jar under a folder (subfolders included) to the class path. With the system class
 * loader of Java 8 the jars go into it; otherwise a loader over them becomes the context loader
 * of the calling thread.
 */
public class JarLoader
{
  public static void addJarDirRecursive(File aDir) throws IOException
  {
    if (aDir == null || !aDir.isDirectory()) return;
    Vector<URL> vUrls = new Vector<URL>();
    collectJars(aDir, vUrls);
    if (vUrls.isEmpty()) return;
    ClassLoader vLoader = ClassLoader.getSystemClassLoader();
    if (vLoader instanceof URLClassLoader)
    {
      try
      {
        Method vAdd = URLClassLoader.class.getDeclaredMethod("addURL", URL.class);
        vAdd.setAccessible(true);
        for (URL vUrl : vUrls) vAdd.invoke(vLoader, vUrl);
        return;
      }
      catch (Exception exc)
      {
        throw new IOException("Error, could not add URL to system classloader: " + exc.getMessage());
      }
    }
    Thread.currentThread().setContextClassLoader(new URLClassLoader(vUrls.toArray(new URL[vUrls.size()]), Thread.currentThread().getContextClassLoader()));
  }

  private static void collectJars(File aDir, Vector<URL> aUrls) throws IOException
  {
    File[] vFiles = aDir.listFiles();
    if (vFiles == null) return;
    for (int vI = 0; vI < vFiles.length; vI++)
    {
      if (vFiles[vI].isDirectory()) collectJars(vFiles[vI], aUrls);
      else if (vFiles[vI].getName().toLowerCase().endsWith(".jar")) aUrls.add(vFiles[vI].toURI().toURL());
    }
  }
}
