/*
 * Shows a modal dialog that lists the aliases found in the shared alias XML document and returns
 * the one the user picks. Each Root/ShortPath element supplies an Alias name, a Function text, a
 * Meaning text and Parameter children. Choosing an alias fills the three detail panes through
 * loadData. The caller may set type and parameter with the setters, then calls doSearch, which
 * blocks until a button closes the dialog. It then reads getSelectedObject, which returns an
 * Oggetto only if OK stored an alias as the code.
 */
package Telbetix.smeui.uimainmodule;

import Telbetix.smec_s.businnesObj.oggetti.Oggetto;
import Telbetix.smec_s.icone.IconUtility;
import Telbetix.smec_s.utility.CursorUtility;
import Telbetix.smec_s.utility.FileOpener;
import Telbetix.smec_s.utility.FileUtility;
import Telbetix.smec_s.utility.FrameUtilites;
import Telbetix.smec_s.utility.LogManager;
import Telbetix.smec_s.utility.lang.LangManager;
import Telbetix.smeui.uiobjectselection.UIObjectSearchInterface;
import Telbetix.smeui.uiutilities.UIXmlUtilities;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.ScrollPaneConstants;
import javax.swing.event.ListSelectionEvent;

import org.dom4j.Document;
import org.dom4j.Element;

/**
 * Plays the selection role of UIObjectSearchInterface, so T, P and K are kept as plain fields and
 * not shown anywhere in the dialog.
 */
