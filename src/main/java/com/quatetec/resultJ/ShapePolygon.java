/*
 * A FloatShape backed by the chart's own point objects. getShapePoints hands out the stored array
 * itself, and getShapePolygon builds a fresh polygon from those points each time it is called.
 */
package com.quatetec.resultJ;

import java.io.Serializable;

/**
 * A shape made of chart points: the points themselves are kept, so a value written to one of them
 * (such as a density z) reaches the chart point.
 */
public class ShapePolygon implements FloatShape, Serializable {

    private final int type;
    private final FloatObjectPoint[] points;
    private static final long serialVersionUID = 1L;

    /**
     * type is the FloatShape type: 0 points, 1 line, 2 polygon.
     */
    public ShapePolygon(int type, FloatObjectPoint[] points) {
        this.type = type;
        // A null array becomes an empty one, so both getters work on an item with no points.
        this.points = points != null ? points : new FloatObjectPoint[0];
    }

    public FloatPoint[] getShapePoints() {
        // This returns the stored array, not a copy, so writing to an element changes the chart's
        // point.
        return points;
    }

    public DoublePolygon getShapePolygon() {
        // Type 2 maps to POLYGON and 1 to POLYLINE; any other value, 0 included, gives POINT.
        DoublePolygon p = new DoublePolygon(type == 2 ? ij.gui.Roi.POLYGON : type == 1 ? ij.gui.Roi.POLYLINE : ij.gui.Roi.POINT);
        // Null entries are skipped, so the polygon can hold fewer vertices than the array has.
        for (FloatPoint fp : points) if (fp != null) p.addPoint(fp);
        return p;
    }

    public int getShapeType() {
        return type;
    }
}
