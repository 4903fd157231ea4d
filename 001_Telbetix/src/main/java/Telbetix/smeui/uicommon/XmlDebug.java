/*
 * Shows an XML text in a read-only, line-wrapped text area inside a scroll pane, and on each
 * showXml call sizes the window to 700 by 500 and makes it visible.
 */
package Telbetix.smeui.uicommon;

import java.awt.Dimension;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Debug window showing an XML text as it was received.
 */
public class XmlDebug extends JFrame {
	private static final long serialVersionUID = 1L;

	public XmlDebug() {
		super("XML");
	}

	public void showXml(String aXml) {
		JTextArea vArea = new JTextArea(aXml);
		vArea.setEditable(false);
		vArea.setLineWrap(true);
		getContentPane().add(new JScrollPane(vArea));
		setSize(new Dimension(700, 500));
		setVisible(true);
	}
}
