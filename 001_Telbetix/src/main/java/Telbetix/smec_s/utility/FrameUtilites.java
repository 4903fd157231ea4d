package Telbetix.smec_s.utility;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.Window;

/**
 * Posizionamento delle finestre sullo schermo.
 */
public class FrameUtilites
{
  public static Dimension getScreenSize()
  {
    return Toolkit.getDefaultToolkit().getScreenSize();
  }

  /** Centra la finestra sullo schermo con la sua dimensione attuale. */
  public static void centraFinestra(Window aWindow)
  {
    Dimension vScreen = getScreenSize();
    Dimension vSize = aWindow.getSize();
    if (vSize.height > vScreen.height) vSize.height = vScreen.height;
    if (vSize.width > vScreen.width) vSize.width = vScreen.width;
    aWindow.setLocation((vScreen.width - vSize.width) / 2, (vScreen.height - vSize.height) / 2);
  }

  /** Dimensiona la finestra a aWidth x aHeight e la centra. */
  public static void centraFinestra(Window aWindow, int aWidth, int aHeight)
  {
    aWindow.setSize(aWidth, aHeight);
    centraFinestra(aWindow);
  }

  public static void alwaysOnTop(Window aWindow, boolean aOnTop)
  {
    aWindow.setAlwaysOnTop(aOnTop);
  }

  /** Porta il frame sopra le altre finestre (chiamato da toFront: non lo richiama). */
  public static void onTop(Frame aFrame)
  {
    aFrame.setAlwaysOnTop(true);
    aFrame.setAlwaysOnTop(false);
  }
}
