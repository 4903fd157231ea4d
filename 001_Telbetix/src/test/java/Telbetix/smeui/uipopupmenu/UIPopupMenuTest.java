/*
 * Builds a menu from an Oggetto XML tree into a plain JMenu and checks each kind of entry. It then
 * clicks one item and reads the event it sent to a Recorder notifier. Recorder ignores listeners
 * and keeps only the notified events, in order.
 */
package Telbetix.smeui.uipopupmenu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import Telbetix.smeui.uimainmodule.events.GenericGuiEvent;
import Telbetix.smeui.uimainmodule.events.GuiEventListener;
import Telbetix.smeui.uimainmodule.events.GuiEventNotifier;
import Telbetix.smeui.uiutilities.UIXmlUtilities;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JMenu;
import javax.swing.JPopupMenu;

import org.junit.Test;

/** The object popup menu built from the server's Oggetto entries, and its actions. */
public class UIPopupMenuTest {

	/** Notifier that keeps the events its items notify. */
	static class Recorder implements GuiEventNotifier {
		/**
		 * Events in the order their items notified them.
		 */
		List<GenericGuiEvent> iEvents = new ArrayList<GenericGuiEvent>();
		public void addGuiListener(GuiEventListener aListener) {
		}
		public void removeGuiListeners() {
		}
		public void notifyToAllGuiListener(GenericGuiEvent aEvt) {
			iEvents.add(aEvt);
		}
		public void notifyFunctionPreviewText(String aText) {
		}
	}

	@Test
	public void menuHasSubmenusSeparatorsDisabledAndDynamicEntries() {
		Recorder vRec = new Recorder();
		JMenu vMenu = new JMenu();
		// Five entries give five components: an item with Exec, a separator for Codice *SEP, a
		// disabled item with no Exec, a dynamic menu for Leaf No, and a submenu for nested Oggetto
		// children. Type CN, parameter CLI and code 000001 are passed in for the object.
		UIPopupMenu.costruisciMenu(null, vRec, UIXmlUtilities.buildDocumentFromXmlString("<Base>"
				+ "<Oggetto Testo=\"Apri\" Exec=\"F(EXB;B_CLI;DET) 1(CN;CLI;[K1])\"/>"
				+ "<Oggetto Codice=\"*SEP\"/>"
				+ "<Oggetto Testo=\"Senza funzione\"/>"
				+ "<Oggetto Testo=\"Altro\" Leaf=\"No\" Exec=\"F(TRE;B_CLI;SUB) 1(CN;CLI;[K1])\"/>"
				+ "<Oggetto Testo=\"Gruppo\"><Oggetto Testo=\"Dentro\" Exec=\"F(EXB;B_CLI;IN)\"/></Oggetto>"
				+ "</Base>").getRootElement(), vMenu, "CN", "CLI", "000001", null);
		Component[] vItems = vMenu.getMenuComponents();
		assertEquals(5, vItems.length);
		assertTrue(vItems[0] instanceof UIMenuItem && vItems[0].isEnabled());
		assertTrue(vItems[1] instanceof JPopupMenu.Separator);
		assertFalse(vItems[2].isEnabled());
		assertTrue(vItems[3] instanceof UIDynamicMenu);
		assertEquals(1, ((JMenu) vItems[4]).getItemCount());

		((UIMenuItem) vItems[0]).doClick();
		assertEquals(1, vRec.iEvents.size());
		GenericGuiEvent vEvt = vRec.iEvents.get(0);
		assertEquals("DET", vEvt.getFunInputStructure().getMetodo());
		assertEquals("000001", vEvt.getCodice());
	}

	/** A popup without an object has no cart menu: hiding it does nothing. */
	@Test
	public void cartMenuOfAnEmptyPopupCanBeHidden() {
		// Only the absence of an exception is checked.
		new UIPopupMenu(null, null, null, null).disableCartMenu();
	}
}
