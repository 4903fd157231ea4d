package Telbetix.smec_s.utility;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Drains a process stream on its own thread, copying it to aOut (when given) so the process
 * never blocks on a full pipe.
 */
public class RuntimeStreamGobbler extends Thread
{
  private InputStream iIn;
  private String iType;
  private OutputStream iOut;

  public RuntimeStreamGobbler(InputStream aIn, String aType, OutputStream aOut)
  {
    iIn = aIn;
    iType = aType;
    iOut = aOut;
  }

  @Override
  public void run()
  {
    byte[] vBuf = new byte[4096];
    try
    {
      int vLen;
      while ((vLen = iIn.read(vBuf)) != -1)
        if (iOut != null) iOut.write(vBuf, 0, vLen);
      if (iOut != null) iOut.flush();
    }
    catch (Exception exc)
    {
      LogManager.error("RuntimeStreamGobbler " + iType + ": " + exc.getMessage());
    }
  }
}
