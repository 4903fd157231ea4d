package Telbetix.smeui.uiinternalweb;

import Telbetix.smeui.uibasemodule.UIBaseModule;
import Telbetix.smeui.uimainmodule.MainGuiFrame;
import Telbetix.smeui.uimainmodule.UIFunInputStructure;

import org.dom4j.Document;

/**
 * Plain stand-in: replaces the internal web browser module; shows the reply's rows (see UIBaseModule).
 */
public class UIInternalWebModule extends UIBaseModule {
	private static final long serialVersionUID = 1L;

	public UIInternalWebModule(MainGuiFrame aFrame, UIFunInputStructure aFun, Document aDoc) {
		super(aFrame, aFun, aDoc);
	}

}
