/*
 * Stacks three titled trees in a 200 by 400 column: functions cart, objects cart and chronology.
 * Each TreePanel rebuilds its model from an XML element, keeping Oggetto elements as nodes and
 * lifting the Oggetto descendants of other elements up a level. A double-clicked node's Exec runs
 * through the module's frame, or through the principal frame when there is no module. Only the
 * chronology tree is filled at construction, from the shared chronology document.
 */
package Telbetix.smeui.uicommand;

import Telbetix.smeui.uimainmodule.AbstractModulePanel;
import Telbetix.smeui.uimainmodule.MainGuiFrame;

import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Iterator;

import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.border.TitledBorder;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import org.dom4j.Element;

/**
 * Left side panel of a module: the functions cart, the objects cart and the chronology, each a
 * tree of the Oggetto elements of its XML. A double click on a node runs its Exec through the
 * module's frame.
 */
public class UIPreferredPanel extends JPanel
{
  private static final long serialVersionUID = 1L;

  public TreePanel iPreferredPanel = new TreePanel("Preferiti");
  public TreePanel iObjectCartPanel = new TreePanel("Oggetti");
  public TreePanel iChronPanel = new TreePanel("Cronologia");

  private AbstractModulePanel iModule;

  public UIPreferredPanel(AbstractModulePanel aModule)
  {
    iModule = aModule;
    setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
    setPreferredSize(new Dimension(200, 400));
    add(iPreferredPanel);
    add(iObjectCartPanel);
    add(iChronPanel);
    iChronPanel.filterTreeContent();
  }

  private MainGuiFrame getFrame()
  {
    // Looked up on each double click rather than stored, so it follows the module's current main
    // frame.
    return iModule != null ? iModule.getMainFrame() : MainGuiFrame.getFramePrincipale();
  }

  /** One tree; the chronology one reads MainGuiFrame.CHRONOLOGY_DOCUMENT. */
  public class TreePanel extends JPanel
  {
    private static final long serialVersionUID = 1L;
    private JTree iTree = new JTree(new DefaultMutableTreeNode());

    TreePanel(String aTitle)
    {
      setLayout(new java.awt.BorderLayout());
      setBorder(new TitledBorder(aTitle));
      iTree.setRootVisible(false);
      add(new JScrollPane(iTree));
      iTree.addMouseListener(new MouseAdapter()
      {
        public void mouseClicked(MouseEvent e)
        {
          TreePath vPath = iTree.getPathForLocation(e.getX(), e.getY());
          // Only a double click on an actual row counts; a click on empty space gives a null path.
          if (e.getClickCount() != 2 || vPath == null) return;
          Object vObj = ((DefaultMutableTreeNode) vPath.getLastPathComponent()).getUserObject();
          // A node without Exec does nothing when double-clicked.
          if (vObj instanceof Node && ((Node) vObj).iExec != null && getFrame() != null)
            getFrame().guiActionRequested(((Node) vObj).iExec);
        }
      });
    }

    public void filterTreeContent(Element aRoot)
    {
      DefaultMutableTreeNode vRoot = new DefaultMutableTreeNode();
      if (aRoot != null) fill(vRoot, aRoot);
      // Each call replaces the model with a fresh one; a null element leaves an empty tree.
      iTree.setModel(new DefaultTreeModel(vRoot));
    }

    public void filterTreeContent()
    {
      filterTreeContent(MainGuiFrame.CHRONOLOGY_DOCUMENT != null ? MainGuiFrame.CHRONOLOGY_DOCUMENT.getRootElement() : null);
    }

    private void fill(DefaultMutableTreeNode aNode, Element aEl)
    {
      for (Iterator<?> vIt = aEl.elementIterator(); vIt.hasNext();)
      {
        Element vChild = (Element) vIt.next();
        DefaultMutableTreeNode vNode = new DefaultMutableTreeNode(new Node(vChild));
        fill(vNode, vChild);
        // A non-Oggetto element is dropped but its built subtree is kept. Index 0 is taken each
        // time because adding a node to a new parent removes it from the old one, so the children
        // move over in order; e.g. a group holding Oggetto A and B puts A and B directly under
        // aNode.
        if ("Oggetto".equals(vChild.getName())) aNode.add(vNode);
        else for (int vI = vNode.getChildCount() - 1; vI >= 0; vI--) aNode.add((DefaultMutableTreeNode) vNode.getChildAt(0));
      }
    }
  }

  private static class Node
  {
    String iText;
    String iExec;

    Node(Element aEl)
    {
      iText = aEl.attributeValue("Testo");
      // The label falls back to Codice when Testo is missing or empty; toString supplies the
      // tree's row text.
      if (iText == null || iText.length() == 0) iText = aEl.attributeValue("Codice");
      iExec = aEl.attributeValue("Exec");
    }

    public String toString()
    {
      return iText == null ? "" : iText;
    }
  }
}
