/*
 * Turns an EXB grid into a JasperReports layout and print file. The constructor merges the default
 * answers with the attributes of Setup/Program/FRM/REP into one option map and reads the titles.
 * It then picks the data source (the given document, a script holding a Griglia, or the function),
 * loads a base design and calls initialize. buildReport lays out the page, title, column header,
 * detail and footer bands from the visible columns. fill runs the compiled report into
 * WORK_DIR/<code>.jrprint, and the cover helpers write plain PDF pages from an element's texts.
 */
package Telbetix.smeui.uireportmodule;

import Telbetix.smec_s.utility.FileUtility;
import Telbetix.smec_s.utility.LogManager;
import Telbetix.smec_s.utility.StringUtility;
import Telbetix.smeui.uidatastructure.uigridxml.UIGridColumn;
import Telbetix.smeui.uimainmodule.MainGuiFrame;
import Telbetix.smeui.uiutilities.UIFunctionDecoder;

import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.PdfWriter;

import java.awt.Color;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.design.JRDesignBand;
import net.sf.jasperreports.engine.design.JRDesignElement;
import net.sf.jasperreports.engine.design.JRDesignExpression;
import net.sf.jasperreports.engine.design.JRDesignImage;
import net.sf.jasperreports.engine.design.JRDesignRectangle;
import net.sf.jasperreports.engine.design.JRDesignStaticText;
import net.sf.jasperreports.engine.design.JRDesignTextElement;
import net.sf.jasperreports.engine.design.JRDesignTextField;
import net.sf.jasperreports.engine.design.JasperDesign;
import net.sf.jasperreports.engine.xml.JRXmlLoader;

import org.dom4j.Document;
import org.dom4j.Element;

/**
 * Report di una griglia (o di una scheda con griglia): impagina le colonne dei dati in un design
 * Jasper (base CMPREP_BASE.jrxml se presente nella cartella sorgenti), lo compila e lo riempie in
 * un .jrprint. Le opzioni (Format, Orientation, MaxFontSize, CellBorder, AlterRowColor, OutputFile,
 * OpenDoc, Temp, Password, OnlyXml, Cover) vengono da Setup/Program/FRM/REP (attributo = domanda,
 * valore = risposta) sopra le risposte di default.
 */
public class ReportTemplate extends AbstractReport {

    /**
     * Return codes of getGeneratedDeleteOnExit, chosen from the Temp option.
     */
    public static final int KEEP_ON_EXIT = 0;
    public static final int DELETE_ON_EXIT = 1;
    public static final int STORE_ON_EXIT = 2;

    /**
     * Margin on all four sides; it is taken twice from the page width to get the usable column
     * width.
     */
    private static final int MARGIN = 20;

    private final String iFun;
    private final Document iScript;
    private final boolean iBatchMode;
    /**
     * Option answers keyed by upper-case question name. Defaults go in first and REP attributes
     * overwrite them, so getOption lookups ignore case.
     */
    private final Map<String, String> iOptions = new HashMap<String, String>();
    /**
     * The Setup/Program/FRM/REP element of the script, or null; isNewSetup and
     * getReportSetupElement test whether it is present.
     */
    private Element iRepSetup = null;
    private String iTitolo1 = "";
    private String iTitolo2 = "";
    private String iCoverPath = null;
    private String iBackCoverPath = null;
    /**
     * Path of the .jrprint written by fill; it is set only when a fill succeeds.
     */
    private String iReportFilePath = null;

