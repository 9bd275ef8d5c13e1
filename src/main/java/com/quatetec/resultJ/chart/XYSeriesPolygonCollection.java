/*
 * Keeps a list of polygons beside the XY series of a JFreeChart collection, so a renderer can draw
 * the outlines with the series. Adding a polygon notifies listeners like a series change does, and
 * clearing the series also drops the polygons.
 */
package com.quatetec.resultJ.chart;

import com.quatetec.resultJ.DoublePolygon;

import java.util.ArrayList;
import java.util.List;

import org.jfree.data.xy.XYSeriesCollection;

/**
 * Series with outlines drawn along with them (the mean cell of a density chart). Removing the
 * series removes the outlines too, so a reused collection starts empty.
 */
public class XYSeriesPolygonCollection extends XYSeriesCollection {

    private static final long serialVersionUID = 1L;
    private final transient List<DoublePolygon> polygons = new ArrayList<DoublePolygon>();

    public void addPolygon(DoublePolygon polygon) {
        // A null polygon is ignored and fires no event; a real one fires a change so the charts
        // redraw.
        if (polygon != null) {
            polygons.add(polygon);
            fireDatasetChanged();
        }
    }

    public DoublePolygon[] getPolygons() {
        return polygons.toArray(new DoublePolygon[0]);
    }

    @Override
    public void removeAllSeries() {
        polygons.clear();
        super.removeAllSeries();
    }
}
