/*
 * Tests that UIFunInputStructure splits a function text into program, service, method, up to three
 * objects, named parameters and input, edits parameters, and prints the text back.
 */
package Telbetix.smeui.uimainmodule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/**
 * Parse and print of the function text F(comp;service;method) 1(t;p;k) ... P(...) INPUT(...).
 */
public class UIFunInputStructureTest {

	@Test
	public void parsesAndPrintsAFunction() {
		// Object 2 is absent, so its getters give empty strings. toString() leaves it out and
		// returns the text exactly as given, while toString(true) writes the empty slot 2(;;).
		String vText = "F(EXB;B_CLI;LIS) 1(CN;CLI;000123) 3(TA;B£AMO;X) P(Opn(Yes) CodCli(00000470)) INPUT(SELECT (A) FROM B)";
		UIFunInputStructure vFun = UIFunInputStructure.getFunInputStructure(vText);
		assertEquals("FUN", vFun.getMessaggio());
		assertEquals("EXB", vFun.getProgramma());
		assertEquals("B_CLI", vFun.getFunzione());
		assertEquals("LIS", vFun.getMetodo());
		assertEquals("000123", vFun.getCodiceOggetto1());
		assertEquals("", vFun.getTipoOggetto2());
		assertEquals("B£AMO", vFun.getParametroOggetto3());
		assertEquals("00000470", vFun.getParamValue("CodCli"));
		assertEquals("SELECT (A) FROM B", vFun.getInput());
		assertEquals(vText, vFun.toString());
		assertEquals("F(EXB;B_CLI;LIS) 1(CN;CLI;000123) 2(;;) 3(TA;B£AMO;X) P(Opn(Yes) CodCli(00000470)) INPUT(SELECT (A) FROM B)",
				vFun.toString(true));
	}

	@Test
	public void objectCodeKeepsItsSemicolonsAndParentheses() {
		// The third field of object 1 contains semicolons and nested parentheses, yet it is taken
		// whole; printing and parsing again yields the same text.
		UIFunInputStructure vFun = UIFunInputStructure.getFunInputStructure("F(INT;JA_00_55;PUT) 1(J1;PATHFILE;#(O;;J1PATHFILE;a.txt)) 2(;;SERVER)");
		assertEquals("J1", vFun.getTipoOggetto1());
		assertEquals("#(O;;J1PATHFILE;a.txt)", vFun.getCodiceOggetto1());
		assertEquals("SERVER", vFun.getCodiceOggetto2());
		assertEquals(vFun.toString(), UIFunInputStructure.getFunInputStructure(vFun.toString()).toString());
	}

	@Test
	public void setParamValueReplacesOrAppends() {
		// RIS is replaced where it stands, while SECCHK, which is absent, is appended at the end
		// after a space.
		UIFunInputStructure vFun = UIFunInputStructure.getFunInputStructure("F(EXB;JA_00_05;LIS.ALL) P(DET(1) RIS(No))");
		vFun.setParamValue("RIS", "Yes");
		vFun.setParamValue("SECCHK", "YES");
		assertEquals("DET(1) RIS(Yes) SECCHK(YES)", vFun.getParametro());
		assertNull(vFun.getParamValue("NONE"));
	}

	@Test
	public void textWithoutFunctionGivesNull() {
		// Object and parameter parts without an F(...) part give no structure.
		assertNull(UIFunInputStructure.getFunInputStructure("1(CN;CLI;1) P()"));
	}
}
