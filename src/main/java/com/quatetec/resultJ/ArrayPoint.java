/*
 * Wraps one row's raw column values in a Scorable; a null array becomes an empty one, so the field
 * is never null.
 */
package com.quatetec.resultJ;

import java.util.Arrays;

/**
 * One result row as a vector of values, one per raw column.
 */
public class ArrayPoint extends Scorable {

    private final double[] values;
    private static final long serialVersionUID = 1L;

    /**
     * The array is copied, so a caller may refill it for the next row.
     */
    public ArrayPoint(double[] values) {
        this.values = values != null ? Arrays.copyOf(values, values.length) : new double[0];
    }
}
