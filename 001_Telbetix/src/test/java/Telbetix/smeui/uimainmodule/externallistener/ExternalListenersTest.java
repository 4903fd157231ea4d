/*
 * Runs IMAP mail listeners against a local GreenMail server and checks the event functions they
 * send to the main frame. start creates the mailboxes, a robot thread for the login dialog and
 * five listeners from XML, then installs a frame that only appends events to the shared EVENTS
 * list. Each test delivers mail and polls that list with waitEvent. Events are never cleared, so a
 * test matches any event of its service sent since the class began. stop destroys all listeners
 * before the mail server goes down.
 */
package Telbetix.smeui.uimainmodule.externallistener;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.lang.reflect.Field;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.swing.JButton;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import Telbetix.smeui.uicommon.uiexternalservices.UILoocupSession;
import Telbetix.smeui.uimainmodule.MainGuiFrame;
import Telbetix.smeui.uimainmodule.UIFunInputStructure;
import Telbetix.smeui.uimainmodule.events.EvtEvent;
import Telbetix.smeui.uimainmodule.events.GenericGuiEvent;
import Telbetix.smeui.uimainmodule.externallistener.java.UIJavaExternalListener;
import Telbetix.smeui.uimainmodule.externallistener.java.mail.IMAPFolderListener;
import Telbetix.smeui.uiutilities.UIFunctionDecoder;

/**
 * Mail listeners of the setup's BAS/Listeners watching GreenMail mailboxes on 127.0.0.1:143 (the default port
 * IMAPFolderListener uses for imap). The frame only records the events the listeners send it.
 */
public class ExternalListenersTest {

	@ClassRule
	public static TemporaryFolder TMP = new TemporaryFolder();

	/**
	 * Listener threads add events while tests iterate, so a copy-on-write list lets waitEvent loop
	 * without concurrent modification errors.
	 */
	private static final List<GenericGuiEvent> EVENTS = new CopyOnWriteArrayList<GenericGuiEvent>();
	private static GreenMail sMail;

	/** A frame with no window that records the events it is asked to run */
	public static class RecordingFrame extends MainGuiFrame {
		private static final long serialVersionUID = 1L;

		@Override
		public void guiActionRequested(GenericGuiEvent aEvt) {
			EVENTS.add(aEvt);
		}

		@Override
		public void guiActionRequested(GenericGuiEvent aEvt, boolean aNew) {
			EVENTS.add(aEvt);
		}
	}

	private static String listener(String aCod, String aService, String aAccount, String aPass) {
		return "<Listener Cod=\"" + aCod + "\" Classe=\"Telbetix.smeui.uimainmodule.externallistener.java.mail.IMAPFolderListener\""
				+ " EvtSrv=\"" + aService + "\"><Param Cod=\"Server\" Val=\"127.0.0.1\"/><Param Cod=\"Account\" Val=\""
				+ aAccount + "\"/><Param Cod=\"Pass\" Val=\"" + aPass + "\"/><Param Cod=\"Poll\" Val=\"200\"/>"
				+ "<Param Cod=\"DestDir\" Val=\"" + TMP.getRoot().getAbsolutePath() + "\"/></Listener>";
	}

	@BeforeClass
	public static void start() throws Exception {
		sMail = new GreenMail(new ServerSetup(ServerSetup.PORT_IMAP, "127.0.0.1", ServerSetup.PROTOCOL_IMAP));
		sMail.start();
		sMail.setUser("box1@example.test", "box1", "pwd1");
		sMail.setUser("box2@example.test", "box2", "pwd2");
		sMail.setUser("box3@example.test", "box3", "pwd3");
		sMail.setUser("box5@example.test", "box5", "pwd5");
		sMail.setUser("box6@example.test", "box6", "pwd6");
		// The robot starts before the listeners, so it is already polling when MAIL3's password
		// brings up the login dialog; it types pwd3.
		answerLoginDialog("pwd3");
		// MAIL3 is given the wrong password, which the authenticator test relies on, and MAIL5
		// gets an extra Body=Yes parameter inserted before its closing tag.
		Element vListeners = DocumentHelper.parseText("<Listeners>" + listener("MAIL1", "SRV1", "box1", "pwd1")
				+ listener("MAIL2", "SRV2", "box2", "pwd2") + listener("MAIL3", "SRV3", "box3", "wrong")
				+ listener("MAIL5", "SRV5", "box5", "pwd5").replace("</Listener>", "<Param Cod=\"Body\" Val=\"Yes\"/></Listener>")
				+ listener("MAIL6", "SRV6", "box6", "pwd6") + "</Listeners>")
				.getRootElement();
		UIExternalListenersManager.setListenerList(vListeners);
		UILoocupSession.MAINFRAME = recordingFrame();
	}

