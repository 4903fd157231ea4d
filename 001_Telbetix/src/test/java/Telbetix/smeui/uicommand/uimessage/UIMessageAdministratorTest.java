/*
 * Checks how UIMessageAdministrator matches stored message groups by their Time attribute and
 * returns grid documents of options or info. group builds a Messaggi element with one level-50
 * message and one option whose function is built from its name. cell reads one cell of a returned
 * grid through UIGridXmlObject.
 */
package Telbetix.smeui.uicommand.uimessage;

import static org.junit.Assert.assertEquals;

import Telbetix.smeui.uidatastructure.uigridxml.UIGridXmlObject;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.junit.Test;

/** Message store: options and info of one message are taken from each matched group. */
public class UIMessageAdministratorTest {

	private static Element group(String aTesto, String aOption) {
		Element vGroup = DocumentHelper.createElement("Messaggi");
		Element vMsg = vGroup.addElement("Messaggio").addAttribute("Testo", aTesto).addAttribute("Livello", "50");
		vMsg.addElement("Opzioni").addElement("Opzione").addAttribute("Nome", aOption).addAttribute("Funzione", "F(EXB;X;" + aOption + ")");
		return vGroup;
	}

	private static String cell(Document aDoc, int aRow, int aCol) {
		return new UIGridXmlObject(aDoc).getValueForCell(aRow, aCol);
	}

	@Test
	public void optionsOfGroupsSharingTheirTimeKey() {
		UIMessageAdministrator vAdmin = new UIMessageAdministrator();
		Element vFirst = group("primo", "A1");
		Element vSecond = group("secondo", "B1");
		// The test relies on addMessagesGroup setting a Time attribute on each group, read back
		// below.
		vAdmin.addMessagesGroup(vFirst);
		vAdmin.addMessagesGroup(vSecond);
		// two groups recorded in the same second share the key
		vSecond.addAttribute("Time", vFirst.attributeValue("Time"));
		Document vDoc = vAdmin.getSingleMessageOptions(null, vFirst.attributeValue("Time"), 0);
		// One row per option of every matched group, in the order the groups were added: A1 then
		// B1.
		assertEquals(2, new UIGridXmlObject(vDoc).getRowsCount());
		assertEquals("A1", cell(vDoc, 0, 0));
		assertEquals("B1", cell(vDoc, 1, 0));
	}

	@Test
	public void emptyKeyMatchesEveryGroup() {
		UIMessageAdministrator vAdmin = new UIMessageAdministrator();
		vAdmin.addMessagesGroup(group("primo", "A1"));
		vAdmin.addMessagesGroup(group("secondo", "B1"));
		// An empty key matches both groups, giving two option rows.
		assertEquals(2, new UIGridXmlObject(vAdmin.getSingleMessageOptions(null, "", 0)).getRowsCount());
		Document vInfo = vAdmin.getSingleMessageInfo(null, "", 0);
		// The info grid starts with the first group's message text.
		assertEquals("primo", cell(vInfo, 0, 0));
	}
}
