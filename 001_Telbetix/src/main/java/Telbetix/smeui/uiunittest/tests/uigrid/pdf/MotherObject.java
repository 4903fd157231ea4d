/*
 * Provides a fixed sample grid for the PDF grid tests. It has four columns and three rows, all
 * built in memory without any server reply.
 */
package Telbetix.smeui.uiunittest.tests.uigrid.pdf;

import Telbetix.smeui.uidatastructure.uigridxml.UIGridColumn;
import Telbetix.smeui.uidatastructure.uigridxml.UIGridRow;
import Telbetix.smeui.uidatastructure.uigridxml.UIGridXmlObject;

/**
 * Oggetti di esempio per i test della griglia in PDF.
 */
public class MotherObject {

    public UIGridXmlObject createUIGridXmlObjectExample() {
        // The column order here fixes the order of every row's values below.
        UIGridColumn[] vColumns = {
            new UIGridColumn("CLI", "Cliente", "", "8", "O", "CN", "", ""),
            new UIGridColumn("RAG", "Ragione sociale", "", "35", "O", "", "", ""),
            new UIGridColumn("DAT", "Data ordine", "", "8", "O", "D8*YYMD", "", ""),
            new UIGridColumn("IMP", "Importo", "", "11;2", "O", "NR", "", "")
        };
        // Each row gives one value per column, in column order, and repeats its first cell as the
        // row's code.
        UIGridRow[] vRows = {
            new UIGridRow("CN", "CLI", "00000470", new String[] { "00000470", "Rossi Forniture Srl", "20240115", "1250,50" }),
            new UIGridRow("CN", "CLI", "00000471", new String[] { "00000471", "Bianchi & C. Spa", "20240203", "98,00" }),
            new UIGridRow("CN", "CLI", "00000472", new String[] { "00000472", "Verdi Logistica", "20240311", "14300,75" })
        };
        // A new grid object is built on every call.
        return new UIGridXmlObject(vColumns, vRows);
    }
}
