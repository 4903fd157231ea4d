package Telbetix.smeui.uiunittest;

/**
 * Descrizione di una classe di test interna: codice oggetto, descrizione, classe, modulo e
 * funzione di lancio (sp).
 */
public class UnitTestClassDescriptor {

    private final String iObjectCode;
    private final String iDescription;
    private final String iClassName;
    private final String iModule;
    private final String iSp;

    public UnitTestClassDescriptor(String aObjectCode, String aDescription, String aClassName, String aModule, String aSp) {
        iObjectCode = aObjectCode;
        iDescription = aDescription;
        iClassName = aClassName;
        iModule = aModule;
        iSp = aSp;
    }

    public String getObjectCode() { return iObjectCode; }
    public String getDescription() { return iDescription; }
    public String getClassName() { return iClassName; }
    public String getModule() { return iModule; }
    public String getSp() { return iSp; }
}
