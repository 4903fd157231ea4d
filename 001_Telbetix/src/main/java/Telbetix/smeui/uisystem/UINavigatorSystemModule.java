package Telbetix.smeui.uisystem;

import Telbetix.smeui.uibasemodule.UIBaseModule;
import Telbetix.smeui.uimainmodule.MainGuiFrame;
import Telbetix.smeui.uimainmodule.UIFunInputStructure;

import org.dom4j.Document;

/**
 * Plain stand-in: replaces the system navigator (opens its own window) module; shows the reply's rows (see UIBaseModule).
 */
public class UINavigatorSystemModule extends UIBaseModule {
	private static final long serialVersionUID = 1L;

	public UINavigatorSystemModule(MainGuiFrame aFrame, UIFunInputStructure aFun) {
		super(aFrame, aFun, null);
		work();
	}

}
