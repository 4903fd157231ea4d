package Telbetix.smeui.uimainmodule;

import Telbetix.smec_s.businnesObj.oggetti.Oggetto;
import Telbetix.smec_s.objectSelection.ObjSelectionDialog;
import Telbetix.smeui.uimainmodule.events.FunctionToGuiEventDecoder;
import Telbetix.smeui.uimainmodule.session.SessionManager;
import Telbetix.smeui.uimainmodule.variables.UIVariableManager;
import Telbetix.smeui.uiobjectfield.TestObjectField;
import Telbetix.smeui.uipopupmenu.UIDynamicMenu;
import Telbetix.smeui.uipopupmenu.UIDynamicMenuMouseAdapter;
import Telbetix.smeui.uipopupmenu.UIPopupMenu;
import Telbetix.smeui.uitable.UITabellaTablePanel;
import Telbetix.smeui.uitree.UITreeModule;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.io.InputStream;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.ListModel;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.SwingUtilities;

import org.dom4j.Element;

/**
 * Test helper run in its own JVM by ModuleJobsTest: starts the client (MainApplication.main with
 * the given arguments), answers the start dialogs with their first option, then works through the
 * first menu like a user (tree node, grid row, object popup) and saves the connection, printing
 * "JOB-<name> <result>" lines. A list dialog (environments, aliases) gets the entry PICK; the About
 * boxes are left to the jobs. With -Dprobe.jobs=env only the environment switch runs; with the
 * argument TestObjectField the test frame of the object fields is run instead of the client.
 */
public class ModuleJobsProbe {
	static MainGuiFrame FRAME;
	static volatile String PICK = "01";

	public static void main(String[] args) throws Exception {
		Thread vDialogs = new Thread() {
			public void run() {
				while (true) {
					for (Window vWin : Window.getWindows()) {
						if (vWin instanceof MainGuiFrame_AboutBox || vWin instanceof MainGuiFrame_AboutBox_Compatibility) continue;
						if (vWin instanceof ObjSelectionDialog || vWin instanceof UIAliasSelectionDialog) {
							pick(vWin);
							continue;
						}
						if (vWin instanceof Dialog && vWin.isShowing()) {
							JOptionPane vPane = find(vWin, JOptionPane.class);
							if (vPane != null) {
								Object[] vOpt = vPane.getOptions();
								vPane.setValue(vOpt != null && vOpt.length > 0 ? vOpt[0] : Integer.valueOf(JOptionPane.YES_OPTION));
							}
							vWin.dispose();
						}
					}
					pause(200);
				}
			}
		};
		vDialogs.setDaemon(true);
		vDialogs.start();
		try {
			if ("TestObjectField".equals(args[0])) {
				System.setProperty("Telbetix.smec_s.net.server", "ASUP");
				TestObjectField.main(new String[0]);
				testObjectField();
			} else {
				MainApplication.main(args);
				if ("env".equals(System.getProperty("probe.jobs"))) environmentSwitch();
				else jobs();
			}
		} catch (Throwable exc) {
			exc.printStackTrace(System.out);
		}
		System.out.flush();
		Runtime.getRuntime().halt(0);
	}

