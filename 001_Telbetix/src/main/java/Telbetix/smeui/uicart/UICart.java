package Telbetix.smeui.uicart;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenu;
import javax.swing.JMenuItem;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Plain stand-in: replaces the carts (preferred functions and objects) kept in memory for the
 * session. The cart submenu of the object popup adds the object or its function to a cart.
 */
public class UICart {
	private static Document FUNCTIONS;
	private static Document OBJECTS;

	public static void initialize() {
		clearFunctions();
		clearObjects();
	}

	public static void clearFunctions() {
		FUNCTIONS = newCart();
	}

	public static void clearObjects() {
		OBJECTS = newCart();
	}

	private static Document newCart() {
		Document vDoc = DocumentHelper.createDocument();
		vDoc.addElement("UiSmeup").addElement("Oggetti");
		return vDoc;
	}

	public static Document getFunctionsAsXmlDoc() {
		if (FUNCTIONS == null) clearFunctions();
		return FUNCTIONS;
	}

	public static Document getObjectsAsXmlDoc() {
		if (OBJECTS == null) clearObjects();
		return OBJECTS;
	}

	private static void add(Document aCart, String aTipo, String aParametro, String aCodice, String aDesc, String aExec) {
		Element vEl = aCart.getRootElement().element("Oggetti").addElement("Oggetto");
		vEl.addAttribute("Tipo", aTipo).addAttribute("Parametro", aParametro).addAttribute("Codice", aCodice);
		vEl.addAttribute("Testo", aDesc == null ? "" : aDesc).addAttribute("Exec", aExec == null ? "" : aExec);
	}

	/** Cart submenu of an object: add the object, or its function when it has one. */
	public static JMenu buildCartMenu(Window aFather, final String aTipo, final String aParametro, final String aCodice, final String aDesc, String aIcona, final String aExec, String[] aValori) {
		JMenu vMenu = new JMenu("Carrello");
		JMenuItem vObj = new JMenuItem("Aggiungi oggetto");
		vObj.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent aE) {
				add(getObjectsAsXmlDoc(), aTipo, aParametro, aCodice, aDesc, "");
			}
		});
		vMenu.add(vObj);
		if (aExec != null && aExec.length() > 0) {
			JMenuItem vFun = new JMenuItem("Aggiungi funzione");
			vFun.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent aE) {
					add(getFunctionsAsXmlDoc(), aTipo, aParametro, aCodice, aDesc, aExec);
				}
			});
			vMenu.add(vFun);
		}
		return vMenu;
	}
}
