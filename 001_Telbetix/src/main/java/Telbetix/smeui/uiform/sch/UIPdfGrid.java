/*
 * Works out how the visible columns of a grid share a printed line. Each column needs enough
 * characters for its value or its header, whichever is longer. When the total exceeds the
 * available characters, every column is shrunk by the same ratio. The result is a new six-column
 * grid with one row per visible column: code, header, needed chars, assigned chars, weight
 * percentage and width in points.
 */
package Telbetix.smeui.uiform.sch;

import Telbetix.smeui.uidatastructure.uigridxml.UIGridColumn;
import Telbetix.smeui.uidatastructure.uigridxml.UIGridRow;
import Telbetix.smeui.uidatastructure.uigridxml.UIGridXmlObject;

import com.lowagie.text.Font;

import java.util.ArrayList;
import java.util.List;

/**
 * Impaginazione di una griglia in una tabella PDF.
 */
public class UIPdfGrid {

    /**
     * Dati di stampa delle colonne visibili: caratteri richiesti (il massimo tra intestazione e
     * lunghezza), caratteri assegnati (ridotti in proporzione se non stanno in aAvailableChars),
     * peso percentuale e larghezza in punti con aFont di dimensione aFontSize.
     */
    public static UIGridXmlObject toXmlPrintData(UIGridXmlObject aGrid, Font aFont, float aAvailableChars, float aFontSize) {
        List<UIGridColumn> vColumns = new ArrayList<UIGridColumn>();
        List<Integer> vChars = new ArrayList<Integer>();
        int vTotal = 0;
        for (UIGridColumn vCol : aGrid.getColumns()) {
            // Columns with IO "H", in any case, are left out of both the output and the totals.
            if ("H".equalsIgnoreCase(vCol.getIO()))
                continue;
            // Numeric columns with decimals add decimals plus one to the length. Example: length 5
            // with 2 decimals gives 8; with header "Importo" (7 characters) the need is 8.
            int vLen = vCol.getLength() + (vCol.isNumericColumn() && vCol.getNumDec() > 0 ? vCol.getNumDec() + 1 : 0);
            int vNeed = Math.max(1, Math.max(vLen, vCol.getTxt() == null ? 0 : vCol.getTxt().length()));
            vColumns.add(vCol);
            vChars.add(vNeed);
            vTotal += vNeed;
        }
        // The ratio applies only when the total exceeds aAvailableChars. Example: total 120 with
        // 80 available gives about 0.667. With no visible columns the total is 0, the scale stays
        // 1 and no rows are added.
        float vScale = vTotal > aAvailableChars && vTotal > 0 ? aAvailableChars / vTotal : 1f;
        // The char width is the width of "W" in the base font at aFontSize, or 0.6 times the font
        // size when the font has no base font.
        float vCharWidth = aFont.getBaseFont() != null ? aFont.getBaseFont().getWidthPoint("W", aFontSize) : aFontSize * 0.6f;
        UIGridColumn[] vOut = {
            new UIGridColumn("COD", "Colonna", "", "10", "", "", "", ""),
            new UIGridColumn("TXT", "Intestazione", "", "30", "", "", "", ""),
            new UIGridColumn("CAR", "Caratteri", "", "5", "", "NR", "", ""),
            new UIGridColumn("ASS", "Assegnati", "", "5", "", "NR", "", ""),
            new UIGridColumn("PES", "Peso %", "", "5;2", "", "NR", "", ""),
            new UIGridColumn("LAR", "Larghezza pt", "", "7;2", "", "NR", "", "")
        };
        UIGridXmlObject vResult = new UIGridXmlObject(vOut);
        for (int i = 0; i < vColumns.size(); i++) {
            // Example: 8 chars times 0.667 is 5.33, floored to 5 (never below 1). Width is 5 times
            // the char width, and the weight is 100 × 8 / 120 = 6.67, computed on the unscaled
            // chars.
            int vAssigned = Math.max(1, (int) Math.floor(vChars.get(i) * vScale));
            // Locale.ROOT keeps a dot as the decimal separator whatever the default locale.
            vResult.addRow(new UIGridRow("", "", "", new String[] { vColumns.get(i).getCod(), vColumns.get(i).getTxt(), "" + vChars.get(i),
                    "" + vAssigned, String.format(java.util.Locale.ROOT, "%.2f", 100f * vChars.get(i) / vTotal),
                    String.format(java.util.Locale.ROOT, "%.2f", vAssigned * vCharWidth) }));
        }
        return vResult;
    }
}
