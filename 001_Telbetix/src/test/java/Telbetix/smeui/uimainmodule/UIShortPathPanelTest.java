/*
 * Tests the alias command line of UIShortPathPanel: splitting into words, and reading aliases from
 * the static ALIAS_XML_DOC.
 */
package Telbetix.smeui.uimainmodule;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import Telbetix.smeui.uiutilities.UIXmlUtilities;

import org.junit.After;
import org.junit.Test;

/** Alias command line: words and lookup of an alias. */
public class UIShortPathPanelTest {

	@After
	public void reset() {
		// The alias list is static, so it is reset after each test to keep the XML set by panel()
		// from leaking into other tests.
		UIShortPathPanel.resetAliasList();
	}

	private UIShortPathPanel panel() {
		// The document is set before the panel is built, so the panel reads its aliases from this
		// one-alias XML.
		UIShortPathPanel.ALIAS_XML_DOC = UIXmlUtilities.buildDocumentFromXmlString(
				"<Root><ShortPath Alias=\"CLI\" Meaning=\"Clienti\" Function=\"F(EXB;B£SER_01;LIS.CLI)\"><Parameter Name=\"Codice\"/></ShortPath></Root>");
		return new UIShortPathPanel(null);
	}

	@Test
	public void aliasWordsKeepQuotedText() {
		// Double quotes group words together with their spaces and are dropped from the result.
		assertArrayEquals(new String[] { "CLI", "ROSSI SPA", "X" }, UIShortPathPanel.splitWords("CLI \"ROSSI SPA\" X"));
	}

	@Test
	public void aliasLookupIgnoresCase() {
		UIShortPathPanel vPanel = panel();
		assertTrue(vPanel.esisteAlias("cli"));
		assertFalse(vPanel.esisteAlias("FOR"));
		assertEquals("F(EXB;B£SER_01;LIS.CLI)", vPanel.cercaAttributoPerAlias("CLI", "Function"));
	}
}
