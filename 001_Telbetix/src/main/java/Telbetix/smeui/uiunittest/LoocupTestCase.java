package Telbetix.smeui.uiunittest;

import Telbetix.smeui.uimainmodule.MainGuiFrame;
import Telbetix.smeui.uimainmodule.UIFunInputStructure;

/**
 * Base dei test interni del client: i metodi pubblici "test*" sono eseguiti da UnitTestManager
 * con un contesto (funzione di lancio, parametri P(), frame) e registrano l'esito in getResult().
 */
public abstract class LoocupTestCase {

    private Context iContext = new Context(null, null);
    private UnitTestResult iResult = new UnitTestResult();

    public Context getContext() { return iContext; }
    public void setContext(Context aContext) { iContext = aContext; }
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
