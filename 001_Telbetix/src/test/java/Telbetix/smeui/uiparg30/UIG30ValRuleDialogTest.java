package Telbetix.smeui.uiparg30;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The rule validator without a key and without the demo rules file. */
public class UIG30ValRuleDialogTest {

	@Test
	public void withoutKeyNorDemoFileNoRuleIsCompiled() {
		UIG30ValRuleDialog vDialog = new UIG30ValRuleDialog(null, "A<br>B", null, null);
		vDialog.compileRules();
		assertNull(vDialog.getResult());
		assertTrue(vDialog.jButtonOK.isEnabled());
	}
}
