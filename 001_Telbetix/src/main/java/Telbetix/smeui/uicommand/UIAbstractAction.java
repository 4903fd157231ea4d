package Telbetix.smeui.uicommand;

import javax.swing.AbstractAction;
import javax.swing.Icon;

/**
 * Base of the Loocup actions bound to key combinations (CustomActionKeyFunction).
 */
public abstract class UIAbstractAction extends AbstractAction
{
  private static final long serialVersionUID = 1L;

  public UIAbstractAction()
  {
    super();
  }

  public UIAbstractAction(String aName)
  {
    super(aName);
  }

  public UIAbstractAction(String aName, Icon aIcon)
  {
    super(aName, aIcon);
  }
}
