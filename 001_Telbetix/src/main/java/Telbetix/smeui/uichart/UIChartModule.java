package Telbetix.smeui.uichart;

import Telbetix.smeui.uibasemodule.UIBaseModule;
import Telbetix.smeui.uimainmodule.MainGuiFrame;
import Telbetix.smeui.uimainmodule.UIFunInputStructure;

import org.dom4j.Document;

/**
 * Plain stand-in: replaces the chart module; shows the reply's rows (see UIBaseModule).
 */
public class UIChartModule extends UIBaseModule {
	private static final long serialVersionUID = 1L;

	public UIChartModule(MainGuiFrame aFrame, UIFunInputStructure aFun, Document aDoc) {
		super(aFrame, aFun, aDoc);
	}

}
