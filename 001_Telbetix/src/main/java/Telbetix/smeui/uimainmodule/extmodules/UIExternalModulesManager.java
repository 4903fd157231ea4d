package Telbetix.smeui.uimainmodule.extmodules;

import java.io.File;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.Iterator;
import java.util.Vector;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

import Telbetix.smec_s.utility.LogManager;
import Telbetix.smec_s.utility.SystemUtils;
import Telbetix.smeui.uimainmodule.MainApplication;
import Telbetix.smeui.uimainmodule.MainGuiFrame;

/**
 * Elenco dei moduli esterni dinamici, letti da LOOCUP_SET/CFG/application.xml:
 * <pre>&lt;Module Name="ExternalModule" Code="XYZ" Exe="xyz.exe" Components="ABC,DEF"/&gt;</pre>
 * All'avvio (init) ogni modulo riceve la sua porta e viene lanciato con
 * /SERVERPORT=&lt;JAVA_PORT&gt; /MYPORT=&lt;porta&gt;; e' pronto dopo la sua richiesta INIT.
 */
public class UIExternalModulesManager {

	private static final String CONFIG_FILE_PATH = SystemUtils.USER_DIR + SystemUtils.FILE_SEPARATOR + "LOOCUP_SET"
			+ SystemUtils.FILE_SEPARATOR + "CFG" + SystemUtils.FILE_SEPARATOR + "application.xml";

	private static Vector<UIExternalModule> MODULES = null;

	private static synchronized Vector<UIExternalModule> getModules() {
		if (MODULES == null) {
			MODULES = new Vector<UIExternalModule>();
			File vFile = new File(CONFIG_FILE_PATH);
			if (vFile.exists()) {
				try {
					Document vDoc = new SAXReader().read(vFile);
					for (Iterator<?> vIt = vDoc.getRootElement().elementIterator("Module"); vIt.hasNext();) {
						Element vEl = (Element) vIt.next();
						if ("ExternalModule".equalsIgnoreCase(vEl.attributeValue("Name", ""))) {
							MODULES.add(new UIExternalModule(vEl.attributeValue("Code", ""), vEl.attributeValue("Exe", ""),
									vEl.attributeValue("Components", "")));
						}
					}
				} catch (Exception vExc) {
					LogManager.error(vExc);
				}
			}
		}
		return MODULES;
	}

	public static int getNumberOfExternalModules() {
		return getModules().size();
	}

	public static boolean hasExternalModules() {
		return getNumberOfExternalModules() > 0;
	}

	/** Assegna le porte (una per modulo, nell'ordine del file) e lancia i moduli. */
	public static void init(int[] aPorts) {
		Vector<UIExternalModule> vModules = getModules();
		for (int i = 0; i < vModules.size() && i < aPorts.length; i++) {
			UIExternalModule vModule = vModules.get(i);
			vModule.setPort(aPorts[i]);
			vModule.setReady(false);
			String vPgm = vModule.getExe() + " /SERVERPORT=" + MainGuiFrame.JAVA_PORT + " /MYPORT=" + aPorts[i];
			try {
				LogManager.logSYSOUT("UIExternalModulesManager: Start module " + vModule.getCode() + " on port " + aPorts[i]);
				Runtime.getRuntime().exec(vPgm);
			} catch (Exception vExc) {
				LogManager.logSYSOUT("UIExternalModulesManager: start of " + vPgm + " failed");
				LogManager.error(vExc);
			}
		}
	}

	/** Modulo in ascolto sulla porta data, o null. */
	public static UIExternalModule getExternalModule(int aPort) {
		for (UIExternalModule vModule : getModules()) {
			if (vModule.getPort() == aPort) {
				return vModule;
			}
		}
		return null;
	}

	/** Modulo che rende il componente dato, o null. */
	public static UIExternalModule getExternalModuleForComponent(String aComponent) {
		for (UIExternalModule vModule : getModules()) {
			if (vModule.hasComponent(aComponent)) {
				return vModule;
			}
		}
		return null;
	}

	public static boolean isAllExternalModulesReady() {
		for (UIExternalModule vModule : getModules()) {
			if (!vModule.isReady()) {
				return false;
			}
		}
		return true;
	}

	/** Scrive il testo a ogni modulo (una connessione per modulo, come per Smetray). */
	public static void sendStringToAllExternalModules(String aText) {
		for (UIExternalModule vModule : getModules()) {
			if (vModule.getPort() < 0) {
				continue;
			}
			try {
				Socket vSocket = new Socket(MainApplication.SMETRAY_IP, vModule.getPort());
				PrintWriter vWriter = new PrintWriter(vSocket.getOutputStream(), true);
				vWriter.print(aText);
				vWriter.flush();
				vWriter.close();
				vSocket.close();
			} catch (Exception vExc) {
				LogManager.error("UIExternalModulesManager: modulo " + vModule.getCode() + " non raggiungibile: " + vExc.getMessage());
			}
		}
	}
}
