/*
 * Paints a fixed-size Swing icon for a colour. paintIcon picks one of three looks from the
 * colour's class and alpha, then always draws a grey frame on top, so every case shows a border,
 * even a null colour that gets no fill.
 */
package com.quatetec.resultJ;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

/**
 * A colour cell, drawn like the swatch: an AutoColor as a small circle on white, a transparent
 * colour (an AutoColor too) as white with a red diagonal, a null colour as an empty frame.
 */
public class ColorIcon implements Icon {

    private final Color color;
    private final int width;
    private final int height;

    public ColorIcon(Color color, int width, int height) {
        this.color = color;
        this.width = width;
        this.height = height;
    }

    @Override
    public int getIconWidth() {
        return width;
    }

    @Override
    public int getIconHeight() {
        return height;
    }

    @Override
    public void paintIcon(Component c, Graphics g, int x, int y) {
        // AutoColor is tested first, so an opaque AutoColor gets the white-and-circle look instead
        // of its own fill. The circle is half the shorter side, at least 1: a 16x12 icon gives s =
        // 6, drawn from offset (5, 3).
        if (color instanceof AutoColor && color.getAlpha() > 0) {
            g.setColor(Color.WHITE);
            g.fillRect(x, y, width, height);
            g.setColor(Color.BLACK);
            final int s = Math.max(1, Math.min(width, height) / 2);
            g.drawOval(x + (width - s) / 2, y + (height - s) / 2, s, s);
        } else if (color != null && color.getAlpha() > 0) {
            g.setColor(color);
            g.fillRect(x, y, width, height);
        } else if (color != null) {
            g.setColor(Color.WHITE);
            g.fillRect(x, y, width, height);
            g.setColor(Color.RED);
            g.drawLine(x + width - 1, y, x, y + height - 1);
        }
        g.setColor(Color.GRAY);
        // width - 1 and height - 1 keep the outline within the icon's own width and height.
        g.drawRect(x, y, width - 1, height - 1);
    }
}
