package Telbetix.smeui.uicube;

import Telbetix.smeui.uibasemodule.UIBaseModule;
import Telbetix.smeui.uimainmodule.MainGuiFrame;
import Telbetix.smeui.uimainmodule.UIFunInputStructure;

import org.dom4j.Document;

/**
 * Plain stand-in: replaces the OLAP cube (work() opens its window) module; shows the reply's rows (see UIBaseModule).
 */
public class UICubeModule extends UIBaseModule {
	private static final long serialVersionUID = 1L;

	public UICubeModule(MainGuiFrame aFrame, UIFunInputStructure aFun, Document aDoc) {
		super(aFrame, aFun, aDoc);
	}

}
