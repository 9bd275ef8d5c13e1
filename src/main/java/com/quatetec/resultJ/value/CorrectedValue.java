/*
 * Adds a reference to a FloatValue: the corrected number is the float main value, while ref keeps
 * full double precision, is read with "ref", and every other label goes to FloatValue.
 */
package com.quatetec.resultJ.value;

import java.io.Serializable;

/**
 * A corrected value with the reference statistic it was corrected by ("ref").
 */
public class CorrectedValue extends FloatValue implements Serializable {

    public final double ref;
    private static final long serialVersionUID = 1L;

    public CorrectedValue(double value, double ref) {
        super(value);
        this.ref = ref;
    }

    @Override
    public Object get(String label) {
        if ("ref".equals(label)) return ref;
        return super.get(label);
    }
}