public class UIAliasSelectionDialog extends JDialog implements
		UIObjectSearchInterface {

	/**
	 * serial UID
	 */
	private static final long serialVersionUID = 1L;
	BorderLayout borderLayout1 = new BorderLayout();
	JPanel iButtonPanel = new JPanel();
	JPanel iCenterPanel = new JPanel();
	GridBagLayout gridBagLayout1 = new GridBagLayout();
	JLabel iAliasLabel = new JLabel();
	JLabel iFunctionLabel = new JLabel();
	JLabel iDescLabel = new JLabel();
	JLabel iParsLabel = new JLabel();
	JButton iOkButton = new JButton();
	FlowLayout flowLayout1 = new FlowLayout();
	JButton iAnnullButton = new JButton();
	JButton iPreviewButton = new JButton();
	/**
	 * Taken once from UIShortPathPanel at construction and never reloaded; when it is null, the
	 * alias list stays empty and loadData does nothing.
	 */
	Document iAliasXmlDocument = null;
	JPanel jPanel1 = new JPanel();
	BorderLayout borderLayout2 = new BorderLayout();
	JScrollPane jScrollPane1 = new JScrollPane();
	JPanel jPanel2 = new JPanel();
	JScrollPane jScrollPane4 = new JScrollPane();
	BorderLayout borderLayout3 = new BorderLayout();
	JPanel jPanel3 = new JPanel();
	JScrollPane jScrollPane2 = new JScrollPane();
	BorderLayout borderLayout4 = new BorderLayout();
	JList iAliasList = new JList();
	JTextArea iFunctionTextArea = new JTextArea();
	JTextArea iDescTextArea = new JTextArea();
	JPanel jPanel4 = new JPanel();
	JScrollPane jScrollPane3 = new JScrollPane();
	BorderLayout borderLayout5 = new BorderLayout();
	JList iParList = new JList();
	/**
	 * Owner panel: its getFather gives the dialog owner, iMainGuiFrame feeds the preview, and
	 * iIsAliasReadFromFile picks the branch of the XML button.
	 */
	UIShortPathPanel iFather = null;
	JButton iXmlButton = new JButton();
	/**
	 * iT and iP change only through the setters, while iK is also written by OK and cleared by
	 * cancel.
	 */
	private String iT = null;
	private String iP = null;
	private String iK = null;

	public UIAliasSelectionDialog(UIShortPathPanel aFather) {
		// Modal dialog owned by the panel's frame; aFather is read before anything else, so it
		// must not be null.
		super(aFather.getFather(), true);
		this.iFather = aFather;
		iAliasXmlDocument = UIShortPathPanel.getAliasXmlDocument();
		// A failure while building the layout is only logged, and the constructor goes on to bind
		// keys and fill the list on whatever was built.
		try {
			jbInit();
		} catch (Exception e) {
			LogManager.error(e);
		}
		// F3 and F12 both trigger cancel from the window input map, so they work whichever
		// component has focus.
		iAnnullButton.getInputMap(JButton.WHEN_IN_FOCUSED_WINDOW).put(
				KeyStroke.getKeyStroke(KeyEvent.VK_F3, 0), "F3");
		iAnnullButton.getActionMap().put("F3",
				new UIAliasSelectionDialog_iAnnullButton_actionAdapter(this));
		iAnnullButton.getInputMap(JButton.WHEN_IN_FOCUSED_WINDOW).put(
				KeyStroke.getKeyStroke(KeyEvent.VK_F12, 0), "F12");
		iAnnullButton.getActionMap().put("F12",
				new UIAliasSelectionDialog_iAnnullButton_actionAdapter(this));

		// ENTER is bound the same way, so it confirms even while the alias list has focus.
		iOkButton.getInputMap(JButton.WHEN_IN_FOCUSED_WINDOW).put(
				KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "ENTER");
		iOkButton.getActionMap().put("ENTER",
				new UIAliasSelectionDialog_iOkButton_actionAdapter(this));

		// Alias names are gathered in document order, the same order loadData scans when it looks
		// up a name.
		Vector vAliases = new Vector();
		if (iAliasXmlDocument != null) {
			List vAliasElements = iAliasXmlDocument
					.selectNodes("Root/ShortPath");
			Iterator vIter = vAliasElements.iterator();
			while (vIter.hasNext()) {
				Element vElem = (Element) vIter.next();
				vAliases.addElement(vElem.attributeValue("Alias"));
			}
		}
		iAliasList.setListData(vAliases);
		// Selecting the first row fires the selection listener added in jbInit, so the detail
		// panes are filled at once; on an empty list nothing is selected.
		iAliasList.setSelectedIndex(0);
		FrameUtilites.centraFinestra(this, 550, 400);
	}

	public static void main(String[] args) {
		UIAliasSelectionDialog vDialog = new UIAliasSelectionDialog(null);
		vDialog.show();
	}

	/**
	 * Alias list on the left spanning rows 1 to 6, and on the right a label and a scrolling pane
	 * each for function, meaning and parameters; buttons are right aligned along the bottom.
	 */
	private void jbInit() throws Exception {
		this.getContentPane().setLayout(borderLayout1);
		iCenterPanel.setLayout(gridBagLayout1);
		iAliasLabel.setFont(new java.awt.Font("Dialog", 1, 12));
		iAliasLabel.setText(LangManager.getMessage("LAB.0298"));
		iFunctionLabel.setFont(new java.awt.Font("Dialog", 1, 12));
		iFunctionLabel.setText(LangManager.getMessage("VAL.0004"));
		iDescLabel.setFont(new java.awt.Font("Dialog", 1, 12));
		iDescLabel.setText(LangManager.getMessage("VAL.0031"));
		iParsLabel.setFont(new java.awt.Font("Dialog", 1, 12));
		iParsLabel.setText(LangManager.getMessage("LAB.0052"));
		// Tab order runs OK, alias list, preview, cancel, then back to OK.
		iOkButton.setNextFocusableComponent(iAliasList);
		iOkButton.setText("OK");
		iOkButton.setIcon(new ImageIcon(IconUtility.getIcon("LOOCUP_ENTER")));
		iOkButton
				.addActionListener(new UIAliasSelectionDialog_iOkButton_actionAdapter(
						this));
		iButtonPanel.setLayout(flowLayout1);
		flowLayout1.setAlignment(FlowLayout.RIGHT);
		iAnnullButton.setNextFocusableComponent(iOkButton);
		iAnnullButton.setText(LangManager.getMessage("MSG.0001"));
		iAnnullButton.setIcon(new ImageIcon(IconUtility.getIcon("LOOCUP_F03")));
		iAnnullButton
				.addActionListener(new UIAliasSelectionDialog_iAnnullButton_actionAdapter(
						this));
		iPreviewButton.setNextFocusableComponent(iAnnullButton);
		iPreviewButton.setText(LangManager.getMessage("LAB.0299"));
		iPreviewButton
				.addActionListener(new UIAliasSelectionDialog_iPreviewButton_actionAdapter(
						this));
		this.setTitle(LangManager.getMessage("TIT.0001"));
		jPanel1.setLayout(borderLayout2);
		jScrollPane4
				.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		jPanel2.setLayout(borderLayout3);
		jScrollPane2
				.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		jPanel3.setLayout(borderLayout4);
		// The text areas are read-only and refuse focus requests, so focus stays on the list and
		// the buttons.
		iFunctionTextArea.setRequestFocusEnabled(false);
		iFunctionTextArea.setEditable(false);
		iFunctionTextArea.setLineWrap(true);
		iDescTextArea.setRequestFocusEnabled(false);
		iDescTextArea.setEditable(false);
		iDescTextArea.setLineWrap(true);
		jPanel1.setPreferredSize(new Dimension(260, 132));
		jPanel2.setPreferredSize(new Dimension(260, 132));
		jPanel2.setToolTipText("");
		jPanel3.setPreferredSize(new Dimension(260, 132));
		jScrollPane3
				.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		jPanel4.setLayout(borderLayout5);
		iParList.setRequestFocusEnabled(false);
		iAliasList
				.addListSelectionListener(new UIAliasSelectionDialog_iAliasList_listSelectionAdapter(
						this));
		iAliasList.setNextFocusableComponent(iPreviewButton);
		iXmlButton.setText(LangManager.getMessage("LAB.0041"));
		iXmlButton
				.addActionListener(new UIAliasSelectionDialog_iXmlButton_actionAdapter(
						this));
		this.getContentPane().add(iButtonPanel, BorderLayout.SOUTH);
		this.getContentPane().add(iCenterPanel, BorderLayout.CENTER);
		iCenterPanel.add(iAliasLabel, new GridBagConstraints(0, 0, 1, 1, 1.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
				new Insets(2, 2, 0, 2), 0, 0));
		iCenterPanel.add(iFunctionLabel, new GridBagConstraints(1, 0, 1, 1,
				1.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL, new Insets(2, 2, 2, 2), 0, 0));
		iCenterPanel.add(iDescLabel, new GridBagConstraints(1, 2, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(2, 2, 2, 2), 0, 0));
		iCenterPanel.add(iParsLabel, new GridBagConstraints(1, 4, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(2, 2, 2, 2), 0, 0));
		// The right inset of 20 separates the alias column from the detail column.
		iCenterPanel.add(jPanel1, new GridBagConstraints(0, 1, 1, 6, 1.0, 1.0,
				GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(
						2, 2, 2, 20), 0, 0));
		jPanel1.add(jScrollPane1, BorderLayout.CENTER);
		jScrollPane1.getViewport().add(iAliasList, null);
		iCenterPanel.add(jPanel2, new GridBagConstraints(1, 1, 1, 1, 1.0, 1.0,
				GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(
						2, 2, 2, 2), 0, 0));
		jPanel2.add(jScrollPane4, BorderLayout.CENTER);
		jScrollPane4.getViewport().add(iFunctionTextArea, null);
		iCenterPanel.add(jPanel3, new GridBagConstraints(1, 3, 1, 1, 1.0, 1.0,
				GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(
						2, 2, 2, 2), 0, 0));
		jPanel3.add(jScrollPane2, BorderLayout.CENTER);
		iCenterPanel.add(jPanel4, new GridBagConstraints(1, 5, 1, 1, 1.0, 1.0,
				GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(
						2, 2, 2, 2), 0, 0));
		jPanel4.add(jScrollPane3, BorderLayout.CENTER);
		jScrollPane3.getViewport().add(iParList, null);
		jScrollPane2.getViewport().add(iDescTextArea, null);
		iButtonPanel.add(iXmlButton, null);
		iButtonPanel.add(iPreviewButton, null);
		iButtonPanel.add(iAnnullButton, null);
		iButtonPanel.add(iOkButton, null);
	}

	/**
	 * Looks up the selected alias by direct string comparison with each Alias attribute, not by
	 * putting the alias into an XPath. With no selection or no match, the panes keep their
	 * previous contents.
	 */
	private void loadData() {
		String vAlias = (String) iAliasList.getSelectedValue();
		if (iAliasXmlDocument != null) {
			// ricerca per confronto diretto, senza comporre l'XPath con l'alias
			Element vAliasElement = null;
			List vAliasElements = iAliasXmlDocument
					.selectNodes("Root/ShortPath");
			Iterator vAliasIter = vAliasElements.iterator();
			// The scan stops at the first match, so a later element with the same alias is never
			// shown.
			while (vAliasElement == null && vAliasIter.hasNext()) {
				Element vCandidate = (Element) vAliasIter.next();
				if (vAlias != null
						&& vAlias.equals(vCandidate.attributeValue("Alias"))) {
					vAliasElement = vCandidate;
				}
			}
			if (vAliasElement != null) {
				iFunctionTextArea.setText(vAliasElement
						.attributeValue("Function"));
				iDescTextArea.setText(vAliasElement.attributeValue("Meaning"));
				Vector vParms = new Vector();
				// Parameter names are listed in document order; an element without Parameter
				// children empties the list.
				List vTmpLst = vAliasElement.selectNodes("Parameter");
				Iterator vIter = vTmpLst.iterator();
				while (vIter.hasNext()) {
					Element vElem = (Element) vIter.next();
					vParms.addElement(vElem.attributeValue("Name"));
				}
				iParList.setListData(vParms);
			}
		}
	}

	void iAliasList_valueChanged(ListSelectionEvent e) {
		loadData();
	}

	/**
	 * Clearing iK makes getSelectedObject return null, even if setCodice had set a code before the
	 * dialog opened.
	 */
	void iAnnullButton_actionPerformed(ActionEvent e) {
		iK = null;
		this.setVisible(false);
		dispose();
	}

	/**
	 * With no row selected, iK becomes null and the result is the same as cancel.
	 */
	void iOkButton_actionPerformed(ActionEvent e) {
		iK = (String) iAliasList.getSelectedValue();
		this.setVisible(false);
		dispose();
	}

	/**
	 * Opens a preview built from the displayed meaning and function texts, with favourites
	 * disabled. The dialog is hidden first and set as the preview's parent. After show returns,
	 * getFunInputStructure is called and this dialog is disposed. iK is left untouched.
	 */
	void iPreviewButton_actionPerformed(ActionEvent e) {
		CursorUtility.setWaitCursor(this);
		UIFunctionPreview vMod = new UIFunctionPreview(iFather.iMainGuiFrame,
				iFather.iMainGuiFrame, null, null, null, iDescTextArea
						.getText(), null, iFunctionTextArea.getText());
		vMod.enableAddToPreferredButton(false);
		CursorUtility.setDefaultCursor(this);
		this.setVisible(false);
		vMod.setParent(this);// Forzo il parent.
		vMod.show();

		vMod.getFunInputStructure();
		this.dispose();
	}

	/**
	 * Shows the aliases in an external viewer. If they were read from file, that file is opened as
	 * is. Otherwise the in-memory document is written to a temporary .xml named with the session
	 * id, and that file is opened.
	 */
	void iXmlButton_actionPerformed(ActionEvent e) {
		CursorUtility.setWaitCursor(iFather.getFather());
		CursorUtility.setWaitCursor(this);
		if (iFather.iIsAliasReadFromFile) {
			FileOpener.openFile(UIShortPathPanel.XML_DOC_FILE);
		} else {
			try {
				File vTmpFile = FileUtility.createTempFile(MainGuiFrame
						.getSessionID(), "ALS", "Loocup", ".xml");
				UIXmlUtilities.buildXmlFileFromDocument(iAliasXmlDocument,
						vTmpFile);
				FileOpener.openFile(vTmpFile.getAbsolutePath());
			} catch (IOException e1) {
				// Only the temporary-file branch catches IOException; the cursors are reset and
				// the dialog closes in either case.
				LogManager.error(e1);
			}
		}
		// The wait cursors set at the start go back to default on both the panel's frame and the
		// dialog before closing.
		CursorUtility.setDefaultCursor(iFather.getFather());
		CursorUtility.setDefaultCursor(this);
		this.setVisible(false);
		dispose();
	}

	/**
	 * Mostra la finestra di selezione.
	 */
	public void doSearch() {
		// The dialog is modal, so this call returns only after OK, cancel, preview or the XML
		// button hides it.
		this.setVisible(true);
	}

	/**
	 * Ritorna un oggetto rappresentato da ( tipo, parametro, codice ) =
	 * T,P,K, oppure null se non è stato selezionato un codice.
	 */
	public Oggetto getSelectedObject() {
		// Missing type or parameter become empty strings; for example T null, P "X", K "ABC" gives
		// Oggetto("", "X", "ABC", "").
		Oggetto vSelObj = null;
		if (iK != null) {
			vSelObj = new Oggetto(iT == null ? "" : iT, iP == null ? ""
					: iP, iK, "");
		}
		return vSelObj;
	}

	/**
	 * Salva il codice
	 */
	public void setCodice(String aCodice) {
		// A code preset here survives a dialog closed by preview or the XML button, is replaced by
		// OK and is cleared by cancel.
		iK = aCodice;
	}

	/**
	 * Salva il parametro
	 */
	public void setParametro(String aParametro) {
		// Stored as given and read only by getSelectedObject, which turns null into an empty
		// string.
		iP = aParametro;
	}

	/**
	 * Salva il tipo
	 */
	public void setTipo(String aTipo) {
		// Like the parameter, the type never affects what the dialog lists or shows.
		iT = aTipo;
	}

	/**
	 * Eventuali informazioni aggiuntive richieste.
	 */
	public void setExtraInfo(Object aExtraInfo) {
	}
}
