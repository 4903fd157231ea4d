package Telbetix.smeui.uimainmodule;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Plain ActionListener that relays the preview button press to the dialog's
 * iPreviewButton_actionPerformed handler.
 */
class UIAliasSelectionDialog_iPreviewButton_actionAdapter implements ActionListener {
	UIAliasSelectionDialog adaptee;

	UIAliasSelectionDialog_iPreviewButton_actionAdapter(UIAliasSelectionDialog adaptee) {
		this.adaptee = adaptee;
	}

	public void actionPerformed(ActionEvent e) {
		adaptee.iPreviewButton_actionPerformed(e);
	}
}
