package Telbetix.smec_s.utility;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JWindow;
import javax.swing.border.LineBorder;

/**
 * Plain stand-in: replaces the start splash screen. A borderless window centred on the screen
 * showing the given image (or an empty label when the image is missing); the caller hides and
 * disposes it.
 */
public class SplashImage extends JWindow
{
  public SplashImage(Frame aOwner, URL aImage)
  {
    super(aOwner);
    JLabel vLabel = aImage != null ? new JLabel(new ImageIcon(aImage)) : new JLabel("Loocup");
    vLabel.setBorder(new LineBorder(java.awt.Color.gray));
    getContentPane().add(vLabel, BorderLayout.CENTER);
    pack();
    if (getWidth() < 200 || getHeight() < 60) setSize(Math.max(getWidth(), 200), Math.max(getHeight(), 60));
    FrameUtilites.centraFinestra(this);
    setVisible(true);
  }
}
