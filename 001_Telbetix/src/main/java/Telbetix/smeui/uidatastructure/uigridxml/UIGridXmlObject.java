/*
 * Holds a grid as columns, rows and the extra root sections of its XML, and converts it both ways.
 * The Document constructor reads Griglia/Colonna into columns and each Righe/Riga Fld into values
 * split on '|'. It also copies Setup, the children of Messaggi and every other root section.
 * getXmlDocument writes all of these back in the Base layout, with Setup, the other sections and a
 * Messaggi block after Righe. Columns staged with addColumns join the grid only through
 * joinWithAdditionalColumnTables, which returns a new object.
 */
package Telbetix.smeui.uidatastructure.uigridxml;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

import Telbetix.smec_s.utility.FileUtility;
import Telbetix.smec_s.utility.LogManager;
import Telbetix.smec_s.utility.StringUtility;

/**
 * Griglia XML di Loocup: Base con Griglia/Colonna (Cod, Txt, Lun, IO, Ogg) e Righe/Riga,
 * i cui valori stanno nell'attributo Fld separati da '|'. Puo' portare Setup e Messaggi.
 */
public class UIGridXmlObject {

	/** Modo di calcolo della larghezza delle colonne (parametro LMAXCOL) */
	public enum ComputeColWidthMode {
		DATA("D"), DATA_HEADER("DH"), DATA_HEADER_GRID("DHG"), GRID("G");

		private String iMode;

		ComputeColWidthMode(String aMode) {
			iMode = aMode;
		}

		public String getMode() {
			return iMode;
		}
	}

	public static final String FLD_SEPARATOR = "|";

	private UIGridColumn[] iColumns;
	/**
	 * Filled by addColumns and read only by joinWithAdditionalColumnTables; getColumns never
	 * includes them.
	 */
	private UIGridColumn[] iAdditionalColumns;
	private ArrayList<UIGridRow> iRows = new ArrayList<UIGridRow>();
	private Element iSetupNode;
	private ArrayList<Element> iMessages = new ArrayList<Element>();
	private ArrayList<Element> iOtherElements = new ArrayList<Element>();
	private String iTitolo1;
	private String iDecimalSeparator;
	private String iThousandSeparator;

	public UIGridXmlObject(UIGridColumn[] aColumns) {
		// A null array becomes empty, so loops and index lookups over iColumns need no null check.
		iColumns = aColumns == null ? new UIGridColumn[0] : aColumns;
	}

	/** Le righe null sono saltate */
	public UIGridXmlObject(UIGridColumn[] aColumns, UIGridRow[] aRows) {
		this(aColumns);
		if (aRows != null)
			for (UIGridRow vRow : aRows)
				addRow(vRow);
	}

	public UIGridXmlObject(UIGridColumn[] aColumns, UIGridRow[] aRows, boolean aFlag) {
		this(aColumns, aRows);
	}

	/** Colonna dall'elemento Colonna (Cod, Txt, Lun, IO, Ogg) */
	public static UIGridColumn toColumn(Element aCol) {
		// Missing attributes become "", so a column without Lun gets length 0.
		return new UIGridColumn(aCol.attributeValue("Cod", ""), aCol.attributeValue("Txt", ""), "", aCol.attributeValue("Lun", ""),
				aCol.attributeValue("IO", ""), aCol.attributeValue("Ogg", ""), "", "");
	}

