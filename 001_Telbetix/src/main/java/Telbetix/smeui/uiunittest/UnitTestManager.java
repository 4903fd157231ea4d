package Telbetix.smeui.uiunittest;

import Telbetix.smec_s.utility.LogManager;
import Telbetix.smeui.uimainmodule.MainGuiFrame;
import Telbetix.smeui.uimainmodule.UIFunInputStructure;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Elenco dei test interni del client e loro esecuzione.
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

    public static synchronized UnitTestManager getUnitTestManager() {
        if (INSTANCE == null)
            INSTANCE = new UnitTestManager();
        return INSTANCE;
    }

    public List<UnitTestClassDescriptor> getClassPropertiesList() {
        return iList;
    }

    /**
     * Null se il codice non e' un test conosciuto.
     */
    public UnitTestClassDescriptor getTestClassDescriptor(String aCode) {
        for (UnitTestClassDescriptor vDesc : iList) {
            if (vDesc.getObjectCode().equalsIgnoreCase(aCode) || vDesc.getClassName().equals(aCode))
                return vDesc;
        }
        return null;
    }

    /**
     * Esegue tutti i metodi pubblici "test*" del test aCode con i parametri di aFun. Un'eccezione
     * di un metodo rende l'esito negativo; null se il test non esiste.
     */
    public UnitTestResult runTest(String aCode, UIFunInputStructure aFun, MainGuiFrame aMainFrame) {
        UnitTestClassDescriptor vDesc = getTestClassDescriptor(aCode);
        if (vDesc == null)
            return null;
        UnitTestResult vResult = new UnitTestResult();
        long vStart = System.currentTimeMillis();
        try {
            LoocupTestCase vTest = (LoocupTestCase) Class.forName(vDesc.getClassName()).newInstance();
            vTest.setContext(new LoocupTestCase.Context(aFun, aMainFrame));
            vTest.setResult(vResult);
            for (Method vMethod : vTest.getClass().getMethods()) {
                if (vMethod.getName().startsWith("test") && vMethod.getParameterTypes().length == 0) {
                    try {
                        vMethod.invoke(vTest);
                    } catch (InvocationTargetException ex) {
                        LogManager.error(ex.getCause());
                        vTest.getResult().println(vMethod.getName() + ": " + ex.getCause());
                        vTest.getResult().setResult(false);
                    }
                }
            }
            vResult = vTest.getResult();
        } catch (Exception ex) {
            LogManager.error(ex);
            vResult.println(ex.toString());
            vResult.setResult(false);
        }
        vResult.setTotalExectionTime(System.currentTimeMillis() - vStart);
        return vResult;
    }
}
