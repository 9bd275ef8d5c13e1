/*
 * Keeps a class's index, title and colour, answers each by its label, and falls back to the base
 * class, whose main value is the title.
 */
package com.quatetec.resultJ.value;

import java.awt.Color;
import java.io.Serializable;

/**
 * A class of objects: its index, title and colour. The main value is the title.
 */
public class ColorValue extends AbstractValue implements Serializable {

    public final int index;
    public final String title;
    public final Color color;
    /**
     * The labels getLabels reports, in the order get checks them; matching is case-sensitive.
     */
    public static final String[] LABELS = {"index", "title", "color"};
    private static final long serialVersionUID = 1L;

    public ColorValue(int index, String title, Color color) {
        super(title);
        this.index = index;
        this.title = title;
        this.color = color;
    }

    @Override
    public Object get(String label) {
        // The index comes back boxed as an Integer.
        if ("index".equals(label)) return index;
        if ("title".equals(label)) return title;
        if ("color".equals(label)) return color;
        return super.get(label);
    }

    @Override
    public String[] getLabels() {
        return LABELS;
    }
}
