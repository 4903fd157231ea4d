package Telbetix.smeui.uidoc.viewer;

import Telbetix.smeui.uimainmodule.MainGuiFrame;
import Telbetix.smeui.uimainmodule.UIFunInputStructure;

import org.dom4j.Document;

/**
 * Plain stand-in: replaces the HTML document generator; the complete output is the document
 * itself, written with the given encoding.
 */
public class UIHtmlDocGenerator {
	private Document iDoc;

	public UIHtmlDocGenerator(MainGuiFrame aFrame, Document aDoc, UIFunInputStructure aFun) {
		iDoc = aDoc;
	}

	public void run() {
	}

	public String getXmlCompleteOutputAsString(String aEncoding) {
		return iDoc == null ? null : "<?xml version=\"1.0\" encoding=\"" + aEncoding + "\"?>" + iDoc.getRootElement().asXML();
	}
}
