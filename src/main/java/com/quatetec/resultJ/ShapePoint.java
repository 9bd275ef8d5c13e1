/*
 * A point marker encoded as one integer index that can be used wherever a java.awt.Shape is
 * expected and stored as an XML element. Dividing the index by MODE_COUNT gives the marker type,
 * and the remainder is a slot: slots 0 to 4 are filled sizes and slots 5 to 9 are outlined sizes.
 * Static helpers decode any index into an outline centered on the origin. Instances cache that
 * outline in shape and forward every Shape method to it. A negative index means an inactive marker
 * with an empty outline.
 */
package com.quatetec.resultJ;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.Serializable;

import javax.swing.Icon;

import org.jfree.chart.util.ShapeUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ShapePoint implements Shape, Serializable, Xmlable {

    public static final int TYPE_COUNT = 7; // types: circle, square, diamond, triangles, crosses
    public static final int SIZE_COUNT = 5;   // sizes: 5 different sizes
    public static final int MODE_COUNT = 10; // modes: filled / void

    public static final int MIN_SIZE = 2;

    /**
     * Equals 70, one above 69, the highest index that decodes to a known type.
     */
    public static final int MAX_VALUE = TYPE_COUNT * MODE_COUNT;

    /**
     * Cached outline that getShape rebuilds lazily; because it is transient, it is also rebuilt on
     * first use after deserialization.
     */
    public transient Shape shape;
    /**
     * When set, getPaint prefers it over the caller's paint.
     */
    public Color color;
    protected int value;

    public ShapePoint() {
        this(0);
    }

    public ShapePoint(int value) {
        this.value = value;
        // Clamps the index to the range -1 to MAX_VALUE. For example, 75 becomes 70, which
        // getShape decodes to an unknown type and draws as the default 4-by-4 square.
        if (value < -1) {
            this.value = -1;
        } else if (value >= MAX_VALUE) {
            this.value = MAX_VALUE;
        } else {
            this.value = value;
        }
    }

    /**
     * If the element is null or has another tag than getElementTitle, value stays 0 and color
     * stays null. The value read here is not clamped, and a non-numeric attribute makes parseInt
     * throw.
     */
    public ShapePoint(Element element) {
        if (element != null && element.getNodeName().equals(getElementTitle())) {
            value = Integer.parseInt(element.getAttribute("value"));
            this.color = XmlParser.toColor(element.getAttribute("color"));
        }
    }

    public int getValue() {
        return value;
    }

    /**
     * Does not clamp. It clears the cached shape, so getShape rebuilds the outline.
     */
    public void setValue(int value) {
        this.value = value;
        this.shape = null;
    }

    public Color getColor() {
        return color;
    }

    public void setColor(Color color) {
        this.color = color;
    }

    @Override
    public Rectangle getBounds() {
        return getShape().getBounds();
    }

    @Override
    public Rectangle2D getBounds2D() {
        return getShape().getBounds2D();
    }

    @Override
    public boolean contains(double x, double y) {
        return getShape().contains(x, y);
    }

    @Override
    public boolean contains(Point2D p) {
        return getShape().contains(p);
    }

    @Override
    public boolean intersects(double x, double y, double w, double h) {
        return getShape().intersects(x, y, w, h);
    }

    @Override
    public boolean intersects(Rectangle2D r) {
        return getShape().intersects(r);
    }

    @Override
    public boolean contains(double x, double y, double w, double h) {
        return getShape().contains(x, y, w, h);
    }

    @Override
    public boolean contains(Rectangle2D r) {
        return getShape().contains(r);
    }

    @Override
    public PathIterator getPathIterator(AffineTransform at) {
        return getShape().getPathIterator(at);
    }

    @Override
    public PathIterator getPathIterator(AffineTransform at, double flatness) {
        return getShape().getPathIterator(at, flatness);
    }


    public boolean isActive() {
        return isActive(value);
    }

    public Icon getIcon() {
        return new ShapeIcon(value, color, 10, 10);
    }

    public static int getShapeIndex(int type, int mode) {
        if (type < 0 || type >= TYPE_COUNT)
            return -1;
        // mode is not range checked. For example, type 3 with mode 6 gives 36, an outlined
        // up-triangle with a half size of 3.
        return type * MODE_COUNT + mode;
    }

    public static boolean isActive(int shape) {
        return shape >= 0;
    }

    public static boolean isFilled(int shape) {
        // Takes the remainder using floor, so negative indices wrap upward: 23 gives 3 and is
        // filled, while -1 gives 9 and counts as outlined.
        return shape - (int) Math.floor(shape / (double) MODE_COUNT) * MODE_COUNT < SIZE_COUNT;
    }

    public boolean isFilled() {
        return isFilled(value);
    }

    public Stroke getStroke() {
        return new BasicStroke(1);
    }

    public Shape getShape() {
        // Built once per value; setValue clears the cache.
        if (shape == null)
            shape = getShape(value);
        return shape;
    }

    public static boolean isShapeActive(Shape s) {
        if (s != null) {
            Rectangle b = s.getBounds();
            // Inactive markers decode to a 0-by-0 rectangle, so they test false here.
            return b.getHeight() > 0 && b.getWidth() > 0;
        }
        return false;
    }

    public static Paint getPaint(Shape s, Paint paint) {
        if (s instanceof ShapePoint) {
            final Color color = ((ShapePoint) s).getColor();
            if (color != null) {
                return color;
            }
        }
        // Falls back to the given paint for other shapes, or when the point has no color.
        return paint;
    }

    public static Shape getShape(int shape) {
        if (shape < 0)
            return new Rectangle2D.Double(0, 0, 0, 0);

        // Example: 27 gives type 2 and slot 7. Slot 7 is outlined and becomes size 2, and adding
        // MIN_SIZE makes the half extent 4, so the result is a diamond of size 4.
        int type = (int) Math.floor(shape / (double) MODE_COUNT);
        int i = shape - type * MODE_COUNT;
        boolean filled = i < SIZE_COUNT;

        if (i >= SIZE_COUNT) {
            i -= SIZE_COUNT;
        }

        // Half extents run from 2 to 6, so a circle spans 4 to 12 units across.
        i += MIN_SIZE;
        switch (type) {
            case 0: // circle
                return new Ellipse2D.Double(-i, -i, i * 2, i * 2);
            case 1: // square
                return new Rectangle2D.Double(-i, -i, i * 2, i * 2);
            case 2: // diamond
                return ShapeUtils.createDiamond(i);
            case 3: // triangle 1
                return ShapeUtils.createUpTriangle(i);
            case 4: // triangle 2
                return ShapeUtils.createDownTriangle(i);
            case 5: // regular cross
                // Crosses differ only by their thickness argument, 1 when filled and 0 when
                // outlined. The other types return the same outline in both cases and leave
                // filling to the caller, as ShapeIcon does through isFilled.
                if (filled)
                    return ShapeUtils.createRegularCross(i, 1f);
                else
                    return ShapeUtils.createRegularCross(i, 0f);
            case 6: // diagonal cross
                if (filled)
                    return ShapeUtils.createDiagonalCross(i, 1f);
                else
                    return ShapeUtils.createDiagonalCross(i, 0f);
        }
        // Reached for type 7 and above, which give a square.
        return new Rectangle2D.Double(-i, -i, i * 2, i * 2);
    }

    public static Shape getShape(int shape, double x, double y) {
        // Centers the outline at (x, y) instead of at the origin.
        return ShapeUtils.createTranslatedShape(getShape(shape), x, y);
    }

    @Override
    public Element getElement(Document document) {
        // The tag comes from getElementTitle, so subclasses write their own tag.
        final Element elm = document.createElement(getElementTitle());
        elm.setAttribute("value", Integer.toString(value));
        elm.setAttribute("color", XmlParser.toString(color));
        return elm;
    }

    public String getElementTitle() {
        return "shapePoint";
    }

    @Override
    public Object getObject(Element element) {
        return new ShapePoint(element);
    }

    @Override
    public String toString() {
        return "shapePoint(" + value + ")";
    }

}
