/*
 * Both the constructor and set narrow to float, which is what getF's cast relies on; digits past
 * about seven significant places are lost.
 */
package com.quatetec.resultJ.value;

import java.io.Serializable;

/**
 * A record whose main value is a number, kept as a float.
 */
public class FloatValue extends AbstractValue implements Serializable {

    private static final long serialVersionUID = 1L;

    public FloatValue(double value) {
        super((float) value);
    }

    public float getF() {
        return (Float) value;
    }

    public void set(double value) {
        this.value = (float) value;
    }
}