    public ReportTemplate(String aCode, String aFun, Document aScript, Document aExbDoc, MainGuiFrame aMainFrame,
            Element aOverrideSetup, boolean aBatchMode, boolean aInVolume) {
        super(aOverrideSetup, aInVolume);
        iFun = aFun;
        iScript = aScript;
        iBatchMode = aBatchMode;
        // The code is set first because loadBaseDesign names the design with it, and fill and
        // writeCover build file names from it.
        setReportCode(aCode);
        // Options and titles must be read before the lines below, which query options and publish
        // the titles as TITOLO1 and TITOLO2 variables.
        readOptions();
        // MaxFontSize must be an integer: a non-numeric answer makes parseInt throw
        // NumberFormatException out of the constructor.
        setMaxFontSize(Integer.parseInt(getOption("MaxFontSize", "" + MAX_DETAIL_FONT_SIZE)));
        // CellBorder and AlterRowColor default to on; only the answers isYes accepts turn them on.
        setCreateCellBorder(isYes(getOption("CellBorder", "Si")));
        setAlternateColor(isYes(getOption("AlterRowColor", "Si")));
        addReportVariable("TITOLO1", iTitolo1);
        addReportVariable("TITOLO2", iTitolo2);
        // An explicit EXB document wins. Otherwise the script itself is used if it holds a Griglia
        // at any depth, and otherwise the function decoded from aFun. With none of these, no data
        // source is set here.
        if (aExbDoc != null)
            setEXBXMLDocument(aExbDoc);
        else if (aScript != null && aScript.getRootElement().selectSingleNode("//Griglia") != null)
            setEXBXMLDocument(aScript);
        else if (StringUtility.isNotEmptyString(aFun))
            setEXBFunction(new UIFunctionDecoder(aFun).getFunInput());
        // loadBaseDesign falls back to a blank JasperDesign, so a design is always set before
        // initialize.
        setReportDesign(loadBaseDesign());
        initialize();
        // Solo XML: niente compilazione, il generatore scrive la griglia.
        if (isOnlyXml() && isProcessOK())
            errorSetting(false, "");
    }

    /**
     * Fills iOptions in two passes: first every default Risposta as Dom to Ris, then every REP
     * attribute, which replaces a default whose upper-cased name matches. For example, a REP
     * attribute orientation="V" overrides the default Orientation answer, because both keys become
     * ORIENTATION. Without a script, only the defaults load and the titles stay empty.
     */
    private void readOptions() {
        for (Object vObj : DEFAULT_REPORT_SETUP_2.getRootElement().element("Risposte").elements("Risposta")) {
            Element vRis = (Element) vObj;
            iOptions.put(vRis.attributeValue("Dom").toUpperCase(), vRis.attributeValue("Ris"));
        }
        if (iScript == null)
            return;
        // Titles come from the Service element and default to empty strings when an attribute is
        // missing.
        Element vService = iScript.getRootElement().element("Service");
        if (vService != null) {
            iTitolo1 = vService.attributeValue("Titolo1", "");
            iTitolo2 = vService.attributeValue("Titolo2", "");
        }
        // The path is relative to the root. If the element is absent, iRepSetup stays null and
        // only the defaults apply.
        iRepSetup = (Element) iScript.getRootElement().selectSingleNode("Setup/Program/FRM/REP");
        if (iRepSetup != null) {
            for (Object vObj : iRepSetup.attributes()) {
                org.dom4j.Attribute vAttr = (org.dom4j.Attribute) vObj;
                iOptions.put(vAttr.getName().toUpperCase(), vAttr.getValue());
            }
        }
    }

    /**
     * A missing or empty answer falls back to aDefault, so an attribute set to an empty string
     * acts as if absent.
     */
    private String getOption(String aName, String aDefault) {
        String vValue = iOptions.get(aName.toUpperCase());
        return StringUtility.isEmptyString(vValue) ? aDefault : vValue;
    }

    /**
     * Only Si or Yes in any case, or exactly 1, count as true; null and any other text are false.
     */
    private static boolean isYes(String aValue) {
        return "Si".equalsIgnoreCase(aValue) || "Yes".equalsIgnoreCase(aValue) || "1".equals(aValue);
    }

