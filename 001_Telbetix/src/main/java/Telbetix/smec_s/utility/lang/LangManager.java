package Telbetix.smec_s.utility.lang;

import Telbetix.smec_s.utility.ExtendedOptionPane;
import Telbetix.smec_s.utility.FileUtility;
import Telbetix.smec_s.utility.LogManager;
import Telbetix.smec_s.utility.StringUtility;
import Telbetix.smeui.uidatastructure.uigridxml.UIGridColumn;
import Telbetix.smeui.uidatastructure.uigridxml.UIGridRow;
import Telbetix.smeui.uidatastructure.uigridxml.UIGridXmlObject;
import Telbetix.smeui.uimainmodule.MainApplication;
import Telbetix.smeui.uiutilities.UIXmlUtilities;

import java.io.File;
import java.io.FileWriter;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * Gestore della gestione errori tramite l'utilizzo delle delle variabii di
 * modulo. La gestione delle variabili di modulo consiste in una lista di
 * messaggi la cui chiave è il codice messaggio e il cui valore è la traduzione
 * del messaggio.
 */
public class LangManager {

    // FIELDS
    /**
     * Map di variabili contenente i messaggi della lingua corrente
     */
    private static TreeMap<String, LangVariable> LANG_VARIABLE_LIST = null;
    /**
     * Nome del file in cui sono memorizzati localmente i messaggi nella lingua corrente.
     */
    private static String LANG_FILE = "langstrings.xml";
    /**
     * Nome base del file in cui sono memorizzati i messaggi prima che sia stato aperto il file del lavoro di TelbeTix.
     */
    private static String LANG_FILE_PRE_INIT = "language";
    /**
     * Si appoggia al locale di default per recuperare la lingua di default
     */
    private static Locale LOCALE = Locale.getDefault();
    /**
     * Evaluated once at class load, so the language of the log texts follows the default locale at
     * startup and ignores any later Locale.setDefault.
     */
    private static boolean ITA = Locale.ITALIAN.getLanguage().equals(LOCALE.getLanguage());

    /**
     * Gestisce il parsing del lang direttamente da file locale, poi carica i
     * messaggi di pre-inizializzazione.
     */
    public static void loadMessagesFromLangFile() {
        if (FileUtility.fileExists(LANG_FILE)) {
            // Utilizza Dom4j per fare il parsing del documento xml
            Document vDoc = null;
            try {
                SAXReader vReader = new SAXReader();
                vDoc = vReader.read(FileUtility.getFile(LANG_FILE));
            } catch (Exception ex) {
            }

            if (vDoc != null) {
                // Legge tutti i tag <Variable> sotto la radice
                List vLangVarNodes = vDoc.getRootElement().elements("Variable");
                Element vTmpElem = null;
                LangVariable vTmpVar = null;
                String vCod = null;
                for (Iterator iter = vLangVarNodes.iterator(); iter.hasNext();) {
                    vTmpElem = (Element) iter.next();
                    // Codes are upper-cased so that getVarValue, which upper-cases the requested
                    // code, can find them.
                    vCod = vTmpElem.attributeValue("Cod").toUpperCase();
                    vTmpVar = new LangVariable(vCod, vTmpElem.attributeValue("Value"));
                    addVar(vCod, vTmpVar);
                }
            }

        }
        // Runs after the local file, so pre-initialization entries replace local entries with the
        // same code.
        loadPreInitializationMessages();
    }

