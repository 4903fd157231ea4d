/*
 * Builds a frame's menu bar: a fixed Loocup menu with about, debug switch and exit, then an
 * application menu built recursively from the Oggetto children of the element set through the
 * static setApplicationMenu. That element is shared by every bar, so only bars constructed after
 * it is set show the application menu. getBaseMenuXML serializes the same element.
 */
package Telbetix.smeui.uicommand;

import Telbetix.smec_s.utility.LogManager;
import Telbetix.smeui.uimainmodule.AbstractModulePanel;
import Telbetix.smeui.uimainmodule.MainApplication;
import Telbetix.smeui.uimainmodule.MainGuiFrame;
import Telbetix.smeui.uimainmodule.MainGuiFrame_AboutBox;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Iterator;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;

import org.dom4j.Element;

/**
 * Menu bar of a Loocup frame: the "Loocup" menu (about, debug switch, exit) and the application
 * menu, built from the Setup's UIPopup element set once by the first menu (setApplicationMenu):
 * an Oggetto with Oggetto children is a sub menu, the others are items running their Exec.
 */
public class UILoocupMenuBar extends JMenuBar
{
  private static final long serialVersionUID = 1L;

  /**
   * Shared by all instances; it is read at construction and by getBaseMenuXML.
   */
  private static Element APPLICATION_MENU = null;

  private MainGuiFrame iFrame;
  private JCheckBoxMenuItem iDebugMenuItem = new JCheckBoxMenuItem("Debug");

  public UILoocupMenuBar()
  {
    this(null, null);
  }

  public UILoocupMenuBar(MainGuiFrame aFrame)
  {
    this(aFrame, null);
  }

  public UILoocupMenuBar(MainGuiFrame aFrame, AbstractModulePanel aModule)
  {
    iFrame = aFrame;

    JMenu vLoocupMenu = new JMenu("Loocup");
    JMenuItem vAbout = new JMenuItem("Informazioni su Loocup");
    vAbout.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        new MainGuiFrame_AboutBox(iFrame).setVisible(true);
      }
    });
    vLoocupMenu.add(vAbout);
    // The check box starts from the global flag, and a click writes both the flag and the logger's
    // debug mode.
    iDebugMenuItem.setSelected(MainApplication.DEBUG);
    iDebugMenuItem.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        MainApplication.DEBUG = iDebugMenuItem.isSelected();
        LogManager.setDebugMode(MainApplication.DEBUG);
      }
    });
    vLoocupMenu.add(iDebugMenuItem);
    vLoocupMenu.addSeparator();
    JMenuItem vExit = new JMenuItem("Esci");
    vExit.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        // Bars built without a frame fall back to the principal frame; with neither, exit does
        // nothing.
        MainGuiFrame vFrame = iFrame != null ? iFrame : MainGuiFrame.getFramePrincipale();
        if (vFrame != null) vFrame.exit(true);
      }
    });
    vLoocupMenu.add(vExit);
    add(vLoocupMenu);

    if (APPLICATION_MENU != null)
    {
      JMenu vAppMenu = new JMenu(getText(APPLICATION_MENU, "Applicazione"));
      addItems(vAppMenu, APPLICATION_MENU);
      // An element with no Oggetto children yields no application menu at all.
      if (vAppMenu.getItemCount() > 0) add(vAppMenu);
    }
  }

  public static void setApplicationMenu(Element aPopupElement)
  {
    APPLICATION_MENU = aPopupElement;
  }

  public JCheckBoxMenuItem getDebugMenuItem()
  {
    return iDebugMenuItem;
  }

  /** The application menu as XML, for the init data of external modules. */
  public String getBaseMenuXML()
  {
    StringBuilder vXml = new StringBuilder("<BaseMenu>\n");
    if (APPLICATION_MENU != null) vXml.append(APPLICATION_MENU.asXML()).append("\n");
    // Without an element the result is just an empty BaseMenu wrapper.
    return vXml.append("</BaseMenu>\n").toString();
  }

  private static String getText(Element aElement, String aDefault)
  {
    String vText = aElement.attributeValue("Testo");
    // Falls back from Testo to Codice to the default when blank; a non-blank value is returned
    // untrimmed.
    if (vText == null || vText.trim().length() == 0) vText = aElement.attributeValue("Codice");
    return vText == null || vText.trim().length() == 0 ? aDefault : vText;
  }

  private void addItems(JMenu aMenu, Element aParent)
  {
    for (Iterator<?> vIt = aParent.elementIterator("Oggetto"); vIt.hasNext();)
    {
      Element vEl = (Element) vIt.next();
      // An Oggetto with at least one Oggetto child becomes a sub menu filled recursively, and its
      // own Exec is ignored; a leaf becomes an item running its Exec. E.g. Oggetto A with children
      // B and C gives sub menu A holding items B and C.
      if (vEl.element("Oggetto") != null)
      {
        JMenu vSub = new JMenu(getText(vEl, ""));
        addItems(vSub, vEl);
        aMenu.add(vSub);
      }
      else
      {
        aMenu.add(new UILoocupMenuItem(iFrame, getText(vEl, ""), vEl.attributeValue("Exec")));
      }
    }
  }
}
