/*
 * Extends the density series with a list of polygons kept in insertion order. A collection gathers
 * them for drawing.
 */
package com.quatetec.resultJ;

import java.util.ArrayList;
import java.util.List;

/**
 * A density series that also carries outlines and lines (cell contours, guide lines), in the
 * coordinates of its points; the chart draws them with the series.
 */
public class XYPolygonSeries extends XYDensitySeries {

    private static final long serialVersionUID = 1L;
    /**
     * Transient, so the polygons are not serialized with the series.
     */
    private final transient List<DoublePolygon> polygons = new ArrayList<DoublePolygon>();

    public XYPolygonSeries(Comparable key, boolean autoSort) {
        super(key, autoSort);
    }

    /**
     * A CellPolygon brings its error polygon along, which the chart draws beneath it.
     */
    public void addPolygon(DoublePolygon polygon) {
        // Nulls are ignored, so the list holds only real polygons.
        if (polygon != null) polygons.add(polygon);
    }

    public DoublePolygon[] getPolygons() {
        // Returns a new array on each call, so callers cannot change the stored list through it.
        return polygons.toArray(new DoublePolygon[0]);
    }
}
