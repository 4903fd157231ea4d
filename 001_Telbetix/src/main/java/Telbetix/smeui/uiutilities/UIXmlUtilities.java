package Telbetix.smeui.uiutilities;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;

import Telbetix.smec_s.businnesObj.oggetti.Oggetto;
import Telbetix.smec_s.utility.FileUtility;
import Telbetix.smec_s.utility.LogManager;
import Telbetix.smec_s.utility.StringUtility;
import Telbetix.smeui.uicommand.uimessage.UIMessageObject;
import Telbetix.smeui.uidatastructure.uigridxml.UIGridColumn;
import Telbetix.smeui.uidatastructure.uigridxml.UIGridRow;
import Telbetix.smeui.uidatastructure.uigridxml.UIGridXmlObject;
import Telbetix.smeui.uimainmodule.UIFunInputStructure;

/**
 * Costruzione, lettura e scrittura degli XML di Loocup (risposte UiSmeup con Messaggi, Esito,
 * variabili di scheda, oggetti e tabelle OAV).
 */
public class UIXmlUtilities {

	/** Radice delle risposte di Loocup */
	public static final String ROOT = "UiSmeup";

	// ------------------------------------------------------------------ lettura / scrittura

	/** Documento dal testo, o null se il testo non e' XML valido */
	public static Document buildDocumentFromXmlString(String aXml) {
		return buildDocumentFromXmlString(aXml, true);
	}

	/** Come sopra; con aLogError false un testo non valido non viene registrato nel log */
	public static Document buildDocumentFromXmlString(String aXml, boolean aLogError) {
		if (aXml == null)
			return null;
		try {
			return DocumentHelper.parseText(aXml.trim());
		} catch (Exception e) {
			if (aLogError)
				LogManager.error(LogManager.LOGGER.ALL, "XML non valido: " + StringUtility.substring(aXml, 0, 200));
			return null;
		}
	}

	/** Documento dal testo nella codifica dichiarata aEncoding */
	public static Document buildDocumentFromXmlString(String aXml, String aEncoding) {
		if (aXml == null)
			return null;
		try {
			SAXReader vReader = new SAXReader();
			vReader.setEncoding(aEncoding);
			return vReader.read(new java.io.StringReader(aXml.trim()));
		} catch (Exception e) {
			LogManager.error(LogManager.LOGGER.ALL, "XML non valido: " + StringUtility.substring(aXml, 0, 200));
			return null;
		}
	}

	public static Document buildDocumentFromXmlFile(File aFile) {
		try {
			return new SAXReader().read(aFile);
		} catch (Exception e) {
			LogManager.error(LogManager.LOGGER.ALL, "Lettura XML " + aFile + " fallita", e);
			return null;
		}
	}

	public static Document buildDocumentFromXmlFile(String aPath) {
		return buildDocumentFromXmlFile(FileUtility.getFile(aPath));
	}

	public static Document buildDocumentFromXmlFile(URL aUrl) {
		try {
			return new SAXReader().read(aUrl);
		} catch (Exception e) {
			LogManager.error(LogManager.LOGGER.ALL, "Lettura XML " + aUrl + " fallita", e);
			return null;
		}
	}

	/** Elemento (staccato) dal testo, o null */
	public static Element buildElementFromString(String aXml) {
		Document vDoc = buildDocumentFromXmlString(aXml);
		return vDoc == null ? null : (Element) vDoc.getRootElement().detach();
	}

	public static String writeToStringFromDocument(Document aDoc) throws IOException {
		StringWriter vOut = new StringWriter();
		XMLWriter vWriter = new XMLWriter(vOut, OutputFormat.createCompactFormat());
		vWriter.write(aDoc);
		vWriter.close();
		return vOut.toString();
	}

	/** Scrive il documento nel file (errori nel log) */
	public static void buildXmlFileFromDocument(Document aDoc, File aFile) {
		try {
			OutputStream vOut = new FileOutputStream(FileUtility.getFileWithMkDirs(aFile));
			try {
				XMLWriter vWriter = new XMLWriter(vOut, OutputFormat.createPrettyPrint());
				vWriter.write(aDoc);
				vWriter.flush();
			} finally {
				vOut.close();
			}
		} catch (IOException e) {
			LogManager.error(LogManager.LOGGER.ALL, "Scrittura XML " + aFile + " fallita", e);
		}
	}