    /**
     * Carica i messaggi prima che si possa accedere al file messaggi di TelbeTix,
     * ovvero ci si appoggia a uno dei file di lingue standard.
     *
     * @return il numero di variabili lette da file.
     */
    public static int loadPreInitializationMessages() {
        File language = getLanguage(".xml");

        // Prova a caricare il file xml
        int count = 0;
        if (language != null && language.exists()) {
            Document vDoc = UIXmlUtilities.buildDocumentFromXmlFile(language);

            // Preparazione per il caricamento delle variabili nella lista
            List vList = vDoc.selectNodes("//Oggetto");
            for (int i = 0; i < vList.size(); i++) {
                Element vOgg = (Element) vList.get(i);
                // Codes are upper-cased like the other loaders, so getVarValue can find them.
                String vCodOgg = vOgg.attributeValue("Codice", "").toUpperCase();
                LangVariable vTmpVar = new LangVariable(vCodOgg, vOgg.attributeValue("Testo"));
                addVar(vCodOgg, vTmpVar);
                count++;
            }
        } else {
            // Prova a caricare il file properties
            language = getLanguage(".properties");
            if (FileUtility.fileExists(language)) {
                String[] rows = FileUtility.readFileRowsInVar(language);
                LangVariable vTmpVar = null;
                String vCod = null;
                for (int i = 0; i < rows.length; i++) {
                    int separator = rows[i].indexOf('=');
                    // Skips rows without '=', rows starting with '=' and rows with nothing after
                    // it. For example "A=b" is kept, while "A=" and "=b" are dropped. The value is
                    // everything after the first '=', so "A=x=y" gives "x=y".
                    if ((separator > 0) && (separator + 1 < rows[i].length())) {
                        vCod = rows[i].substring(0, separator).toUpperCase();
                        vTmpVar = new LangVariable(vCod, rows[i].substring(separator + 1));
                        addVar(vCod, vTmpVar);
                        count++;
                    }
                }
            }
        }
        return count;
    }

    private static File getLanguage(String aExtension) {
        String country = Locale.getDefault().getCountry();
        String lang = Locale.getDefault().getLanguage();
        String variant = Locale.getDefault().getVariant();
        // Candidates are tried from most to least specific: country_language_variant,
        // country_language, country, then the bare base name. The country comes before the
        // language in the name.
        File language = FileUtility.getFile("LOOCUP_SET/LIN/" + LANG_FILE_PRE_INIT + "_" + country + "_" + lang + "_" + variant + aExtension);
        if (!FileUtility.fileExists(language)) {
            language = FileUtility.getFile("LOOCUP_SET/LIN/" + LANG_FILE_PRE_INIT + "_" + country + "_" + lang + aExtension);
            if (!FileUtility.fileExists(language)) {
                language = FileUtility.getFile("LOOCUP_SET/LIN/" + LANG_FILE_PRE_INIT + "_" + country + aExtension);
                if (!FileUtility.fileExists(language)) {
                    // The base-name file is returned even if it does not exist, and callers check
                    // for existence themselves.
                    language = FileUtility.getFile("LOOCUP_SET/LIN/" + LANG_FILE_PRE_INIT + aExtension);
                }
            }
        }
        return language;
    }

    /**
     * Gestisce il parsing del lang. Cerca il tag <Language> e successivamente
     * tutti i tag <Variable> contenuti e li parsifica. In questa maniera
     * riempiamo la struttura dati di tipo tree map.
     *
     * @param aElement
     */
    public static void loadMessagesFromXML(Element aElement) {
        if (aElement != null) {
            Element vLanguageNode = (Element) aElement.selectSingleNode("Language");

            if (vLanguageNode != null) {
                List vLangVarNodes = vLanguageNode.elements("Variable");
                Element vTmpElem = null;
                LangVariable vTmpVar = null;
                String vCod = null;
                for (Iterator iter = vLangVarNodes.iterator(); iter.hasNext();) {
                    vTmpElem = (Element) iter.next();
                    vCod = vTmpElem.attributeValue("Cod").toUpperCase();
                    vTmpVar = new LangVariable(vCod, vTmpElem.attributeValue("Value"));
                    addVar(vCod, vTmpVar);
                }
            }
        }
    }

    /**
     * Aggiunge una variabile alla lista di variabili.
     *
     * @param aVarCode codice variabile
     * @param aVariable variabile da aggiungere
     */
    public static void addVar(String aVarCode, LangVariable aVariable) {
        // The map is created even if the entry is then rejected, so after any call the map is
        // non-null. This switches getMessage from returning null to returning the error text.
        if (getLangVarList() == null) {
            setLangVarList(new TreeMap<String, LangVariable>());
        }
        // Empty codes and null variables are dropped silently. A repeated code replaces the
        // earlier value.
        if (StringUtility.isNotEmptyString(aVarCode) && (aVariable != null)) {
            getLangVarList().put(aVarCode, aVariable);
        }
    }