	private static void jobs() throws Exception {
		// tree: double click on a node runs its Exec (a grid)
		final UITreeModule vTree = (UITreeModule) waitPanel(UITreeModule.class, null);
		final Element vNode = (Element) vTree.getXMLDocument().selectSingleNode("//Oggetto[starts-with(@Exec,'F(EXB')]");
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				vTree.execNode(vNode);
			}
		});
		final UITabellaTablePanel vGrid = (UITabellaTablePanel) waitPanel(UITabellaTablePanel.class, null);
		JTable vTable = find(vGrid, JTable.class);
		out("JOB-GRID-COLUMNS " + vTable.getColumnCount() + "|" + vTable.getColumnName(0));
		out("JOB-GRID-ROWS " + vTable.getRowCount() + "|" + vTable.getValueAt(0, 0));
		// grid: double click on a row runs its Exec (a tree)
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				vGrid.execRow(0);
			}
		});
		UITreeModule vDetail = (UITreeModule) waitPanel(UITreeModule.class, vTree);
		out("JOB-ROW-TREE " + (vDetail != vTree) + "|" + find(vDetail, JTree.class).getRowCount());

		// object popup: server entries plus the cart menu, which can be hidden
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				UIPopupMenu vPop = new UIPopupMenu(FRAME, FRAME, vGrid, MainGuiFrame.getSessionID(), new Oggetto("CN", "CLI", "000001", ""));
				JMenu vCart = null;
				for (Component vC : vPop.getComponents()) {
					if (vC instanceof JMenu && "Carrello".equals(((JMenu) vC).getText())) vCart = (JMenu) vC;
				}
				out("JOB-POPUP-CART " + (vCart != null));
				try {
					vPop.disableCartMenu();
					out("JOB-POPUP-CART-HIDDEN " + !vCart.isVisible());
				} catch (RuntimeException exc) {
					out("JOB-POPUP-CART-HIDDEN " + exc);
				}
			}
		});

		// dynamic submenu of the popup: filled from its function when the mouse reaches it
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				UIPopupMenu vPop = new UIPopupMenu(FRAME, FRAME, vGrid, MainGuiFrame.getSessionID(), new Oggetto("CN", "CLI", "000001", ""));
				for (Component vC : vPop.getComponents()) {
					if (vC instanceof JMenu && ((JMenu) vC).getText().startsWith("Azioni")) {
						UIDynamicMenu vDyn = (UIDynamicMenu) ((JMenu) vC).getMenuComponent(1);
						int vBefore = vDyn.getItemCount();
						for (MouseListener vL : vDyn.getMouseListeners())
							if (vL instanceof UIDynamicMenuMouseAdapter) vL.mouseEntered(new MouseEvent(vDyn, MouseEvent.MOUSE_ENTERED, 0, 0, 0, 0, 0, false));
						out("JOB-DYNAMIC-MENU " + vBefore + "|" + vDyn.getItemCount() + "|" + vDyn.getItem(0).getText());
					}
				}
			}
		});

		// Shift+F9 (F21) in the window shows the command line with the focus; an alias typed there runs on Enter
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				SwingUtilities.processKeyBindings(new KeyEvent(FRAME.getActivePanel(), KeyEvent.KEY_PRESSED, 0, KeyEvent.SHIFT_DOWN_MASK, KeyEvent.VK_F9, KeyEvent.CHAR_UNDEFINED));
			}
		});
		final UIShortPathPanel vLine = FRAME.getButtonPanel().getShortPathPanel();
		for (int i = 0; i < 50 && !vLine.iAliasTextField.isFocusOwner(); i++) pause(100);
		out("JOB-CMDLINE-SHOWN " + vLine.isVisible() + "|" + vLine.iAliasTextField.isFocusOwner());
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				vLine.iAliasTextField.setText("CLI 000777");
				vLine.iAliasTextField.dispatchEvent(new KeyEvent(vLine.iAliasTextField, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_ENTER, '\n'));
			}
		});
		out("JOB-CMDLINE-RUN " + ((AbstractModulePanel) waitPanel(UITabellaTablePanel.class, vGrid)).getFunInputStructure());

		// alias command line: F4 on the alias opens the alias list, the chosen alias runs with a parameter
		final UIShortPathPanel vAlias = FRAME.getButtonPanel().getShortPathPanel();
		PICK = "TCLI";
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				for (KeyListener vL : vAlias.iAliasTextField.getKeyListeners())
					vL.keyPressed(new KeyEvent(vAlias.iAliasTextField, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_F4, KeyEvent.CHAR_UNDEFINED));
				vAlias.iAliasTextField.setText(vAlias.iAliasTextField.getText() + " 000002");
				out("JOB-ALIAS-PICKED " + vAlias.iAliasTextField.getText());
				vAlias.execute();
			}
		});
		AbstractModulePanel vAliasPanel = (AbstractModulePanel) waitPanel(UITreeModule.class, vDetail);
		out("JOB-ALIAS-RUN " + vAliasPanel.getFunInputStructure());

		// About box from the menu bar: OK closes it
		final JMenuItem vAboutItem = FRAME.getJMenuBar().getMenu(0).getItem(0);
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				vAboutItem.doClick();
			}
		});
		final Window vAbout = waitWindow(MainGuiFrame_AboutBox.class);
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				button(vAbout, "OK").doClick();
			}
		});
		out("JOB-ABOUT " + vAboutItem.getText() + "|" + vAbout.isShowing());
		// its compatibility twin lists the versions
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				new MainGuiFrame_AboutBox_Compatibility(FRAME).setVisible(true);
			}
		});
		Window vTwin = waitWindow(MainGuiFrame_AboutBox_Compatibility.class);
		out("JOB-ABOUT-VERSIONS " + labels(vTwin));
		button(vTwin, "OK").doClick();

		// save the current connection, read it back, a second save of the same name is refused
		File vImg = File.createTempFile("conn", ".png");
		LoocupConnectionManager vMan = MainGuiFrame.getLoocupConnectionManager();
		File vGroup = new File(vMan.getConDir(), "GruppoJobs");
		UIFunInputStructure vFun = new UIFunInputStructure();
		vFun.setParametro("CNAME(ModuleJobsConn) CGRP(" + vGroup.getAbsolutePath() + ") CIMG(" + vImg.getAbsolutePath() + ")");
		out("JOB-CONN-SAVED " + vMan.saveCurrentConnection(vFun));
		try {
			vMan.saveCurrentConnection(vFun);
			out("JOB-CONN-TWICE saved");
		} catch (RuntimeException exc) {
			out("JOB-CONN-TWICE refused");
		}
		for (LoocupConnection vConn : vMan.getLoocupConnectionList()) {
			if ("ModuleJobsConn".equals(vConn.getName())) {
				File vDir = new File(vConn.getCodice());
				File vS10 = new File(vDir, "GRA_COM.S10");
				out("JOB-CONN-LISTED " + vConn.getGruppo() + "|" + vConn.getProfilo() + "|"
						+ new String(java.nio.file.Files.readAllBytes(vS10.toPath()), "ISO-8859-1").replaceAll("[\r\n]", ""));
				for (File vF : vDir.listFiles()) vF.delete();
				vDir.delete();
				vGroup.delete();
				vMan.getConDir().delete();
				vMan.getConDir().getParentFile().delete();
			}
		}
	}

	/** Environment switch of a user with two environments: the other one is chosen. */
	private static void environmentSwitch() throws Exception {
		Component vOldMenu = waitPanel(UITreeModule.class, null);
		String vBefore = MainGuiFrame.getCodiceAmbienteStatic() + "|" + UIVariableManager.getVarValue("*ERPENV");
		// the external modules (5250 and tray) are up: their ports take the client's messages
		final StringBuffer vToModules = new StringBuffer();
		for (int vPort : new int[] { MainGuiFrame.SMETRAY_PORT, MainGuiFrame.SMEUICTL_PORT }) {
			final java.net.ServerSocket vServer = new java.net.ServerSocket(vPort);
			Thread vModule = new Thread() {
				public void run() {
					try {
						while (true) {
							java.net.Socket vSock = vServer.accept();
							vToModules.append(new String(readAll(vSock.getInputStream()), "UTF-8"));
							vSock.close();
						}
					} catch (Exception exc) {
					}
				}
			};
			vModule.setDaemon(true);
			vModule.start();
		}
		MainApplication.TELNET5250_MODULE_READY = true;
		MainApplication.SMETRAY_MODULE_READY = true;
		PICK = "02";
		// a double click on the header's environment panel
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				FRAME.iEnviromentPanel.dispatchEvent(new MouseEvent(FRAME.iEnviromentPanel, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 2, false));
			}
		});
		out("JOB-ENV " + vBefore + "|" + MainGuiFrame.getCodiceAmbienteStatic() + "|" + UIVariableManager.getVarValue("*ERPENV") + "|" + MainGuiFrame.getDescAmbiente());
		out("JOB-ENV-PANEL " + labels(FRAME.iEnviromentPanel));
		// the first menu, opened again, comes from the new environment
		final UIFunInputStructure vFirst = SessionManager.getInstance().getTransaction().getFunInputFirstMenu();
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				FRAME.guiActionRequested(new FunctionToGuiEventDecoder(FRAME).getGuiEvent(vFirst));
			}
		});
		waitPanel(UITreeModule.class, vOldMenu);
		out("JOB-ENV-TITLE " + FRAME.getTitle());
		java.util.regex.Matcher vEnv = java.util.regex.Pattern.compile("<Environment>(.*?)</Environment>").matcher(vToModules);
		out("JOB-ENV-MODULES " + (vEnv.find() ? vEnv.group(1) : vToModules.length()));
	}

	private static byte[] readAll(InputStream aIn) throws java.io.IOException {
		java.io.ByteArrayOutputStream vOut = new java.io.ByteArrayOutputStream();
		byte[] vBuf = new byte[4096];
		for (int vLen; (vLen = aIn.read(vBuf)) != -1;) vOut.write(vBuf, 0, vLen);
		return vOut.toByteArray();
	}

	/** The test frame of the object fields, connected to the stand-in host: its values button. */
	private static void testObjectField() throws Exception {
		final Window vFrame = waitWindow(TestObjectField.class);
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				button(vFrame, "getValori").doClick();
			}
		});
	}

	/** Chooses the entry PICK of a list dialog and confirms it. */
	private static void pick(final Window aWin) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				if (!aWin.isShowing()) return;
				JList vList = aWin instanceof UIAliasSelectionDialog ? ((UIAliasSelectionDialog) aWin).iAliasList : find(aWin, JList.class);
				ListModel vModel = vList.getModel();
				for (int i = 0; i < vModel.getSize(); i++) {
					Object vItem = vModel.getElementAt(i);
					if (PICK.equals(vItem instanceof Oggetto ? ((Oggetto) vItem).getCodice() : vItem)) vList.setSelectedIndex(i);
				}
				button(aWin, "OK").doClick();
			}
		});
	}

	private static Window waitWindow(Class<?> aClass) {
		for (int i = 0; i < 300; i++) {
			for (Window vWin : Window.getWindows())
				if (aClass.isInstance(vWin) && vWin.isShowing()) return vWin;
			pause(100);
		}
		throw new IllegalStateException("no " + aClass.getSimpleName() + " shown");
	}

	private static AbstractButton button(Component aComp, String aText) {
		if (aComp instanceof AbstractButton && aText.equals(((AbstractButton) aComp).getText().trim())) return (AbstractButton) aComp;
		if (aComp instanceof java.awt.Container) {
			for (Component vC : ((java.awt.Container) aComp).getComponents()) {
				AbstractButton vFound = button(vC, aText);
				if (vFound != null) return vFound;
			}
		}
		return null;
	}

	private static String labels(Component aComp) {
		StringBuilder vText = new StringBuilder();
		if (aComp instanceof JLabel && ((JLabel) aComp).getText() != null) vText.append(((JLabel) aComp).getText()).append('|');
		if (aComp instanceof java.awt.Container)
			for (Component vC : ((java.awt.Container) aComp).getComponents()) vText.append(labels(vC));
		return vText.toString();
	}

	/** Waits until a client window shows a panel of the class, other than aNot. */
	private static Component waitPanel(Class<?> aClass, Component aNot) {
		for (int i = 0; i < 300; i++) {
			FRAME = MainGuiFrame.getFramePrincipale();
			for (java.awt.Frame vF : java.awt.Frame.getFrames()) {
				Component vPanel = vF instanceof MainGuiFrame && vF.isVisible() ? ((MainGuiFrame) vF).getActivePanel() : null;
				if (aClass.isInstance(vPanel) && vPanel != aNot) {
					return vPanel;
				}
			}
			pause(100);
		}
		throw new IllegalStateException("no " + aClass.getSimpleName() + " shown");
	}

	private static <T> T find(Component aComp, Class<T> aClass) {
		if (aClass.isInstance(aComp)) return aClass.cast(aComp);
		if (aComp instanceof java.awt.Container) {
			for (Component vC : ((java.awt.Container) aComp).getComponents()) {
				T vFound = find(vC, aClass);
				if (vFound != null) return vFound;
			}
		}
		return null;
	}

	static synchronized void out(String aLine) {
		System.out.println(aLine);
		System.out.flush();
	}

	static void pause(long aMs) {
		try {
			Thread.sleep(aMs);
		} catch (InterruptedException exc) {
		}
	}
}
