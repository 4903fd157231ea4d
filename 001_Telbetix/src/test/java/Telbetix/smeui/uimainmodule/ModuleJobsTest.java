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
	private static String OUT;

	@BeforeClass
	public static void run() throws Exception {
		File vTmp = File.createTempFile("jobs", "");
		vTmp.delete();
		vTmp.mkdirs();
		Process vProc = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
				"-cp", System.getProperty("java.class.path"), "-Duser.language=en", "-Duser.country=US",
				"-Djava.io.tmpdir=" + vTmp.getAbsolutePath(), ModuleJobsProbe.class.getName(),
				"127.0.0.1", System.getProperty("asup.user", "DEMO"), System.getProperty("asup.pwd", "demo"),
				"--asup", "--nologo", "--noredir").redirectErrorStream(true).start();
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
		OUT = vOut.toString();
	}

	private static String line(String aTag) {
		for (String vLine : OUT.split("\r?\n"))
			if (vLine.startsWith(aTag + " ")) return vLine.substring(aTag.length() + 1);
		return "MISSING\n" + OUT.substring(Math.max(0, OUT.length() - 3000));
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
