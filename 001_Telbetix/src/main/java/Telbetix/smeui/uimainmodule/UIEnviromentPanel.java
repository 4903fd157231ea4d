package Telbetix.smeui.uimainmodule;

import java.awt.GridLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EtchedBorder;

/**
 * Plain stand-in: replaces the environment panel of the header. Shows the system, the user and
 * the environment of the frame's session; a double click switches the environment.
 */
public class UIEnviromentPanel extends JPanel
{
  private static final long serialVersionUID = 1L;

  public UIEnviromentPanel(final MainGuiFrame aFrame)
  {
    super(new GridLayout(3, 1));
    setBorder(new EtchedBorder());
    add(new JLabel(" Sistema: " + nvl(MainGuiFrame.getSystem()) + " "));
    add(new JLabel(" Utente: " + nvl(MainGuiFrame.getUser()) + " "));
    final JLabel vEnv = new JLabel(" Ambiente: " + nvl(MainGuiFrame.getDescAmbiente()) + " ");
    add(vEnv);
    addMouseListener(new MouseAdapter()
    {
      public void mouseClicked(MouseEvent aEvt)
      {
        if (aEvt.getClickCount() == 2)
        {
          aFrame.manageEnvironmentSwitch(null);
          vEnv.setText(" Ambiente: " + nvl(MainGuiFrame.getDescAmbiente()) + " ");
        }
      }
    });
  }

  private static String nvl(String aValue)
  {
    return aValue == null ? "" : aValue;
  }
}
