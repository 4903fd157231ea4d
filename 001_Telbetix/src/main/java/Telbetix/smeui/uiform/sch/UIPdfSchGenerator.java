package Telbetix.smeui.uiform.sch;

import Telbetix.smec_s.utility.FileUtility;
import Telbetix.smeui.uicommon.uixmlservice.UIXmlProvider;
import Telbetix.smeui.uiutilities.UIFunctionDecoder;
import Telbetix.smeui.uiutilities.UIXmlUtilities;

import java.io.File;

import org.dom4j.Document;
import org.dom4j.Element;

/**
 * Parti delle schede in PDF prodotte da funzioni.
 */
public class UIPdfSchGenerator {

    /**
     * Esegue aFun e restituisce il file che la risposta indica (primo Oggetto J1 PATHFILE, o
     * attributo File/Path di un elemento aKind), se esiste; altrimenti null.
     *
     * @param aStatic la funzione e' gia' risolta (nessuna variabile da sostituire)
     * @param aKind   tipo di prodotto cercato nella risposta (es. IMG)
     * @param aDefault percorso da usare se la risposta non ne indica uno
     */
    public static File retrieveImageFileFromFunction(Boolean aStatic, String aFun, String aKind, String aDefault) {
        String vXml = UIXmlProvider.readXml(new UIFunctionDecoder(aFun).getFunInput());
        Document vDoc = UIXmlUtilities.buildDocumentFromXmlString(vXml);
        String vPath = aDefault;
        if (vDoc != null) {
            Element vObj = (Element) vDoc.selectSingleNode("//Oggetto[@Tipo='J1' and @Parametro='PATHFILE']");
            Element vKind = (Element) vDoc.selectSingleNode("//" + aKind);
            if (vObj != null)
                vPath = vObj.attributeValue("Codice");
            else if (vKind != null)
                vPath = vKind.attributeValue("File", vKind.attributeValue("Path"));
        }
        if (vPath == null || !FileUtility.fileExists(vPath))
            return null;
        return FileUtility.getFile(vPath);
    }
}