	/** Legge la griglia (colonne, righe, Setup) da un documento */
	public UIGridXmlObject(Document aDoc) {
		ArrayList<UIGridColumn> vCols = new ArrayList<UIGridColumn>();
		// Only the first Griglia found is read. Without one the grid has no columns, but the rows
		// are still read.
		Element vGriglia = aDoc == null ? null : (Element) aDoc.selectSingleNode("//Griglia");
		if (vGriglia != null) {
			for (Iterator<?> i = vGriglia.elementIterator("Colonna"); i.hasNext();) {
				vCols.add(toColumn((Element) i.next()));
			}
			iDecimalSeparator = vGriglia.attributeValue("SepDec");
			iThousandSeparator = vGriglia.attributeValue("SepMig");
		}
		iColumns = vCols.toArray(new UIGridColumn[vCols.size()]);
		if (aDoc == null)
			return;
		List<?> vRighe = aDoc.selectNodes("//Righe/Riga");
		for (Object vObj : vRighe) {
			Element vRiga = (Element) vObj;
			String[] vValues = StringUtility.words(vRiga.attributeValue("Fld", ""), FLD_SEPARATOR);
			// Rows are padded with "" up to the column count, and values beyond it are kept. For
			// example, with 3 columns, two split values get a third empty one.
			String[] vRowValues = new String[Math.max(vValues.length, iColumns.length)];
			for (int c = 0; c < vRowValues.length; c++)
				vRowValues[c] = c < vValues.length ? vValues[c] : "";
			iRows.add(new UIGridRow(vRiga.attributeValue("Tipo", ""), vRiga.attributeValue("Parametro", ""), vRiga.attributeValue("Codice", ""), vRowValues));
		}
		// Setup, Messaggi e le altre sezioni della radice (es. Variables) restano nel documento
		for (Iterator<?> i = aDoc.getRootElement().elementIterator(); i.hasNext();) {
			Element vEl = (Element) i.next();
			if ("Setup".equals(vEl.getName()))
				iSetupNode = vEl.createCopy();
			else if ("Messaggi".equals(vEl.getName()))
				for (Iterator<?> m = vEl.elementIterator(); m.hasNext();)
					iMessages.add(((Element) m.next()).createCopy());
			else if (!"Griglia".equals(vEl.getName()) && !"Righe".equals(vEl.getName()))
				iOtherElements.add(vEl.createCopy());
		}
	}

	/** Documento con una Griglia con almeno una Colonna */
	public static boolean isValidGridXml(Document aDoc) {
		return aDoc != null && aDoc.selectSingleNode("//Griglia/Colonna") != null;
	}

	public UIGridColumn[] getColumns() {
		return iColumns;
	}

	public UIGridRow[] getRows() {
		// A new array on each call, so changing it adds or removes no rows, though the row objects
		// are shared.
		return iRows.toArray(new UIGridRow[iRows.size()]);
	}

	public int getRowsCount() {
		return iRows.size();
	}

	public void addRow(UIGridRow aRow) {
		if (aRow != null)
			iRows.add(aRow);
	}

	/** Colonne da aggiungere alla griglia con joinWithAdditionalColumnTables */
	public void addColumns(UIGridColumn[] aColumns) {
		if (aColumns == null)
			return;
		ArrayList<UIGridColumn> vList = new ArrayList<UIGridColumn>();
		if (iAdditionalColumns != null)
			java.util.Collections.addAll(vList, iAdditionalColumns);
		java.util.Collections.addAll(vList, aColumns);
		// Each call appends to the staged list, so repeated calls accumulate.
		iAdditionalColumns = vList.toArray(new UIGridColumn[vList.size()]);
	}

	/**
	 * Nuova griglia con le colonne aggiunte in coda a quelle della griglia (quelle con un codice
	 * gia' presente sono ignorate); nelle righe le nuove colonne sono vuote.
	 */
	public UIGridXmlObject joinWithAdditionalColumnTables() {
		ArrayList<UIGridColumn> vCols = new ArrayList<UIGridColumn>();
		java.util.Collections.addAll(vCols, iColumns);
		if (iAdditionalColumns != null)
			for (UIGridColumn vCol : iAdditionalColumns)
				if (getColumnIndex(vCol.getCod()) < 0)
					vCols.add(vCol);
		UIGridXmlObject vResult = new UIGridXmlObject(vCols.toArray(new UIGridColumn[vCols.size()]));
		for (UIGridRow vRow : iRows) {
			// Each row is cut or padded to the new column count. With 3 original and 2 added
			// columns, ["a","b","c"] becomes ["a","b","c","",""].
			String[] vValues = new String[vCols.size()];
			for (int c = 0; c < vValues.length; c++)
				vValues[c] = c < vRow.getValues().length ? vRow.getValues()[c] : "";
			vResult.addRow(new UIGridRow(vRow.getTipo(), vRow.getParametro(), vRow.getCodice(), vValues));
		}
		// The result shares the Setup node and the message and other-section lists with this
		// object, so adding a message to either one shows in both.
		vResult.iSetupNode = iSetupNode;
		vResult.iMessages = iMessages;
		vResult.iOtherElements = iOtherElements;
		vResult.iTitolo1 = iTitolo1;
		vResult.iDecimalSeparator = iDecimalSeparator;
		vResult.iThousandSeparator = iThousandSeparator;
		return vResult;
	}

