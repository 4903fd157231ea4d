package Telbetix.smeui.uiobjectselection;

import Telbetix.smec_s.businnesObj.oggetti.Oggetto;
import Telbetix.smeui.uimainmodule.MainGuiFrame;
import Telbetix.smeui.uimainmodule.UIAliasSelectionDialog;

import java.awt.Component;

import javax.swing.JOptionPane;

/**
 * Plain stand-in: replaces the object search (list of the objects of a type, with filters and
 * export); the user types the code of the object of the given type and parameter. Aliases (V3 ALS)
 * are chosen in the alias list of the frame's command line (UIAliasSelectionDialog).
 */
public class UITelbetixObjectSearch implements UIObjectSearchInterface {
	public static int SEARCH_MODE = 1;
	private Component iOwner;
	private MainGuiFrame iFrame;
	private String iTipo, iParametro, iCodice, iTitle;
	private Oggetto iSelected;

	public UITelbetixObjectSearch(Component aOwner, MainGuiFrame aFrame, String aTipo, String aParametro, String aCodice) {
		this(aOwner, aFrame, aTipo, aParametro, aCodice, aTipo + " " + aParametro);
	}

	public UITelbetixObjectSearch(Component aOwner, MainGuiFrame aFrame, String aTipo, String aParametro, String aCodice, String aTitle) {
		iOwner = aOwner;
		iFrame = aFrame;
		iTipo = aTipo;
		iParametro = aParametro;
		iCodice = aCodice;
		iTitle = aTitle;
	}

	public void enableTableExport(boolean aEnable) {
	}

	public void doSearch() {
		if ("V3".equals(iTipo) && "ALS".equals(iParametro) && iFrame != null) {
			UIAliasSelectionDialog vDialog = new UIAliasSelectionDialog(iFrame.getButtonPanel().getShortPathPanel());
			vDialog.setTipo(iTipo);
			vDialog.setParametro(iParametro);
			vDialog.doSearch();
			iSelected = vDialog.getSelectedObject();
			return;
		}
		Object vCode = JOptionPane.showInputDialog(iOwner, iTipo + " " + iParametro, iTitle, JOptionPane.QUESTION_MESSAGE, null, null, iCodice);
		iSelected = vCode == null ? null : new Oggetto(iTipo, iParametro, vCode.toString(), "");
	}

	public Oggetto getSelectedObject() {
		return iSelected;
	}

	public void setTipo(String aTipo) {
		iTipo = aTipo;
	}

	public void setParametro(String aParametro) {
		iParametro = aParametro;
	}

	public void setCodice(String aCodice) {
		iCodice = aCodice;
	}
}