	public static void buildXmlFileFromDocument(Document aDoc, String aPath) {
		buildXmlFileFromDocument(aDoc, FileUtility.getFile(aPath));
	}

	/** Testo con i caratteri speciali dell'XML sostituiti dalle entita' */
	public static String encodeString(String aString) {
		if (aString == null)
			return "";
		StringBuilder vSb = new StringBuilder();
		for (char c : aString.toCharArray()) {
			switch (c) {
			case '&': vSb.append("&amp;"); break;
			case '<': vSb.append("&lt;"); break;
			case '>': vSb.append("&gt;"); break;
			case '"': vSb.append("&quot;"); break;
			case '\'': vSb.append("&apos;"); break;
			default: vSb.append(c);
			}
		}
		return vSb.toString();
	}

	/** Mette in aParams i Param figli dell'elemento (chiave Cod, valore Val) */
	public static void putParams(Element aElement, Map<String, String> aParams) {
		for (Object vObj : aElement.elements("Param")) {
			Element vParam = (Element) vObj;
			aParams.put(vParam.attributeValue("Cod", ""), vParam.attributeValue("Val", ""));
		}
	}

	public static int countElementChild(Element aElement) {
		return aElement == null ? 0 : aElement.elements().size();
	}

	/** Valori di attributo che valgono "si'" */
	public static boolean isPositiveAttribute(String aValue) {
		return aValue != null && ("YES".equalsIgnoreCase(aValue.trim()) || "SI".equalsIgnoreCase(aValue.trim()) || "TRUE".equalsIgnoreCase(aValue.trim())
				|| "Y".equalsIgnoreCase(aValue.trim()) || "S".equalsIgnoreCase(aValue.trim()) || "1".equals(aValue.trim()));
	}

	/** Funzione (attributo Funzione della radice) che ha prodotto il documento, o null */
	public static String getFunzioneFromLoocupXmlDocument(Document aDoc) {
		String vFun = aDoc == null ? null : aDoc.getRootElement().attributeValue("Funzione");
		return StringUtility.isEmptyString(vFun) ? null : vFun;
	}

	/** Testo (CDATA) dell'elemento Contenuto, o null */
	public static String getContenutoFromDocument(Document aDoc) {
		Element vEl = aDoc == null ? null : (Element) aDoc.selectSingleNode("//Contenuto");
		return vEl == null ? null : vEl.getText();
	}

	// ------------------------------------------------------------------ risposte

	/** Risposta vuota alla funzione: radice con Testo e Funzione */
	public static Document buildLoocupDocument(UIFunInputStructure aFun) {
		Document vDoc = DocumentHelper.createDocument();
		vDoc.addElement(ROOT).addAttribute("Testo", "").addAttribute("Funzione", aFun == null ? "" : aFun.toString());
		return vDoc;
	}

	public static Document buildNullResponseAsDocument(String aTesto, String aTitolo, UIFunInputStructure aFun) {
		Document vDoc = buildLoocupDocument(aFun);
		vDoc.getRootElement().addAttribute("Testo", aTesto == null ? "" : aTesto);
		vDoc.getRootElement().addAttribute("Titolo1", aTitolo == null ? "" : aTitolo);
		return vDoc;
	}

	public static String buildNullResponse(String aTesto, String aTitolo, UIFunInputStructure aFun) {
		return buildNullResponseAsDocument(aTesto, aTitolo, aFun).asXML();
	}

	/** Risposta d'errore (livello 90, esito ERRORE) */
	public static String buildErrorXml(UIFunInputStructure aFun, String aMsg, Throwable aExc) {
		Document vDoc = buildLoocupDocument(aFun);
		addMessage(vDoc, aMsg, aFun, aExc, 90, UIMessageObject.TYPE.INFORMATION);
		setEsito(vDoc, false);
		return vDoc.asXML();
	}

