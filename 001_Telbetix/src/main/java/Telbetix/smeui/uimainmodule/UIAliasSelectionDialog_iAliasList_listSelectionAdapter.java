/*
 * Relays every selection change in the dialog's alias list to
 * UIAliasSelectionDialog.iAliasList_valueChanged, so the list logic stays in the dialog.
 */
package Telbetix.smeui.uimainmodule;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class UIAliasSelectionDialog_iAliasList_listSelectionAdapter implements ListSelectionListener {
	UIAliasSelectionDialog adaptee;

	UIAliasSelectionDialog_iAliasList_listSelectionAdapter(UIAliasSelectionDialog adaptee) {
		this.adaptee = adaptee;
	}

	public void valueChanged(ListSelectionEvent e) {
		adaptee.iAliasList_valueChanged(e);
	}
}
