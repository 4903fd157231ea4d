package Telbetix.smeui.uimainmodule;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Runs StartProbe (MainApplication.main) in its own JVM, working directory = module folder, and
 * keeps its exit code and output.
 */
class ProbeRun
{
  int iExitCode;
  String iOutput;

  ProbeRun(String aStop, File aTmpDir, String... aArgs) throws Exception
  {
    List<String> vCmd = new ArrayList<String>(Arrays.asList(
        System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
        "-cp", System.getProperty("java.class.path"),
        "-Duser.language=en", "-Duser.country=US",
        "-Djava.io.tmpdir=" + aTmpDir.getAbsolutePath(),
        "-Dprobe.stop=" + aStop,
        StartProbe.class.getName()));
    vCmd.addAll(Arrays.asList(aArgs));
    final Process vProc = new ProcessBuilder(vCmd).redirectErrorStream(true).start();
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
    if (!vProc.waitFor(120, TimeUnit.SECONDS)) vProc.destroyForcibly();
    vReader.join(5000);
    iExitCode = vProc.exitValue();
    iOutput = vOut.toString();
  }

  /** Text after "<aTag> " on its first line, or null. */
  String line(String aTag)
  {
    for (String vLine : iOutput.split("\r?\n"))
      if (vLine.startsWith(aTag + " ")) return vLine.substring(aTag.length() + 1);
    return null;
  }
}