	/** Aggiunge alla risposta il messaggio d'errore dell'eccezione e la restituisce come testo */
	public static String getMessageFromException(Exception aExc, Document aDoc, UIFunInputStructure aFun) {
		Document vDoc = aDoc != null ? aDoc : buildLoocupDocument(aFun);
		addMessage(vDoc, aExc.getMessage() == null ? aExc.toString() : aExc.getMessage(), aFun, aExc, 90, UIMessageObject.TYPE.INFORMATION);
		return vDoc.asXML();
	}

	public static String exceptionToString(Throwable aExc) {
		if (aExc == null)
			return "";
		StringWriter vOut = new StringWriter();
		aExc.printStackTrace(new PrintWriter(vOut));
		return vOut.toString();
	}

	/** Elemento Messaggio (Testo, TestoCompleto, Livello, Tipo) */
	public static Element buildMessageElement(String aTesto, String aTestoCompleto, int aLivello, UIMessageObject.TYPE aType) {
		Element vEl = DocumentHelper.createElement("Messaggio");
		vEl.addAttribute("Testo", aTesto == null ? "" : aTesto);
		vEl.addAttribute("TestoCompleto", aTestoCompleto == null ? "" : aTestoCompleto);
		vEl.addAttribute("Livello", String.valueOf(aLivello));
		vEl.addAttribute("Tipo", aType == null || aType == UIMessageObject.TYPE.INFORMATION ? "INFO" : aType.name());
		return vEl;
	}

	/** Elemento Messaggi della radice, aggiunto se manca */
	public static Element getMessaggi(Document aDoc) {
		Element vMessaggi = aDoc.getRootElement().element("Messaggi");
		return vMessaggi != null ? vMessaggi : aDoc.getRootElement().addElement("Messaggi");
	}

	public static void addMessage(Document aDoc, String aTesto, String aTestoCompleto, int aLivello, UIMessageObject.TYPE aType) {
		getMessaggi(aDoc).add(buildMessageElement(aTesto, aTestoCompleto, aLivello, aType));
	}

	/** Messaggio il cui testo completo riporta la funzione e l'eccezione */
	public static void addMessage(Document aDoc, String aTesto, UIFunInputStructure aFun, Throwable aExc, int aLivello, UIMessageObject.TYPE aType) {
		addMessage(aDoc, aTesto, (aFun == null ? "" : aFun.toString()) + (aExc == null ? "" : "\n" + exceptionToString(aExc)), aLivello, aType);
	}

	public static void addMessage(int aLivello, String aTesto, Document aDoc) {
		addMessage(aDoc, aTesto, "", aLivello, UIMessageObject.TYPE.INFORMATION);
	}

	/** Documento con il solo messaggio dato (es. una domanda da mostrare) */
	public static Document getXmlMessageASDoc(UIFunInputStructure aFun, String aTesto, String aTestoCompleto, int aLivello, UIMessageObject.TYPE aType) {
		Document vDoc = buildLoocupDocument(aFun);
		addMessage(vDoc, aTesto, aTestoCompleto, aLivello, aType);
		return vDoc;
	}

	/** Messaggi/Esito@Stato OK o ERRORE */
	public static void setEsito(Document aDoc, boolean aOk) {
		Element vMessaggi = getMessaggi(aDoc);
		Element vEsito = vMessaggi.element("Esito");
		if (vEsito == null)
			vEsito = vMessaggi.addElement("Esito");
		vEsito.addAttribute("Stato", aOk ? "OK" : "ERRORE");
	}

	/** Variabile di scheda: Variables/SetVar@Sch.Var = NOME(valore) */
	public static void addSchVar(Document aDoc, String aName, String aValue) {
		Element vVars = aDoc.getRootElement().element("Variables");
		if (vVars == null)
			vVars = aDoc.getRootElement().addElement("Variables");
		vVars.addElement("SetVar").addAttribute("Sch.Var", aName + "(" + (aValue == null ? "" : aValue) + ")");
	}

	/** Funzione da eseguire al ritorno della risposta */
	public static void addRFunction(Document aDoc, UIFunInputStructure aFun) {
		aDoc.getRootElement().addElement("RFunction").addAttribute("Exec", aFun.toString());
	}

