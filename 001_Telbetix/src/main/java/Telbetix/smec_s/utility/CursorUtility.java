/*
 * Sets the wait cursor or the default cursor on a component; a null component is ignored, so
 * callers need no check of their own.
 */
package Telbetix.smec_s.utility;

import java.awt.Component;
import java.awt.Cursor;

/**
 * Cursore di attesa e cursore normale sui componenti.
 */
public class CursorUtility
{
  public static void setWaitCursor(Component aComponent)
  {
    if (aComponent != null) aComponent.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
  }

  public static void setDefaultCursor(Component aComponent)
  {
    if (aComponent != null) aComponent.setCursor(Cursor.getDefaultCursor());
  }
}
