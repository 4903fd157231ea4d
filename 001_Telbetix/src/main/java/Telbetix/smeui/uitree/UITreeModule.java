/*
 * Shows the Oggetto elements of the reply XML as a Swing tree with a hidden root. Each Oggetto
 * becomes a node under its nearest Oggetto ancestor, while other elements are passed through. A
 * renderer labels each node with Testo, falling back to Codice. Clicks are turned into a popup
 * menu (right button) or an Exec dispatch (double click), both using the node's Tipo, Parametro
 * and Codice. showTree rebuilds the whole tree, both at construction and when setGuiEvent brings a
 * different document.
 */
package Telbetix.smeui.uitree;

import Telbetix.smeui.uibasemodule.UIBaseModule;
import Telbetix.smeui.uimainmodule.MainGuiFrame;
import Telbetix.smeui.uimainmodule.UIFunInputStructure;
import Telbetix.smeui.uimainmodule.events.GenericGuiEvent;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Iterator;

import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreePath;

import org.dom4j.Document;
import org.dom4j.Element;

/**
 * Plain stand-in: replaces the tree module. The tree shows the reply's Oggetto nodes (Testo); a
 * double click runs the node's Exec through the frame, a right click opens the object popup menu.
 */
public class UITreeModule extends UIBaseModule {
	private static final long serialVersionUID = 1L;
	protected JTree iTree;

	public UITreeModule(MainGuiFrame aFrame, UIFunInputStructure aFun, Document aDoc, boolean aShow, Object aSubType) {
		super(aFrame, aFun, aDoc);
		// Builds from the document handed to the superclass; with a null document the tree is
		// empty.
		showTree();
	}

	/** The tree of the reply's Oggetto nodes. */
	private void showTree() {
		Document vDoc = getXMLDocument();
		// The root holds the root element but is hidden, so only the Oggetto nodes appear as rows.
		DefaultMutableTreeNode vRoot = new DefaultMutableTreeNode(vDoc != null ? vDoc.getRootElement() : null);
		if (vDoc != null) {
			addNodes(vDoc.getRootElement(), vRoot);
		}
		iTree = new JTree(vRoot);
		iTree.setRootVisible(false);
		iTree.setCellRenderer(new DefaultTreeCellRenderer() {
			private static final long serialVersionUID = 1L;
			@Override
			public Component getTreeCellRendererComponent(JTree aTree, Object aValue, boolean aSel, boolean aExp, boolean aLeaf, int aRow, boolean aFocus) {
				Object vEl = ((DefaultMutableTreeNode) aValue).getUserObject();
				// For example, an element with Codice="A01" and no Testo is labelled "A01"; with
				// neither attribute the label is empty.
				String vTxt = vEl instanceof Element ? ((Element) vEl).attributeValue("Testo", ((Element) vEl).attributeValue("Codice", "")) : "";
				return super.getTreeCellRendererComponent(aTree, vTxt, aSel, aExp, aLeaf, aRow, aFocus);
			}
		});
		iTree.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent aE) {
				TreePath vPath = iTree.getPathForLocation(aE.getX(), aE.getY());
				// Clicks that do not land on a row are ignored.
				if (vPath == null || !(((DefaultMutableTreeNode) vPath.getLastPathComponent()).getUserObject() instanceof Element)) {
					return;
				}
				Element vEl = (Element) ((DefaultMutableTreeNode) vPath.getLastPathComponent()).getUserObject();
				if (SwingUtilities.isRightMouseButton(aE)) {
					// The node is selected first, so the popup visibly applies to the row under
					// the mouse.
					iTree.setSelectionPath(vPath);
					showPopup(iTree, aE.getX(), aE.getY(), vEl.attributeValue("Tipo", ""), vEl.attributeValue("Parametro", ""), vEl.attributeValue("Codice", ""), vEl.attributeValue("Testo", ""));
				} else if (aE.getClickCount() == 2) {
					execNode(vEl);
				}
			}
		});
		// Clears whatever was shown before, so a rebuild replaces the old tree instead of adding a
		// second one.
		removeAll();
		add(new JScrollPane(iTree), BorderLayout.CENTER);
	}

	public UITreeModule(MainGuiFrame aFrame, UIFunInputStructure aFun) {
		this(aFrame, aFun, null, false, null);
	}

	/** An event with a static XML (the first menu) shows that XML. */
	@Override
	public void setGuiEvent(GenericGuiEvent aGuiEvent) {
		// The identity check skips the rebuild when the same document object is set again. The
		// superclass is still called in every case.
		if (aGuiEvent != null && aGuiEvent.getXMLAsDocument() != null && aGuiEvent.getXMLAsDocument() != getXMLDocument()) {
			setXMLDocument(aGuiEvent.getXMLAsDocument());
			showTree();
		}
		super.setGuiEvent(aGuiEvent);
	}

	/**
	 * For example, UiSmeup/Oggetti/Oggetto A/Oggetto B gives A as a top-level node and B as its
	 * child, because Oggetti itself adds no node.
	 */
	private void addNodes(Element aEl, DefaultMutableTreeNode aNode) {
		for (Iterator i = aEl.elementIterator(); i.hasNext();) {
			Element vChild = (Element) i.next();
			if ("Oggetto".equals(vChild.getName())) {
				DefaultMutableTreeNode vNode = new DefaultMutableTreeNode(vChild);
				aNode.add(vNode);
				addNodes(vChild, vNode);
			} else {
				addNodes(vChild, aNode);
			}
		}
	}

	/** Runs the Exec of a node. */
	public void execNode(Element aNode) {
		// Missing attributes are passed as empty strings, and no cell values are sent.
		dispatchExec(aNode.attributeValue("Tipo", ""), aNode.attributeValue("Parametro", ""), aNode.attributeValue("Codice", ""), aNode.attributeValue("Testo", ""), aNode.attributeValue("Exec", ""), null);
	}

	public void reloadChronology() {
	}

	public void reloadCartsPanel() {
	}
}
