package Telbetix.smec_s.utility.thread;

import java.util.Map;

/**
 * Tells whether the AWT event thread is stuck: blocked on a monitor, or waiting anywhere but in
 * its own event queue (where an idle or modal-pumping event thread waits). Then an invokeLater
 * task would never run.
 */
public class ThreadUtility
{
  public static boolean isThreadAWTLocked()
  {
    for (Map.Entry<Thread, StackTraceElement[]> vEntry : Thread.getAllStackTraces().entrySet())
    {
      Thread vThread = vEntry.getKey();
      if (!vThread.getName().startsWith("AWT-EventQueue-0")) continue;
      Thread.State vState = vThread.getState();
      if (vState == Thread.State.BLOCKED) return true;
      if (vState == Thread.State.WAITING || vState == Thread.State.TIMED_WAITING)
      {
        StackTraceElement[] vStack = vEntry.getValue();
        for (int vI = 0; vI < vStack.length; vI++)
          if ("java.awt.EventQueue".equals(vStack[vI].getClassName()) && "getNextEvent".equals(vStack[vI].getMethodName())) return false;
        return true;
      }
      return false;
    }
    return false;
  }
}
