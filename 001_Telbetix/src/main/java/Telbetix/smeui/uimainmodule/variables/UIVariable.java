/*
 * Holds one session variable: its code, description, value type and parameter, value and origin.
 * Every constructor passes on to the six-argument one, which fills any omitted type and parameter
 * with empty strings and any omitted origin with ORIG_LOC. After construction only the value can
 * change.
 */
package Telbetix.smeui.uimainmodule.variables;

/**
 * Una variabile di sessione: codice, descrizione, tipo/parametro dell'oggetto valore, valore e
 * origine. Le variabili con codice che inizia per "£" sono del server (lette e scritte tramite
 * B£SER_15) e non entrano nella mappa locale.
 */
public class UIVariable {

    /**
     * Origin tags for a variable; the constructors without an origin argument use ORIG_LOC.
     */
    public static final String ORIG_INI = "INI";
    public static final String ORIG_LOC = "LOC";
    public static final String ORIG_WIN = "WIN";
    public static final String ORIG_JVM = "JVM";

    private String iCodVariabile;
    private String iDescrizione;
    private String iTipoValore;
    private String iParametroValore;
    private String iValore;
    private String iOrigine;

    public UIVariable(String aCode) {
        this(aCode, "", "", "", "", ORIG_LOC);
    }

    public UIVariable(String aCode, String aDesc, String aValue) {
        this(aCode, aDesc, "", "", aValue, ORIG_LOC);
    }

    public UIVariable(String aCode, String aDesc, String aValue, String aOrig) {
        this(aCode, aDesc, "", "", aValue, aOrig);
    }

    public UIVariable(String aCode, String aDesc, String aTipo, String aPar, String aValue) {
        this(aCode, aDesc, aTipo, aPar, aValue, ORIG_LOC);
    }

    public UIVariable(String aCode, String aDesc, String aTipo, String aPar, String aValue, String aOrig) {
        iCodVariabile = aCode;
        // Description, type and parameter are turned from null into empty strings, so their
        // getters never return null; code, value and origin are kept as given and may be null.
        iDescrizione = aDesc == null ? "" : aDesc;
        iTipoValore = aTipo == null ? "" : aTipo;
        iParametroValore = aPar == null ? "" : aPar;
        iValore = aValue;
        iOrigine = aOrig;
    }

    public String getCodVariabile() { return iCodVariabile; }
    public String getDescrizione() { return iDescrizione; }
    public String getTipoValore() { return iTipoValore; }
    public String getParametroValore() { return iParametroValore; }
    public String getValore() { return iValore; }
    public void setValore(String aValue) { iValore = aValue; }
    public String getOrigine() { return iOrigine; }

    /**
     * A null code gives false instead of an exception, so a variable built without a code counts
     * as local.
     */
    public boolean isServerVar() {
        return iCodVariabile != null && iCodVariabile.startsWith("\u00a3");
    }

    @Override
    public String toString() {
        // Null parts print as "null": code X with a null value gives "X=null".
        return iCodVariabile + "=" + iValore;
    }
}
