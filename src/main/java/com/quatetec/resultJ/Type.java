/*
 * Immutable description of one object class. Every field is public, final and set once in the
 * constructor. range is this package's Range type, not JFreeChart's.
 */
package com.quatetec.resultJ;

import java.awt.Color;
import java.io.Serializable;

/**
 * A class of objects: its index, title, colour and, when the class is defined by a measure, the
 * range of that measure (null otherwise).
 */
public class Type implements Serializable {

    public final int index;
    public final String title;
    public final Color color;
    public final Range range;
    private static final long serialVersionUID = 1L;

    public Type(int index, String title, Color color, Range range) {
        this.index = index;
        this.title = title;
        this.color = color;
        this.range = range;
    }
}
