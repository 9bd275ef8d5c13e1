/*
 * Bundles a cell position, its float z value and its source row object in final fields, set once
 * by the constructor.
 */
package com.quatetec.resultJ;

import com.quatetec.resultJ.value.PolarCoordinateValue;

/**
 * A cell coordinate to plot on a mean cell contour, with its z value and the row it comes from.
 */
public class PolarCoord {

    public final PolarCoordinateValue value;
    public final float z;
    public final Object item;

    public PolarCoord(PolarCoordinateValue value, float z, Object item) {
        this.value = value;
        this.z = z;
        this.item = item;
    }
}
