/*
 * Swing icon that paints one point marker, looked up by shape index in ShapePoint and centered in
 * the icon's box. The static paintIcon is shared, so callers can draw a marker without creating an
 * icon. Filled or outlined drawing follows the index, and the inactive case ignores the chosen
 * color.
 */
package com.quatetec.resultJ;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;

import javax.swing.Icon;

import org.jfree.chart.util.ShapeUtils;

public class ShapeIcon implements Icon {

    private static final int HEIGHT = 10;
    private static final int WIDTH = 10;
    private final int shape;
    private final Color color;
    private final int width;
    private final int height;

    public ShapeIcon(int shape) {
        this(shape, WIDTH, HEIGHT);
    }

    public ShapeIcon(int shape, int width, int height) {
        this(shape, Color.BLACK, width, height);
    }

    public ShapeIcon(int shape, Color color, int width, int height) {
        this.shape = shape;
        this.color = color;
        this.width = width;
        this.height = height;
    }

    @Override
    public int getIconHeight() {
        return height;
    }

    @Override
    public int getIconWidth() {
        return width;
    }

    @Override
    public void paintIcon(Component component, Graphics g, int x, int y) {
        paintIcon(g, shape, x, y, width, height, color);
    }

    /**
     * Expects a Graphics2D, since the cast fails otherwise; a null color falls back to black.
     */
    public static void paintIcon(Graphics g, int shape, int x, int y, int width, int height, Color color) {
        Graphics2D g2 = ((Graphics2D) g);
        g2.setColor((color != null) ? color : Color.BLACK);
        if (shape >= 0) {
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

            Shape s = ShapePoint.getShape(shape);
            // Shapes are built around the origin, so translating them to the box center places
            // them; with width 10 at x 0 the center is x 5, and odd sizes round down.
            s = ShapeUtils.createTranslatedShape(s, x + width / 2, y + height / 2);

            if (ShapePoint.isFilled(shape)) {
                g2.fill(s);
            } else
                g2.draw(s);
        } else {
            // inactive shape: red diagonal line
            g.setColor(Color.red);
            g.drawLine(x, y, x + width, y + height);
        }
    }
}
