package com.borland.jbcl.layout;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

/**
 * Stand-in for JBuilder's vertical flow layout (jbcl), which can't be had: lays the visible
 * children out from the top, one under the other at their preferred height, 5 pixels apart,
 * each stretched to the width of the container.
 */
public class VerticalFlowLayout implements LayoutManager {
	private static final int GAP = 5;

	public void addLayoutComponent(String aName, Component aComp) {
	}

	public void removeLayoutComponent(Component aComp) {
	}

	public Dimension preferredLayoutSize(Container aParent) {
		Insets vIn = aParent.getInsets();
		int vW = 0, vH = 0;
		for (Component vC : aParent.getComponents()) {
			if (vC.isVisible()) {
				Dimension vD = vC.getPreferredSize();
				vW = Math.max(vW, vD.width);
				vH += vD.height + GAP;
			}
		}
		return new Dimension(vW + vIn.left + vIn.right + 2 * GAP, vH + GAP + vIn.top + vIn.bottom);
	}

	public Dimension minimumLayoutSize(Container aParent) {
		return preferredLayoutSize(aParent);
	}

	public void layoutContainer(Container aParent) {
		Insets vIn = aParent.getInsets();
		int vY = vIn.top + GAP;
		int vW = aParent.getWidth() - vIn.left - vIn.right - 2 * GAP;
		for (Component vC : aParent.getComponents()) {
			if (vC.isVisible()) {
				int vH = vC.getPreferredSize().height;
				vC.setBounds(vIn.left + GAP, vY, vW, vH);
				vY += vH + GAP;
			}
		}
	}
}
