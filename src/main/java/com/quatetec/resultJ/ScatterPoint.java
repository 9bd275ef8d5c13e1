/*
 * Draws one marker on a Graphics2D. The shape is translated to (x, y) and then filled with the
 * paint, or stroked when it is an outlined ShapePoint. The paint and stroke of the graphics are
 * restored afterwards.
 */
package com.quatetec.resultJ;

import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.geom.AffineTransform;

/**
 * One point of a scatter drawn by hand: a shape centred on (x, y) in Java2D space, filled with the
 * paint (or outlined, for an outlined ShapePoint).
 */
public class ScatterPoint {

    /**
     * x and y are public and mutable, so a point can be moved before it is drawn; shape and paint
     * are fixed.
     */
    public double x;
    public double y;
    public final Shape shape;
    public final Paint paint;

    public ScatterPoint(double x, double y, Shape shape, Paint paint) {
        this.x = x;
        this.y = y;
        this.shape = shape;
        this.paint = paint;
    }

    /**
     * An inactive shape (empty bounds) or a null paint draws nothing.
     */
    public void draw(Graphics2D g2) {
        if (paint == null || !ShapePoint.isShapeActive(shape)) return;
        // The shape is translated by (x, y), so its own origin lands on the point.
        Shape s = AffineTransform.getTranslateInstance(x, y).createTransformedShape(shape);
        // The graphics' paint, and below its stroke, are put back, so drawing a point leaves the
        // caller's Graphics2D state as it was.
        Paint p = g2.getPaint();
        g2.setPaint(paint);
        if (shape instanceof ShapePoint && !((ShapePoint) shape).isFilled()) {
            java.awt.Stroke stroke = g2.getStroke();
            // An outlined ShapePoint is drawn with its own stroke rather than the caller's.
            g2.setStroke(((ShapePoint) shape).getStroke());
            g2.draw(s);
            g2.setStroke(stroke);
        } else {
            g2.fill(s);
        }
        g2.setPaint(p);
    }
}
