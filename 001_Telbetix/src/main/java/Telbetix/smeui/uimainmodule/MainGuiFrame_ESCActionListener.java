/*
 * Key action for the main window that delegates to the frame's active panel.
 */
package Telbetix.smeui.uimainmodule;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Tasto ESC della finestra: equivale a F12 (indietro) sul pannello attivo.
 */
public class MainGuiFrame_ESCActionListener extends AbstractAction {

	private static final long serialVersionUID = 1L;

	private final MainGuiFrame iFrame;

	public MainGuiFrame_ESCActionListener(MainGuiFrame aFrame) {
		iFrame = aFrame;
	}

	@Override
	public void actionPerformed(ActionEvent aEvt) {
		AbstractModulePanel vPanel = iFrame.getActivePanel();
		// With no active panel the key does nothing; otherwise AbstractModulePanel's default F12
		// handling calls undo.
		if (vPanel != null) {
			vPanel.functionF12Performed();
		}
	}
}
