/*
 * Turns a RelativePolygon into one PolarCoordinateValue per position, with the point count as the
 * main value; a null polygon gives a count of 0 and no points.
 */
package com.quatetec.resultJ.value;

import com.quatetec.resultJ.RelativePolygon;
import com.quatetec.resultJ.RelativePosition;

import java.io.Serializable;

/**
 * The outline of a child in the frame of its cell, as one cylindrical coordinate per point; the
 * value is the point count.
 */
public class PolarPolygonValue extends IntegerValue implements Serializable {

    private static final long serialVersionUID = 1L;

    private final PolarCoordinateValue[] points;

    public PolarPolygonValue(RelativePolygon polygon) {
        super(polygon != null ? polygon.size() : 0);
        RelativePosition[] positions = polygon != null ? polygon.toArray() : new RelativePosition[0];
        points = new PolarCoordinateValue[positions.length];
        // Each point is built with no polygons of its own, so the nesting stops at one level.
        for (int i = 0; i < positions.length; i++) {
            // Null points stay null.
            if (positions[i] != null) points[i] = new PolarCoordinateValue(positions[i], null);
        }
    }

    public PolarCoordinateValue[] toArray() {
        return points;
    }
}
