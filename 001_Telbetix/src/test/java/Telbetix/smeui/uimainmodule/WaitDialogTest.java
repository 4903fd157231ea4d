/*
 * Checks activation and deactivation of MainGuiFrame's static wait dialog, using a plain frame as
 * owner.
 */
package Telbetix.smeui.uimainmodule;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.swing.JFrame;

import org.junit.Test;

/**
 * The shared wait dialog of the frames.
 */
public class WaitDialogTest
{
  @Test
  public void deactivateHidesAndFinalClosureClearsAllActivations()
  {
    JFrame vFrame = new JFrame();
    try
    {
      MainGuiFrame.activateWaitDialog(vFrame);
      MainGuiFrame.activateWaitDialog(vFrame);
      assertTrue(MainGuiFrame.isActiveWaitDialog());
      // One plain deactivation after two activations already leaves the dialog inactive;
      // deactivateWaitDialog(true) does the same after a new activation.
      MainGuiFrame.deactivateWaitDialog();
      assertFalse(MainGuiFrame.isActiveWaitDialog());
      MainGuiFrame.activateWaitDialog(vFrame);
      assertTrue(MainGuiFrame.isActiveWaitDialog());
      MainGuiFrame.deactivateWaitDialog(true);
      assertFalse(MainGuiFrame.isActiveWaitDialog());
    }
    finally
    {
      // Disposed in finally so that the frame's native resources are released even when an
      // assertion fails.
      vFrame.dispose();
    }
  }
}
