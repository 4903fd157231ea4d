package Telbetix.smeui.uig53;

import Telbetix.smeui.uibasemodule.UIBaseModule;
import Telbetix.smeui.uimainmodule.MainGuiFrame;
import Telbetix.smeui.uimainmodule.UIFunInputStructure;

import org.dom4j.Document;

/**
 * Plain stand-in: replaces the G53 batch module; shows the reply's rows (see UIBaseModule).
 */
public class UIG53Module extends UIBaseModule {
	private static final long serialVersionUID = 1L;

	public UIG53Module(MainGuiFrame aFrame, UIFunInputStructure aFun, String aSessionID, Document aDoc, boolean aShow, boolean aClose) {
		super(aFrame, aFun, aDoc);
	}

	public void setSerialExecution(boolean aSerial) {
	}

	/** Serial execution: nothing to show, the reply is the result. */
	@Override
	public void work() {
		notifyFinished();
	}

}
