/*
 * Checks LogManager's static per-code logging against a fresh temporary directory in each test.
 * The tests cover file naming as <session>_<user>_LO<code>.log, a rolling appender writing its
 * given file name, clearLog re-creating a log, removal of files older than a number of days, and
 * the _ALL status file. That file records START and STOP and the session ID obtained after a
 * sign-on. LogManager's base path, user and session ID are static, so each test sets the ones it
 * relies on first.
 */
package Telbetix.smec_s.utility;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import Telbetix.smec_s.net.AbstractNetServer;
import Telbetix.smec_s.utility.log.LogAllFileInfo;
import Telbetix.smeui.uimainmodule.MainApplication;
import Telbetix.smeui.uimainmodule.MainGuiFrame;
import Telbetix.smeui.uimainmodule.session.LoocupSession;
import Telbetix.smeui.uimainmodule.session.SessionManager;

/** Per-code logs: file name, rolling appender, re-init after clearLog, old-log cleanup, the session's ID. */
public class LogManagerTest {

	private static File tempDir() throws Exception {
		// A new directory per call keeps the files of one test out of another's checks.
		return Files.createTempDirectory("logtest").toFile();
	}

	@Test
	public void perCodeLogWritesItsLineInSessionUserFile() throws Exception {
		File vDir = tempDir();
		// Code TSTW with session S1 and user U1 yields S1_U1_LOTSTW.log; 7 is the days value and
		// the last argument the INFO level.
		LogManager.init("TSTW", vDir.getAbsolutePath(), "S1", "U1", 7, LogManager.LEVEL.INFO.level);
		LogManager.info("TSTW", "riga di prova");
		File vFile = new File(vDir, "S1_U1_LOTSTW.log");
		assertTrue(new String(Files.readAllBytes(vFile.toPath()), "UTF-8").contains("riga di prova"));
	}

	@Test
	public void rollingAppenderWritesTheNamedFileInTheFolder() throws Exception {
		File vDir = tempDir();
		// With a rolling appender the file takes the given name, "rolling.log", and exists right
		// after init, before any line is logged.
		LogManager.init("TSTR", vDir.getAbsolutePath(), "S1", "U1", 7, LogManager.LEVEL.INFO.level, null,
				LogManager.DEFAULT_APPENDER, "1MB", "rolling.log");
		assertTrue(new File(vDir, "rolling.log").isFile());
	}

	@Test
	public void clearLogByCodeRecreatesTheLog() throws Exception {
		LogManager.setLogBasePath(tempDir().getAbsolutePath());
		LogManager.init(LogManager.LOGGER.DOC, "S2", "U2");
		// The test expects LOGGER.DOC to be registered under code "CDOC", so clearing that code
		// must leave a new log file in place.
		LogManager.clearLog("CDOC", "S2", "U2");
		assertTrue(LogManager.getLogsCode().contains("CDOC"));
		assertTrue(new File(LogManager.getLogger(LogManager.LOGGER.DOC).getFilePath()).isFile());
	}

	@Test
	public void oldLogFilesAreDeletedAndRecentOnesKept() throws Exception {
		File vDir = tempDir();
		File vOld = new File(vDir, "old.log");
		File vNew = new File(vDir, "new.log");
		vOld.createNewFile();
		vNew.createNewFile();
		// Nine days in milliseconds is 9*24*3600*1000 = 777,600,000; the long literal keeps the
		// product in long arithmetic, past the 7-day limit.
		vOld.setLastModified(System.currentTimeMillis() - 9L * 24 * 3600 * 1000);
		LogManager.deleteOldLogFiles(vDir.getAbsolutePath(), 7);
		assertFalse(vOld.exists());
		assertTrue(vNew.exists());
	}

	/**
	 * Sign-on of the client's session on the Asup stand-in: a code log opened before it and the status file
	 * carry the host session's ID (<session>_<user>_LO<code>).
	 */
	@Test
	public void codeLogsOfTheSignedOnSessionCarryItsId() throws Exception {
		File vDir = tempDir();
		LogManager.setLogBasePath(vDir.getAbsolutePath());
		LogManager.setUser("SMEUP");
		// This line is logged before the session exists, so no host session ID is known yet.
		LogManager.log(LogManager.LOGGER.BAS, 2, "prima della connessione");
		System.setProperty(AbstractNetServer.SERVER_PROPERTY, AbstractNetServer.ASUP);
		SessionManager.getInstance().openTransaction("_DEFAULT");
		LoocupSession vSession = SessionManager.getInstance().getSession("_DEFAULT");
		vSession.setServer("127.0.0.1");
		vSession.setUser("SMEUP");
		vSession.setPassword("SMEUP");
		vSession.setEnvironmentCode("01");
		vSession.connect(false);
		vSession.initEnvironment();
		// The ID is only available after connect and initEnvironment.
		String vId = MainGuiFrame.getSessionID();
		LogManager.log(LogManager.LOGGER.BAS, 2, "sessione aperta");
		// saveConnectionInfo needs a start time; it is set only when missing so a value from
		// elsewhere is kept.
		if (MainApplication.START_TIME == null)
			MainApplication.START_TIME = new java.util.GregorianCalendar();
		LogManager.saveConnectionInfo(LogManager.CONN_INFO.START);
		// The BAS log first written before connecting is expected under the new ID, holding the
		// line written after it.
		File vLog = new File(vDir, vId + "_SMEUP_LOCBAS.log");
		assertTrue(vLog.getName(), new String(Files.readAllBytes(vLog.toPath()), "UTF-8").contains("sessione aperta"));
		assertTrue(vId, vId.length() > 0 && new String(Files.readAllBytes(new File(vDir, vId + "_SMEUP_LO_ALL.log").toPath()), "UTF-8").contains("SESSIONID=" + vId));
	}

	@Test
	public void connectionInfoFileRecordsStartAndStopOfTheSession() throws Exception {
		File vDir = tempDir();
		LogManager.setLogBasePath(vDir.getAbsolutePath());
		LogManager.setAs400SessionId("S9");
		LogManager.setUser("U9");
		if (MainApplication.START_TIME == null)
			MainApplication.START_TIME = new java.util.GregorianCalendar();
		LogManager.saveConnectionInfo(LogManager.CONN_INFO.START);
		File vStatus = new File(vDir, "S9_U9_LO_ALL.log");
		// After START the status file reads as open, after STOP as closed.
		assertFalse(LogManager.getLogSessionInfo(vStatus).isClosed());
		LogManager.saveConnectionInfo(LogManager.CONN_INFO.STOP);
		LogAllFileInfo vInfo = LogManager.getLogSessionInfo(vStatus);
		assertTrue(vInfo.isClosed());
	}
}
