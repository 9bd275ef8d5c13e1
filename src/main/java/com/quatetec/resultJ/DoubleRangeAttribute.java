/*
 * Holds two values, each checked against its own range, and counts as valid only when both checks
 * pass.
 */
package com.quatetec.resultJ;

/**
 * Two values tested together: both must fall in their own range.
 */
public class DoubleRangeAttribute extends RangeAttribute {

    private static final long serialVersionUID = 1L;

    public final RangeAttribute second;

    public DoubleRangeAttribute(Range range1, double value1, Range range2, double value2) {
        super(range1, value1);
        second = new RangeAttribute(range2, value2);
    }

    @Override
    public boolean isValid() {
        // The second range is tested only when the first one passes.
        return super.isValid() && second.isValid();
    }
}
