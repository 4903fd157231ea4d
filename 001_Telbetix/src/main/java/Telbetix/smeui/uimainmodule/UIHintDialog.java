package Telbetix.smeui.uimainmodule;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Plain stand-in: replaces the "hint of the day" dialog. There is no hint source here, so the
 * hint text is empty (the start path then keeps the dialog hidden); the dialog has the "show at
 * startup" check box and a close button. The show state is kept for the running session.
 */
public class UIHintDialog extends JDialog
{
  private static final long serialVersionUID = 1L;

  private static boolean VISUALIZABLE_STATE = true;
  private static int HINT_INDEX = 0;
  private static String[] HINTS = new String[0];

  private JLabel iHintLabel = new JLabel();

  public UIHintDialog(Frame aOwner)
  {
    super(aOwner, "Suggerimento", false);
    build();
  }

  public UIHintDialog(Dialog aOwner)
  {
    this(aOwner, false);
  }

  public UIHintDialog(Dialog aOwner, boolean aModal)
  {
    super(aOwner, "Suggerimento", aModal);
    build();
  }

  private void build()
  {
    iHintLabel.setText(getHintText());
    getContentPane().add(iHintLabel, BorderLayout.CENTER);
    JPanel vSouth = new JPanel(new FlowLayout(FlowLayout.RIGHT));
    final JCheckBox vShow = new JCheckBox("Mostra all'avvio", VISUALIZABLE_STATE);
    vShow.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        setVisualizableState(vShow.isSelected());
      }
    });
    JButton vClose = new JButton("Chiudi");
    vClose.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        dispose();
      }
    });
    vSouth.add(vShow);
    vSouth.add(vClose);
    getContentPane().add(vSouth, BorderLayout.SOUTH);
    setSize(400, 200);
    setLocationRelativeTo(null);
  }

  private static String getHintText()
  {
    return HINTS.length == 0 ? "" : HINTS[HINT_INDEX % HINTS.length];
  }

  public boolean isHintTextEmpty()
  {
    return getHintText().trim().length() == 0;
  }

  public static boolean getVisualizableState()
  {
    return VISUALIZABLE_STATE;
  }

  public static void setVisualizableState(boolean aState)
  {
    VISUALIZABLE_STATE = aState;
  }

  public static void loadNextHint()
  {
    HINT_INDEX++;
  }
}
