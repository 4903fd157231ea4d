package Telbetix.smeui.uidoc.rulesbuild;

import java.awt.Frame;

/**
 * Plain stand-in: replaces the document rule parser. A rule line is accepted when its round
 * brackets and quotes balance; the elaborated rule is the trimmed line.
 */
public class RuleParser {
	private String iError = null;
	private String iRegola = "";

	public RuleParser(Frame aFrame, RuleEnviroment aEnv) {
	}

	public void doParse(String aRule) {
		int vDepth = 0, vQuotes = 0;
		for (char vC : aRule.toCharArray()) {
			if (vC == '(') vDepth++;
			if (vC == ')' && --vDepth < 0) break;
			if (vC == '\'') vQuotes++;
		}
		iError = vDepth != 0 || vQuotes % 2 != 0 ? "Regola non valida: " + aRule : null;
		iRegola = iError == null ? aRule.trim() : "";
	}

	public boolean hasError() {
		return iError != null;
	}

	public String getErrorMessage() {
		return iError;
	}

	public String getRegolaElaborata() {
		return iRegola;
	}
}
