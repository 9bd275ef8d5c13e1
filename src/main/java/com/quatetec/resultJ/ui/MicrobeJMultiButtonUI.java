/*
 * Paints the flat button, then a filled triangle over its lower right corner.
 */
package com.quatetec.resultJ.ui;

import java.awt.Color;
import java.awt.Graphics;

import javax.swing.JComponent;

/**
 * Look of a button with several modes picked with the mouse wheel: the flat button look plus a
 * small triangle in the lower right corner.
 */
public class MicrobeJMultiButtonUI extends MicrobeJButtonUI {

    private static final int MARK = 4;

    public MicrobeJMultiButtonUI() {
        super(true);
    }

    @Override
    public void paint(Graphics g, JComponent c) {
        super.paint(g, c);
        int w = c.getWidth();
        int h = c.getHeight();
        // The grey of the triangle follows the enabled state.
        g.setColor(c.isEnabled() ? Color.DARK_GRAY : Color.LIGHT_GRAY);
        // Right angle at (w-2, h-2) with legs of MARK pixels; a 24 x 24 button gets the points
        // (22,18), (22,22) and (18,22).
        g.fillPolygon(new int[]{w - 2, w - 2, w - 2 - MARK}, new int[]{h - 2 - MARK, h - 2, h - 2}, 3);
    }
}