    /**
     * Restituisce il valore della variabile d'errore passata come parametro. Se
     * il valore non è contenuto nella lista ritorna null.
     *
     * @param aCode codice da cercare
     * @return il valore trovato, eventualmente null se non è presente
     */
    public static String getVarValue(String aCode) {
        if (getLangVarList() == null) {
            return null;
        }
        // The lookup is case-insensitive only because stored keys are upper-case.
        LangVariable vTmpVar = getLangVarList().get(aCode.toUpperCase());
        if (vTmpVar != null) {
            return vTmpVar.getValore();
        }
        return null;
    }

    public static String getString(String aCode) {
        return getMessage(aCode);
    }

    /**
     * Recupera e restituisce il messaggio corrispondente al codice. Se la lista
     * è vuota prova a caricare i messaggi di pre-inizializzazione; se il
     * messaggio non è presente restituisce un testo d'errore.
     *
     * @param aCode
     * @return
     */
    public static String getMessage(String aCode) {
        String vResult = LangManager.getVarValue(aCode);

        // prova a caricare i messaggi all'ultimo momento
        if (vResult == null && (getLangVarList() == null || getLangVarList().size() <= 0)) {
            if (loadPreInitializationMessages() > 0) {
                vResult = LangManager.getVarValue(aCode);
            }
        }

        // The debug marker is added before parameter substitution, so it always leads the final
        // text.
        if (vResult != null && MainApplication.DEBUG) {
            vResult = "*" + vResult;
        }
        // Turns the two-character sequence backslash-n stored in the texts into a real line break.
        if (vResult != null && StringUtility.indexOf(vResult, "\\n") >= 0) {
            vResult = StringUtility.replace(vResult, "\\n", "\n");
        }

        // A null map means nothing was ever loaded, and then null is returned instead of the error
        // text. Callers must be ready for both.
        if (vResult == null && getLangVarList() != null) {
            if (ITA) {
                LogManager.error("MANCA MESSAGGIO " + aCode + ". AGGIORNARE SCRIPT SCP_CLO.LANGUAGE.");
            } else {
                LogManager.error("MISSING MESSAGE " + aCode + ". UPDATE SCRIPT SCP_CLO.LANGUAGE.");
            }
            vResult = "Errore! Il messaggio " + aCode + " non è definito. Aggiornare lo script LANGUAGE del file SCP_CLO.<br>Error! Missing message " + aCode + ". Update script SCP_CLO.LANGUAGE";
        }
        return vResult;
    }

    /**
     * Sostituisce i %0, %1... nel messaggio con i parametri
     *
     * @param aCode
     * @param params
     * @return
     */
    public static String getMessage(String aCode, String... params) {
        String vMsg = getMessage(aCode);
        if (vMsg == null) {
            if (ITA) {
                LogManager.error("MANCA MESSAGGIO " + aCode + ". AGGIORNARE SCRIPT SCP_CLO.LANGUAGE.");
            } else {
                LogManager.error("MISSING MESSAGE " + aCode + ". UPDATE SCRIPT SCP_CLO.LANGUAGE.");
            }
            vMsg = "Errore! Il messaggio " + aCode + " non è definito. Aggiornare lo script LANGUAGE del file SCP_CLO.<br>Error! Missing message " + aCode + ". Update script SCP_CLO.LANGUAGE";
            return vMsg;
        }

        // Each placeholder is replaced only at its first occurrence, in index order. For example
        // "File %0 of %1" with "a" and "b" gives "File a of b".
        for (int i = 0; (params != null) && (i < params.length); i++) {
            vMsg = StringUtility.replaceOnce(vMsg, "%" + i, params[i]);
        }
        // The message's own sequences were converted inside getMessage(aCode). This second pass
        // converts literal backslash-n sequences that arrived through the parameters.
        if (vMsg != null && StringUtility.indexOf(vMsg, "\\n") >= 0) {
            vMsg = StringUtility.replace(vMsg, "\\n", "\n");
        }
        return vMsg;
    }

