package Telbetix.smec_s.utility;

import java.awt.Frame;

import javax.swing.JDialog;

/**
 * Dialogo che, se modale, blocca solo la finestra che lo possiede (e le sue figlie), non
 * tutte le finestre dell'applicazione.
 */
public class ParentModalDialog extends JDialog {

	private static final long serialVersionUID = 1L;

	public ParentModalDialog(Frame aOwner, boolean aModal) {
		this(aOwner, "", aModal);
	}

	public ParentModalDialog(Frame aOwner, String aTitle, boolean aModal) {
		super(aOwner, aTitle, aModal ? ModalityType.DOCUMENT_MODAL : ModalityType.MODELESS);
	}

	public void setModal(boolean aModal) {
		setModalityType(aModal ? ModalityType.DOCUMENT_MODAL : ModalityType.MODELESS);
	}
}
