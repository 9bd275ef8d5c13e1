/*
 * Links a chart point to the row it stands for, so a click on the point can select that row. It
 * can also carry polygons, which are passed on to the chart item built from the current
 * coordinates.
 */
package com.quatetec.resultJ;

import java.io.Serializable;

/**
 * A chart point that carries the object it stands for (the row a click selects), and optionally
 * polygons drawn for it.
 */
public class FloatObjectPoint extends FloatPoint implements Serializable {

    private final Object object;
    private ShapePolygon[] polygons;
    private static final long serialVersionUID = 1L;

    public FloatObjectPoint(double x, double y, double z, Object object) {
        super(x, y, z);
        this.object = object;
    }

    public Object getObject() {
        return object;
    }

    /**
     * A chart item built now, so it carries the current z (and the polygons).
     */
    public XYZObjectItem getItem() {
        // Built anew on each call, so a z changed after an earlier call shows up in the next item.
        XYZObjectItem item = new XYZObjectItem(x, y, z, object);
        item.setPolygons(polygons);
        return item;
    }

    public void setPolygons(ShapePolygon[] polygons) {
        this.polygons = polygons;
    }

    /**
     * Null when none were set.
     */
    public ShapePolygon[] getPolygons() {
        return polygons;
    }
}
