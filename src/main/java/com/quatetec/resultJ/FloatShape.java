/*
 * Gives the points, the polygon and the type code of a point, line or polygon shape.
 */
package com.quatetec.resultJ;

/**
 * A shape made of float points: a point (type 0), a line (type 1) or a polygon (type 2).
 */
public interface FloatShape {

    public FloatPoint[] getShapePoints();

    public DoublePolygon getShapePolygon();

    public int getShapeType();
}
