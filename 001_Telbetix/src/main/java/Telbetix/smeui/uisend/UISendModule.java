package Telbetix.smeui.uisend;

import Telbetix.smeui.uibasemodule.UIBaseModule;
import Telbetix.smeui.uimainmodule.MainGuiFrame;
import Telbetix.smeui.uimainmodule.UIFunInputStructure;
import Telbetix.smeui.uimainmodule.events.GenericGuiEvent;

import org.dom4j.Document;

/**
 * Plain stand-in: replaces the send module; shows the reply's rows (see UIBaseModule).
 */
public class UISendModule extends UIBaseModule {
	private static final long serialVersionUID = 1L;

	public UISendModule(GenericGuiEvent aEvt, MainGuiFrame aFrame, UIFunInputStructure aFun, Document aDoc) {
		super(aFrame, aFun, aDoc);
		setGuiEvent(aEvt);
		notifyFinished();
	}

}
