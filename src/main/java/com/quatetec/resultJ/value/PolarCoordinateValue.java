/*
 * Builds a cell-frame position from a RelativePosition. The main value is the position along the
 * axis, six derived numbers are computed once into values, and get finds a label in LABELS and
 * returns the number at the same index. Each RelativePolygon given becomes a PolarPolygonValue
 * whose points are again PolarCoordinateValues, made without polygons.
 */
package com.quatetec.resultJ.value;

import com.quatetec.resultJ.ContourShape;
import com.quatetec.resultJ.FloatPoint;
import com.quatetec.resultJ.PolarCoordinateValueContainer;
import com.quatetec.resultJ.RelativePolygon;
import com.quatetec.resultJ.RelativePosition;

import java.io.Serializable;

/**
 * A position in the cylindrical frame of its cell (the "cylindrical" location of a child):
 * <ul>
 * <li>a: the cap angle from the cell axis (radians), in a pole only;</li>
 * <li>p: the position along the axis, from the centre over half the length (-1 to 1);</li>
 * <li>r: the distance from the cell axis;</li>
 * <li>b: the distance from the cap centre, in a pole only;</li>
 * <li>l: the distance from the centre along the axis;</li>
 * <li>t: the angle around the axis (radians, 0 in the image plane on side 1).</li>
 * </ul>
 * The value is p. orth and length keep the position along and across the cell and the cell length
 * the cell charts place it with; shape is the cell outline when known. With polygons, each child
 * outline is kept as a PolarPolygonValue.
 */
public class PolarCoordinateValue extends FloatValue implements Serializable, PolarCoordinateValueContainer {

    private static final long serialVersionUID = 1L;
    public static final String[] LABELS = {"a", "p", "r", "b", "l", "t"};

    public final FloatPoint orth;
    public final float length;
    /**
     * Not set by the constructor; it stays null until assigned from outside.
     */
    public ContourShape shape;
    /**
     * Holds a, p, r, b, l and t in LABELS order; get pairs them by index, so the two arrays must
     * change together.
     */
    private final double[] values;
    private final PolarPolygonValue[] polygons;

    public PolarCoordinateValue(RelativePosition position, RelativePolygon[] polygons) {
        super(position.position);
        orth = position.rel;
        length = position.length;
        double y = position.rel.y;
        // A NaN z, as in a 2-D position, counts as 0: r becomes |y| and t is 0 for positive y and
        // π for negative y. With y = 3 and z = 4, r = 5 and t = atan2(4, 3), about 0.93 rad.
        double z = Float.isNaN(position.rel.z) ? 0 : position.rel.z;
        values = new double[]{
                position.polar.a,
                position.position,
                Math.sqrt(y * y + z * z),
                position.polar.r,
                position.rel.x,
                Math.atan2(z, y)};
        // A null polygon array gives an empty one, so isPolygonActive is false and
        // getPolygonValues never returns null.
        this.polygons = new PolarPolygonValue[polygons != null ? polygons.length : 0];
        for (int i = 0; i < this.polygons.length; i++) {
            this.polygons[i] = new PolarPolygonValue(polygons[i]);
        }
    }

    public boolean isPolygonActive() {
        return polygons.length > 0;
    }

    public PolarPolygonValue[] getPolygonValues() {
        return polygons;
    }

    @Override
    public PolarCoordinateValue[] getPolarCoordinates() {
        // As a container it lists only itself.
        return new PolarCoordinateValue[]{this};
    }

    @Override
    public Object get(String label) {
        for (int i = 0; i < LABELS.length; i++) {
            if (LABELS[i].equals(label)) return values[i];
        }
        return super.get(label);
    }
}
