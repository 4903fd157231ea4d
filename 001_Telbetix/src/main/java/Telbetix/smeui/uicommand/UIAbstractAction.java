package Telbetix.smeui.uicommand;

import javax.swing.AbstractAction;

/**
 * Base of the Loocup actions bound to key combinations (CustomActionKeyFunction).
 */
public abstract class UIAbstractAction extends AbstractAction
{
  private static final long serialVersionUID = 1L;
}
