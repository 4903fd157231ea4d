package Telbetix.smeui.uisetup;

import Telbetix.smeui.uimainmodule.MainGuiFrame;
import Telbetix.smeui.uimainmodule.UIFunInputStructure;

/**
 * Plain stand-in: replaces the graphic setup manager (slow F keys of a 5250 function); the
 * function goes on unchanged.
 */
public class UIGraphicSetupManager {

	public UIGraphicSetupManager(MainGuiFrame aFrame) {
	}

	public UIFunInputStructure doSlowF(UIFunInputStructure aFun) {
		return aFun;
	}
}
