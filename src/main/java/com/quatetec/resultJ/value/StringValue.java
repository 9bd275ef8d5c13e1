/*
 * Holds a text main value that set replaces; the no-argument form starts from an empty string
 * rather than null.
 */
package com.quatetec.resultJ.value;

import java.io.Serializable;

/**
 * A text record.
 */
public class StringValue extends AbstractValue implements Serializable {

    private static final long serialVersionUID = 1L;

    public StringValue() {
        this("");
    }

    public StringValue(String value) {
        super(value);
    }

    public void set(String value) {
        this.value = value;
    }

    @Override
    public Object get() {
        return value;
    }
}
