package Telbetix.smeui.uicommand;

import Telbetix.smeui.uimainmodule.MainGuiFrame;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenuItem;

/**
 * Menu item running a Loocup function (its Exec) through the frame it belongs to. The item is
 * registered on the frame, which detaches it (unregisterMainGuiFrame) when the frame is replaced;
 * a detached item runs its function through the main frame.
 */
public class UILoocupMenuItem extends JMenuItem implements ActionListener
{
  private static final long serialVersionUID = 1L;

  private MainGuiFrame iFrame;
  private String iExec;

  public UILoocupMenuItem(MainGuiFrame aFrame, String aText, String aExec)
  {
    super(aText);
    iFrame = aFrame;
    iExec = aExec;
    addActionListener(this);
    if (aFrame != null) aFrame.registerLoocupMenuItem(this);
  }

  public void unregisterMainGuiFrame()
  {
    iFrame = null;
  }

  public void actionPerformed(ActionEvent e)
  {
    MainGuiFrame vFrame = iFrame != null ? iFrame : MainGuiFrame.getFramePrincipale();
    if (vFrame != null && iExec != null && iExec.trim().length() > 0) vFrame.guiActionRequested(iExec);
  }
}
