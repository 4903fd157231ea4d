package Telbetix.smeui.uidoc;

import Telbetix.smeui.uibasemodule.UIBaseModule;
import Telbetix.smeui.uimainmodule.MainGuiFrame;
import Telbetix.smeui.uimainmodule.UIFunInputStructure;

import org.dom4j.Document;

/**
 * Plain stand-in: replaces the document module; shows the reply's rows (see UIBaseModule).
 */
public class UIDocAbstract extends UIBaseModule {
	private static final long serialVersionUID = 1L;

	public UIDocAbstract(MainGuiFrame aFrame, UIFunInputStructure aFun) {
		super(aFrame, aFun, null);
	}

}
