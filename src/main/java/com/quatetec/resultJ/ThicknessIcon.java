/*
 * Paints a fixed 24 × 12 icon that previews a line width. A negative width draws a no-line mark.
 */
package com.quatetec.resultJ;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Stroke;

import javax.swing.Icon;

/**
 * A line of the given width across the icon. A negative width (no line) draws a red diagonal.
 */
public class ThicknessIcon implements Icon {

    private static final int WIDTH = 24;
    private static final int HEIGHT = 12;
    private final float value;

    public ThicknessIcon(float value) {
        this.value = value;
    }

    @Override
    public int getIconWidth() {
        return WIDTH;
    }

    @Override
    public int getIconHeight() {
        return HEIGHT;
    }

    @Override
    public void paintIcon(Component c, Graphics g, int x, int y) {
        if (value < 0) {
            g.setColor(Color.RED);
            // Drawn from the bottom-left corner to the top-right corner.
            g.drawLine(x, y + HEIGHT - 1, x + WIDTH - 1, y);
        } else {
            // The cast to Graphics2D is needed to set a stroke width, which is why it happens only
            // in this branch.
            final Graphics2D g2 = (Graphics2D) g;
            final Stroke old = g2.getStroke();
            g2.setColor(Color.BLACK);
            // The width is capped at the icon height of 12, so a thick stroke stays inside the
            // icon.
            g2.setStroke(new BasicStroke(Math.min(value, HEIGHT)));
            // The line is inset 2 pixels at each end and centred vertically at y + 6.
            g2.drawLine(x + 2, y + HEIGHT / 2, x + WIDTH - 3, y + HEIGHT / 2);
            // The caller's stroke is restored, so the component's later painting keeps its own
            // line width.
            g2.setStroke(old);
        }
    }
}
