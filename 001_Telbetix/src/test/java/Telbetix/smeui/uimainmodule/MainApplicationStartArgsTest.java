/*
 * Each test starts a probe JVM in a new temporary folder with the given arguments and reads the
 * lines it prints by key. PROBE-SESSION lists system, user, password and environment separated by
 * "|". The full output serves as the assertion message, and the exit code tells the two error
 * exits apart.
 */
package Telbetix.smeui.uimainmodule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Argument parsing of MainApplication.main, each start in its own JVM (StartProbe): the values
 * the start hands to the session, and the two error exits.
 */
public class MainApplicationStartArgsTest
{
  @Rule
  public TemporaryFolder iTmp = new TemporaryFolder();

  private ProbeRun start(String... aArgs) throws Exception
  {
    return new ProbeRun("session", iTmp.newFolder(), aArgs);
  }

  @Test
  public void positionalArgumentsReachTheSession() throws Exception
  {
    ProbeRun vRun = start("127.0.0.1", "usr1", "pw1", "env1", "--nologo", "--noredir");
    // User and environment come out upper-cased; the password keeps its case.
    assertEquals(vRun.iOutput, "127.0.0.1|USR1|pw1|ENV1", vRun.line("PROBE-SESSION"));
  }

  @Test
  public void namedArgumentsAreRebuiltInPositionalOrder() throws Exception
  {
    ProbeRun vRun = start("--env:env2", "--nologo", "--pwd:pw2", "--usr:usr2", "--as4:127.0.0.1", "--noredir");
    assertEquals(vRun.iOutput, "127.0.0.1|USR2|pw2|ENV2", vRun.line("PROBE-SESSION"));
  }

  @Test
  public void namedArgumentsLeaveMissingSlotsAsNone() throws Exception
  {
    ProbeRun vRun = start("--as4:127.0.0.1", "--usr:usr3", "--nologo", "--noredir");
    // Slots no named argument fills become *NONE.
    assertEquals(vRun.iOutput, "127.0.0.1|USR3|*NONE|*NONE", vRun.line("PROBE-SESSION"));
  }

  @Test
  public void startFileGivesConnectionAndOptions() throws Exception
  {
    File vFile = iTmp.newFile("conn.txt");
    FileWriter vOut = new FileWriter(vFile);
    vOut.write("<Conn SYS=\"127.0.0.1\" USR=\"fu\"\n PWD=\"fp\" ENV=\"fe\" DBG=\"Yes\" NLG=\"Yes\" NRD=\"Yes\"/>");
    vOut.close();
    ProbeRun vRun = start("--file", vFile.getAbsolutePath());
    // SYS, USR, PWD and ENV fill the four slots and DBG=Yes turns debug on; the line break inside
    // the tag is allowed.
    assertEquals(vRun.iOutput, "127.0.0.1|FU|fp|FE", vRun.line("PROBE-SESSION"));
    assertEquals("true", vRun.line("PROBE-DEBUG"));
  }

  /** MainApplication:838: an option after --file is not a file name. */
  @Test
  public void optionAfterFileIsNotTakenAsFileName() throws Exception
  {
    ProbeRun vRun = start("--file", "--dbg", "127.0.0.1", "--nologo", "--noredir");
    assertFalse(vRun.iOutput, vRun.iOutput.contains("do not exists"));
    assertEquals(vRun.iOutput, "true", vRun.line("PROBE-DEBUG"));
    assertTrue(vRun.iOutput, vRun.iOutput.contains("PARAMETRO --file NON GESTITO."));
    // Only the system slot is filled here, the three others stay empty rather than *NONE.
    assertEquals("127.0.0.1|||", vRun.line("PROBE-SESSION"));
  }

  @Test
  public void namedMixedWithPositionalIsRejected() throws Exception
  {
    ProbeRun vRun = start("--usr:u1", "127.0.0.1", "--nologo", "--noredir");
    // Mixing the two forms exits with 255 after a dialog and opens no session.
    assertEquals(vRun.iOutput, 255, vRun.iExitCode);
    assertTrue(vRun.iOutput, vRun.line("PROBE-DIALOG").contains("Invalid command parameters"));
    assertNull(vRun.line("PROBE-SESSION"));
  }

  @Test
  public void moreThanFourPositionalsIsASyntaxError() throws Exception
  {
    ProbeRun vRun = start("127.0.0.1", "u", "p", "e", "extra", "--nologo", "--noredir");
    // A fifth positional exits with 1 instead, with a syntax message and no session.
    assertEquals(vRun.iOutput, 1, vRun.iExitCode);
    assertTrue(vRun.iOutput, vRun.iOutput.contains("Syntax error on starting parameters."));
    assertNull(vRun.line("PROBE-SESSION"));
  }
}
