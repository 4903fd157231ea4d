/*
 * Modal dialog with three text fields (type, parameter, code) and an OK button. The caller reads
 * getExitState and getSelectedObject once the dialog has closed. The constructor's other arguments
 * are not used.
 */
package Telbetix.smeui.uiobjectfield;

import Telbetix.smec_s.businnesObj.oggetti.Oggetto;
import Telbetix.smeui.uimainmodule.MainGuiFrame;

import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JTextField;

/**
 * Plain stand-in: replaces the extended object selector; a modal dialog with type, parameter and
 * code fields. OK gives exit state "OK" and the object.
 */
public class UIObjectSelectorExtended extends JDialog {
	private static final long serialVersionUID = 1L;
	/**
	 * Stays CANCEL unless OK is pressed, so closing the window any other way leaves CANCEL and a
	 * null object.
	 */
	private String iExitState = "CANCEL";
	private Oggetto iSelected;

	public UIObjectSelectorExtended(Frame aOwner, MainGuiFrame aFrame, String aSessionID, Object aA, Object aB, boolean aC, boolean aD, Object aE, boolean aF, boolean aG) {
		// true makes the dialog modal, so setVisible blocks the caller until it closes.
		super(aOwner, true);
		getContentPane().setLayout(new FlowLayout());
		final JTextField vT = new JTextField(3), vP = new JTextField(10), vK = new JTextField(15);
		JButton vOk = new JButton("OK");
		vOk.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent aEvt) {
				iExitState = "OK";
				// The text of the three fields is used as typed, without trimming, and the fourth
				// value is always empty.
				iSelected = new Oggetto(vT.getText(), vP.getText(), vK.getText(), "");
				dispose();
			}
		});
		getContentPane().add(vT);
		getContentPane().add(vP);
		getContentPane().add(vK);
		getContentPane().add(vOk);
		pack();
	}

	public String getExitState() {
		return iExitState;
	}

	public Oggetto getSelectedObject() {
		return iSelected;
	}
}
