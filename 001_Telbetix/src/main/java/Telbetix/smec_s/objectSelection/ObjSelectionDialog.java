/*
 * Modal dialog that lists the objects returned by GestoreAmbienti.readAll, shown through their
 * toString. OK stores the list's selected value and disposes the dialog, after which
 * getSelectedObject returns it, or null if nothing was selected or the dialog was closed another
 * way.
 */
package Telbetix.smec_s.objectSelection;

import Telbetix.smec_s.businnesObj.ambienti.GestoreAmbienti;
import Telbetix.smec_s.utility.LogManager;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JScrollPane;

/**
 * Plain stand-in: replaces the object selection table; a modal list of the objects the manager
 * reads (their toString), OK picks the selected one.
 */
public class ObjSelectionDialog extends JDialog {
	private static final long serialVersionUID = 1L;
	private Object iSelected;

	public ObjSelectionDialog(Frame aOwner, GestoreAmbienti aGestore, int aA, int aB, int aC, int aD, String aS1, String aS2, String aS3, boolean aX, Object aY) {
		super(aOwner, true);
		Vector vList = new Vector();
		// If the read fails, the error is logged and the list stays empty.
		try {
			vList = aGestore.readAll("", "", 0, 0);
		} catch (Exception e) {
			LogManager.error(e);
		}
		final JList vJList = new JList(vList);
		JButton vOk = new JButton("OK");
		vOk.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent aE) {
				iSelected = vJList.getSelectedValue();
				dispose();
			}
		});
		getContentPane().add(new JScrollPane(vJList), BorderLayout.CENTER);
		getContentPane().add(vOk, BorderLayout.SOUTH);
		setSize(400, 300);
	}

	public Object getSelectedObject() {
		return iSelected;
	}
}
