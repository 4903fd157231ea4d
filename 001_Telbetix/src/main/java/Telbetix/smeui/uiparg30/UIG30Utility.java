package Telbetix.smeui.uiparg30;

import java.util.List;

import org.dom4j.Document;
import org.dom4j.Element;

/**
 * Plain stand-in: replaces the G30 utilities; turns the answers of a setup document (each Ris under
 * a node with Code) into the attribute text Code="RisCode" ...
 */
public class UIG30Utility {

	public static String setupDoc2String(Document aDoc, int aLevel) {
		StringBuilder vResult = new StringBuilder();
		List vRisList = aDoc.selectNodes("//Ris");
		for (int i = 0; i < vRisList.size(); i++) {
			Element vRis = (Element) vRisList.get(i);
			String vCode = vRis.getParent().attributeValue("Code");
			if (vCode != null) {
				vResult.append(vCode).append("=\"").append(vRis.attributeValue("Code", "")).append("\" ");
			}
		}
		return vResult.toString().trim();
	}
}
