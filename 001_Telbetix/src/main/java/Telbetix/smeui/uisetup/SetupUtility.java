package Telbetix.smeui.uisetup;

import Telbetix.smec_s.businnesObj.oggetti.Oggetto;
import Telbetix.smeui.uimainmodule.UIFunInputStructure;

/**
 * Builds the G30 setup functions: the setup object, its script (configurator), context, user,
 * configuration, sections to manage and the suggested setup XML as input.
 */
public class SetupUtility {

	/** G30 dialog parameters: answers mode, rows, write/read mode, hidden dialog. */
	public static String getG30Param(boolean aRis, int aRows, boolean aEdit, boolean aHide) {
		return (aRis ? "RIS(1)" : "") + "ROWS(" + aRows + ")MODSET(" + (aEdit ? "W" : "R") + ")" + (aHide ? "HIDE(1)" : "");
	}

	public static UIFunInputStructure paramsToFun(String aFun, String aParam, Oggetto aSetupObj, String aContext, String aUser, String aConf, Object aExtra, String aXml, Oggetto aScript, String[] aSections) {
		UIFunInputStructure vFun = new UIFunInputStructure();
		vFun.setMessaggio("FUN");
		vFun.setProgramma("G30");
		vFun.setMetodo(aFun);
		vFun.setOggetto(1, aSetupObj.getTipo(), aSetupObj.getParametro(), aSetupObj.getCodice());
		vFun.setOggetto(2, aScript.getTipo(), aScript.getParametro(), aScript.getCodice());
		StringBuilder vSez = new StringBuilder();
		for (int i = 0; aSections != null && i < aSections.length; i++) {
			vSez.append(i > 0 ? ";" : "").append(aSections[i]);
		}
		vFun.setParametro(aParam + "CTX(" + aContext + ")USR(" + aUser + ")CNF(" + aConf + ")SEZ(" + vSez + ")");
		if (aXml != null) {
			vFun.setInput(aXml);
		}
		return vFun;
	}
}
