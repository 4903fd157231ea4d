package Telbetix.smeui.uipopupmenu;

import Telbetix.smeui.uimainmodule.events.GuiEventNotifier;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Shows the explanation of a menu entry's function while the mouse is on it.
 */
public class UIXMLMenuItemMouseAdapter extends MouseAdapter {
	private GuiEventNotifier iNotifier;
	private String iText;

	public UIXMLMenuItemMouseAdapter(GuiEventNotifier aNotifier, String aText) {
		iNotifier = aNotifier;
		iText = aText;
	}

	@Override
	public void mouseEntered(MouseEvent aE) {
		iNotifier.notifyFunctionPreviewText(iText);
	}

	@Override
	public void mouseExited(MouseEvent aE) {
		iNotifier.notifyFunctionPreviewText("");
	}
}
