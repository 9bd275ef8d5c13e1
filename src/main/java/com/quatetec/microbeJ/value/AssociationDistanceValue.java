/*
 * Computes a child particle's distances to the landmarks of its cell from its position in the cell
 * frame, where x runs along the cell axis and y across it. All distances are computed once in the
 * constructor and then looked up by label; "center" is also the main float value.
 */
package com.quatetec.microbeJ.value;

import com.quatetec.resultJ.RelativePosition;
import com.quatetec.resultJ.value.FloatValue;

import java.io.Serializable;
import java.util.Arrays;

/**
 * The distances of a child to the landmarks of its cell, from its position in the cell frame:
 * to the centre, to each pole (pole1 on the positive side of the axis) and to each side along the
 * cell, to the axis across it, and the linker (from the child to its reference point on the
 * parent). The value is the distance to the centre. Without a position every distance is NaN.
 */
public class AssociationDistanceValue extends FloatValue implements Serializable {

    private static final long serialVersionUID = 1L;
    public static final String[] LABELS = {"center", "pole1", "pole2", "side1", "side2", "axis", "linker"};

    /**
     * Indexed like LABELS; each entry stays NaN if no position is given.
     */
    private final double[] values = new double[LABELS.length];

    public AssociationDistanceValue(RelativePosition position) {
        super(Double.NaN);
        Arrays.fill(values, Double.NaN);
        if (position != null) {
            double x = position.rel.x;
            double y = position.rel.y;
            // Example: length 4, width 2, x=1, y=0.5 gives center 1.118, pole1 1, pole2 3, side1
            // 0.5, side2 1.5, axis 0.5.
            double halfLength = position.length / 2d;
            double halfWidth = position.width / 2d;
            values[0] = Math.sqrt(x * x + y * y);
            // These can go negative when the child lies beyond a pole or past a side.
            values[1] = halfLength - x;
            values[2] = halfLength + x;
            values[3] = halfWidth - y;
            values[4] = halfWidth + y;
            values[5] = Math.abs(y);
            values[6] = position.getDistRef();
            set(values[0]);
        }
    }

    @Override
    public Object get(String label) {
        for (int i = 0; i < LABELS.length; i++) {
            // Only exact matches with LABELS are answered here; any other label is passed on to
            // the float value.
            if (LABELS[i].equals(label)) return values[i];
        }
        return super.get(label);
    }
}
