/*
 * Runs the application's start in a child JVM and reports what it produced on stdout, one tagged
 * line at a time, for a parent test to read. A daemon thread polls all windows and passes each
 * showing dialog to answer, which replies on the event thread; out serialises and flushes every
 * line. In "session" mode a second thread halts the JVM with code 0 as soon as a session exists.
 * In "frame" mode probeFrame inspects the main window, captures the data sent to the tray port,
 * closes the window and exits through the frame. If neither path ends the JVM, it halts with code
 * 3 after a minute.
 */
package Telbetix.smeui.uimainmodule;

import Telbetix.smec_s.net.AbstractNetServer;
import Telbetix.smeui.uimainmodule.session.LoocupSession;
import Telbetix.smeui.uimainmodule.session.SessionManager;
import Telbetix.smeui.uimainmodule.variables.UIVariableManager;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;

import javax.swing.JLabel;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Test helper run in its own JVM by the start tests: runs MainApplication.main with the given
 * arguments, answers every dialog with its first option (printing "PROBE-DIALOG title|text") and
 * prints what the start produced. System property probe.stop: "session" prints the session the
 * arguments created and halts; "frame" waits for the main window, prints its parts, closes it
 * answering No and leaves through MainGuiFrame.exit (controlled exit with disconnect).
 */
public class StartProbe
{
  public static void main(String[] args) throws Exception
  {
    final String vStop = System.getProperty("probe.stop", "session");
    // Polls forever at 200 ms; as a daemon it never keeps the JVM alive, and dialogs it has
    // already passed on are skipped inside answer.
    Thread vDialogs = new Thread()
    {
      public void run()
      {
        while (true)
        {
          for (Window vWin : Window.getWindows())
            if (vWin instanceof Dialog && vWin.isShowing()) answer((Dialog) vWin);
          sleepMs(200);
        }
      }
    };
    vDialogs.setDaemon(true);
    vDialogs.start();
    if ("session".equals(vStop))
    {
      Thread vSession = new Thread()
      {
        public void run()
        {
          while (true)
          {
            // The session list is read off the event thread. The first session found is printed,
            // then halt ends the JVM at once, skipping shutdown hooks and the application's own
            // exit, so no connection work follows.
            for (LoocupSession vLs : SessionManager.getInstance().getSessionList())
            {
              out("PROBE-SESSION " + vLs.getServer() + "|" + vLs.getUser() + "|" + vLs.getPassword() + "|" + vLs.getEnvironmentCode());
              out("PROBE-DEBUG " + MainApplication.DEBUG);
              Runtime.getRuntime().halt(0);
            }
            sleepMs(50);
          }
        }
      };
      vSession.setDaemon(true);
      vSession.start();
    }
    // In "session" mode the halting thread may end the JVM while this call is still running.
    MainApplication.main(args);
    if ("frame".equals(vStop)) probeFrame();
    // Reached only if neither stop ended the JVM; exit code 3 tells the parent that a minute
    // passed without a result.
    sleepMs(60000);
    Runtime.getRuntime().halt(3);
  }

  private static void probeFrame() throws Exception
  {
    final MainGuiFrame vFrame = MainGuiFrame.getFramePrincipale();
    // Waits at most 300 × 100 ms = 30 s for a visible frame with its button panel; on timeout it
    // goes on and prints whatever it finds.
    for (int vI = 0; vI < 300 && !(vFrame.isVisible() && vFrame.getButtonPanel() != null); vI++) sleepMs(100);
    // Swing state is read on the event thread, and invokeAndWait makes these lines print before
    // the ones below.
    SwingUtilities.invokeAndWait(new Runnable()
    {
      public void run()
      {
        out("PROBE-TITLE " + vFrame.getTitle());
        JMenuBar vBar = vFrame.getJMenuBar();
        StringBuilder vMenus = new StringBuilder();
        for (int vI = 0; vBar != null && vI < vBar.getMenuCount(); vI++) vMenus.append(vBar.getMenu(vI).getText()).append(";");
        out("PROBE-MENUS " + vMenus);
        out("PROBE-BUTTONS " + (vFrame.getButtonPanel() != null && vFrame.getButtonPanel().isShowing()
            && vFrame.getButtonPanel().getFixedButton(AbstractModulePanel.F20_KEY) != null));
        out("PROBE-HEADER " + (vFrame.getHeaderPanel() != null && vFrame.getHeaderPanel().isShowing()));
        out("PROBE-STATUSBAR " + vFrame.iStatusBarPanel.isShowing());
      }
    });
    out("PROBE-SEAMODE " + UIVariableManager.getVarValue("*SEAMODE"));
    File vPid = new File(System.getProperty("java.io.tmpdir"), "LOOCUP" + File.separator + "PIDS" + File.separator + MainGuiFrame.getSessionID() + ".pid");
    // The runtime name has the form pid@host, so the part before @ is this JVM's pid; the test
    // compares it with the pid file content printed next.
    out("PROBE-PID " + java.lang.management.ManagementFactory.getRuntimeMXBean().getName().split("@")[0]);
    out("PROBE-PIDFILE " + vPid.getAbsolutePath() + "|" + (vPid.exists() ? new String(java.nio.file.Files.readAllBytes(vPid.toPath())) : "MISSING"));

    // Init data of an external module, read on a port standing for the Smetray one.
    ServerSocket vServer = new ServerSocket(0);
    // Port 0 gave a free port. The static SMETRAY_PORT is pointed at it so that the frame's send
    // reaches this socket, and it is restored once the data is read.
    int vOldPort = MainGuiFrame.SMETRAY_PORT;
    MainGuiFrame.SMETRAY_PORT = vServer.getLocalPort();
    new UIExternalInvoker(vServer.getLocalPort()).initNotificationManager(vFrame);
    // accept blocks until initNotificationManager connects; the reading loop ends only when the
    // sender closes its side.
    Socket vSock = vServer.accept();
    BufferedReader vIn = new BufferedReader(new InputStreamReader(vSock.getInputStream()));
    StringBuilder vInit = new StringBuilder();
    for (String vLine; (vLine = vIn.readLine()) != null;) vInit.append(vLine);
    vSock.close();
    vServer.close();
    MainGuiFrame.SMETRAY_PORT = vOldPort;
    // The printed text runs from the opening <AS400Sessions> tag up to, but not including, the
    // closing one; if either tag is absent, indexOf gives -1 and substring throws.
    out("PROBE-INITDATA " + vInit.substring(vInit.indexOf("<AS400Sessions>"), vInit.indexOf("</AS400Sessions>")));

    // the window's close button, the confirmation answered No
    ANSWER_LAST = true;
    // The closing event is dispatched on the event thread, and the modal confirmation it opens is
    // answered from within its own loop. So invokeAndWait returns only after the last option has
    // been chosen.
    SwingUtilities.invokeAndWait(new Runnable()
    {
      public void run()
      {
        vFrame.dispatchEvent(new WindowEvent(vFrame, WindowEvent.WINDOW_CLOSING));
      }
    });
    ANSWER_LAST = false;
    // True here means the No answer kept the window open.
    out("PROBE-CLOSE-NO " + vFrame.isVisible());

    // The connection code is read before exit. The hook runs at JVM shutdown, after exit(false)
    // has done its disconnect, and prints whether the server still counts that connection as
    // connected; a halt would skip it.
    final String vCode = MainGuiFrame.getCodiceConnessione();
    Runtime.getRuntime().addShutdownHook(new Thread()
    {
      public void run()
      {
        out("PROBE-CONNECTED-AT-EXIT " + AbstractNetServer.getInstance().isConnected(vCode));
      }
    });
    vFrame.exit(false);
  }

