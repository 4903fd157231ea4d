/*
 * Tests that ZombieSessionsManager removes pid files of processes that no longer run and keeps
 * those of live ones. java.io.tmpdir is pointed at a fresh temporary folder for each test.
 */
package Telbetix.smeui.uimainmodule;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.lang.management.ManagementFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Zombie-session check of ZombieSessionsManager (pid files in tmpdir/LOOCUP/PIDS).
 */
public class ZombieSessionsManagerTest
{
  @Rule
  public TemporaryFolder iTmp = new TemporaryFolder();
  private String iOldTmpDir;
  private File iPids;

  @Before
  public void setTmpDir()
  {
    // java.io.tmpdir is JVM-wide, so it is saved here and restored after each test.
    iOldTmpDir = System.getProperty("java.io.tmpdir");
    // No trailing separator, as on Linux.
    System.setProperty("java.io.tmpdir", iTmp.getRoot().getAbsolutePath());
    iPids = new File(iTmp.getRoot(), "LOOCUP" + File.separator + "PIDS");
  }

  @After
  public void restoreTmpDir()
  {
    System.setProperty("java.io.tmpdir", iOldTmpDir);
  }

  @Test
  public void deadSessionFileIsRemovedLiveOneKept() throws Exception
  {
    // The manager is built before any file is written; write creates no folders, so the PIDS
    // folder must exist by then.
    ZombieSessionsManager vManager = new ZombieSessionsManager();
    File vDead = write("DEAD.pid", "2147483000");
    // The part of the runtime name before @ is this JVM's pid, so this file points at a running
    // process.
    File vLive = write("LIVE.pid", ManagementFactory.getRuntimeMXBean().getName().split("@")[0]);
    vManager.controlZombieSessions();
    assertFalse(vDead.exists());
    assertTrue(vLive.exists());
  }

  private File write(String aName, String aContent) throws Exception
  {
    File vFile = new File(iPids, aName);
    FileWriter vOut = new FileWriter(vFile);
    vOut.write(aContent);
    vOut.close();
    return vFile;
  }
}