	public int getColumnIndex(String aCod) {
		for (int i = 0; i < iColumns.length; i++)
			if (iColumns[i].getCod() != null && iColumns[i].getCod().equalsIgnoreCase(aCod))
				return i;
		return -1;
	}

	public UIGridColumn getColumnByCode(String aCod) {
		int vIdx = getColumnIndex(aCod);
		return vIdx < 0 ? null : iColumns[vIdx];
	}

	public UIGridColumn getColumnByIndex(int aIndex) {
		return aIndex < 0 || aIndex >= iColumns.length ? null : iColumns[aIndex];
	}

	/** Valore della cella, "" se la riga non ne ha */
	public String getValueForCell(int aRow, int aCol) {
		// The row index is not checked, so one outside the rows throws from ArrayList.get, while a
		// bad column index just gives "".
		String[] vValues = iRows.get(aRow).getValues();
		return vValues == null || aCol < 0 || aCol >= vValues.length || vValues[aCol] == null ? "" : vValues[aCol];
	}

	public String getValueForCell(int aRow, String aCod) {
		return getValueForCell(aRow, getColumnIndex(aCod));
	}

	/**
	 * Valore della cella: Double per le colonne numeriche (separatori della griglia, vuoto = 0),
	 * altrimenti il testo.
	 */
	public Object getFormattedValueForCell(int aRow, String aCod) {
		String vValue = getValueForCell(aRow, aCod);
		UIGridColumn vCol = getColumnByCode(aCod);
		if (vCol == null || !vCol.isNumericColumn())
			return vValue;
		// With SepMig "." and SepDec ",", "1.234,5-" becomes "1234.5-". The trailing minus is then
		// moved to the front, giving -1234.5 as a Double.
		vValue = vValue.trim();
		if (StringUtility.isNotEmpty(iThousandSeparator))
			vValue = StringUtility.replace(vValue, iThousandSeparator, "");
		if (StringUtility.isNotEmpty(iDecimalSeparator))
			vValue = StringUtility.replace(vValue, iDecimalSeparator, ".");
		if (vValue.endsWith("-"))
			vValue = "-" + vValue.substring(0, vValue.length() - 1);
		try {
			// Empty text gives 0, and text that still fails to parse is logged and also returned
			// as 0.
			return vValue.length() == 0 ? new Double(0) : new Double(vValue);
		} catch (NumberFormatException e) {
			LogManager.warn(LogManager.LOGGER.ALL, "UIGridXmlObject: valore non numerico " + vValue + " in " + aCod);
			return new Double(0);
		}
	}

	public void addMessage(Element aMessage) {
		if (aMessage != null)
			iMessages.add(aMessage);
	}

	public Element getSetupNode() {
		return iSetupNode;
	}

	public void setSetupNode(Element aSetup) {
		iSetupNode = aSetup;
	}

	public void setTitolo1(String aTitolo1) {
		iTitolo1 = aTitolo1;
	}

	public void setDecimalSeparator(String aSep) {
		iDecimalSeparator = aSep;
	}

	public void setThousandSeparator(String aSep) {
		iThousandSeparator = aSep;
	}

	// ------------------------------------------------------------------ XML

	public Document getXmlDocument() {
		return getXmlDocument("", "", iTitolo1, "", null);
	}

