package Telbetix.smeui.uidbmigration;

import Telbetix.smec_s.businnesObj.oggetti.Oggetto;
import Telbetix.smec_s.utility.FileUtility;
import Telbetix.smeui.uicommon.uixmlservice.UIXmlProvider;
import Telbetix.smeui.uidatastructure.uigridxml.UIGridColumn;
import Telbetix.smeui.uidatastructure.uigridxml.UIGridXmlObject;
import Telbetix.smeui.uimainmodule.UIFunInputStructure;
import Telbetix.smeui.uiutilities.UIXmlUtilities;

import java.util.LinkedList;

import org.dom4j.Document;
import org.dom4j.Element;

/**
 * Definizioni delle griglie delle tabelle in uno script: un file XML locale (oggetto J1 PATHFILE)
 * o uno script letto con F(EXB;B£SER_46;SCP.LET). Per ogni tabella un elemento
 * Griglia Tab="tabella" con le sue Colonna (Cod, Txt, Lun, IO, Ogg) e un eventuale Setup.
 */
public class UIDBMigrationUtility {

    private static Element getTableGrid(Oggetto aScript, String aTable) {
        if (aScript == null || aTable == null)
            return null;
        Document vDoc;
        if ("J1".equalsIgnoreCase(aScript.getTipo()) && "PATHFILE".equalsIgnoreCase(aScript.getParametro())) {
            vDoc = FileUtility.fileExists(aScript.getCodice()) ? UIXmlUtilities.buildDocumentFromXmlFile(aScript.getCodice()) : null;
        } else {
            UIFunInputStructure vFun = new UIFunInputStructure();
            vFun.setCompServFunMetodo("EXB", "B\u00a3SER_46", "SCP.LET");
            vFun.setOggetto(1, aScript.getTipo(), aScript.getParametro(), aScript.getCodice());
            vDoc = UIXmlUtilities.buildDocumentFromXmlString(UIXmlProvider.readXml(vFun));
        }
        return vDoc == null ? null : (Element) vDoc.selectSingleNode("//Griglia[@Tab='" + aTable.replace("'", "") + "']");
    }

    /**
     * Colonne dello script per la tabella; lista vuota se non ce ne sono.
     */
    public static LinkedList<UIGridColumn> getGrid(Oggetto aScript, String aTable) {
        LinkedList<UIGridColumn> vResult = new LinkedList<UIGridColumn>();
        Element vGrid = getTableGrid(aScript, aTable);
        if (vGrid != null)
            for (Object vCol : vGrid.elements("Colonna"))
                vResult.add(UIGridXmlObject.toColumn((Element) vCol));
        return vResult;
    }

    /**
     * Mette nella griglia il Setup della tabella definito nello script, se c'e'.
     */
    public static void addSetup(UIGridXmlObject aGrid, Oggetto aScript, String aTable) {
        Element vGrid = getTableGrid(aScript, aTable);
        Element vSetup = vGrid != null ? vGrid.element("Setup") : null;
        if (vSetup != null)
            aGrid.setSetupNode(vSetup.createCopy());
    }

    /**
     * La colonna aCod come la definisce lo script; senza definizione, una colonna con i dati passati.
     */
    public static UIGridColumn updateFieldInfo(Oggetto aScript, String aTable, String aCod, String aTxt, String aOgg, int aLen, String aIO) {
        Element vGrid = getTableGrid(aScript, aTable);
        Element vCol = vGrid != null ? (Element) vGrid.selectSingleNode("Colonna[@Cod='" + aCod.replace("'", "") + "']") : null;
        return vCol != null ? UIGridXmlObject.toColumn(vCol) : new UIGridColumn(aCod, aTxt, "", "" + aLen, aIO, aOgg, "", "");
    }
}