  /** Answer with the last option instead of the first */
  private static volatile boolean ANSWER_LAST = false;

  /**
   * Weak keys let disposed dialogs be collected; the map only marks which dialogs have already
   * been passed on.
   */
  private static final java.util.Map<Dialog, Boolean> ANSWERED = new java.util.WeakHashMap<Dialog, Boolean>();

  /** Answers on the event thread, inside the dialog's own modal loop. */
  private static void answer(final Dialog aDialog)
  {
    synchronized (ANSWERED)
    {
      // put returns the earlier value, so a dialog still showing on the next 200 ms poll is not
      // answered twice.
      if (ANSWERED.put(aDialog, Boolean.TRUE) != null) return;
    }
    SwingUtilities.invokeLater(new Runnable()
    {
      public void run()
      {
        out("PROBE-DIALOG " + aDialog.getTitle() + "|" + text(aDialog));
        JOptionPane vPane = find(aDialog, JOptionPane.class);
        if (vPane != null)
        {
          Object[] vOptions = vPane.getOptions();
          // With custom options, the first one is chosen, or the last when ANSWER_LAST is set; a
          // pane with no options gets YES_OPTION as its value. dispose then ends the modal loop
          // that waits on it.
          vPane.setValue(vOptions != null && vOptions.length > 0 ? vOptions[ANSWER_LAST ? vOptions.length - 1 : 0] : Integer.valueOf(JOptionPane.YES_OPTION));
        }
        aDialog.dispose();
      }
    });
  }

  /**
   * Collects, depth-first, each option pane's message and each label's text, each followed by a
   * space, from the component and all its descendants.
   */
  private static String text(Component aComp)
  {
    StringBuilder vText = new StringBuilder();
    if (aComp instanceof JOptionPane) vText.append(((JOptionPane) aComp).getMessage()).append(' ');
    if (aComp instanceof JLabel) vText.append(((JLabel) aComp).getText()).append(' ');
    if (aComp instanceof Container)
      for (Component vChild : ((Container) aComp).getComponents()) vText.append(text(vChild));
    return vText.toString();
  }

  /**
   * Searches depth-first in pre-order: the component itself, then each child subtree in turn;
   * returns the first instance found, or null.
   */
  private static <T> T find(Component aComp, Class<T> aClass)
  {
    if (aClass.isInstance(aComp)) return aClass.cast(aComp);
    if (aComp instanceof Container)
      for (Component vChild : ((Container) aComp).getComponents())
      {
        T vFound = find(vChild, aClass);
        if (vFound != null) return vFound;
      }
    return null;
  }

  /**
   * Synchronized and flushed so that lines from the dialog, session and shutdown-hook threads
   * never interleave and reach the parent's pipe at once.
   */
  static synchronized void out(String aLine)
  {
    System.out.println(aLine);
    System.out.flush();
  }

  /**
   * An interrupt only shortens the wait and is otherwise ignored.
   */
  private static void sleepMs(long aMs)
  {
    try
    {
      Thread.sleep(aMs);
    }
    catch (InterruptedException exc) { }
  }
}
