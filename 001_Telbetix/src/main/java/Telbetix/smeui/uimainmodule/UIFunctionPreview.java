/*
 * Shows a modal dialog whose title and label are aTesto and whose text field holds the function
 * text for editing. After the dialog is hidden, the caller reads getFunInputStructure. Esegui
 * decodes the current field text into the result and Annulla sets it to null, and both buttons
 * hide the dialog. Preferiti builds a cart menu from the object and the current text and clicks
 * that menu's item at index 1.
 */
package Telbetix.smeui.uimainmodule;

import Telbetix.smeui.uicart.UICart;
import Telbetix.smeui.uimainmodule.events.GuiEventListener;
import Telbetix.smeui.uiutilities.UIFunctionDecoder;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Plain stand-in: replaces the function preview (description, decoded parts, graphic setup). A
 * modal dialog with the description and the function text, which the user may change: Esegui
 * gives the function, Annulla gives null.
 */
public class UIFunctionPreview extends JDialog {
	private static final long serialVersionUID = 1L;
	public static final String GRAPH_MODE_BCH = "BCH";
	/**
	 * Stays null until a button sets it, and remains null if the window is closed without pressing
	 * a button.
	 */
	private UIFunInputStructure iResult;
	private JButton iPreferred = new JButton("Preferiti");

	public UIFunctionPreview(MainGuiFrame aFrame, GuiEventListener aListener, final String aTipo, final String aParametro, final String aCodice, final String aTesto, String aIcona, final String aFun) {
		super(aFrame, aTesto, true);
		final JTextField vFun = new JTextField(aFun, 60);
		JButton vOk = new JButton("Esegui"), vCancel = new JButton("Annulla");
		vOk.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent aE) {
				iResult = UIFunctionDecoder.getFunInputStructure(vFun.getText());
				setVisible(false);
			}
		});
		vCancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent aE) {
				iResult = null;
				setVisible(false);
			}
		});
		iPreferred.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent aE) {
				// Uses the text as edited in the field, not the aFun that was passed in.
				UICart.buildCartMenu(null, aTipo, aParametro, aCodice, aTesto, null, vFun.getText(), null).getItem(1).doClick();
			}
		});
		JPanel vButtons = new JPanel(new FlowLayout());
		vButtons.add(vOk);
		vButtons.add(vCancel);
		vButtons.add(iPreferred);
		getContentPane().add(new JLabel(aTesto), BorderLayout.NORTH);
		getContentPane().add(vFun, BorderLayout.CENTER);
		getContentPane().add(vButtons, BorderLayout.SOUTH);
		pack();
	}

	public UIFunctionPreview(MainGuiFrame aFrame, GuiEventListener aListener, String aTipo, String aParametro, String aCodice, String aTesto, String aIcona, UIFunInputStructure aFun) {
		// A null structure starts the field empty; otherwise the field shows the structure's short
		// text form from toString().
		this(aFrame, aListener, aTipo, aParametro, aCodice, aTesto, aIcona, aFun != null ? aFun.toString() : "");
	}

	public void setParent(Component aParent) {
		setLocationRelativeTo(aParent);
	}

	public void enableAddToPreferredButton(boolean aEnable) {
		iPreferred.setEnabled(aEnable);
	}

	public UIFunInputStructure getFunInputStructure() {
		return iResult;
	}
}
