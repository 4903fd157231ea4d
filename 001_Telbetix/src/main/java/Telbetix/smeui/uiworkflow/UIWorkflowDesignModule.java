package Telbetix.smeui.uiworkflow;

import Telbetix.smeui.uibasemodule.UIBaseModule;
import Telbetix.smeui.uimainmodule.MainGuiFrame;
import Telbetix.smeui.uimainmodule.UIFunInputStructure;

import org.dom4j.Document;

/**
 * Plain stand-in: replaces the workflow design (image via UIBaseModule.getImage) module; shows the reply's rows (see UIBaseModule).
 */
public class UIWorkflowDesignModule extends UIBaseModule {
	private static final long serialVersionUID = 1L;

	public UIWorkflowDesignModule(MainGuiFrame aFrame, UIFunInputStructure aFun, Document aDoc) {
		super(aFrame, aFun, aDoc);
	}

}
