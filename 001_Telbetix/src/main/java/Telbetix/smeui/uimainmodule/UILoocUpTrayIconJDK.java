package Telbetix.smeui.uimainmodule;

import Telbetix.smec_s.utility.LogManager;

import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Plain stand-in: replaces the tray icon. Where the desktop has a system tray it shows the Loocup
 * icon with "Apri" (main frame to front) and "Esci" (controlled exit); the tooltip tells when
 * deferred events are pending. Without a tray it does nothing.
 */
public class UILoocUpTrayIconJDK
{
  private TrayIcon iTrayIcon = null;

  public UILoocUpTrayIconJDK()
  {
    if (!SystemTray.isSupported() || MainApplication.DEFAULT_ICON == null) return;
    PopupMenu vPopup = new PopupMenu();
    MenuItem vOpen = new MenuItem("Apri");
    vOpen.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        if (MainGuiFrame.getFramePrincipale() != null) MainGuiFrame.getFramePrincipale().toFront();
      }
    });
    MenuItem vExit = new MenuItem("Esci");
    vExit.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        if (MainGuiFrame.getFramePrincipale() != null) MainGuiFrame.getFramePrincipale().exit(true);
      }
    });
    vPopup.add(vOpen);
    vPopup.add(vExit);
    iTrayIcon = new TrayIcon(MainApplication.DEFAULT_ICON, "Loocup", vPopup);
    iTrayIcon.setImageAutoSize(true);
    try
    {
      SystemTray.getSystemTray().add(iTrayIcon);
    }
    catch (Exception exc)
    {
      LogManager.error(exc);
      iTrayIcon = null;
    }
  }

  public void setLaterEventExist(boolean aExist) throws InterruptedException
  {
    if (iTrayIcon != null) iTrayIcon.setToolTip(aExist ? "Loocup - eventi differiti presenti" : "Loocup");
  }

  public void exit()
  {
    if (iTrayIcon != null) SystemTray.getSystemTray().remove(iTrayIcon);
    iTrayIcon = null;
  }
}
