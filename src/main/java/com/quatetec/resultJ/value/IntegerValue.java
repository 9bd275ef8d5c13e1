/*
 * The constructor and set both store a boxed Integer, which is what lets getI cast the main value
 * back.
 */
package com.quatetec.resultJ.value;

import java.io.Serializable;

/**
 * A record whose main value is an integer (a count, a class index).
 */
public class IntegerValue extends AbstractValue implements Serializable {

    private static final long serialVersionUID = 1L;

    public IntegerValue(int value) {
        super(value);
    }

    public int getI() {
        return (Integer) value;
    }

    public void set(int value) {
        this.value = value;
    }
}
