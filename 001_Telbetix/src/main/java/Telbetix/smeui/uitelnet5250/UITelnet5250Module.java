package Telbetix.smeui.uitelnet5250;

import Telbetix.smeui.uibasemodule.UIBaseModule;
import Telbetix.smeui.uimainmodule.MainGuiFrame;
import Telbetix.smeui.uimainmodule.UIFunInputStructure;

/**
 * Plain stand-in: replaces the 5250 terminal module (telnet emulator panel). It shows the
 * requested function as a plain row (no terminal session is opened) and, like the other plain
 * modules, notifies the event's finish listeners once shown.
 */
public class UITelnet5250Module extends UIBaseModule {

	private static final long serialVersionUID = 1L;

	public UITelnet5250Module(MainGuiFrame aFrame, UIFunInputStructure aFun) {
		super(aFrame, aFun, null);
		iRows.addElement("Emulatore 5250: " + (aFun != null ? aFun.toString() : ""));
	}

	@Override
	public String getModuleCode() {
		return "TLN";
	}

	@Override
	public String getTitolo1() {
		return "Emulatore 5250";
	}
}
