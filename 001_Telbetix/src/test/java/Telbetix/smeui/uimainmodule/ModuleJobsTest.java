package Telbetix.smeui.uimainmodule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The running client against the Asup stand-in (--asup), in its own JVM (ModuleJobsProbe): tree
 * node to grid, grid row to tree, the object popup with its cart menu and dynamic submenu, the command
 * line (Shift+F9) and its alias list, the About boxes, saving the connection; a second client (SMEUP,
 * two environments) switches environment from the header's environment panel; TestObjectField's main
 * against the stand-in host.
 */
public class ModuleJobsTest {
	private static String OUT, ENV_OUT, TOF_OUT;

	@BeforeClass
	public static void run() throws Exception {
		String vUser = System.getProperty("asup.user", "DEMO"), vPwd = System.getProperty("asup.pwd", "demo");
		OUT = probe("", "127.0.0.1", vUser, vPwd, "--asup", "--nologo", "--noredir");
		ENV_OUT = probe("env", "127.0.0.1", "SMEUP", "SMEUP", "--asup", "--nologo", "--noredir");
		TOF_OUT = probe("", "TestObjectField");
	}

	/** Runs ModuleJobsProbe in its own JVM and returns its output. */
	private static String probe(String aJobs, String... aArgs) throws Exception {
		File vTmp = java.nio.file.Files.createTempDirectory("jobs").toFile();
		return new ProbeRun(120, ProbeRun.options(vTmp, "-Dprobe.jobs=" + aJobs), ModuleJobsProbe.class, aArgs).iOutput;
	}

	private static String line(String aTag) {
		return line(OUT, aTag);
	}

	private static String line(String aOut, String aTag) {
		return ProbeRun.lineOrTail(aOut, aTag);
	}

	@Test
	public void treeNodeOpensItsGridWithColumnsAndRows() {
		assertEquals("3|Codice", line("JOB-GRID-COLUMNS"));
		assertEquals("2|000001", line("JOB-GRID-ROWS"));
	}

	@Test
	public void gridRowOpensItsTree() {
		assertEquals("true|2", line("JOB-ROW-TREE"));
	}

	@Test
	public void popupCartMenuCanBeHidden() {
		assertEquals("true", line("JOB-POPUP-CART"));
		assertEquals("true", line("JOB-POPUP-CART-HIDDEN"));
	}

	@Test
	public void connectionIsSavedOnceAndListed() {
		assertEquals("ModuleJobsConn", line("JOB-CONN-SAVED"));
		assertEquals("refused", line("JOB-CONN-TWICE"));
		String vListed = line("JOB-CONN-LISTED");
		assertTrue(vListed, vListed.startsWith("GruppoJobs|") && vListed.contains("SYS=\"127.0.0.1\""));
	}

	@Test
	public void dynamicSubmenuIsFilledFromItsFunction() {
		assertEquals("0|2|Scheda", line("JOB-DYNAMIC-MENU"));
	}

	@Test
	public void shiftF9ShowsTheCommandLineWhoseAliasRunsOnEnter() {
		assertEquals("true|true", line("JOB-CMDLINE-SHOWN"));
		assertEquals("F(EXB;B_CLI;LIS) 1(CN;CLI;000777)", line("JOB-CMDLINE-RUN"));
	}

	@Test
	public void aliasListGivesTheAliasThatRunsItsFunction() {
		assertEquals("TCLI 000002", line("JOB-ALIAS-PICKED"));
		assertEquals("F(TRE;B_CLI;LIS) 1(CN;CLI;000002)", line("JOB-ALIAS-RUN"));
	}

	@Test
	public void aboutBoxFromMenuBarCloses() {
		assertEquals("Informazioni su Loocup|false", line("JOB-ABOUT"));
		String vVersions = line("JOB-ABOUT-VERSIONS");
		assertTrue(vVersions, vVersions.contains("|Release " + MainGuiFrame_AboutBox.VERSION + "|Looc.UP Base Module: |"
				+ MainGuiFrame_AboutBox.getJavaModuleVersion() + "|"));
	}

	@Test
	public void environmentPanelDoubleClickMovesSessionAndMenuToTheOtherEnvironment() {
		assertEquals("01|01|02|02|Formazione", line(ENV_OUT, "JOB-ENV"));
		assertTrue(line(ENV_OUT, "JOB-ENV-PANEL"), line(ENV_OUT, "JOB-ENV-PANEL").endsWith("| Ambiente: Formazione |"));
		String vTitle = line(ENV_OUT, "JOB-ENV-TITLE");
		assertTrue(vTitle, vTitle.contains("Environment: Formazione User: SMEUP"));
		assertEquals("Formazione", line(ENV_OUT, "JOB-ENV-MODULES"));
	}

	@Test
	public void testObjectFieldMainListsItsLinkedFields() throws Exception {
		String vLogFile = TOF_OUT.split("Global log file: -+\\r?\\n")[1].split("\\r?\\n")[0];
		String vLog = new String(java.nio.file.Files.readAllBytes(new File(vLogFile).toPath()), "UTF-8");
		assertTrue(vLog, vLog.contains("Obj7 tipo=OG-AR valore=ART\nObj8 tipo=AR-ART valore=A01"));
	}
}
