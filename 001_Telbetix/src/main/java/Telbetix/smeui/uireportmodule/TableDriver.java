package Telbetix.smeui.uireportmodule;

/**
 * Regole di impaginazione di una tabella del report.
 */
public class TableDriver {

    /**
     * Valori numerici da qui in su sono stampati come infinito.
     */
    public static final String INFINITY_NUMBER = "999999999999999";

    private final boolean iAlignTotal;

    public TableDriver(boolean aAlignTotal) {
        iAlignTotal = aAlignTotal;
    }

    /**
     * Se i totali sono allineati sotto le colonne (e non serve la riga di piede).
     */
    public boolean isAlignTotal() {
        return iAlignTotal;
    }
}
