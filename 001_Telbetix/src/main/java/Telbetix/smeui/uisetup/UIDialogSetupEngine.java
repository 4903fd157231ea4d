package Telbetix.smeui.uisetup;

import Telbetix.smeui.uimainmodule.MainGuiFrame;
import Telbetix.smeui.uimainmodule.UIFunInputStructure;
import Telbetix.smeui.uiutilities.UIXmlUtilities;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import org.dom4j.Document;
import org.dom4j.Node;

/**
 * Plain stand-in: replaces the G30 setup dialog engine. A modal dialog shows the suggested setup
 * (the SecList of the function's input) as text; OK gives exit mode 1 and the result
 * Base(Esito, SecList), Annulla gives exit mode 0 and no result.
 */
public class UIDialogSetupEngine extends JDialog {
	private static final long serialVersionUID = 1L;
	private int iExitMode = 0;
	private String iResult = null;

	public UIDialogSetupEngine(Frame aOwner, MainGuiFrame aFrame, UIFunInputStructure aFun) {
		super(aOwner, "Setup " + aFun.getCodiceOggetto1(), true);
		Document vDoc = UIXmlUtilities.buildDocumentFromXmlString(aFun.getInput());
		Node vSecList = vDoc != null ? vDoc.selectSingleNode("//SecList") : null;
		final JTextArea vText = new JTextArea(vSecList != null ? vSecList.asXML() : "<SecList><Setup/></SecList>", 10, 60);
		JButton vOk = new JButton("OK"), vCancel = new JButton("Annulla");
		vOk.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent aE) {
				iExitMode = 1;
				iResult = "<Base><Esito Stato=\"OK\"/>" + vText.getText() + "</Base>";
				dispose();
			}
		});
		vCancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent aE) {
				dispose();
			}
		});
		JPanel vButtons = new JPanel(new FlowLayout());
		vButtons.add(vOk);
		vButtons.add(vCancel);
		getContentPane().add(new JScrollPane(vText), BorderLayout.CENTER);
		getContentPane().add(vButtons, BorderLayout.SOUTH);
		pack();
		setVisible(true);
	}

	public int getExitMode() {
		return iExitMode;
	}

	public String getResult() {
		return iResult;
	}
}
