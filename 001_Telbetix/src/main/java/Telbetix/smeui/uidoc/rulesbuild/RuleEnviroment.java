package Telbetix.smeui.uidoc.rulesbuild;

/**
 * Plain stand-in: replaces the rule environment (variables and objects a rule may name, read from
 * the document's XML); here it only keeps that XML.
 */
public class RuleEnviroment {
	private String iXml;

	public RuleEnviroment(String aXml) {
		iXml = aXml;
	}

}
