package Telbetix.smeui.uitree.chrontree;

import javax.swing.JPanel;

/**
 * Plain stand-in: replaces the chronology panel of the tree module; only its time unit is used.
 */
public class UIChronologyPanel extends JPanel {
	private static final long serialVersionUID = 1L;
	public static final long WEEK_IN_MILLIS = 7L * 24L * 60L * 60L * 1000L;
}