    /**
     *
     * Sostituisce i %0, %1... nel messaggio con i parametri e gestisce un default se non trovato il messaggio
     *
     * @param aCode
     * @param aDefaultValue
     * @param params
     * @return
     */
    public static String getMsgDef(String aCode, String aDefaultValue, String... params) {
        // This code returns the default value untouched, with no lookup and no parameter
        // substitution.
        if ("NON.TRAD".equals(aCode)) {
            return aDefaultValue;
        }
        // Unlike getMessage, a missing or empty map here never triggers loading of the
        // pre-initialization messages.
        String vResult = getVarValue(aCode);

        if (vResult != null && MainApplication.DEBUG) {
            vResult = "*" + vResult;
        }
        if (vResult != null && StringUtility.indexOf(vResult, "\\n") >= 0) {
            vResult = StringUtility.replace(vResult, "\\n", "\n");
        }

        if (vResult == null && getLangVarList() != null) {
            if (ITA) {
                LogManager.warn(LogManager.LOGGER.ALL,"MANCA MESSAGGIO " + aCode + ". AGGIORNARE SCRIPT SCP_CLO.LANGUAGE. VIENE UTILIZZATA DESCRIZIONE CABLATA, NON TRADOTTA.");
            } else {
                LogManager.warn(LogManager.LOGGER.ALL,"MISSING MESSAGE " + aCode + ". UPDATE SCRIPT SCP_CLO.LANGUAGE. USING ITALIAN PHRASE.");
            }
            // The default value gets no debug prefix and no newline conversion, but parameters are
            // still substituted.
            vResult = aDefaultValue;
        }

        // Reached when no map exists at all, so the default value is ignored until some message
        // set has been loaded. It is also reached when the default value itself is null.
        if (vResult == null) {
            if (ITA) {
                LogManager.warn(LogManager.LOGGER.ALL,"MANCA MESSAGGIO " + aCode + ". AGGIORNARE SCRIPT SCP_CLO.LANGUAGE.");
            } else {
                LogManager.warn(LogManager.LOGGER.ALL,"MISSING MESSAGE " + aCode + ". UPDATE SCRIPT SCP_CLO.LANGUAGE.");
            }
            vResult = "Errore! Il messaggio " + aCode + " non è definito. Aggiornare lo script LANGUAGE del file SCP_CLO.<br>Error! Missing message " + aCode + ". Update script SCP_CLO.LANGUAGE";

        } else {
            // replace the parameters %0, %1...
            for (int i = 0; (params != null) && (i < params.length); i++) {
                vResult = StringUtility.replaceOnce(vResult, "%" + i, params[i]);
            }
        }

        return vResult;
    }

    /**
     * Costruisce una stringa contenente la lista di variabili d'errore in
     * formato XML.
     *
     * @return
     */
    public static String getLangVarListAsXML() {
        StringBuffer vXml = new StringBuffer();
        vXml.append("<Language>\n");
        LangVariable vTmpVar = null;
        if (getLangVarList() != null) {
            Iterator vIter = getLangVarList().keySet().iterator();
            Object vKey = null;
            while (vIter.hasNext()) {
                vKey = vIter.next();
                vTmpVar = getLangVarList().get(vKey);

                // Entries come out in TreeMap order, sorted by code. Only the value is
                // XML-encoded; the code is written as stored. The output has the Language/Variable
                // layout that loadMessagesFromLangFile reads back.
                vXml.append("<Variable " + "Cod=\"" + vTmpVar.getCodice() + "\" " + "Value=\"" + UIXmlUtilities.encodeString(vTmpVar.getValore()) + "\"" + "/>\n");
            }
        }
        vXml.append("</Language>\n");
        return vXml.toString();
    }

    // GETTERs & SETTERs
    public static TreeMap<String, LangVariable> getLangVarList() {
        return LANG_VARIABLE_LIST;
    }

