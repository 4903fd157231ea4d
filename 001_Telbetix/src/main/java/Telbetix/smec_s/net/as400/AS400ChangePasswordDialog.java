package Telbetix.smec_s.net.as400;

import java.awt.Frame;
import java.awt.GridLayout;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;

/**
 * Plain stand-in: password change prompt of an AS/400 user (replaces the product's dialog): a
 * plain option dialog with the old, new and confirmation password.
 */
public class AS400ChangePasswordDialog {

	private Frame iFather;
	private String iSystem;
	private String iUser;
	private JPasswordField iOld = new JPasswordField(20);
	private JPasswordField iNew = new JPasswordField(20);
	private JPasswordField iConfirm = new JPasswordField(20);

	public AS400ChangePasswordDialog(Frame aFather, String aSystem, String aUser) {
		iFather = aFather;
		iSystem = aSystem;
		iUser = aUser;
	}

	/** Mostra il dialogo; false se l'utente annulla */
	public boolean prompt() {
		JPanel vPanel = new JPanel(new GridLayout(0, 2, 4, 4));
		vPanel.add(new JLabel("Sistema"));
		vPanel.add(new JLabel(iSystem));
		vPanel.add(new JLabel("Utente"));
		vPanel.add(new JLabel(iUser));
		vPanel.add(new JLabel("Password attuale"));
		vPanel.add(iOld);
		vPanel.add(new JLabel("Nuova password"));
		vPanel.add(iNew);
		vPanel.add(new JLabel("Conferma password"));
		vPanel.add(iConfirm);
		return JOptionPane.showConfirmDialog(iFather, vPanel, "Cambio password", JOptionPane.OK_CANCEL_OPTION,
				JOptionPane.PLAIN_MESSAGE) == JOptionPane.OK_OPTION;
	}

	public String getOldPassword() {
		return new String(iOld.getPassword());
	}

	public String getNewPassword() {
		return new String(iNew.getPassword());
	}

	public String getConfirmPassword() {
		return new String(iConfirm.getPassword());
	}
}
