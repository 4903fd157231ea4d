package Telbetix.smeui.uiparg30;

import Telbetix.smeui.uibasemodule.UIBaseModule;
import Telbetix.smeui.uimainmodule.MainGuiFrame;
import Telbetix.smeui.uimainmodule.UIFunInputStructure;

import org.dom4j.Document;

/**
 * Plain stand-in: replaces the G30 parameter module; shows the reply's rows (see UIBaseModule).
 */
public class UIG30Module extends UIBaseModule {
	private static final long serialVersionUID = 1L;

	public UIG30Module(MainGuiFrame aFrame, UIFunInputStructure aFun, Document aDoc) {
		super(aFrame, aFun, aDoc);
	}

	/** The plain stand-in is never a dialog. */
	public boolean isDialog() {
		return false;
	}

}
