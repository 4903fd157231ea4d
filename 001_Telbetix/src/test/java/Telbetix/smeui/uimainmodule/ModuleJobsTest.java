package Telbetix.smeui.uimainmodule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The running client against the Asup stand-in (--asup), in its own JVM (ModuleJobsProbe): tree
 * node to grid, grid row to tree, the object popup with its cart menu, saving the connection.
 */
public class ModuleJobsTest {
	private static String OUT, ENV_OUT, TOF_OUT;

	@BeforeClass
	public static void run() throws Exception {
		String vUser = System.getProperty("asup.user", "DEMO"), vPwd = System.getProperty("asup.pwd", "demo");
		OUT = probe("", "127.0.0.1", vUser, vPwd, "--asup", "--nologo", "--noredir");
		ENV_OUT = probe("env", "127.0.0.1", "SMEUP", "SMEUP", "--asup", "--nologo", "--noredir");
		TOF_OUT = probe("", "TestObjectField");
		java.nio.file.Files.write(new File("/tmp/d2_out1.log").toPath(), OUT.getBytes()); // DEBUG
		java.nio.file.Files.write(new File("/tmp/d2_out2.log").toPath(), ENV_OUT.getBytes()); // DEBUG
		java.nio.file.Files.write(new File("/tmp/d2_out3.log").toPath(), TOF_OUT.getBytes()); // DEBUG
	}

	/** Runs ModuleJobsProbe in its own JVM and returns its output. */
	private static String probe(String aJobs, String... aArgs) throws Exception {
		File vTmp = File.createTempFile("jobs", "");
		vTmp.delete();
		vTmp.mkdirs();
		java.util.List<String> vCmd = new java.util.ArrayList<String>(java.util.Arrays.asList(
				System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
				"-cp", System.getProperty("java.class.path"), "-Duser.language=en", "-Duser.country=US",
				"-Djava.io.tmpdir=" + vTmp.getAbsolutePath(), "-Dprobe.jobs=" + aJobs, ModuleJobsProbe.class.getName()));
		vCmd.addAll(java.util.Arrays.asList(aArgs));
		Process vProc = new ProcessBuilder(vCmd).redirectErrorStream(true).start();
		final InputStream vIn = vProc.getInputStream();
		final ByteArrayOutputStream vOut = new ByteArrayOutputStream();
		Thread vReader = new Thread() {
			public void run() {
				try {
					byte[] vBuf = new byte[4096];
					for (int vLen; (vLen = vIn.read(vBuf)) != -1;) vOut.write(vBuf, 0, vLen);
				} catch (Exception exc) {
				}
			}
		};
		vReader.start();
		if (!vProc.waitFor(120, TimeUnit.SECONDS)) vProc.destroyForcibly();
		vReader.join(5000);
		return vOut.toString();
	}

	private static String line(String aTag) {
		return line(OUT, aTag);
	}

	private static String line(String aOut, String aTag) {
		for (String vLine : aOut.split("\r?\n"))
			if (vLine.startsWith(aTag + " ")) return vLine.substring(aTag.length() + 1);
		return "MISSING\n" + aOut.substring(Math.max(0, aOut.length() - 3000));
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
}
