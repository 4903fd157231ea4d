package Telbetix.smeui.uimainmodule;

import Telbetix.smec_s.businnesObj.oggetti.Oggetto;
import Telbetix.smeui.uipopupmenu.UIPopupMenu;
import Telbetix.smeui.uitable.UITabellaTablePanel;
import Telbetix.smeui.uitree.UITreeModule;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Window;
import java.io.File;

import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.SwingUtilities;

import org.dom4j.Element;

/**
 * Test helper run in its own JVM by ModuleJobsTest: starts the client (MainApplication.main with
 * the given arguments), answers the start dialogs with their first option, then works through the
 * first menu like a user (tree node, grid row, object popup) and saves the connection, printing
 * "JOB-<name> <result>" lines.
 */
public class ModuleJobsProbe {
	static MainGuiFrame FRAME;

	public static void main(String[] args) throws Exception {
		Thread vDialogs = new Thread() {
			public void run() {
				while (true) {
					for (Window vWin : Window.getWindows()) {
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
		MainApplication.main(args);
		try {
			jobs();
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
