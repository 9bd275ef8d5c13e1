/*
 * Pairs a value with an optional range, so callers can test it in one call.
 */
package com.quatetec.resultJ;

import java.io.Serializable;

/**
 * One measured value with the range it must fall in. A null range accepts every value.
 */
public class RangeAttribute implements Serializable {

    private static final long serialVersionUID = 1L;

    public final Range range;
    public final double value;

    public RangeAttribute(Range range, double value) {
        this.range = range;
        this.value = value;
    }

    public boolean isValid() {
        // Both bounds are inclusive, so a value equal to min or max is valid; a NaN value fails
        // any non-null range.
        return range == null || range.contains(value);
    }
}