    /**
     * Uses the base jrxml from SOURCE_DIR when it exists. A load failure is logged and, like a
     * missing file, falls back to a blank design. Either way the design is named after the report
     * code.
     */
    private JasperDesign loadBaseDesign() {
        File vBase = FileUtility.getFile(SOURCE_DIR, EMPTY_REPORT);
        if (FileUtility.fileExists(vBase)) {
            try {
                JasperDesign vDesign = JRXmlLoader.load(vBase);
                vDesign.setName(getReportCode());
                return vDesign;
            } catch (Exception ex) {
                LogManager.error(ex);
            }
        }
        JasperDesign vDesign = new JasperDesign();
        vDesign.setName(getReportCode());
        return vDesign;
    }

    /**
     * Pagina (formato e orientamento), titoli, intestazioni di colonna, righe di dettaglio e numero
     * di pagina.
     */
    @Override
    public void buildReport() {
        JasperDesign vDesign = getReportDesign();
        // Any Orientation other than V means landscape; any Format other than A3 means A4.
        boolean vHorizontal = !"V".equalsIgnoreCase(getOption("Orientation", "H"));
        boolean vA3 = "A3".equalsIgnoreCase(getOption("Format", "A4"));
        // Short and long page sides in points; landscape puts the long side across. For A4
        // landscape the width is 842 and the height 595, so the usable width is 842 - 40 = 802.
        int vShort = vA3 ? 842 : 595;
        int vLong = vA3 ? 1190 : 842;
        vDesign.setPageWidth(vHorizontal ? vLong : vShort);
        vDesign.setPageHeight(vHorizontal ? vShort : vLong);
        vDesign.setLeftMargin(MARGIN);
        vDesign.setRightMargin(MARGIN);
        vDesign.setTopMargin(MARGIN);
        vDesign.setBottomMargin(MARGIN);
        int vAvailable = vDesign.getPageWidth() - 2 * MARGIN;
        vDesign.setColumnWidth(vAvailable);
        setWidth(vAvailable);

        // Hidden columns (IO = H) are left out. Each visible column adds its charsOf weight to the
        // total that splits the width.
        List<UIGridColumn> vColumns = new ArrayList<UIGridColumn>();
        int vTotChars = 0;
        for (UIGridColumn vCol : getGridXmlObject().getColumns()) {
            if ("H".equalsIgnoreCase(vCol.getIO()))
                continue;
            vColumns.add(vCol);
            vTotChars += charsOf(vCol);
        }
        // With no visible column, only the page size and margins are set; no title, header, detail
        // or footer band is added.
        if (vColumns.isEmpty())
            return;
        // Larghezze proporzionali ai caratteri; il font scende finche' il testo ci sta (min 5).
        int vFontSize = Math.max(5, Math.min(getMaxFontSize(), (int) (vAvailable / (0.55 * Math.max(1, vTotChars)))));
        // Rows are 6 taller than the font, so a font of 14 gives rows 20 high.
        int vRowHeight = vFontSize + 6;

        JRDesignBand vTitle = new JRDesignBand();
        // setTitle places TITOLO1 first. TITOLO2 goes just below the height that leaves, and the
        // band grows by 16 to hold the 14-high field plus a gap.
        setTitle(this, vTitle, "TITOLO1");
        JRDesignTextField vTit2 = textField("$V{TITOLO2}", String.class, 0, vTitle.getHeight(), vAvailable, 14, 10);
        vTit2.setHorizontalAlignment((byte) 2);
        vTitle.addElement(vTit2);
        vTitle.setHeight(vTitle.getHeight() + 16);
        vDesign.setTitle(vTitle);

        JRDesignBand vHeader = new JRDesignBand();
        vHeader.setHeight(vRowHeight);
        JRDesignBand vDetail = new JRDesignBand();
        vDetail.setHeight(vRowHeight);
        // The grey rectangle is added before the cells, so it lies behind them. It prints only
        // when REPORT_COUNT is even, shading every second row. It is skipped when alternate colour
        // is off or no-colour mode is set.
        if (isAlternateRowColor() && !isNoColor()) {
            JRDesignRectangle vRect = new JRDesignRectangle();
            vRect.setX(0);
            vRect.setY(0);
            vRect.setWidth(vAvailable);
            vRect.setHeight(vRowHeight);
            vRect.setBackcolor(new Color(235, 235, 235));
            vRect.getLinePen().setLineWidth(0f);
            vRect.setPrintWhenExpression(expression("Boolean.valueOf($V{REPORT_COUNT}.intValue() % 2 == 0)", Boolean.class));
            vDetail.addElement(vRect);
        }
        int vX = 0;
        for (int i = 0; i < vColumns.size(); i++) {
            UIGridColumn vCol = vColumns.get(i);
            // Each column's share is width times weight over total, with integer division rounding
            // down. The last column takes the remainder, so the row always fills vAvailable
            // exactly. Example: a width of 802 with weights 30, 30 and 40 gives 240, 240 and 802 -
            // 480 = 322.
            int vWidth = i == vColumns.size() - 1 ? vAvailable - vX : vAvailable * charsOf(vCol) / vTotChars;
            JRDesignStaticText vHead = new JRDesignStaticText();
            setBounds(vHead, vX, 0, vWidth, vRowHeight);
            // Header and detail cells share the same x and width, so each caption lines up with
            // its values.
            vHead.setText(vCol.getTxt());
            vHead.setFontSize(vFontSize);
            vHead.setBold(true);
            border(vHead);
            vHeader.addElement(vHead);
            vDetail.addElement(detailElement(vCol, vX, vWidth, vRowHeight, vFontSize));
            vX += vWidth;
        }
        vDesign.setColumnHeader(vHeader);
        vDesign.setDetail(vDetail);

        JRDesignBand vFooter = new JRDesignBand();
        vFooter.setHeight(14);
        JRDesignTextField vPage = textField("\"Pag. \" + $V{PAGE_NUMBER}", String.class, 0, 2, vAvailable, 12, 8);
        vPage.setHorizontalAlignment((byte) 3);
        vFooter.addElement(vPage);
        vDesign.setPageFooter(vFooter);
    }

