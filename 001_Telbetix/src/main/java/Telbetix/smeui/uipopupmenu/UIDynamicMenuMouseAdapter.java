package Telbetix.smeui.uipopupmenu;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Fills a dynamic submenu from its expansion function when the mouse reaches it.
 */
public class UIDynamicMenuMouseAdapter extends MouseAdapter {

	@Override
	public void mouseEntered(MouseEvent aE) {
		((UIDynamicMenu) aE.getSource()).loadItem();
	}

	@Override
	public void mousePressed(MouseEvent aE) {
		((UIDynamicMenu) aE.getSource()).loadItem();
	}
}
