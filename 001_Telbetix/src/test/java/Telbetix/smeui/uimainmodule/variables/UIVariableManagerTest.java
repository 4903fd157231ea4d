/*
 * Exercises the static UIVariableManager, whose variable map is shared by every test in the JVM.
 * Values set here stay for later tests, except where listsShowTheVariables clears the map. Names
 * are matched without regard to case, and resolution replaces bracketed or ${..}$ names by their
 * values.
 */
package Telbetix.smeui.uimainmodule.variables;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import Telbetix.smec_s.utility.lang.LangManager;
import Telbetix.smeui.uiutilities.UIXmlUtilities;

import org.dom4j.Document;
import org.junit.Test;

/**
 * Session variables: loaded from the setup, resolved in [..] and ${..}$ texts, saved, read back
 * and listed.
 */
public class UIVariableManagerTest {

    @Test
    public void setupVariablesAreLoadedWithTheFixedOnes() {
        UIVariableManager.setVariableList(UIXmlUtilities.buildElementFromString(
                "<Variables><Variable Cod=\"cli.dft\" Txt=\"Cliente\" TVal=\"CN\" PVal=\"CLI\" Value=\"000470\"/></Variables>"));
        // The variable is set as cli.dft and found as CLI.DFT, so setup codes match whatever their
        // case.
        UIVariable vVar = UIVariableManager.getVariable("CLI.DFT");
        assertEquals("000470", vVar.getValore());
        assertEquals("CN", vVar.getTipoValore());
        assertEquals(UIVariable.ORIG_INI, vVar.getOrigine());
    }

    @Test
    public void variablesAreResolvedInnermostFirstAndRemotely() {
        UIVariableManager.setVarValue("RST", "1");
        UIVariableManager.setVarValue("OPQ1", "2");
        UIVariableManager.setVarValue("GHI", "3");
        UIVariableManager.setVarValue("DEF3LMN2", "4");
        // Trace: [RST] gives 1, making OPQ1; [OPQ1] gives 2; [GHI] gives 3; the outer name becomes
        // DEF3LMN2, which gives 4, hence ABC4UVZ. The innermost brackets are replaced first.
        assertEquals("ABC4UVZ", UIVariableManager.resolveVariables("ABC[DEF[GHI]LMN[OPQ[RST]]]UVZ", false));
        assertEquals("ABC1EFG3LMN", UIVariableManager.resolveVariables("ABC[RST]EFG[GHI]LMN", false));
        // ${..}$ markers resolve against the same values that brackets use.
        assertEquals("3/x/1", UIVariableManager.resolveRemoteVariables("${GHI}$/x/${RST}$"));
    }

    @Test
    public void savedVariableIsFoundWhateverTheCase() {
        UIVariableManager.setVarValue("MiaVar", "valore", "Prova");
        assertEquals("valore", UIVariableManager.getVarValue("miavar"));
        UIVariable vVar = UIVariableManager.getVariable("MiaVar");
        assertNotNull(vVar);
        assertEquals("valore", vVar.getValore());
        UIVariableManager.deleteVar("miaVAR");
        // After deleteVar with yet another case, no spelling of the name finds the variable.
        assertEquals(null, UIVariableManager.getVariable("MIAVAR"));
    }

    @Test
    public void listsShowTheVariables() {
        // start from an empty map
        UIVariableManager.getVariableList().clear();
        UIVariableManager.setVarValue("LISTA.X", "v1");
        LangManager.loadMessagesFromLangFile(); // the list's title, as at the program's start
        assertTrue(UIVariableManager.getVarListAsXML().contains("Cod=\"LISTA.X\""));
        Document vTree = UIVariableManager.getVarListAsTreeXML();
        assertNotNull(vTree);
        assertNotNull(vTree.selectSingleNode("//Oggetto[@Codice='v1']"));
    }

    @Test
    public void treeListsValuesWithMarkup() {
        UIVariableManager.setVarValue("LISTA.AMP", "A&B <C>");
        LangManager.loadMessagesFromLangFile();
        Document vTree = UIVariableManager.getVarListAsTreeXML();
        assertNotNull(vTree);
        // The attribute equals the raw value, so the ampersand and angle brackets reach the tree
        // as plain text.
        assertNotNull(vTree.selectSingleNode("//Oggetto[@Codice='A&B <C>']"));
    }

    @Test
    public void unresolvedVariablesAreKeptOrDropped() {
        // With true, an unknown name stays in place with its brackets, and every enclosing level
        // is kept too.
        assertEquals("A[B[C[NOVAR.X]D]E]F", UIVariableManager.resolveVariables("A[B[C[NOVAR.X]D]E]F", true));
        // The remote form instead drops an unknown ${..}$ marker entirely, leaving /x/.
        assertEquals("/x/", UIVariableManager.resolveRemoteVariables("/${NOVAR.Y}$x/"));
        // splitValue returns the bracketed parts as separate items, brackets included, between the
        // plain text pieces.
        assertArrayEquals(new String[] { "a", "[X]", "b", "[Y]" }, UIVariableManager.splitValue("a[X]b[Y]"));
    }
}
