/*
 * Static helpers that bind grid data to a JasperReports design. addEXBFieldsToReport gets a grid
 * document (given, or read by running a function) and replaces an invalid one with a fixed error
 * grid. It then strips popups and messages and declares one field per column, typed by
 * getFieldClassName, whose D8 date rule relies on getPattern. Other helpers add a row filter and
 * constant string variables, while the colour constants and CONFIGURED_STYLE_MAP are shared public
 * settings.
 */
package Telbetix.smeui.uireportmodule;

import Telbetix.smec_s.utility.LogManager;
import Telbetix.smec_s.utility.StringUtility;
import Telbetix.smeui.uicommon.uixmlservice.UIXmlProvider;
import Telbetix.smeui.uidatastructure.uigridxml.UIGridColumn;
import Telbetix.smeui.uidatastructure.uigridxml.UIGridXmlObject;
import Telbetix.smeui.uimainmodule.UIFunInputStructure;
import Telbetix.smeui.uiutilities.UIXmlUtilities;

import java.awt.Color;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRStyle;
import net.sf.jasperreports.engine.design.JRDesignExpression;
import net.sf.jasperreports.engine.design.JRDesignField;
import net.sf.jasperreports.engine.design.JRDesignVariable;
import net.sf.jasperreports.engine.design.JasperDesign;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;

/**
 * Collega i dati EXB (griglia) al design del report: campi, filtro, variabili e formati.
 */
public class ReportUtility {

    /**
     * Documento che sostituisce i dati quando la griglia non e' valida.
     */
    public static final Document EXB_ERROR_XML_DOC = new UIGridXmlObject(UIXmlUtilities.buildDocumentFromXmlString(
            "<UiTelbetix><Griglia><Colonna Cod=\"ERR\" Txt=\"Errore\" Lun=\"80\" IO=\"O\" Ogg=\"\"/></Griglia>"
            + "<Righe><Riga Fld=\"Dati del report non validi\"/></Righe></UiTelbetix>")).getXmlDocument();

    /**
     * Stili configurati che sostituiscono quelli del design; null = stili di default.
     */
    public static HashMap<String, JRStyle> CONFIGURED_STYLE_MAP = null;

    /**
     * Foreground and background colour pairs for styles 1 to 9 and m; every foreground is black
     * except m, which is blue.
     */
    public static final Color COLOR_FORE_STYLE1 = Color.BLACK;
    public static final Color COLOR_FORE_STYLE2 = Color.BLACK;
    public static final Color COLOR_FORE_STYLE3 = Color.BLACK;
    public static final Color COLOR_FORE_STYLE4 = Color.BLACK;
    public static final Color COLOR_FORE_STYLE5 = Color.BLACK;
    public static final Color COLOR_FORE_STYLE6 = Color.BLACK;
    public static final Color COLOR_FORE_STYLE7 = Color.BLACK;
    public static final Color COLOR_FORE_STYLE8 = Color.BLACK;
    public static final Color COLOR_FORE_STYLE9 = Color.BLACK;
    public static final Color COLOR_FORE_STYLEm = Color.BLUE;
    public static final Color COLOR_BACK_STYLE1 = new Color(255, 255, 204);
    public static final Color COLOR_BACK_STYLE2 = new Color(204, 255, 204);
    public static final Color COLOR_BACK_STYLE3 = new Color(204, 229, 255);
    public static final Color COLOR_BACK_STYLE4 = new Color(255, 229, 204);
    public static final Color COLOR_BACK_STYLE5 = new Color(229, 204, 255);
    public static final Color COLOR_BACK_STYLE6 = new Color(255, 204, 204);
    public static final Color COLOR_BACK_STYLE7 = new Color(224, 224, 224);
    public static final Color COLOR_BACK_STYLE8 = new Color(204, 255, 255);
    public static final Color COLOR_BACK_STYLE9 = new Color(255, 255, 255);
    public static final Color COLOR_BACK_STYLEm = Color.WHITE;

