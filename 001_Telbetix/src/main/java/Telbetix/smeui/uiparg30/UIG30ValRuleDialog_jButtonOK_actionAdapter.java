/*
 * Passes the OK button's action event unchanged to the dialog's jButtonOK_actionPerformed, which
 * handles it.
 */
package Telbetix.smeui.uiparg30;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class UIG30ValRuleDialog_jButtonOK_actionAdapter implements ActionListener {
	UIG30ValRuleDialog adaptee;

	UIG30ValRuleDialog_jButtonOK_actionAdapter(UIG30ValRuleDialog adaptee) {
		this.adaptee = adaptee;
	}

	public void actionPerformed(ActionEvent e) {
		adaptee.jButtonOK_actionPerformed(e);
	}
}
