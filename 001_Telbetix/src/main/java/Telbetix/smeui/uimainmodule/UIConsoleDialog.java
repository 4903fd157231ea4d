/*
 * Captures console output by putting TeeStream behind System.out and System.err; every write
 * reaches the original stream, iBuffer and the text area. Output is captured only after build has
 * run, and dumpConsole can save iBuffer at any time.
 */
package Telbetix.smeui.uimainmodule;

import Telbetix.smec_s.utility.LogManager;

import java.awt.BorderLayout;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;

import javax.swing.JDialog;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * Plain stand-in: replaces the Java console dialog. build() copies System.out and System.err into
 * a text area of a (hidden) dialog while still writing to the original streams; dumpConsole()
 * saves the collected text to "<log folder>/<session>_JAVA_CONSOLE.log".
 */
public class UIConsoleDialog extends JDialog
{
  private static final long serialVersionUID = 1L;

  private JTextArea iText = new JTextArea();
  private StringBuffer iBuffer = new StringBuffer();

  public UIConsoleDialog()
  {
    // Has no owner frame and is not modal; it stays hidden until shown.
    super((java.awt.Frame) null, "Java console", false);
    iText.setEditable(false);
    getContentPane().add(new JScrollPane(iText), BorderLayout.CENTER);
    setSize(700, 400);
  }

  public void build()
  {
    // Autoflush is on so each println passes through the tee at once; the current streams are
    // captured as the originals before replacement.
    System.setOut(new PrintStream(new TeeStream(System.out), true));
    System.setErr(new PrintStream(new TeeStream(System.err), true));
  }

  public void dumpConsole()
  {
    File vFile = new File(LogManager.getLogBasePath(), MainGuiFrame.getSessionID() + "_JAVA_CONSOLE.log");
    try
    {
      // Opened in append mode, so every dump adds the whole buffer after any earlier content of
      // the file.
      FileOutputStream vOut = new FileOutputStream(vFile, true);
      try
      {
        vOut.write(iBuffer.toString().getBytes());
      }
      finally
      {
        vOut.close();
      }
    }
    catch (Exception exc)
    {
      LogManager.error(exc);
    }
  }

  private class TeeStream extends OutputStream
  {
    private PrintStream iOriginal;

    TeeStream(PrintStream aOriginal)
    {
      iOriginal = aOriginal;
    }

    /**
     * Single bytes go through the array write, so both paths copy the same way.
     */
    public void write(int aByte)
    {
      write(new byte[] {(byte) aByte}, 0, 1);
    }

    public void write(byte[] aBuf, int aOff, int aLen)
    {
      iOriginal.write(aBuf, aOff, aLen);
      final String vText = new String(aBuf, aOff, aLen);
      iBuffer.append(vText);
      // Writes can come from any thread, so the text area is only updated later on the Swing event
      // thread; iBuffer is a StringBuffer, whose methods are synchronized.
      SwingUtilities.invokeLater(new Runnable()
      {
        public void run()
        {
          iText.append(vText);
        }
      });
    }
  }
}
