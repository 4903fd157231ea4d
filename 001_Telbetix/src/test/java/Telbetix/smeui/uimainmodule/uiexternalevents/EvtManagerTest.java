/*
 * Drives EvtManager end to end through one session opened for the whole class. A daemon thread
 * clicks the chosen option in the message dialog that processing a mail event raises, and the
 * tests then read the pending-event state. Each run first deletes the pending-event file and
 * reloads it, so neither test depends on what the other left behind. The LAT.SAV function writes
 * pending events out, so a later reload finds them again.
 */
package Telbetix.smeui.uimainmodule.uiexternalevents;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import Telbetix.smeui.uimainmodule.externallistener.UIExternalListenersManager;
import Telbetix.smeui.uimainmodule.events.EvtEvent;
import Telbetix.smeui.uimainmodule.session.LoocupSession;
import Telbetix.smeui.uimainmodule.session.SessionManager;
import Telbetix.smeui.uiutilities.UIFunctionDecoder;

/**
 * Events sent to their service on the Asup stand-in (in this process): the answer's option "Gestisci dopo" (*DELAY)
 * makes the event pending; LAT.SAV keeps the pending events for the next start, deleteFile drops them.
 */
public class EvtManagerTest {

	private static final String MAIL_EVENT = "F(EVT;LSTEVT;EML.ADD) P(From(anna@example.test) Subj(Ordine) LST(MAIL))";

	private static String sNetServer;
	private static LoocupSession sSession;

	@BeforeClass
	public static void connect() {
		// setProperty returns the previous value. It is kept so disconnect can restore it, or
		// clear the property when there was none.
		sNetServer = System.setProperty("Telbetix.smec_s.net.server", "ASUP");
		sSession = SessionManager.getInstance().createSession("127.0.0.1", "DEMO", "demo", "01");
		SessionManager.getInstance().openTransaction(sSession.getCodiceConnessione());
		sSession.connect(false);
		sSession.initEnvironment();
	}

	@AfterClass
	public static void disconnect() {
		sSession.disconnect();
		if (sNetServer == null)
			System.clearProperty("Telbetix.smec_s.net.server");
		else
			System.setProperty("Telbetix.smec_s.net.server", sNetServer);
	}

	/** Presses the button of the message dialog named aOption, when it shows up */
	private static void answer(final String aOption) {
		// Polls every 100 ms for up to 200 rounds, about 20 seconds, checking only windows that
		// are showing. It stops at the first window that holds the button, or when interrupted.
		Thread vRobot = new Thread() {
			@Override
			public void run() {
				for (int i = 0; i < 200; i++) {
					for (Window vWindow : Window.getWindows()) {
						final AbstractButton vButton = vWindow.isShowing() ? find(vWindow, aOption) : null;
						if (vButton != null) {
							// The click is queued on the event dispatch thread, where Swing
							// components are meant to be touched.
							SwingUtilities.invokeLater(vButton::doClick);
							return;
						}
					}
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						return;
					}
				}
			}
		};
		// As a daemon, the thread does not keep the JVM alive when no dialog ever appears.
		vRobot.setDaemon(true);
		// Started before the event is processed, so the thread is already polling when the dialog
		// comes up.
		vRobot.start();
	}

	/**
	 * Searches the component tree depth first for a button whose text equals aText exactly, and
	 * returns null when none matches.
	 */
	private static AbstractButton find(Component aComp, String aText) {
		if (aComp instanceof AbstractButton && aText.equals(((AbstractButton) aComp).getText()))
			return (AbstractButton) aComp;
		if (aComp instanceof Container)
			for (Component vChild : ((Container) aComp).getComponents()) {
				AbstractButton vFound = find(vChild, aText);
				if (vFound != null)
					return vFound;
			}
		return null;
	}

	private static void processMailEvent(String aOption) {
		// Deleting the file and then reloading leaves no pending events from an earlier run.
		EvtManager.deleteFile();
		EvtManager.loadPendingEvent();
		answer(aOption);
		new EvtManager(null).processEvent(new EvtEvent("test", new UIFunctionDecoder(MAIL_EVENT).getFunInput(), false, null));
	}

	@Test
	public void delayedEventIsPendingUntilSavedAndDeleted() {
		processMailEvent("Gestisci dopo");
		assertTrue(EvtManager.hasPendingEvent());
		// LAT.SAV runs through the external-listener manager with a null source. The reload right
		// after it shows that the delayed event was written out.
		UIExternalListenersManager.exec(null, new UIFunctionDecoder("F(INT;JA_00_16;LAT.SAV)").getFunInput());
		EvtManager.loadPendingEvent();
		assertTrue(EvtManager.hasPendingEvent());
		EvtManager.deleteFile();
		EvtManager.loadPendingEvent();
		assertFalse(EvtManager.hasPendingEvent());
	}

	@Test
	public void eventAnsweredOtherwiseIsNotPending() {
		processMailEvent("Ignora");
		assertFalse(EvtManager.hasPendingEvent());
	}
}
