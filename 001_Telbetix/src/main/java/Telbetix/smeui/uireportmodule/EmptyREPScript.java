package Telbetix.smeui.uireportmodule;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Script REP vuoto che avvolge i dati di una matrice: titoli, funzione dei dati e un
 * Setup/Program da completare con il setup dei dati.
 */
public class EmptyREPScript {

    /**
     * @param aCode    codice dello script (vuoto per lo script implicito)
     * @param aTitolo1 primo titolo
     * @param aTitolo2 secondo titolo
     * @param aFun     funzione che fornisce i dati (EXB)
     */
    public static Document getAsDocument(String aCode, String aTitolo1, String aTitolo2, String aFun) {
        Document vDoc = DocumentHelper.createDocument();
        Element vRoot = vDoc.addElement("Base");
        vRoot.addAttribute("Testo", aCode == null ? "" : aCode);
        vRoot.addElement("Service")
            .addAttribute("Titolo1", aTitolo1 == null ? "" : aTitolo1)
            .addAttribute("Titolo2", aTitolo2 == null ? "" : aTitolo2)
            .addAttribute("Funzione", aFun == null ? "" : aFun);
        vRoot.addElement("Setup").addElement("Program");
        return vDoc;
    }
}
