package Telbetix.smeui.uicommand;

import javax.swing.JButton;

/**
 * Button of the Loocup button panel: the text shows the function key and its meaning.
 */
public class UILoocupButton extends JButton
{
  private static final long serialVersionUID = 1L;

  public UILoocupButton(String aKey, String aText)
  {
    super(aKey + "=" + aText);
    setFocusable(false);
  }
}
