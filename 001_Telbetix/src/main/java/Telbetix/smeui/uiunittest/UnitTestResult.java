package Telbetix.smeui.uiunittest;

/**
 * Esito di un test interno: riuscito o no, testo raccolto, XML prodotto e tempo di esecuzione.
 */
public class UnitTestResult {

    private boolean iResult = true;
    private final StringBuilder iText = new StringBuilder();
    private String iXml = null;
    private long iTotalExecutionTime = 0;

    public void println(String aLine) {
        iText.append(aLine).append('\n');
    }

    public void setResult(boolean aResult) { iResult = aResult; }
    public void setXml(String aXml) { iXml = aXml; }
    public void setTotalExectionTime(long aMillis) { iTotalExecutionTime = aMillis; }
}