    /**
     * Width weight of a column: its length, plus the decimals and one more when numeric, or the
     * caption length if longer, clamped to 2..60. Example: a numeric length of 7 with 2 decimals
     * gives 10, a 120-char caption counts as 60, and a null caption counts as zero.
     */
    private static int charsOf(UIGridColumn aCol) {
        int vLen = aCol.getLength() + (aCol.isNumericColumn() ? aCol.getNumDec() + 1 : 0);
        int vTxt = aCol.getTxt() == null ? 0 : aCol.getTxt().length();
        return Math.max(2, Math.min(60, Math.max(vLen, vTxt)));
    }

    /**
     * Picks the cell from the class ReportUtility assigns to the column, so the expression type
     * matches the declared field. Images and files become image elements, Double gets a grouped
     * number pattern with right alignment, Date gets a time or date pattern, and everything else
     * is a plain string field.
     */
    private JRDesignElement detailElement(UIGridColumn aCol, int aX, int aWidth, int aHeight, int aFontSize) {
        String vClass = ReportUtility.getFieldClassName(aCol);
        if ("java.awt.Image".equals(vClass) || "java.io.File".equals(vClass)) {
            JRDesignImage vImage = new JRDesignImage(getReportDesign());
            setBounds(vImage, aX, 0, aWidth, aHeight);
            vImage.setScaleImage((byte) 2);
            vImage.setExpression(expression("$F{" + aCol.getCod() + "}", "java.awt.Image".equals(vClass) ? java.awt.Image.class : File.class));
            return vImage;
        }
        JRDesignTextField vField;
        if ("java.lang.Double".equals(vClass)) {
            vField = textField("$F{" + aCol.getCod() + "}", Double.class, aX, 0, aWidth, aHeight, aFontSize);
            // Decimals are capped at nine: 2 decimals give #,##0.00, 12 give #,##0.000000000, and
            // none gives #,##0.
            vField.setPattern(aCol.getNumDec() > 0 ? "#,##0." + "000000000".substring(0, Math.min(9, aCol.getNumDec())) : "#,##0");
            vField.setHorizontalAlignment((byte) 3);
        } else if ("java.util.Date".equals(vClass)) {
            vField = textField("$F{" + aCol.getCod() + "}", java.util.Date.class, aX, 0, aWidth, aHeight, aFontSize);
            // I1 columns show the time. The other date columns, which are D8 with a known layout,
            // show day/month/year.
            vField.setPattern(aCol.getOgg().startsWith("I1") ? "HH:mm:ss" : "dd/MM/yyyy");
        } else {
            vField = textField("$F{" + aCol.getCod() + "}", String.class, aX, 0, aWidth, aHeight, aFontSize);
        }
        // Null values print as blank rather than as the text null.
        vField.setBlankWhenNull(true);
        border(vField);
        return vField;
    }

