/*
 * Answers object-selection requests for objects of type J6, listing the lookup connection
 * manager's profiles, groups or connections as an XML grid. OAV requests are passed to the file
 * services. The first object's parameter chooses the list: F01 for profiles, F02 for groups, F03
 * for connections. Each list adds one column per parent level.
 */
package Telbetix.smeui.uiobjectselection;

import Telbetix.smec_s.utility.LogManager;
import Telbetix.smec_s.utility.TelbetixUtility;
import Telbetix.smec_s.utility.lang.LangManager;
import Telbetix.smeui.uidatastructure.uigridxml.UIGridColumn;
import Telbetix.smeui.uidatastructure.uigridxml.UIGridRow;
import Telbetix.smeui.uidatastructure.uigridxml.UIGridXmlObject;
import Telbetix.smeui.uimainmodule.LoocupConnGroup;
import Telbetix.smeui.uimainmodule.LoocupConnProfile;
import Telbetix.smeui.uimainmodule.LoocupConnection;
import Telbetix.smeui.uimainmodule.MainGuiFrame;
import Telbetix.smeui.uiutilities.UIXmlUtilities;
import Telbetix.smeui.uiutilities.file.UIFileServicesManager;

import java.io.IOException;
import java.util.Iterator;
import java.util.TreeMap;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;

public class UIObjectJ6ServiceManager extends UIObjectServiceManager {

	@Override
	public String requestService() {
		String vResult = "";
		if (iFunInput != null) {
			String vTipo = iFunInput.getTipoOggetto1();
			if ("J6".equalsIgnoreCase(vTipo)) {
				if ("OAV".equalsIgnoreCase(iFunInput.getMetodo())
						|| "OAV.ROT".equalsIgnoreCase(iFunInput.getMetodo())) {
					vResult = manageOAV(iFunInput.getCodiceOggetto2());
				} else if (iFunInput.getMetodo().equalsIgnoreCase("LST.DET")) {
					vResult = manageList(true);
				} else if (iFunInput.getMetodo().toUpperCase().startsWith(
						"LST")) {
					vResult = manageList();
				}
			}
		}
		return vResult;
	}

	protected String manageList() {
		return manageList(false);
	}

