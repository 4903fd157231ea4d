package Telbetix.smeui.uimainmodule;

import java.awt.BorderLayout;

import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Plain stand-in: replaces the mirror panel that stands, as the frame's active panel, for a
 * request opened in an external module (Smetray, 5250 emulator, dynamic module). It shows the
 * module's port, the request's function and the XML sent to the module as plain text; the window
 * itself is drawn by the external module.
 */
public class ExtRequestMirrorPanel extends AbstractModulePanel {

	private static final long serialVersionUID = 1L;

	private final UIExternalObjRequest iRequest;
	private final JTextArea iXmlArea = new JTextArea();

	public ExtRequestMirrorPanel(MainGuiFrame aMainFrame, UIExternalObjRequest aRequest) {
		super(aMainFrame, aRequest.getFunInputStructure(), aRequest.getXMLDocument());
		iRequest = aRequest;
		setLayout(new BorderLayout());
		iXmlArea.setEditable(false);
		add(new JLabel("Modulo esterno (porta " + aRequest.getExternalModulePort() + "): " + aRequest), BorderLayout.NORTH);
		add(new JScrollPane(iXmlArea), BorderLayout.CENTER);
	}

	public int getExternalModulePort() {
		return iRequest.getExternalModulePort();
	}

	@Override
	public String getStackCode() {
		return iRequest.getStackCode();
	}

	@Override
	public String getObjectType() {
		return iRequest.getObjectType();
	}

	@Override
	public boolean isMenuModule() {
		return false;
	}

	@Override
	public String getTitolo1() {
		return "Modulo esterno";
	}

	@Override
	public String getTitolo2() {
		return String.valueOf(iRequest);
	}

	@Override
	public void doAfterShowInitialization() {
		iXmlArea.setText(getXMLDocument() != null ? getXMLDocument().asXML() : "");
	}
}
