package Telbetix.smeui.uisetup;

import Telbetix.smec_s.utility.LogManager;
import Telbetix.smeui.uimainmodule.MainGuiFrame;

import org.dom4j.Element;

/**
 * Plain stand-in: replaces the setup integrator that records a completed setup of a module in its
 * context; here the setup is only logged.
 */
public class UISetupIntegrator {

	public static void setCompletedFun(MainGuiFrame aFrame, String aModule, String aContext, Element aSetup) {
		LogManager.log(LogManager.LOGGER.ALL, "Setup " + aModule + " (" + aContext + "): " + aSetup.asXML());
	}
}