	/**
	 * The column array is sized 4, 5 or 6 to match the values that the matching getGridRow
	 * overload puts in each row. The branch only fills the extra profile and group headings, while
	 * the shared block below fills columns 0 to 3. Rows are keyed by name in a TreeMap, so they
	 * come out sorted and a repeated name keeps only the last row.
	 */
	protected String manageList(boolean withDetails) {
		Document vResult = null;
		TreeMap<String, UIGridRow> vSortedMap = new TreeMap<String, UIGridRow>();
		String vAsXml = null;
		UIGridColumn[] vColumns = null;

		if ("F01".equals(iFunInput.getParametroOggetto1())) {
			vColumns = new UIGridColumn[4];

			LoocupConnProfile[] lcs = MainGuiFrame.getLoocupConnectionManager()
					.getLoocupConnProfileList();

			for (int i = 0; i < lcs.length; i++) {
				vSortedMap.put(lcs[i].getName(), getGridRow(lcs[i]));
			}
		} else if ("F02".equals(iFunInput.getParametroOggetto1())) {
			vColumns = new UIGridColumn[5];

			String vProfilo = TelbetixUtility.decodeObject(MainGuiFrame
					.getCodiceConnessione(), "OG", "J6", "F01");

			vColumns[4] = new UIGridColumn("PROFILO", vProfilo, "", "50", "",
					"", "", "");

			LoocupConnGroup[] lcs = MainGuiFrame.getLoocupConnectionManager()
					.getLoocupConnGroupList();

			for (int i = 0; i < lcs.length; i++) {
				vSortedMap.put(lcs[i].getName(), getGridRow(lcs[i]));
			}
		} else if ("F03".equals(iFunInput.getParametroOggetto1())) {
			vColumns = new UIGridColumn[6];

			String vProfilo = TelbetixUtility.decodeObject(MainGuiFrame
					.getCodiceConnessione(), "OG", "J6", "F01");

			vColumns[4] = new UIGridColumn("PROFILO", vProfilo, "", "50", "",
					"", "", "");

			String vGruppo = TelbetixUtility.decodeObject(MainGuiFrame
					.getCodiceConnessione(), "OG", "J6", "F02");

			vColumns[5] = new UIGridColumn("GRUPPO", vGruppo, "", "50", "", "",
					"", "");

			LoocupConnection[] lcs = MainGuiFrame.getLoocupConnectionManager()
					.getLoocupConnectionList();

			for (int i = 0; i < lcs.length; i++) {
				vSortedMap.put(lcs[i].getName(), getGridRow(lcs[i]));
			}
		}

		String aTesto = "";
		String aFunction = "";
		String aTitolo1 = "";
		String aTitolo2 = "";

		// vResult is still null at this point, so the grid is always built here. A parse failure
		// leaves null, which is then passed to the writer.
		if (vResult == null) {

			UIGridRow[] vRows = new UIGridRow[vSortedMap.keySet().size()];
			int i = 0;
			for (Iterator iterator = vSortedMap.keySet().iterator(); iterator
					.hasNext();) {
				vRows[i] = vSortedMap.get(iterator.next());
				i++;
			}

			String vDescCodice = TelbetixUtility
					.decodeObject(MainGuiFrame.getCodiceConnessione(),
							"OG", "J1","PATHDIR");
			
			// The code column's heading is the decoded description of J1/PATHDIR. Its
			// "[TIPO][PARAMETRO]" pattern refers to the two hidden columns added below.
			vColumns[0] = new UIGridColumn("K01", vDescCodice, "", "256", "",
					"[TIPO][PARAMETRO]", "", "");
			
			String vDesc = TelbetixUtility
			.decodeObject(MainGuiFrame.getCodiceConnessione(),
					"OG", iFunInput.getTipoOggetto1(), iFunInput.getParametroOggetto1());
			
			vColumns[1] = new UIGridColumn("D01", vDesc, "", "65", "", "",
					"", "");
			
			vColumns[2] = new UIGridColumn("TIPO", LangManager
					.getMessage("LAB.0025"), "", "2", "H", "OGOG", "", "");

			vColumns[3] = new UIGridColumn("PARAMETRO", LangManager
					.getMessage("LAB.0027"), "", "10", "H", "OG[TIPO]", "", "");

			UIGridXmlObject vTableObj = new UIGridXmlObject(vColumns, vRows,
					false);

			try {
				vResult = DocumentHelper.parseText(vTableObj.getXml(aTesto,
						aFunction, aTitolo1, aTitolo2));
			} catch (DocumentException exc) {
				vResult = null;
			}
		}

		try {
			vAsXml = UIXmlUtilities.writeToStringFromDocument(vResult);
		} catch (IOException e) {
			LogManager.error(e);
			vAsXml = null;
		}

		return vAsXml;
	}

	/**
	 * The value order (code, name, type, parameter) matches columns K01, D01, TIPO and PARAMETRO.
	 */
	private UIGridRow getGridRow(LoocupConnProfile loocupConn) {
		return new UIGridRow("", "", "", new String[] {
				loocupConn.getCodice(), loocupConn.getName(),
				loocupConn.getTipo(), loocupConn.getParametro() });
	}

	/**
	 * Adds the profile as a fifth value, under the PROFILO column of the F02 grid.
	 */
	private UIGridRow getGridRow(LoocupConnGroup loocupConn) {
		return new UIGridRow("", "", "", new String[] {
				loocupConn.getCodice(), loocupConn.getName(),
				loocupConn.getTipo(), loocupConn.getParametro(),
				loocupConn.getProfilo() });
	}

	/**
	 * Adds the profile and group as the fifth and sixth values, under the PROFILO and GRUPPO
	 * columns of the F03 grid.
	 */
	private UIGridRow getGridRow(LoocupConnection loocupConn) {
		return new UIGridRow("", "", "", new String[] {
				loocupConn.getCodice(), loocupConn.getName(),
				loocupConn.getTipo(), loocupConn.getParametro(),
				loocupConn.getProfilo(), loocupConn.getGruppo() });
	}

	protected String manageOAV(String aOAVCod) {
		String vResult = null;

		// When this is called from requestService the type is J6, so the request always goes to
		// the file services. A null result is possible only for another type whose parameter is
		// neither PATHDIR nor starts with FLR_.
		if (("PATHDIR".equalsIgnoreCase(iFunInput.getParametroOggetto1()))
				|| (iFunInput.getParametroOggetto1().toUpperCase()
						.startsWith("FLR_"))
				|| ("J6".equalsIgnoreCase(iFunInput.getTipoOggetto1()))) {
			vResult = new UIFileServicesManager(iMainFrame).requestService(iFunInput);

		}
		
		return vResult;
	}
}