    /**
     * Legge la griglia (dal documento, o eseguendo aFun) e ne dichiara le colonne come campi del
     * design. Una griglia non valida diventa EXB_ERROR_XML_DOC.
     */
    public static UIGridXmlObject addEXBFieldsToReport(JasperDesign aDesign, UIFunInputStructure aFun, Document aExbDoc, Element aOverrideSetup) {
        // The given document wins; the function is run only when no document was passed.
        Document vDoc = aExbDoc;
        if (vDoc == null && aFun != null)
            vDoc = UIXmlUtilities.buildDocumentFromXmlString(UIXmlProvider.readXml(aFun));
        // A null or invalid grid, including a failed read, becomes a clone of the error grid, with
        // one ERR column and one row of text. Cloning keeps the detaching in cleanUnsupported from
        // changing the shared constant.
        if (vDoc == null || !UIGridXmlObject.isValidGridXml(vDoc))
            vDoc = (Document) EXB_ERROR_XML_DOC.clone();
        // cleanUnsupported edits in place, so a document passed in by the caller also loses its
        // popups and messages.
        UIGridXmlObject vGrid = new UIGridXmlObject(cleanUnsupported(vDoc));
        UIGridColumn[] vColumns = vGrid.getColumns();
        // A grid without columns returns with no fields declared.
        if (vColumns == null)
            return vGrid;
        for (UIGridColumn vCol : vColumns) {
            // Fields already in the base design keep their type; a column with the same name is
            // skipped.
            if (aDesign.getFieldsMap().containsKey(vCol.getCod()))
                continue;
            JRDesignField vField = new JRDesignField();
            vField.setName(vCol.getCod());
            vField.setValueClassName(getFieldClassName(vCol));
            // If addField still fails, the error is logged and the loop goes on to the next
            // column.
            try {
                aDesign.addField(vField);
            } catch (JRException ex) {
                LogManager.error(ex);
            }
        }
        return vGrid;
    }

    /**
     * Classe del valore che ExbDataSource restituisce per la colonna.
     */
    public static String getFieldClassName(UIGridColumn aCol) {
        // Order matters: numeric wins over any Ogg, and a D8 column is a date only when getPattern
        // knows its layout. Examples: Ogg D8*YYMD gives Date, a bare D8 gives String, J4BRC gives
        // Image and J4IMG gives File, in any case.
        String vOgg = aCol.getOgg() == null ? "" : aCol.getOgg();
        if (aCol.isNumericColumn())
            return "java.lang.Double";
        if (vOgg.startsWith("I1") || (vOgg.startsWith("D8") && getPattern(aCol) != null))
            return "java.util.Date";
        if ("J4BRC".equalsIgnoreCase(vOgg))
            return "java.awt.Image";
        if ("J4IMG".equalsIgnoreCase(vOgg))
            return "java.io.File";
        return "java.lang.String";
    }

    /**
     * Filtro delle righe: espressione booleana Java dell'attributo Filter del setup dati (es.
     * $F{K01}.startsWith("A")); la griglia resta quella data.
     */
    public static UIGridXmlObject addEXBFilterExpressionToReport(JasperDesign aDesign, UIGridXmlObject aGrid, AbstractReport aReport) {
        // The Filter text is put into the Java expression as it is, wrapped in Boolean.valueOf, so
        // it must be a boolean expression over the report's names. It is also stored on the report
        // as a string. Without a Filter, the design is unchanged.
        Element vSetup = aGrid != null ? aGrid.getSetupNode() : null;
        String vFilter = vSetup != null ? vSetup.attributeValue("Filter") : null;
        if (StringUtility.isNotEmptyString(vFilter)) {
            JRDesignExpression vExpr = new JRDesignExpression();
            vExpr.setValueClass(Boolean.class);
            vExpr.setText("Boolean.valueOf(" + vFilter + ")");
            aDesign.setFilterExpression(vExpr);
            aReport.setFilterExpressionString(vFilter);
        }
        return aGrid;
    }

