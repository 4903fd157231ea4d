/*
 * Replaces System.out and System.err with print streams that buffer bytes until a newline and then
 * log the line to the log4j root logger at INFO or ERROR. Constructing the class installs the
 * redirection.
 */
package Telbetix.smec_s.utility;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Sends System.out (INFO) and System.err (ERROR) to the log4j root logger, one log line per text
 * line.
 */
public class SystemOutRedirectToLog4j
{
  public SystemOutRedirectToLog4j()
  {
    System.setOut(new PrintStream(new LineStream(Level.INFO), true));
    System.setErr(new PrintStream(new LineStream(Level.ERROR), true));
  }

  private static class LineStream extends ByteArrayOutputStream
  {
    private Level iLevel;

    LineStream(Level aLevel)
    {
      iLevel = aLevel;
    }

    @Override
    public synchronized void write(int aByte)
    {
      // A newline logs the buffered line. Carriage returns are dropped, so CRLF output gives one
      // log line. Text without a final newline stays buffered.
      if (aByte == '\n') flushLine();
      else if (aByte != '\r') super.write(aByte);
    }

    @Override
    public synchronized void write(byte[] aBuf, int aOff, int aLen)
    {
      // Sends every byte through the single-byte write, so newline handling lives in one place.
      for (int vI = aOff; vI < aOff + aLen; vI++) write(aBuf[vI]);
    }

    private void flushLine()
    {
      // toString decodes the buffered bytes with the platform default charset.
      Logger.getRootLogger().log(iLevel, toString());
      reset();
    }
  }
}
