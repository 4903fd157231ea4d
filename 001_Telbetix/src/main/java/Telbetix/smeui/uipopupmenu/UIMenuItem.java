package Telbetix.smeui.uipopupmenu;

import javax.swing.JMenuItem;

/**
 * Menu entry of the object popup menus (the text may be html).
 */
public class UIMenuItem extends JMenuItem {
	private static final long serialVersionUID = 1L;

	public UIMenuItem(String aText) {
		super(aText);
	}
}
