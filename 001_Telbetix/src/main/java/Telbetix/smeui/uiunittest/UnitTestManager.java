/*
 * Holds a single, lazily created registry of the client's internal tests. It has a fixed list of
 * two descriptors, each with its launch function. Tests are looked up by object code or by class
 * name.
 */
package Telbetix.smeui.uiunittest;

import java.util.ArrayList;
import java.util.List;

/**
 * Elenco dei test interni del client.
 */
public class UnitTestManager {

    private static UnitTestManager INSTANCE = null;

    private final List<UnitTestClassDescriptor> iList = new ArrayList<UnitTestClassDescriptor>();

    private UnitTestManager() {
        iList.add(new UnitTestClassDescriptor("UIGridToPDFTest", "Griglia in PDF / dati di stampa",
                "Telbetix.smeui.uiunittest.tests.uigrid.pdf.UIGridToPDFTest", "G53", "F(G53;B\u00a3SER_43;STR.SIM)"));
        iList.add(new UnitTestClassDescriptor("UpdaterServiceTest", "Servizio di aggiornamento del provider",
                "Telbetix.smeui.uiunittest.tests.servlet.UpdaterServiceTest", "J8", ""));
    }

    /**
     * Synchronized so that concurrent first calls cannot create two instances.
     */
    public static synchronized UnitTestManager getUnitTestManager() {
        if (INSTANCE == null)
            INSTANCE = new UnitTestManager();
        return INSTANCE;
    }

    public List<UnitTestClassDescriptor> getClassPropertiesList() {
        // Returns the internal list itself, so changes made by the caller affect the manager.
        return iList;
    }

    /**
     * Null se il codice non e' un test conosciuto.
     */
    public UnitTestClassDescriptor getTestClassDescriptor(String aCode) {
        for (UnitTestClassDescriptor vDesc : iList) {
            // The object code matches ignoring case ("uigridtopdftest" finds the first entry), the
            // class name only exactly; the first match in list order wins.
            if (vDesc.getObjectCode().equalsIgnoreCase(aCode) || vDesc.getClassName().equals(aCode))
                return vDesc;
        }
        return null;
    }
}
