/*
 * Every public method builds a JOptionPane and passes it to show, which wraps it in a modal
 * dialog, can arm a one-shot timer to dispose it, and returns the pane's value once the dialog is
 * gone. Confirm dialogs turn that value into an int through toInt. Option and choice dialogs
 * instead match the value against their own button array to get an index or a JOptionPane code,
 * and fall back to CLOSED_OPTION when nothing matches. showChoice builds its Yes/No/OK/Cancel
 * labels from UIManager so that a chosen button can be preselected.
 */
package Telbetix.smec_s.utility;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.Timer;
import javax.swing.UIManager;

/**
 * JOptionPane con i dialoghi usati da Loocup: titolo prima del messaggio, pulsante
 * predefinito scelto e chiusura automatica dopo un tempo dato.
 */
public class ExtendedOptionPane {

	/**
	 * Mostra il pannello in un dialogo modale; con aTimeout > 0 il dialogo si chiude da solo
	 * dopo aTimeout millisecondi. Restituisce il valore scelto (null se chiuso).
	 */
	private static Object show(Component aParent, JOptionPane aPane, String aTitle, long aTimeout) {
		final JDialog vDialog = aPane.createDialog(aParent, aTitle);
		Timer vTimer = null;
		// A timeout of zero or less means no timer, so the dialog stays open until the user closes
		// it.
		if (aTimeout > 0) {
			vTimer = new Timer((int) aTimeout, new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					vDialog.dispose();
				}
			});
			// Without this the timer would fire again every aTimeout milliseconds.
			vTimer.setRepeats(false);
			vTimer.start();
		}
		// The dialog is modal, so this call blocks until the user answers or the timer disposes
		// it.
		vDialog.setVisible(true);
		// Stopping the timer here keeps it from firing after an early answer, once show has
		// already returned.
		if (vTimer != null)
			vTimer.stop();
		vDialog.dispose();
		return aPane.getValue();
	}

	private static int toInt(Object aValue) {
		// Any value that is not an Integer, including null from a closed window, becomes
		// CLOSED_OPTION.
		return aValue instanceof Integer ? ((Integer) aValue).intValue() : JOptionPane.CLOSED_OPTION;
	}

	public static void showMessageDialog(Component aParent, Object aMsg, String aTitle, int aMsgType) {
		showMessageDialog(aParent, aMsg, aTitle, aMsgType, 0L);
	}

	public static void showMessageDialog(Component aParent, Object aMsg, String aTitle, int aMsgType, long aTimeout) {
		show(aParent, new JOptionPane(aMsg, aMsgType), aTitle, aTimeout);
	}

	public static void showInfoDialog(Component aParent, String aTitle, Object aMsg) {
		showInfoDialog(aParent, aTitle, aMsg, 0L);
	}

	public static void showInfoDialog(Component aParent, String aTitle, Object aMsg, long aTimeout) {
		showMessageDialog(aParent, aMsg, aTitle, JOptionPane.INFORMATION_MESSAGE, aTimeout);
	}

	public static void showWarningDialog(Component aParent, String aTitle, Object aMsg) {
		showMessageDialog(aParent, aMsg, aTitle, JOptionPane.WARNING_MESSAGE, 0L);
	}

	public static void showErrorDialog(Component aParent, String aTitle, Object aMsg) {
		showMessageDialog(aParent, aMsg, aTitle, JOptionPane.ERROR_MESSAGE, 0L);
	}

	/** Domanda di avvertimento con pulsante predefinito aDefault (es. NO_OPTION) */
	public static int showWarningDialog(Component aParent, String aTitle, Object aMsg, int aOptionType, int aDefault) {
		return showChoice(aParent, aTitle, aMsg, aOptionType, JOptionPane.WARNING_MESSAGE, aDefault);
	}

	public static int showQuestionDialog(Component aParent, String aTitle, Object aMsg, int aOptionType, int aDefault) {
		return showChoice(aParent, aTitle, aMsg, aOptionType, JOptionPane.QUESTION_MESSAGE, aDefault);
	}

	public static int showConfirmDialog(Component aParent, Object aMsg) {
		// The title is the look-and-feel's default option-pane title.
		return showConfirmDialog(aParent, aMsg, UIManager.getString("OptionPane.titleText"), JOptionPane.YES_NO_OPTION);
	}

	public static int showConfirmDialog(Component aParent, Object aMsg, String aTitle, int aOptionType) {
		return showConfirmDialog(aParent, aMsg, aTitle, aOptionType, JOptionPane.QUESTION_MESSAGE);
	}

	public static int showConfirmDialog(Component aParent, Object aMsg, String aTitle, int aOptionType, int aMsgType) {
		return toInt(show(aParent, new JOptionPane(aMsg, aMsgType, aOptionType), aTitle, 0L));
	}

	/** Dialogo con i pulsanti aOptions; restituisce l'indice scelto o CLOSED_OPTION */
	public static int showOptionDialog(Component aParent, String aTitle, Object aMsg, Object[] aOptions) {
		// aOptions needs at least one element, because aOptions[0] is the preselected button.
		JOptionPane vPane = new JOptionPane(aMsg, JOptionPane.QUESTION_MESSAGE, JOptionPane.DEFAULT_OPTION, null, aOptions, aOptions[0]);
		Object vValue = show(aParent, vPane, aTitle, 0L);
		// The index comes from equals, so with duplicate options the first match wins.
		for (int i = 0; i < aOptions.length; i++)
			if (aOptions[i].equals(vValue))
				return i;
		return JOptionPane.CLOSED_OPTION;
	}

	/** Pulsanti standard del tipo dato, con il pulsante aDefault gia' selezionato */
	private static int showChoice(Component aParent, String aTitle, Object aMsg, int aOptionType, int aMsgType, int aDefault) {
		String vYes = UIManager.getString("OptionPane.yesButtonText");
		String vNo = UIManager.getString("OptionPane.noButtonText");
		String vOk = UIManager.getString("OptionPane.okButtonText");
		String vCancel = UIManager.getString("OptionPane.cancelButtonText");
		String[] vOptions;
		int[] vCodes;
		if (aOptionType == JOptionPane.YES_NO_CANCEL_OPTION) {
			vOptions = new String[] { vYes, vNo, vCancel };
			vCodes = new int[] { JOptionPane.YES_OPTION, JOptionPane.NO_OPTION, JOptionPane.CANCEL_OPTION };
		} else if (aOptionType == JOptionPane.OK_CANCEL_OPTION) {
			vOptions = new String[] { vOk, vCancel };
			vCodes = new int[] { JOptionPane.OK_OPTION, JOptionPane.CANCEL_OPTION };
		} else {
			vOptions = new String[] { vYes, vNo };
			vCodes = new int[] { JOptionPane.YES_OPTION, JOptionPane.NO_OPTION };
		}
		// Example: with YES_NO_CANCEL_OPTION and aDefault NO_OPTION, the codes are {YES, NO,
		// CANCEL}, index 1 matches, and the No label is preselected. If aDefault matches no code,
		// the first button stays preselected.
		Object vInitial = vOptions[0];
		for (int i = 0; i < vCodes.length; i++)
			if (vCodes[i] == aDefault)
				vInitial = vOptions[i];
		JOptionPane vPane = new JOptionPane(aMsg, aMsgType, aOptionType, null, vOptions, vInitial);
		Object vValue = show(aParent, vPane, aTitle, 0L);
		// The chosen label is mapped back to its code. For example, Cancel in an OK_CANCEL pane
		// returns CANCEL_OPTION.
		for (int i = 0; i < vOptions.length; i++)
			if (vOptions[i].equals(vValue))
				return vCodes[i];
		return JOptionPane.CLOSED_OPTION;
	}
}
