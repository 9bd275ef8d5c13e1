/*
 * Extends a coordinate with a Range per axis. get splits a label at its first dot into an axis and
 * a bound, answers the matching min or max, and sends everything else to CoordinateValue.
 */
package com.quatetec.resultJ.value;

import com.quatetec.resultJ.Range;

import java.io.Serializable;

/**
 * A coordinate with the range of each axis over an outline: "x.min", "x.max" and so on.
 */
public class RangeCoordinateValue extends CoordinateValue implements Serializable {

    public final Range rangeX;
    public final Range rangeY;
    public final Range rangeZ;
    private static final long serialVersionUID = 1L;

    public RangeCoordinateValue(double x, Range rangeX, double y, Range rangeY) {
        // The 2-D form leaves rangeZ null, so "z.min" and "z.max" fall through.
        this(x, rangeX, y, rangeY, Double.NaN, null);
    }

    public RangeCoordinateValue(double x, Range rangeX, double y, Range rangeY, double z, Range rangeZ) {
        super(x, y, z);
        this.rangeX = rangeX;
        this.rangeY = rangeY;
        this.rangeZ = rangeZ;
    }

    @Override
    public Object get(String label) {
        final int dot = label.indexOf('.');
        // "x.max" gives rangeX.max. A leading dot, an unknown axis, a null range, or a bound such
        // as "mean" or "min.y" all fall through to the coordinate labels.
        if (dot > 0) {
            final String axis = label.substring(0, dot);
            final Range r = "x".equals(axis) ? rangeX : "y".equals(axis) ? rangeY : "z".equals(axis) ? rangeZ : null;
            if (r != null) {
                final String bound = label.substring(dot + 1);
                if ("min".equals(bound)) return r.min;
                if ("max".equals(bound)) return r.max;
            }
        }
        return super.get(label);
    }
}
