package Telbetix.smeui.uimainmodule;

import Telbetix.smec_s.utility.FileOpener;
import Telbetix.smec_s.utility.LogManager;

/**
 * Plain stand-in: replaces the document opener module. Opens the document named by the code of
 * the function's first object (e.g. 1(J1;PATHFILE;<path>)) with the system's program.
 */
public class UIDocOpener
{
  public UIDocOpener(MainGuiFrame aFrame, UIFunInputStructure aFunInput)
  {
    String vPath = aFunInput != null ? aFunInput.getCodiceOggetto1() : null;
    if (vPath == null || vPath.trim().length() == 0)
    {
      LogManager.warn(LogManager.LOGGER.ALL, "UIDocOpener: nessun documento in " + aFunInput);
      return;
    }
    LogManager.log(LogManager.LOGGER.ALL, "UIDocOpener: apertura " + vPath.trim());
    FileOpener.openFile(vPath.trim());
  }
}