	public static Element addOggetto(Element aParent, String aTipo, String aParametro, String aCodice, String aTesto) {
		return aParent.addElement("Oggetto").addAttribute("Tipo", nvl(aTipo)).addAttribute("Parametro", nvl(aParametro))
				.addAttribute("Codice", nvl(aCodice)).addAttribute("Testo", nvl(aTesto));
	}

	/**
	 * Elemento Oggetto con nome, esecuzione, foglia, campi e icona (attributo i = T;P;C).
	 */
	public static Element oggettoToXmlElement(String aNome, String aTipo, String aParametro, String aCodice, String aTesto, String aExec,
			boolean aLeaf, String aFld, boolean aBold, boolean aEnabled, Oggetto aIcona) {
		Element vEl = DocumentHelper.createElement("Oggetto");
		vEl.addAttribute("Nome", nvl(aNome)).addAttribute("Tipo", nvl(aTipo)).addAttribute("Parametro", nvl(aParametro))
				.addAttribute("Codice", nvl(aCodice)).addAttribute("Testo", nvl(aTesto)).addAttribute("Exec", nvl(aExec))
				.addAttribute("Leaf", aLeaf ? "Yes" : "No").addAttribute("Fld", nvl(aFld));
		if (aBold)
			vEl.addAttribute("FontStyle", "B");
		if (!aEnabled)
			vEl.addAttribute("Enabled", "No");
		if (aIcona != null)
			vEl.addAttribute("i", aIcona.getTipo() + ";" + aIcona.getParametro() + ";" + aIcona.getCodice());
		return vEl;
	}

	private static String nvl(String aString) {
		return aString == null ? "" : aString;
	}

	// ------------------------------------------------------------------ tabelle OAV

	/** Tabella Oggetto-Attributo-Valore vuota (il valore e' nella colonna £OAVOV) */
	public static UIGridXmlObject createOAVTable() {
		return new UIGridXmlObject(new UIGridColumn[] {
				new UIGridColumn("£OAVAT", "Attributo", "", "10", "H", "", "", ""),
				new UIGridColumn("£OAVDS", "Descrizione", "", "50", "", "", "", ""),
				new UIGridColumn("£OAVTP", "Oggetto", "", "12", "H", "OG", "", ""),
				new UIGridColumn("£OAVOV", "Valore", "", "256", "", "[£OAVTP]", "", ""),
				new UIGridColumn("£OAVDV", "Decodifica", "", "256", "", "", "", "") });
	}

	/** Riga OAV: testo, oggetto del valore, valore, decodifica e codice attributo (es. J/01) */
	public static UIGridRow getOAVGridRow(String aTesto, String aOggetto, String aValore, String aDecodifica, String aX5, String aAttributo,
			String aX7, String aX8) {
		return new UIGridRow("", "", "", new String[] { nvl(aAttributo), nvl(aTesto), nvl(aOggetto), nvl(aValore), nvl(aDecodifica) });
	}

	/**
	 * Righe OAV di tipo (J/T), parametro (J/P), codice (J/K) e descrizione (J/D) dell'oggetto;
	 * con aOAVCod solo quella dell'attributo richiesto.
	 */
	public static void addOAVTPKDRows(UIGridXmlObject aTable, Oggetto aOggetto, String aOAVCod) {
		addOAVRows(aTable, new String[][] { { "J/T", "Tipo", "", aOggetto.getTipo() }, { "J/P", "Parametro", "", aOggetto.getParametro() },
				{ "J/K", "Codice", "", aOggetto.getCodice() }, { "J/D", "Descrizione", "", aOggetto.getDescrizione() } }, aOAVCod);
	}

	/**
	 * Righe OAV { attributo, testo, oggetto, valore } (il valore anche come decodifica); con
	 * aOAVCod solo quella dell'attributo richiesto.
	 */
	public static void addOAVRows(UIGridXmlObject aTable, String[][] aRows, String aOAVCod) {
		for (String[] vRow : aRows)
			if (StringUtility.isEmptyString(aOAVCod) || vRow[0].equalsIgnoreCase(aOAVCod))
				aTable.addRow(getOAVGridRow(vRow[1], vRow[2], vRow[3], vRow[3], "", vRow[0], "", ""));
	}
}
