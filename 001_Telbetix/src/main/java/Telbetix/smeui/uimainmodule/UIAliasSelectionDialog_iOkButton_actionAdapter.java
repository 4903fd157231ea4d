package Telbetix.smeui.uimainmodule;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * AbstractAction that relays the confirm button press to
 * UIAliasSelectionDialog.iOkButton_actionPerformed, which keeps the handling logic inside the
 * dialog.
 */
class UIAliasSelectionDialog_iOkButton_actionAdapter extends AbstractAction {
	private static final long serialVersionUID = 1L;
	UIAliasSelectionDialog adaptee;

	UIAliasSelectionDialog_iOkButton_actionAdapter(UIAliasSelectionDialog adaptee) {
		this.adaptee = adaptee;
	}

	public void actionPerformed(ActionEvent e) {
		adaptee.iOkButton_actionPerformed(e);
	}
}
