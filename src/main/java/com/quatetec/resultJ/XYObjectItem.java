/*
 * Extends a JFreeChart XY point with a reference to the object it was built from, so a chart event
 * can lead back to that object.
 */
package com.quatetec.resultJ;

import org.jfree.data.xy.XYDataItem;

/**
 * A chart point that carries the object it stands for (the row a click on it selects).
 */
public class XYObjectItem extends XYDataItem {

    private static final long serialVersionUID = 1L;
    /**
     * Transient, so the object is not serialized with the point.
     */
    private final transient Object object;

    public XYObjectItem(double x, double y, Object object) {
        super(x, y);
        this.object = object;
    }

    public Object getObject() {
        return object;
    }
}