	/**
	 * A null aTitolo1 falls back to iTitolo1, and other null texts become empty attributes.
	 * Servizio is written only when given.
	 */
	private Document getXmlDocument(String aTesto, String aFunzione, String aTitolo1, String aTitolo2, String aServizio) {
		Document vDoc = DocumentHelper.createDocument();
		Element vBase = vDoc.addElement("Base");
		vBase.addAttribute("Testo", nvl(aTesto));
		vBase.addAttribute("Funzione", nvl(aFunzione));
		vBase.addAttribute("Titolo1", nvl(aTitolo1 != null ? aTitolo1 : iTitolo1));
		vBase.addAttribute("Titolo2", nvl(aTitolo2));
		if (aServizio != null)
			vBase.addAttribute("Servizio", aServizio);
		Element vGriglia = vBase.addElement("Griglia");
		// Separators are written only when set, which lets the Document constructor read them back
		// unchanged.
		if (iDecimalSeparator != null)
			vGriglia.addAttribute("SepDec", iDecimalSeparator);
		if (iThousandSeparator != null)
			vGriglia.addAttribute("SepMig", iThousandSeparator);
		for (UIGridColumn vCol : iColumns) {
			vGriglia.addElement("Colonna").addAttribute("Cod", nvl(vCol.getCod())).addAttribute("Txt", nvl(vCol.getTxt()))
					.addAttribute("Lun", nvl(vCol.getLun())).addAttribute("IO", nvl(vCol.getIO())).addAttribute("Ogg", nvl(vCol.getOgg()));
		}
		Element vRighe = vBase.addElement("Righe");
		for (UIGridRow vRow : iRows) {
			StringBuilder vFld = new StringBuilder();
			String[] vValues = vRow.getValues();
			for (int c = 0; vValues != null && c < vValues.length; c++)
				vFld.append(c > 0 ? FLD_SEPARATOR : "").append(nvl(vValues[c]));
			Element vRiga = vRighe.addElement("Riga");
			// Tipo, Parametro and Codice are written only when the row has a type or a code, so a
			// row with only a parameter loses it.
			if (StringUtility.isNotEmpty(vRow.getTipo()) || StringUtility.isNotEmpty(vRow.getCodice()))
				vRiga.addAttribute("Tipo", nvl(vRow.getTipo())).addAttribute("Parametro", nvl(vRow.getParametro())).addAttribute("Codice", nvl(vRow.getCodice()));
			vRiga.addAttribute("Fld", vFld.toString());
		}
		// Copies are added because a dom4j element can have only one parent, which keeps the
		// stored nodes usable on later calls.
		if (iSetupNode != null)
			vBase.add(iSetupNode.createCopy());
		for (Element vEl : iOtherElements)
			vBase.add(vEl.createCopy());
		// The Messaggi block appears only when there is at least one message.
		if (!iMessages.isEmpty()) {
			Element vMessaggi = vBase.addElement("Messaggi");
			for (Element vMsg : iMessages)
				vMessaggi.add(vMsg.createCopy());
		}
		return vDoc;
	}

	private static String nvl(String aString) {
		return aString == null ? "" : aString;
	}

	public String getXml() {
		return getXmlDocument().asXML();
	}

	public String getXml(String aTesto, String aFunzione, String aTitolo1, String aTitolo2) {
		return getXmlDocument(aTesto, aFunzione, aTitolo1, aTitolo2, null).asXML();
	}

	/** Come getXml(4), con il servizio che ha prodotto la griglia */
	public String getXml(String aTesto, String aFunzione, String aTitolo1, String aTitolo2, String aServizio) {
		return getXmlDocument(aTesto, aFunzione, aTitolo1, aTitolo2, aServizio).asXML();
	}

	/** Scrive la griglia nel file dato */
	public void toFile(String aPath) {
		File vFile = FileUtility.getFileWithMkDirs(aPath);
		FileUtility.write(getXml(), vFile, false);
	}
}
