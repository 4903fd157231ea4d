package Telbetix.smeui.uiunittest;

import Telbetix.smeui.uimainmodule.MainGuiFrame;
import Telbetix.smeui.uimainmodule.UIFunInputStructure;

/**
 * Base dei test interni del client (elencati da UnitTestManager; il programma non li esegue):
 * contesto (funzione di lancio, parametri P(), frame) ed esito in getResult().
 */
public abstract class LoocupTestCase {

    private Context iContext = new Context(null, null);
    private UnitTestResult iResult = new UnitTestResult();

    public Context getContext() { return iContext; }
    public UnitTestResult getResult() { return iResult; }
    public void setResult(UnitTestResult aResult) { iResult = aResult; }

    /**
     * Contesto di esecuzione: i parametri sono quelli della funzione di lancio.
     */
    public static class Context {
        private final UIFunInputStructure iFunction;
        private final MainGuiFrame iMainGuiFrame;

        public Context(UIFunInputStructure aFunction, MainGuiFrame aMainGuiFrame) {
            iFunction = aFunction;
            iMainGuiFrame = aMainGuiFrame;
        }

        public String getParameter(String aName) {
            return iFunction != null ? iFunction.getParamValue(aName) : null;
        }

        public UIFunInputStructure getFunction() { return iFunction; }
        public MainGuiFrame getMainGuiFrame() { return iMainGuiFrame; }
    }
}
