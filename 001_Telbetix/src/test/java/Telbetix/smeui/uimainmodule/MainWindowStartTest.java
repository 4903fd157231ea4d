package Telbetix.smeui.uimainmodule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * One complete start against the Asup stand-in (--asup), in its own JVM: the main window with its
 * parts, the pid file, the init data for external modules, then the controlled exit with
 * disconnect. User and password of the stand-in's users file: -Dasup.user / -Dasup.pwd.
 */
public class MainWindowStartTest
{
  private static TemporaryFolder TMP = new TemporaryFolder();
  private static ProbeRun RUN;

  @BeforeClass
  public static void startAndExit() throws Exception
  {
    TMP.create();
    RUN = new ProbeRun("frame", TMP.getRoot(), "127.0.0.1", System.getProperty("asup.user", "DEMO"),
                       System.getProperty("asup.pwd", "demo"), "01", "--asup", "--nologo", "--noredir");
  }

  @AfterClass
  public static void clean()
  {
    TMP.delete();
  }

  @Test
  public void mainWindowHasTitleMenuButtonsHeaderAndStatusBar()
  {
    String vTitle = RUN.line("PROBE-TITLE");
    assertNotNull(RUN.iOutput, vTitle);
    assertTrue(vTitle, vTitle.startsWith("Looc.Up Main Window") && vTitle.contains("System: 127.0.0.1"));
    assertTrue(RUN.line("PROBE-MENUS"), RUN.line("PROBE-MENUS").startsWith("Loocup;"));
    assertEquals("true", RUN.line("PROBE-BUTTONS"));
    assertEquals("true", RUN.line("PROBE-HEADER"));
    assertEquals("true", RUN.line("PROBE-STATUSBAR"));
  }

  /** The pid file holds this process's pid while it runs and is gone after the exit. */
  @Test
  public void pidFileWrittenAtStartAndDeletedAtExit()
  {
    String[] vPid = RUN.line("PROBE-PIDFILE").split("\\|");
    assertTrue(vPid[1], vPid[1].matches(RUN.line("PROBE-PID") + "(;\\d+)*"));
    assertTrue(vPid[0], vPid[0].startsWith(new File(TMP.getRoot(), "LOOCUP").getAbsolutePath()));
    assertFalse(new File(vPid[0]).exists());
  }

  /** The close button asks first: answered No, the window stays on screen. */
  @Test
  public void closingAnsweredNoKeepsTheWindow()
  {
    assertEquals(RUN.iOutput, "true", RUN.line("PROBE-CLOSE-NO"));
  }

  @Test
  public void exitDisconnectsFromTheHost()
  {
    assertEquals(RUN.iOutput, "false", RUN.line("PROBE-CONNECTED-AT-EXIT"));
    assertEquals(0, RUN.iExitCode);
  }

  /** MainGuiFrame.loadFirstMenuForEnvironment: *SEAMODE carries the computed search mode. */
  @Test
  public void searchModeVariableIsSet()
  {
    assertTrue(RUN.line("PROBE-SEAMODE"), RUN.line("PROBE-SEAMODE").matches("BASE|5250|ADVANCED|SCH"));
  }

  /** UIExternalInvoker init data: only the open secondary sessions are listed. */
  @Test
  public void initDataListsNoUnusedSecondarySessions()
  {
    String vSessions = RUN.line("PROBE-INITDATA");
    assertFalse(vSessions, vSessions.contains("<Secondary"));
  }
}
