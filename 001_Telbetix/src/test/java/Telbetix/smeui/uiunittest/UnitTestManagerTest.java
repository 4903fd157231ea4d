package Telbetix.smeui.uiunittest;

import static org.junit.Assert.assertTrue;

import Telbetix.smeui.uimainmodule.UIFunInputStructure;

import org.junit.Test;

/**
 * The in-app test UIGridToPDFTest run by the unit-test manager on its sample grid.
 */
public class UnitTestManagerTest {

    @Test
    public void gridToPdfTestRunsOnTheSampleGrid() {
        UnitTestResult vResult = UnitTestManager.getUnitTestManager().runTest("UIGridToPDFTest",
                UIFunInputStructure.getFunInputStructure("F(INT;J1;RUN) 1(J1;CLS_TST;UIGridToPDFTest) P(FNT_SIZE(9))"), null);
        assertTrue(vResult.getText(), vResult.isResult());
        assertTrue(vResult.getText(), vResult.getText().contains("Pesi delle colonne"));
    }
}