    /**
     * Position, font size and typed expression are set together for every text field built here.
     */
    private static JRDesignTextField textField(String aExpr, Class aClass, int aX, int aY, int aWidth, int aHeight, int aFontSize) {
        JRDesignTextField vField = new JRDesignTextField();
        setBounds(vField, aX, aY, aWidth, aHeight);
        vField.setFontSize(aFontSize);
        vField.setExpression(expression(aExpr, aClass));
        return vField;
    }

    private static JRDesignExpression expression(String aText, Class aClass) {
        JRDesignExpression vExpr = new JRDesignExpression();
        vExpr.setValueClass(aClass);
        vExpr.setText(aText);
        return vExpr;
    }

    private static void setBounds(JRDesignElement aElement, int aX, int aY, int aWidth, int aHeight) {
        aElement.setX(aX);
        aElement.setY(aY);
        aElement.setWidth(aWidth);
        aElement.setHeight(aHeight);
    }

    /**
     * Every text cell gets 2 units of side padding; the 0.5 border line is added only when
     * CellBorder is on.
     */
    private void border(JRDesignTextElement aElement) {
        aElement.getLineBox().setLeftPadding(2);
        aElement.getLineBox().setRightPadding(2);
        if (isCreateCellBorder())
            aElement.getLineBox().getPen().setLineWidth(0.5f);
    }

    /**
     * Riempie il report compilato con le righe della griglia; il risultato e' WORK_DIR/<codice>.jrprint.
     */
    public boolean fill() {
        // Needs a compiled report at getCompiledReportFilePath. The provider parameter lets
        // subreports create their own sources, while the main data source is built on a separate
        // clone of the grid document.
        try {
            Map<String, Object> vParams = new HashMap<String, Object>();
            Document vData = getGridXmlObject().getXmlDocument();
            vParams.put(EXB_DATA_SOURCE_PROVIDER, new ExbDataSourceProvider(vData));
            String vPrintPath = WORK_DIR + getReportCode() + ".jrprint";
            JasperFillManager.fillReportToFile(getCompiledReportFilePath(), vPrintPath, vParams, new ExbDataSource((Document) vData.clone(), null));
            // The print file is scheduled for deletion when the JVM exits, so it lasts only for
            // the session.
            FileUtility.getFile(vPrintPath).deleteOnExit();
            // On failure, this line is never reached and the path keeps its earlier value. The
            // error is logged, written to the generator log and set as the status, and false is
            // returned.
            iReportFilePath = vPrintPath;
            return true;
        } catch (Exception ex) {
            LogManager.error(ex);
            UIReportGenerator.log("JasperReport fill error: " + ex, false);
            setErrorStatus("Errore di riempimento del report: " + ex.getMessage());
            return false;
        }
    }