	@AfterClass
	public static void stop() {
		UIExternalListenersManager.setDisableErrorMessage(true);
		UIExternalListenersManager.destroyAllListener(true);
		sMail.stop();
	}

	/** The frame is made without running MainGuiFrame's constructor: it needs no window nor connection */
	private static MainGuiFrame recordingFrame() throws Exception {
		// Reads the Unsafe singleton from its private theUnsafe field by reflection.
		// allocateInstance then creates a RecordingFrame with every field at its default, running
		// no constructor of the class or its superclasses.
		Class<?> vUnsafeClass = Class.forName("sun.misc.Unsafe");
		Field vField = vUnsafeClass.getDeclaredField("theUnsafe");
		vField.setAccessible(true);
		Object vUnsafe = vField.get(null);
		return (MainGuiFrame) vUnsafeClass.getMethod("allocateInstance", Class.class).invoke(vUnsafe, RecordingFrame.class);
	}

	/** Fills the password of SimpleAuthenticator's login dialog and confirms it, when it shows up */
	private static void answerLoginDialog(final String aPassword) {
		Thread vRobot = new Thread() {
			@Override
			public void run() {
				// Checks every window up to 300 times at 100 ms, about 30 s in all, and answers
				// only the first window showing both a password field and the OK button. The
				// thread then ends, so a second login dialog would stay open.
				for (int i = 0; i < 300; i++) {
					for (Window vWindow : Window.getWindows()) {
						final JPasswordField vPwd = find(vWindow, JPasswordField.class, null);
						final JButton vOk = find(vWindow, JButton.class, UIManager.getString("OptionPane.okButtonText"));
						if (vWindow.isShowing() && vPwd != null && vOk != null) {
							// Typing and clicking run on the event thread, using the components
							// found in this pass.
							SwingUtilities.invokeLater(() -> {
								vPwd.setText(aPassword);
								vOk.doClick();
							});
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
		vRobot.setDaemon(true);
		vRobot.start();
	}

	@SuppressWarnings("unchecked")
	private static <T> T find(Component aComp, Class<T> aClass, String aText) {
		// aText is compared with a JButton's text, so a non-null aText works only when searching
		// for buttons; null matches any component of the class.
		if (aClass.isInstance(aComp) && (aText == null || aText.equals(((JButton) aComp).getText())))
			return (T) aComp;
		if (aComp instanceof Container)
			for (Component vChild : ((Container) aComp).getComponents()) {
				T vFound = find(vChild, aClass, aText);
				if (vFound != null)
					return vFound;
			}
		return null;
	}

	private static void deliver(String aTo, String aFrom, String aSubject) throws Exception {
		MimeMessage vMsg = new MimeMessage(Session.getInstance(new Properties()));
		vMsg.setFrom(new InternetAddress(aFrom));
		vMsg.setRecipient(Message.RecipientType.TO, new InternetAddress(aTo));
		vMsg.setSubject(aSubject);
		vMsg.setSentDate(new Date());
		vMsg.setText("Testo della mail");
		// The message is placed directly in the recipient's mailbox through GreenMail's user
		// manager, with no SMTP step.
		sMail.getManagers().getUserManager().getUserByEmail(aTo).deliver(vMsg);
	}

	/** First event sent for service/method within the wait, or null */
	private static UIFunInputStructure waitEvent(String aService, String aMethod, long aWait) throws InterruptedException {
		// Polls EVENTS every 100 ms until the deadline and returns the first EvtEvent whose
		// service and method match, or null once aWait ms have passed.
		long vEnd = System.currentTimeMillis() + aWait;
		while (System.currentTimeMillis() < vEnd) {
			for (GenericGuiEvent vEvt : EVENTS) {
				UIFunInputStructure vFun = vEvt.getFunInputStructure();
				if (vEvt instanceof EvtEvent && aService.equals(vFun.getFunzione()) && aMethod.equals(vFun.getMetodo()))
					return vFun;
			}
			Thread.sleep(100);
		}
		return null;
	}

	@Test
	public void newMailSendsItsEventFunction() throws Exception {
		deliver("box1@example.test", "Mario Rossi <mario.rossi@example.test>", "Offerta 12");
		UIFunInputStructure vFun = waitEvent("SRV1", "EML.ADD", 10000);
		assertNotNull(vFun);
		assertEquals("EVT", vFun.getProgramma());
		String vPar = vFun.getParametro();
		assertTrue(vPar, vPar.startsWith("From(mario.rossi@example.test) Subj(Offerta 12) LST(MAIL1) EmlFile("));
		// indexOf + 8 skips the 8 characters of EmlFile(, and the path ends where ) RcvDate(
		// begins, so this relies on RcvDate following EmlFile.
		String vEml = vPar.substring(vPar.indexOf("EmlFile(") + 8, vPar.indexOf(") RcvDate("));
		// The saved mail file must exist and lie under the DestDir given to the listener.
		assertTrue(vEml, new File(vEml).isFile() && vEml.startsWith(TMP.getRoot().getAbsolutePath()));
	}

	@Test
	public void idleListenerPings() throws Exception {
		UIFunInputStructure vFun = waitEvent("SRV1", "PNG", 5000);
		assertNotNull(vFun);
		// An idle listener sends a PNG event with this fixed input.
		assertEquals("Effettuato ping", vFun.getInput());
	}

	@Test
	public void disabledListenerIgnoresNewMail() throws Exception {
		// Disables MAIL2 by running the SET.DIS function with MAIL2 as the code of object 1; no
		// EML.ADD event may then arrive within 2 s.
		UIExternalListenersManager.exec(null, new UIFunctionDecoder("F(FBK;JA_00_16;SET.DIS) 1(;;MAIL2)").getFunInput());
		deliver("box2@example.test", "anna@example.test", "Ordine");
		assertNull(waitEvent("SRV2", "EML.ADD", 2000));
	}

	@Test
	public void wrongPasswordIsAskedAgainByTheAuthenticator() throws Exception {
		deliver("box3@example.test", "luca@example.test", "Reclamo");
		// MAIL3 logs in with the wrong password, so its event comes only after the robot has typed
		// pwd3 in the login dialog; hence the longer 15 s wait.
		UIFunInputStructure vFun = waitEvent("SRV3", "EML.ADD", 15000);
		assertNotNull(vFun);
		assertTrue(vFun.getParametro(), vFun.getParametro().startsWith("From(luca@example.test) Subj(Reclamo) LST(MAIL3)"));
	}

	@Test
	public void destroyedListenerEndsItsThread() throws Exception {
		// box4 is created here, so only this test's own listener watches it.
		sMail.setUser("box4@example.test", "box4", "pwd4");
		MainGuiFrame vFrame = UILoocupSession.MAINFRAME; // new UILoocupSession() resets it
		IMAPFolderListener vListener = new IMAPFolderListener();
		vListener.initialize(new UILoocupSession(),
				new UIJavaExternalListener(DocumentHelper.parseText(listener("MAIL4", "SRV4", "box4", "pwd4")).getRootElement()));
		UILoocupSession.MAINFRAME = vFrame;
		// A PNG event shows that the listener's thread is running before it is destroyed.
		assertNotNull(waitEvent("SRV4", "PNG", 5000));
		vListener.destroy();
		// IMAPFolderListener is a thread: join waits up to 5 s for it to end after destroy.
		vListener.join(5000);
		assertFalse(vListener.isAlive());
	}

	@Test
	public void plainTextMailSendsItsBody() throws Exception {
		assertNotNull(waitEvent("SRV5", "PNG", 5000)); // connected
		deliver("box5@example.test", "gino@example.test", "Preventivo");
		UIFunInputStructure vFun = waitEvent("SRV5", "EML.ADD", 10000);
		assertNotNull(vFun);
		// With Body=Yes, the plain-text body appears as a Body(...) parameter among the others.
		assertTrue(vFun.getParametro(), vFun.getParametro().contains(" Body(Testo della mail) "));
	}

	@Test
	public void subjectWithAnOpenParenthesisKeepsTheOtherValues() throws Exception {
		assertNotNull(waitEvent("SRV6", "PNG", 5000)); // connected
		deliver("box6@example.test", "gino@example.test", "Offerta (rif. 12");
		UIFunInputStructure vFun = waitEvent("SRV6", "EML.ADD", 10000);
		assertNotNull(vFun);
		// The subject's open parenthesis comes back as [, so the parameter text stays balanced and
		// the values after Subj, such as LST, are still read.
		assertEquals("Offerta [rif. 12", vFun.getParamValue("Subj"));
		assertEquals("MAIL6", vFun.getParamValue("LST"));
	}
}
