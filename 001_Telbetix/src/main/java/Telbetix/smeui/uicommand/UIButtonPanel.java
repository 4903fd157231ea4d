/*
 * Builds a module's bottom bar. The constructor creates four fixed buttons, stores each in a map
 * under its key and lays them out in a left-aligned row, with listeners that call back into the
 * module and its main frame. The alias command line goes above the row. It is created lazily by
 * getShortPathPanel and is set to the frame's switch each time the bar is added to a frame
 * (addNotify).
 */
package Telbetix.smeui.uicommand;

import Telbetix.smeui.uimainmodule.AbstractModulePanel;
import Telbetix.smeui.uimainmodule.MainGuiFrame;
import Telbetix.smeui.uimainmodule.UIShortPathPanel;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Hashtable;

import javax.swing.JPanel;

/**
 * Bottom bar of a module: the fixed function-key buttons (F03 back, F20 header, F22 preferred
 * panel, F24 help) and the alias command line (short path panel), shown on request.
 */
public class UIButtonPanel extends JPanel
{
  private static final long serialVersionUID = 1L;

  private AbstractModulePanel iModule;
  /**
   * Buttons by key: the back button is stored under the literal "F03", the others under the
   * module's key constants.
   */
  private Hashtable<String, UILoocupButton> iFixedButtons = new Hashtable<String, UILoocupButton>();
  private JPanel iButtons = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 2));
  private UIShortPathPanel iShortPathPanel = null;

  public UIButtonPanel(AbstractModulePanel aModule)
  {
    super(new BorderLayout());
    iModule = aModule;
    addButton("F03", "Indietro", "F03", new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        iModule.undo();
      }
    });
    addButton("F20", "Testata", AbstractModulePanel.F20_KEY, new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        // The module's flag is flipped first, so the header panel and the frame both read the new
        // value.
        iModule.setHeaderPanelVisible(!iModule.isHeaderPanelVisible());
        if (iModule.getHeaderPanel() != null) iModule.getHeaderPanel().setVisible(iModule.isHeaderPanelVisible());
        getFrame().setHeaderPanelVisible(iModule);
      }
    });
    addButton("F22", "Preferiti", AbstractModulePanel.F22_KEY, new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        getFrame().togglePreferredPanelVisible(iModule);
      }
    });
    addButton("F24", "Aiuto", AbstractModulePanel.F24_KEY, new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        getFrame().toggleHelpPanelVisible(iModule);
      }
    });
    add(iButtons, BorderLayout.CENTER);
  }

  private MainGuiFrame getFrame()
  {
    return iModule.getMainFrame();
  }

  private void addButton(String aFKey, String aText, String aKey, ActionListener aListener)
  {
    UILoocupButton vButton = new UILoocupButton(aFKey, aText);
    vButton.addActionListener(aListener);
    iFixedButtons.put(aKey, vButton);
    iButtons.add(vButton);
  }

  public UILoocupButton getFixedButton(String aKey)
  {
    // A null key returns null at once, because Hashtable.get rejects null keys.
    return aKey == null ? null : iFixedButtons.get(aKey);
  }

  /** Shown (again) in its frame: the alias command line follows the frame's Shift+F9 (F21) switch. */
  public void addNotify()
  {
    super.addNotify();
    // The panel is touched only when it already exists or the frame's switch is on. With the
    // switch off and no panel yet, nothing is built and the alias list is not loaded.
    if (iShortPathPanel != null || getFrame().isShortPathPanelVisible())
      getShortPathPanel().setVisible(getFrame().isShortPathPanelVisible());
  }

  /** The alias command line, built on first request (it loads the alias list). */
  public UIShortPathPanel getShortPathPanel()
  {
    if (iShortPathPanel == null)
    {
      iShortPathPanel = new UIShortPathPanel(getFrame());
      iShortPathPanel.setVisible(false);
      add(iShortPathPanel, BorderLayout.NORTH);
      // Layout is redone because the panel is added after the bar may already be on screen.
      revalidate();
    }
    return iShortPathPanel;
  }
}
