package Telbetix.smeui.uitable;

import Telbetix.smeui.uibasemodule.UIBaseModule;
import Telbetix.smeui.uidatastructure.uigridxml.UIGridColumn;
import Telbetix.smeui.uidatastructure.uigridxml.UIGridXmlObject;
import Telbetix.smeui.uimainmodule.MainGuiFrame;
import Telbetix.smeui.uimainmodule.UIFunInputStructure;

import java.awt.BorderLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

import org.dom4j.Document;
import org.dom4j.Element;

/**
 * Plain stand-in: replaces the grid module. The grid shows the reply's columns and rows; a double
 * click runs the row's Exec (the row's own, else the grid popup's first) through the frame, with
 * the row's cells as values; a right click opens the object popup menu on the row's object.
 */
public class UITabellaTablePanel extends UIBaseModule {
	private static final long serialVersionUID = 1L;
	protected UIGridXmlObject iGrid;
	protected JTable iTable;

	public UITabellaTablePanel(MainGuiFrame aFrame, UIFunInputStructure aFun, boolean aShow, Document aDoc) {
		super(aFrame, aFun, aDoc);
		iGrid = new UIGridXmlObject(getXMLDocument());
		UIGridColumn[] vCols = iGrid.getColumns();
		String[] vTitles = new String[vCols.length];
		for (int i = 0; i < vCols.length; i++) {
			vTitles[i] = vCols[i].getTxt();
		}
		DefaultTableModel vModel = new DefaultTableModel(vTitles, 0) {
			private static final long serialVersionUID = 1L;
			@Override
			public boolean isCellEditable(int aRow, int aCol) {
				return false;
			}
		};
		for (int r = 0; r < iGrid.getRowsCount(); r++) {
			String[] vRow = new String[vCols.length];
			for (int c = 0; c < vCols.length; c++) {
				vRow[c] = iGrid.getValueForCell(r, c);
			}
			vModel.addRow(vRow);
		}
		iTable = new JTable(vModel);
		iTable.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent aE) {
				int vRow = iTable.rowAtPoint(aE.getPoint());
				if (vRow < 0) {
					return;
				}
				iTable.setRowSelectionInterval(vRow, vRow);
				if (SwingUtilities.isRightMouseButton(aE)) {
					Element vRiga = riga(vRow);
					if (vRiga != null) {
						showPopup(iTable, aE.getX(), aE.getY(), vRiga.attributeValue("Tipo", ""), vRiga.attributeValue("Parametro", ""), vRiga.attributeValue("Codice", ""), "");
					}
				} else if (aE.getClickCount() == 2) {
					execRow(vRow);
				}
			}
		});
		removeAll();
		add(new JScrollPane(iTable), BorderLayout.CENTER);
	}

	private Element riga(int aRow) {
		List vRighe = getXMLDocument() == null ? null : getXMLDocument().selectNodes("//Righe/Riga");
		return vRighe != null && aRow < vRighe.size() ? (Element) vRighe.get(aRow) : null;
	}

	/** Runs the Exec of a row (its own, else the grid popup's first) with the row's cells as values. */
	public void execRow(int aRow) {
		Element vRiga = riga(aRow);
		String vExec = vRiga != null ? vRiga.attributeValue("Exec") : null;
		if (vExec == null && getXMLDocument() != null) {
			Element vPopup = (Element) getXMLDocument().selectSingleNode("//UIPopup/Oggetto[@Exec]");
			vExec = vPopup != null ? vPopup.attributeValue("Exec") : null;
		}
		String[] vValori = new String[iGrid.getColumns().length];
		for (int c = 0; c < vValori.length; c++) {
			vValori[c] = iGrid.getValueForCell(aRow, c);
		}
		if (vRiga != null) {
			dispatchExec(vRiga.attributeValue("Tipo", ""), vRiga.attributeValue("Parametro", ""), vRiga.attributeValue("Codice", ""), "", vExec, vValori);
		} else {
			dispatchExec("", "", "", "", vExec, vValori);
		}
	}
}
