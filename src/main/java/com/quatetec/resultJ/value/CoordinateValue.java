/*
 * Holds a point as x, y and an optional z, where a NaN z means 2-D. The constructor builds the
 * matching two- or three-argument FloatPoint as the main value, get answers the axis labels, and
 * the XYCoord methods give boxed coordinates and axis labels built from the name.
 */
package com.quatetec.resultJ.value;

import com.quatetec.resultJ.FloatPoint;
import com.quatetec.resultJ.XYCoord;

import java.io.Serializable;

/**
 * A 2-D or 3-D coordinate ("x", "y" and, when given, "z"). The main value is the point.
 */
public class CoordinateValue extends AbstractValue implements Serializable, XYCoord {

    public final double x;
    public final double y;
    public final double z;
    private static final long serialVersionUID = 1L;

    public CoordinateValue(double x, double y) {
        // Passing NaN for z is what makes is3D false.
        this(x, y, Double.NaN);
    }

    public CoordinateValue(double x, double y, double z) {
        super(Double.isNaN(z) ? new FloatPoint(x, y) : new FloatPoint(x, y, z));
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public boolean is3D() {
        return !Double.isNaN(z);
    }

    @Override
    public Object get(String label) {
        if ("x".equals(label)) return x;
        if ("y".equals(label)) return y;
        // On a 2-D point "z" falls through to the base, which returns null unless the record
        // itself is named "z".
        if ("z".equals(label) && is3D()) return z;
        return super.get(label);
    }

    @Override
    public Object getX() {
        return x;
    }

    @Override
    public Object getY() {
        return y;
    }

    /**
     * The axis labels are the record's name with the axis, e.g. "cartesian.x".
     */
    @Override
    public String getXLabel() {
        // Unnamed coordinates label their axes plain "x" and "y".
        return name != null ? name + ".x" : "x";
    }

    @Override
    public String getYLabel() {
        return name != null ? name + ".y" : "y";
    }
}
