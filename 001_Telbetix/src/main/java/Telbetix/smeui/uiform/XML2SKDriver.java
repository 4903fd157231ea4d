package Telbetix.smeui.uiform;

import Telbetix.smedg.AdvancedPDFGenerator;

import java.util.Vector;

import org.dom4j.Document;
import org.dom4j.Element;

/**
 * Traduce l'elemento UiTelbetix/Sk in righe per AdvancedPDFGenerator: ogni figlio di Sk e' una
 * riga, il cui testo (o attributo Testo) e' diviso nei campi dal separatore della scheda.
 */
public class XML2SKDriver {

    private final AdvancedPDFGenerator iGenerator;

    public XML2SKDriver(AdvancedPDFGenerator aGenerator) {
        iGenerator = aGenerator;
    }

    public Vector translateXML2SK(Document aDoc) {
        Vector<String[]> vRows = new Vector<String[]>();
        Element vSk = (Element) aDoc.selectSingleNode("//UiTelbetix/Sk");
        if (vSk == null)
            return vRows;
        for (Object vObj : vSk.elements()) {
            Element vEl = (Element) vObj;
            String vLine = vEl.attributeValue("Testo", vEl.getText());
            vRows.add(iGenerator.splitLine(vLine == null ? "" : vLine.trim()));
        }
        return vRows;
    }
}
