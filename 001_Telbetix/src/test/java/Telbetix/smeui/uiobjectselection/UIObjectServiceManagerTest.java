/*
 * Asks UIObjectServiceManager for J1 object lists and parses the XML answer. Each test then checks
 * that a Riga row names the expected item.
 */
package Telbetix.smeui.uiobjectselection;

import static org.junit.Assert.assertNotNull;

import Telbetix.smeui.uimainmodule.UIFunInputStructure;
import Telbetix.smeui.uimainmodule.variables.UIVariableManager;
import Telbetix.smeui.uiutilities.UIXmlUtilities;

import org.dom4j.Document;
import org.junit.Test;

/**
 * J1 object lists: the client's variables and its test classes.
 */
public class UIObjectServiceManagerTest {

    /**
     * The raw XML is the assertion message, so a failed parse shows what came back.
     */
    private static Document list(String aFun) {
        String vXml = UIObjectServiceManager.requestService(null, UIFunInputStructure.getFunInputStructure(aFun));
        Document vDoc = UIXmlUtilities.buildDocumentFromXmlString(vXml);
        assertNotNull(vXml, vDoc);
        return vDoc;
    }

    @Test
    public void variableObjectsListTheSessionVariables() {
        UIVariableManager.setVarValue("J1.LISTA", "presente");
        // The variable set just before must appear in the Fld of a row of the VAR list.
        Document vDoc = list("F(INT;J1;LST) 1(J1;VAR;)");
        assertNotNull(vDoc.asXML(), vDoc.selectSingleNode("//Riga[contains(@Fld,'J1.LISTA')]"));
    }

    @Test
    public void testClassObjectsListTheInAppTests() {
        Document vDoc = list("F(INT;J1;LST) 1(J1;CLS_TST;)");
        // A test class name is expected among the rows of the CLS_TST list.
        assertNotNull(vDoc.asXML(), vDoc.selectSingleNode("//Riga[contains(@Fld,'UIGridToPDFTest')]"));
    }
}
