package Telbetix.smec_s.utility;

/**
 * Un passo della ricerca di un'immagine o icona: tipo di ricerca (es. J1PATHFILE), sorgente
 * (RIS, SER, CAH), variabile o radice di partenza, percorso provato, estensione e se e' stato trovato.
 */
public class ImageSearchPathInfo {

    private final String iKind;
    private final String iSource;
    private final String iVariable;
    private final String iPath;
    private final String iExtension;
    private final boolean iFound;

    public ImageSearchPathInfo(String aKind, String aSource, String aVariable, String aPath, String aExtension, boolean aFound) {
        iKind = aKind;
        iSource = aSource;
        iVariable = aVariable;
        iPath = aPath;
        iExtension = aExtension;
        iFound = aFound;
    }

    @Override
    public String toString() {
        return iKind + ";" + iSource + ";" + iVariable + ";" + iPath + iExtension + ";" + (iFound ? "1" : "0");
    }
}