    /**
     * Ogni variabile del report (Sch.Var e titoli) diventa una variabile String del design con il
     * suo valore costante.
     */
    public static void addVarFieldsToReport(AbstractReport aReport) {
        // A null map means nothing to add. Names already defined as design variables are skipped,
        // so those from the base design stay.
        Map vVars = aReport.getReportVariablesList();
        if (vVars == null)
            return;
        JasperDesign vDesign = aReport.getReportDesign();
        Iterator vIter = vVars.entrySet().iterator();
        while (vIter.hasNext()) {
            Map.Entry vEntry = (Map.Entry) vIter.next();
            String vName = (String) vEntry.getKey();
            if (vDesign.getVariablesMap().containsKey(vName))
                continue;
            JRDesignExpression vExpr = new JRDesignExpression();
            vExpr.setValueClass(String.class);
            // The escaped value becomes a Java string literal used as both the initial and the
            // per-row expression, so the variable holds one constant. Example: say "hi" becomes
            // "say \"hi\"".
            vExpr.setText("\"" + javaEscape((String) vEntry.getValue()) + "\"");
            JRDesignVariable vVar = new JRDesignVariable();
            vVar.setName(vName);
            vVar.setValueClass(String.class);
            vVar.setExpression(vExpr);
            vVar.setInitialValueExpression(vExpr);
            try {
                vDesign.addVariable(vVar);
            } catch (JRException ex) {
                LogManager.error(ex);
            }
        }
    }

    private static String javaEscape(String aText) {
        if (aText == null)
            return "";
        StringBuilder vOut = new StringBuilder();
        for (char vChar : aText.toCharArray()) {
            if (vChar == '"' || vChar == '\\')
                vOut.append('\\').append(vChar);
            else if (vChar < 32)
                vOut.append(String.format("\\%03o", (int) vChar));
            else if (vChar > 126)
                vOut.append(String.format("\\u%04x", (int) vChar));
            else
                vOut.append(vChar);
        }
        return vOut.toString();
    }

    /**
     * Toglie dal documento dei dati le parti che il report non usa (popup, messaggi).
     */
    public static Document cleanUnsupported(Document aDoc) {
        if (aDoc == null)
            return null;
        // Detaches UIPopup elements at any depth and the Messaggi children of the root, then
        // returns the same document.
        for (Object vNode : aDoc.selectNodes("//UIPopup|/*/Messaggi"))
            ((Node) vNode).detach();
        return aDoc;
    }

    /**
     * Formato della colonna: SimpleDateFormat per le date D8, DecimalFormat per i numeri; null per le altre.
     */
    public static String getPattern(UIGridColumn aCol) {
        // A D8 column without one of the four known suffixes gives null, which also makes
        // getFieldClassName treat it as a String.
        String vOgg = aCol.getOgg() == null ? "" : aCol.getOgg();
        if (vOgg.startsWith("D8")) {
            if (vOgg.endsWith("*YYMD")) return "yyyyMMdd";
            if (vOgg.endsWith("*YMD")) return "yyMMdd";
            if (vOgg.endsWith("*DMYY")) return "ddMMyyyy";
            if (vOgg.endsWith("*DMY")) return "ddMMyy";
            return null;
        }
        // One leading zero, then a dot and one zero per decimal: 3 decimals give 0.000 and none
        // gives 0. NR columns get a pattern even when not flagged numeric.
        if (aCol.isNumericColumn() || vOgg.startsWith("NR")) {
            StringBuilder vPattern = new StringBuilder("0");
            if (aCol.getNumDec() > 0)
                vPattern.append('.');
            for (int i = 0; i < aCol.getNumDec(); i++)
                vPattern.append('0');
            return vPattern.toString();
        }
        return null;
    }
}
