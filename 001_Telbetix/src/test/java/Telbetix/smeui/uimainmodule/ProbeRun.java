package Telbetix.smeui.uimainmodule;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Runs a probe program (a main class of the tests) in its own JVM, working directory = module folder,
 * and keeps its exit code and output (errors included).
 */
public class ProbeRun
{
  public int iExitCode;
  public String iOutput;

  /** StartProbe (MainApplication.main) with -Dprobe.stop=aStop, at most 120 seconds. */
  ProbeRun(String aStop, File aTmpDir, String... aArgs) throws Exception
  {
    this(120, options(aTmpDir, "-Dprobe.stop=" + aStop), StartProbe.class, aArgs);
  }

  /** Runs aMain with aJvmOptions and aArgs; destroyed if still running after aTimeoutSec seconds. */
  public ProbeRun(long aTimeoutSec, List<String> aJvmOptions, Class<?> aMain, String... aArgs) throws Exception
  {
    this(aTimeoutSec, null, aJvmOptions, aMain, aArgs);
  }

  /** The same in the working folder aDir (null: this one). */
  public ProbeRun(long aTimeoutSec, File aDir, List<String> aJvmOptions, Class<?> aMain, String... aArgs) throws Exception
  {
    final Process vProc = command(aJvmOptions, aMain, aArgs).directory(aDir).start();
    final ByteArrayOutputStream vOut = new ByteArrayOutputStream();
    Thread vReader = new Thread()
    {
      public void run()
      {
        try
        {
          InputStream vIn = vProc.getInputStream();
          byte[] vBuf = new byte[4096];
          for (int vLen; (vLen = vIn.read(vBuf)) != -1;) vOut.write(vBuf, 0, vLen);
        }
        catch (Exception exc) { }
      }
    };
    vReader.start();
    if (!vProc.waitFor(aTimeoutSec, TimeUnit.SECONDS)) vProc.destroyForcibly();
    vReader.join(5000);
    iExitCode = vProc.exitValue();
    iOutput = vOut.toString();
  }

  /** The java of java.home with the test class path, aJvmOptions, aMain and aArgs; errors go to the output. */
  public static ProcessBuilder command(List<String> aJvmOptions, Class<?> aMain, String... aArgs)
  {
    List<String> vCmd = new ArrayList<String>(Arrays.asList(
        System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
        "-cp", System.getProperty("java.class.path")));
    vCmd.addAll(aJvmOptions);
    vCmd.add(aMain.getName());
    vCmd.addAll(Arrays.asList(aArgs));
    return new ProcessBuilder(vCmd).redirectErrorStream(true);
  }

  /** -Duser.language=en -Duser.country=US -Djava.io.tmpdir=aTmpDir, then aMore. */
  public static List<String> options(File aTmpDir, String... aMore)
  {
    List<String> vOpts = new ArrayList<String>(Arrays.asList(
        "-Duser.language=en", "-Duser.country=US", "-Djava.io.tmpdir=" + aTmpDir.getAbsolutePath()));
    vOpts.addAll(Arrays.asList(aMore));
    return vOpts;
  }

  /** Text after "<aTag> " on its first line, or null. */
  public String line(String aTag)
  {
    return line(iOutput, aTag);
  }

  /** Text after "<aTag> " on its first line in aOutput, or null. */
  public static String line(String aOutput, String aTag)
  {
    for (String vLine : aOutput.split("\r?\n"))
      if (vLine.startsWith(aTag + " ")) return vLine.substring(aTag.length() + 1);
    return null;
  }

  /** line(aOutput, aTag), or "MISSING" and the last 3000 characters of aOutput (as failure message). */
  public static String lineOrTail(String aOutput, String aTag)
  {
    String vLine = line(aOutput, aTag);
    return vLine != null ? vLine : "MISSING\n" + aOutput.substring(Math.max(0, aOutput.length() - 3000));
  }
}
