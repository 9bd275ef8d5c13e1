/*
 * A Swing panel that lets the user pick a marker shape from a grid. shapeAt maps a grid cell to a
 * ShapePoint index, getShape turns a pixel into a cell, and paintComponent draws each cell with
 * ShapeIcon, using the same geometry. The mouse adapter keeps rollOver up to date for painting and
 * passes pressed indices to the listeners. The shape given to the constructor is fixed and only
 * marks a cell; pressing does not change it.
 */
package com.quatetec.resultJ;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.event.MouseInputAdapter;

/**
 * Grid of the marker shapes of ShapePoint: the first row holds only the inactive entry (-1), then
 * one row per shape type with its MODE_COUNT variants (five filled sizes, then five outlined).
 * Pressing a cell sends its index to the listeners; pressing the margin or an empty cell sends
 * nothing. The hovered cell gets a solid outline and the construction shape a dashed one.
 */
public class ShapeSwatch extends JPanel {

    /**
     * Each cell spans CELL plus SPACING, 17 pixels, and the grid starts MARGIN pixels in from the
     * panel's top-left corner.
     */
    private static final int CELL = 16;
    private static final int SPACING = 1;
    private static final int MARGIN = 2;

    private final ArrayList<ShapeListener> listeners = new ArrayList<ShapeListener>();
    private final int selected;
    /**
     * Integer.MIN_VALUE means no cell is hovered. It is the same marker getShape returns for an
     * empty cell or a point outside the grid.
     */
    private int rollOver = Integer.MIN_VALUE;

    public ShapeSwatch(int shape) {
        this.selected = shape;
        setOpaque(true);
        setBackground(Color.WHITE);
        setBorder(BorderFactory.createLineBorder(Color.BLACK, 1));
        MouseInputAdapter listener = new MouseInputAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                int s = getShape(e.getX(), e.getY());
                if (s != Integer.MIN_VALUE) {
                    // The listeners are called from a copy of the list, so a listener can add
                    // another listener during its callback without breaking the loop.
                    for (ShapeListener l : new ArrayList<ShapeListener>(listeners)) {
                        l.handleShape(s);
                    }
                }
            }

            @Override
            public void mouseMoved(MouseEvent e) {
                rollOver = getShape(e.getX(), e.getY());
                repaint();
            }

            @Override
            public void mouseExited(MouseEvent e) {
                rollOver = Integer.MIN_VALUE;
                repaint();
            }
        };
        // Both registrations are needed: presses and exits come through the mouse listener, moves
        // through the motion listener.
        addMouseListener(listener);
        addMouseMotionListener(listener);
    }

    public void addShapeListener(ShapeListener listener) {
        listeners.add(listener);
    }

    @Override
    public Dimension getPreferredSize() {
        // Each dimension is the number of cells times the 17-pixel pitch, minus the spacing after
        // the last cell, plus a margin on each side. The extra row holds the inactive entry.
        return new Dimension((CELL + SPACING) * ShapePoint.MODE_COUNT + 2 * MARGIN - SPACING,
                (CELL + SPACING) * (ShapePoint.TYPE_COUNT + 1) + 2 * MARGIN - SPACING);
    }

    /**
     * Index shown in a cell: row 0 column 0 is -1, row r > 0 column c is (r - 1) * MODE_COUNT + c.
     * Integer.MIN_VALUE marks an empty cell or a point outside the grid.
     */
    private static int shapeAt(int row, int col) {
        if (row == 0) {
            return col == 0 ? -1 : Integer.MIN_VALUE;
        }
        return ShapePoint.getShapeIndex(row - 1, col);
    }

    /**
     * Shape under a pixel, or Integer.MIN_VALUE outside the grid or over an empty cell.
     */
    public int getShape(int x, int y) {
        x -= MARGIN;
        y -= MARGIN;
        // A point in the top or left margin maps to no cell. Integer division otherwise assigns
        // the 1-pixel gap after a cell to that cell.
        if (x < 0 || y < 0) {
            return Integer.MIN_VALUE;
        }
        int col = x / (CELL + SPACING);
        int row = y / (CELL + SPACING);
        // The test uses row > TYPE_COUNT, not >=, because row 0 is the inactive row and the type
        // rows run from 1 to TYPE_COUNT. For example, pixel (20, 5) gives column 1 of row 0, which
        // is empty and returns MIN_VALUE.
        if (col >= ShapePoint.MODE_COUNT || row > ShapePoint.TYPE_COUNT) {
            return Integer.MIN_VALUE;
        }
        return shapeAt(row, col);
    }

    @Override
    protected void paintComponent(Graphics g) {
        Graphics2D g2 = (Graphics2D) g;
        // The whole panel is painted with the background first, because the panel is opaque and
        // must cover every pixel.
        g.setColor(getBackground());
        g.fillRect(0, 0, getWidth(), getHeight());
        for (int row = 0; row <= ShapePoint.TYPE_COUNT; row++) {
            for (int col = 0; col < ShapePoint.MODE_COUNT; col++) {
                int s = shapeAt(row, col);
                if (s == Integer.MIN_VALUE) {
                    continue;
                }
                int x = MARGIN + col * (CELL + SPACING);
                int y = MARGIN + row * (CELL + SPACING);
                // A disabled swatch draws its icons in light grey.
                ShapeIcon.paintIcon(g, s, x, y, CELL, CELL, isEnabled() ? Color.BLACK : Color.LIGHT_GRAY);
                if (s == rollOver) {
                    g.setColor(Color.BLACK);
                    // The outline reaches 1 pixel into the spacing around the cell, so it does not
                    // cover the icon.
                    g.drawRect(x - SPACING, y - SPACING, CELL + SPACING, CELL + SPACING);
                }
                if (s == selected) {
                    Stroke stroke = g2.getStroke();
                    // The selected shape gets a dashed outline of 2-pixel dashes, and the previous
                    // stroke is restored after it. A cell can carry both the hover and the
                    // selected outline.
                    g2.setStroke(new BasicStroke(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 1,
                            new float[]{2, 2}, 0));
                    g.setColor(Color.BLACK);
                    g.drawRect(x - SPACING, y - SPACING, CELL + SPACING, CELL + SPACING);
                    g2.setStroke(stroke);
                }
            }
        }
    }
}
