package Telbetix.smeui.uimainmodule;

import Telbetix.smeui.uiobjectselection.UITelbetixObjectSearch;
import Telbetix.smeui.uiutilities.UIFunctionDecoder;

import java.awt.Frame;

import javax.swing.JOptionPane;

/**
 * Completes a function before it runs: the alias parameters fill the function's values [1], [2]
 * ...; each open object ("?" as code) is searched by the user among the objects of its type and
 * parameter, and open parameters "(?)" are asked. A cancelled search or question gives null.
 */
public class UIFunctionCompletion {
	private Frame iOwner;
	private MainGuiFrame iFrame;

	public UIFunctionCompletion(Frame aOwner, MainGuiFrame aFrame) {
		iOwner = aOwner;
		iFrame = aFrame;
	}

	public UIFunInputStructure complete(String aFun) {
		return complete(UIFunctionDecoder.getFunInputStructure(aFun));
	}

	public UIFunInputStructure complete(String aFun, String[] aParams) {
		return complete(aFun, aParams, false);
	}

	/** With aPreview nothing is asked: the preview shows the function. */
	public UIFunInputStructure complete(String aFun, String[] aParams, boolean aPreview) {
		UIFunInputStructure vFun = new UIFunctionDecoder(aFun, aParams).getFunInput();
		return aPreview ? vFun : complete(vFun);
	}

	public UIFunInputStructure complete(UIFunInputStructure aFun) {
		if (aFun == null || !aFun.hasOpenFields()) {
			return aFun;
		}
		for (int i = 1; i <= 6; i++) {
			if ("?".equals(aFun.getCodiceOggetto(i).trim())) {
				UITelbetixObjectSearch vSearch = new UITelbetixObjectSearch(iOwner, iFrame, aFun.getTipoOggetto(i), aFun.getParametroOggetto(i), "");
				vSearch.doSearch();
				if (vSearch.getSelectedObject() == null) {
					return null;
				}
				aFun.setCodiceOggetto(i, vSearch.getSelectedObject().getCodice());
			}
		}
		if (aFun.getParametro().indexOf("(?)") >= 0) {
			Object vParam = JOptionPane.showInputDialog(iOwner, aFun.toString(), "P()", JOptionPane.QUESTION_MESSAGE, null, null, aFun.getParametro());
			if (vParam == null) {
				return null;
			}
			aFun.setParametro(vParam.toString());
		}
		return aFun;
	}
}
