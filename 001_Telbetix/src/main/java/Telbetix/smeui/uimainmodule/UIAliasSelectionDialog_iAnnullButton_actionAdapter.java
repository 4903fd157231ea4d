package Telbetix.smeui.uimainmodule;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * An AbstractAction rather than a plain listener, so it can be installed as a button action; it
 * calls the dialog's cancel handler.
 */
class UIAliasSelectionDialog_iAnnullButton_actionAdapter extends AbstractAction {
	private static final long serialVersionUID = 1L;
	UIAliasSelectionDialog adaptee;

	UIAliasSelectionDialog_iAnnullButton_actionAdapter(UIAliasSelectionDialog adaptee) {
		this.adaptee = adaptee;
	}

	public void actionPerformed(ActionEvent e) {
		adaptee.iAnnullButton_actionPerformed(e);
	}
}
