package Telbetix.smeui.uidoc.rulesbuild;

/**
 * Plain stand-in: replaces the rule environment (variables and objects a rule may name, read from
 * the document's XML); here it keeps nothing.
 */
public class RuleEnviroment {
	public RuleEnviroment(String aXml) {
	}

}