    /**
     * Replaces the whole map, and a null argument discards all loaded messages.
     */
    public static void setLangVarList(TreeMap aMap) {
        LANG_VARIABLE_LIST = aMap;
    }

    /**
     * Salva il dizionario dei messaggi nel file xml locale langstrings.xml
     *
     */
    public static void saveAsLocalFile() {
        StringBuffer vResult = new StringBuffer();
        vResult.append("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>");
        vResult.append(LangManager.getLangVarListAsXML());
        try {
            // Opens in overwrite mode, so the whole file is replaced by the current map.
            java.io.Writer writer = new java.io.OutputStreamWriter(new java.io.FileOutputStream(LANG_FILE, false), "ISO-8859-1");
            writer.write(vResult.toString());
            writer.flush();
            writer.close();
            ExtendedOptionPane.showInfoDialog(null, "Info", "Saved to file: " + FileUtility.getFile(LANG_FILE).getAbsolutePath());
        } catch (Exception e) {
            ExtendedOptionPane.showErrorDialog(null, "Error", "Save to file failed: " + e.getMessage());
        }
    }

    /**
     * Restituisce la lista delle variabili sotto forma di una specifica XML
     * valida per vedere le variabili in un albero
     *
     */
    public static Document getVarListAsTreeXML() {
        StringBuffer vXml = new StringBuffer();
        vXml.append("<UiTelbetix Testo=\"" + UIXmlUtilities.encodeString(getMessage("LAB.0306")) + "\">\n");
        if (getLangVarList() != null) {
            LangVariable vTmpVar = null;
            Iterator vIter = getLangVarList().keySet().iterator();
            Object vKey = null;
            while (vIter.hasNext()) {
                vKey = vIter.next();
                vTmpVar = getLangVarList().get(vKey);

                vXml.append("<Oggetto Nome=\"\" " + "Tipo=\"\" " + "Parametro=\"\" " + "Codice=\"\" " + "Testo=\"Variabile " + UIXmlUtilities.encodeString(vTmpVar.getCodice()) + " (" + UIXmlUtilities.encodeString(vTmpVar.getValore()) + ")" + "\" " + "Exec=\"\" " + "/>\n");
            }
        }
        vXml.append("</UiTelbetix>\n");
        return UIXmlUtilities.buildDocumentFromXmlString(vXml.toString());
    }

    /**
     * Restituisce la lista delle variabili sotto forma di una specifica XML
     * valida per vedere le variabili in una tabella
     *
     */
    public static Document getVarListAsTableXML() {
        Document vResult = null;
        // Creo l'oggetto di tipo griglia e lo riempio
        UIGridColumn[] vColumns = new UIGridColumn[2];
        vColumns[0] = new UIGridColumn("CODVAR", getMessage("LAB.0024"), "", "15", "", "", "", "");
        vColumns[1] = new UIGridColumn("VALORE", getMessage("LAB.0023"), "", "50", "", "**", "", "");
        UIGridRow[] vRows = new UIGridRow[0];
        if (getLangVarList() != null) {
            // The row array is sized to the map, and rows follow the sorted code order.
            vRows = new UIGridRow[getLangVarList().size()];
            LangVariable vTmpVar = null;
            Iterator vIter = getLangVarList().keySet().iterator();
            Object vKey = null;
            int vIndex = 0;
            while (vIter.hasNext()) {
                vKey = vIter.next();
                vTmpVar = getLangVarList().get(vKey);
                vRows[vIndex] = new UIGridRow("**", "", "", new String[]{vTmpVar.getCodice(), vTmpVar.getValore()});
                vIndex++;
            }
        }
        UIGridXmlObject vTableObj = new UIGridXmlObject(vColumns, vRows);
        try {
            vResult = DocumentHelper.parseText(vTableObj.getXml(getMessage("LAB.0306"), "F(EXB;" + ";)",
                    getMessage("LAB.0306"), ""));
        } catch (DocumentException exc) {
            // On a parse failure the caller receives null rather than an empty table.
            vResult = null;
        }
        return vResult;
    }

}
