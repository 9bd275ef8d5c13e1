/*
 * Keeps a position along the cell as the float value, and computes once a folded distance from
 * mid-cell that get returns under the label "center"; other labels go to the inherited lookup.
 */
package com.quatetec.microbeJ.value;

import com.quatetec.resultJ.value.FloatValue;

import java.io.Serializable;

/**
 * The position of a feature along its cell, from 0 at the first pole to 1 at the second. "center"
 * gives the distance to mid-cell on the same scale folded over both halves: 0 at mid-cell, 1 at
 * either pole.
 */
public class LongitudinalPositionValue extends FloatValue implements Serializable {

    private static final long serialVersionUID = 1L;

    private final float center;

    public LongitudinalPositionValue(double position) {
        super((float) position);
        // Folds the two halves onto one scale: 0.25 gives |0.5 - 1| = 0.5, 0.9 gives 0.8 and 0.5
        // gives 0.
        center = (float) Math.abs(2 * position - 1);
    }

    @Override
    public Object get(String label) {
        if ("center".equals(label)) return center;
        return super.get(label);
    }
}