    public String getReportFilePath() { return iReportFilePath; }
    public String getTitolo1() { return iTitolo1; }
    public String getTitolo2() { return iTitolo2; }
    public boolean isBatchMode() { return iBatchMode; }
    public boolean isNewSetup() { return iRepSetup != null; }
    /**
     * Cover and OnlyXml default to off. OpenDoc is on unless answered No, and never on in batch
     * mode.
     */
    public boolean isCovered() { return isYes(getOption("Cover", "No")); }
    public boolean isOnlyXml() { return isYes(getOption("OnlyXml", "No")); }
    public boolean isOpenProducedDoc() { return !iBatchMode && !"No".equalsIgnoreCase(getOption("OpenDoc", "Yes")); }
    /**
     * The output type defaults to pdf and the password to an empty string.
     */
    public String getOutputFile() { return getOption("OutputFile", "pdf"); }
    public String getPassword() { return getOption("Password", ""); }
    /**
     * The context is the raw function string given to the constructor.
     */
    public String getContext() { return iFun; }
    public String getCoverPath() { return iCoverPath; }
    public void setCoverPath(String aPath) { iCoverPath = aPath; }
    public String getBackCoverPath() { return iBackCoverPath; }
    public void setBackCoverPath(String aPath) { iBackCoverPath = aPath; }

    /**
     * Temp=Yes: file eliminato all'uscita; Temp=Store: archiviato; altrimenti resta.
     */
    public int getGeneratedDeleteOnExit() {
        // Store is checked first because isYes would read it as false. Temp=Yes gives
        // DELETE_ON_EXIT, Temp=Store gives STORE_ON_EXIT, and a missing value or No gives
        // KEEP_ON_EXIT.
        String vTemp = getOption("Temp", "No");
        if ("Store".equalsIgnoreCase(vTemp))
            return STORE_ON_EXIT;
        return isYes(vTemp) ? DELETE_ON_EXIT : KEEP_ON_EXIT;
    }

    /**
     * Setup usato, come elemento Risposta con le opzioni; null senza setup REP.
     */
    public Element getReportSetupElement() {
        // Returns null without a REP element even though defaults exist. Otherwise every merged
        // option, defaults included, becomes an attribute with its upper-case name.
        if (iRepSetup == null)
            return null;
        Element vRis = org.dom4j.DocumentHelper.createElement("Risposta");
        for (Map.Entry<String, String> vEntry : iOptions.entrySet())
            vRis.addAttribute(vEntry.getKey(), vEntry.getValue());
        return vRis;
    }

    /**
     * PDF di copertina con i testi dell'elemento Cover (attributi e figli); null se vuoto.
     */
    public String prepareCover(Element aCoverEl) {
        return writeCover(aCoverEl, "_cover.pdf");
    }

    /**
     * PDF di retro-copertina dal figlio Back di Cover; null se manca.
     */
    public String prepareBack(Element aCoverEl) {
        // Back is read as a child of Cover. writeCover skips Back children, so the back text never
        // lands on the front cover.
        return aCoverEl == null ? null : writeCover(aCoverEl.element("Back"), "_back.pdf");
    }

    private String writeCover(Element aEl, String aSuffix) {
        if (aEl == null)
            return null;
        // The lines are every attribute value of the element, then, for each child, its Testo
        // attribute or, without one, its trimmed text.
        List<String> vLines = new ArrayList<String>();
        for (Iterator vIter = aEl.attributeIterator(); vIter.hasNext();)
            vLines.add(((org.dom4j.Attribute) vIter.next()).getValue());
        for (Object vObj : aEl.elements()) {
            Element vChild = (Element) vObj;
            if (!"Back".equals(vChild.getName()))
                vLines.add(vChild.attributeValue("Testo", vChild.getTextTrim()));
        }
        // With nothing to print, no file is written and null is returned.
        if (vLines.isEmpty())
            return null;
        // The file is named from the report code plus the suffix, so a later call for the same
        // code writes over it.
        File vFile = FileUtility.getFile(WORK_DIR + getReportCode() + aSuffix);
        com.lowagie.text.Document vPdf = new com.lowagie.text.Document();
        // Any failure while writing is logged and yields null, which callers get just as for an
        // empty cover.
        try {
            PdfWriter.getInstance(vPdf, new FileOutputStream(vFile));
            vPdf.open();
            for (String vLine : vLines)
                vPdf.add(new Paragraph(vLine));
            vPdf.close();
        } catch (Exception ex) {
            LogManager.error(ex);
            return null;
        }
        return vFile.getAbsolutePath();
    }
}
