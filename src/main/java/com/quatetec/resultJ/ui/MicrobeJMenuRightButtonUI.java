/*
 * Changes only the outline of the flat button look, drawing the top, right and bottom edges of the
 * w x h box.
 */
package com.quatetec.resultJ.ui;

import java.awt.Graphics;

/**
 * Right half of two buttons joined side by side (such as "+" and "-"): the outline leaves out the
 * left edge, which the left button already draws, so the pair reads as one control.
 */
public class MicrobeJMenuRightButtonUI extends MicrobeJButtonUI {

    public MicrobeJMenuRightButtonUI() {
        super(true);
    }

    @Override
    protected void paintOutline(Graphics g, int w, int h) {
        g.setColor(BORDER);
        // Lines run to w - 1 and h - 1 so the edges stay inside the component.
        g.drawLine(0, 0, w - 1, 0);
        g.drawLine(w - 1, 0, w - 1, h - 1);
        g.drawLine(0, h - 1, w - 1, h - 1);
    }
}
