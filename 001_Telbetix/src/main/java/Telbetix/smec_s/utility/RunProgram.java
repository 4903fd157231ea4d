package Telbetix.smec_s.utility;

import java.util.ArrayList;
import java.util.List;

/**
 * Launches a program with its arguments. With aWait the call waits and returns the exit code,
 * otherwise it returns 0 once the program is started.
 */
public class RunProgram
{
  public static int run(String aPath, String[] aArgs, boolean aWait) throws Exception
  {
    List<String> vCmd = new ArrayList<String>();
    vCmd.add(aPath);
    if (aArgs != null) for (int vI = 0; vI < aArgs.length; vI++) vCmd.add(aArgs[vI]);
    LogManager.log(LogManager.LOGGER.ALL, "RunProgram: " + vCmd);
    Process vProcess = new ProcessBuilder(vCmd).redirectErrorStream(true).start();
    new RuntimeStreamGobbler(vProcess.getInputStream(), "OUTPUT", null).start();
    if (!aWait) return 0;
    return vProcess.waitFor();
  }
}
