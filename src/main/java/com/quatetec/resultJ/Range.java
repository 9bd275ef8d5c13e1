/*
 * Keeps two public, mutable bounds and fills them in one of three ways: given bounds, parsed text
 * through split and toBound, or a running widening by update over single values and arrays.
 * Parsing and toString use the same "min" and "max" words, so a range written as text reads back
 * with the same open bounds. A range also carries an active flag and an optional display range,
 * and getScaleRange falls back to the range itself when none is set.
 */
package com.quatetec.resultJ;

import java.io.Serializable;

/**
 * A closed interval [min, max]. As text it reads "a-b", where "max" stands for no upper bound
 * (Double.MAX_VALUE) and "min" for no lower bound; negative bounds keep their sign ("-2--1").
 * An empty Range() has min > max until update() widens it over some values.
 */
public class Range implements Serializable {

    public double min;
    public double max;
    private boolean active = true;
    /**
     * Null until setScaleRange is called.
     */
    private Range scaleRange;

    public static final String MAX = "max";
    public static final String MIN = "min";
    private static final long serialVersionUID = 1L;

    /**
     * An empty range, ready for update().
     */
    public Range() {
        // Infinite bounds make the first update set both min and max to that value, since every
        // number lies below +infinity and above -infinity.
        this(Double.POSITIVE_INFINITY, Double.NEGATIVE_INFINITY);
    }

    public Range(double min, double max) {
        this.min = min;
        this.max = max;
    }

    /**
     * The range of the values, NaN left out.
     */
    public Range(double[] values) {
        this();
        if (values != null) {
            for (double v : values) {
                update(v);
            }
        }
    }

    /**
     * Reads "a-b", "a-max", "min-b" or a single number (min = max). Null, empty or unreadable text
     * gives the open range 0-max.
     */
    public Range(String text) {
        // The open default is set first, so text that split rejects leaves 0-max in place.
        this(0, Double.MAX_VALUE);
        String[] bounds = split(text);
        if (bounds != null) {
            min = toBound(bounds[0]);
            max = toBound(bounds[1]);
        }
    }

    /**
     * The two bound texts of a range text, e.g. {"0", "max"} for "0-max" and {"3", "3"} for "3";
     * null when the text is not a range.
     */
    public static String[] split(String text) {
        if (text == null) {
            return null;
        }
        // Spaces are removed first, so "2 - 6" parses like "2-6".
        String s = text.replace(" ", "");
        if (s.isEmpty()) {
            return null;
        }
        // A text that is one bound on its own, such as "3" or "-3", is taken before any split, so
        // a leading minus stays a sign.
        if (isBound(s)) {
            return new String[]{s, s};
        }
        // The separator is a '-' that is not a sign: not first, and not after 'e' or another '-'.
        for (int i = 1; i < s.length() - 1; i++) {
            char p = s.charAt(i - 1);
            if (s.charAt(i) == '-' && p != 'e' && p != 'E' && p != '-') {
                String a = s.substring(0, i);
                String b = s.substring(i + 1);
                // A split is kept only when both sides are bounds; otherwise the search goes on to
                // the next '-'.
                if (isBound(a) && isBound(b)) {
                    return new String[]{a, b};
                }
            }
        }
        return null;
    }

    public static boolean isRange(String text) {
        return split(text) != null;
    }

    private static boolean isBound(String s) {
        return MAX.equalsIgnoreCase(s) || MIN.equalsIgnoreCase(s) || Property.isNumeric(s);
    }

    private static double toBound(String s) {
        if (MAX.equalsIgnoreCase(s)) {
            return Double.MAX_VALUE;
        } else if (MIN.equalsIgnoreCase(s)) {
            // -Double.MAX_VALUE, not Double.MIN_VALUE (the smallest positive double), is the
            // lowest finite bound.
            return -Double.MAX_VALUE;
        }
        return Property.toDouble(s);
    }

    public boolean contains(double v) {
        // Both ends are included; NaN is never contained, since every comparison with it is false.
        return v >= min && v <= max;
    }

    /**
     * Widens the range to take v in; NaN is ignored.
     */
    public void update(double v) {
        if (!Double.isNaN(v)) {
            if (v < min) {
                min = v;
            }
            if (v > max) {
                max = v;
            }
        }
    }

    public void update(float v) {
        update((double) v);
    }

    public void update(float[][] values) {
        if (values != null) {
            for (float[] row : values) {
                if (row != null) {
                    for (float v : row) {
                        update(v);
                    }
                }
            }
        }
    }

    /**
     * Widens the range over the values whose mask value is at least maskLevel. The mask has the
     * layout of the values ([x][y]).
     */
    public void update(double[][] values, float[][] mask, float maskLevel) {
        if (values == null) {
            return;
        }
        for (int x = 0; x < values.length; x++) {
            for (int y = 0; y < values[x].length; y++) {
                // A value whose position lies beyond the mask's size is left out, and a null mask
                // takes every value.
                if (mask == null || (x < mask.length && y < mask[x].length && mask[x][y] >= maskLevel)) {
                    update(values[x][y]);
                }
            }
        }
    }

    public double getCenter() {
        return min + (max - min) / 2;
    }

    public double getAmplitude() {
        return max - min;
    }

    /**
     * Maps min to 0 and max to 1 (linearly; outside values fall outside [0, 1]).
     */
    public double normalize(double v) {
        // For 2-6, the value 4 maps to 0.5 and 8 maps to 1.5.
        return (v - min) / (max - min);
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    /**
     * The display range (e.g. contrast-stretched) that goes with this data range.
     */
    public void setScaleRange(Range scaleRange) {
        this.scaleRange = scaleRange;
    }

    public Range getScaleRange() {
        return scaleRange != null ? scaleRange : this;
    }

    public boolean isEmpty() {
        return min > max;
    }

    /**
     * "a-b", with "max" for an open upper bound and "min" for an open lower bound.
     */
    @Override
    public String toString() {
        // A lower bound at or below -Double.MAX_VALUE and an upper bound at or above
        // Double.MAX_VALUE print as the words, so Range("min-max").toString() gives back
        // "min-max".
        return (min <= -Double.MAX_VALUE ? MIN : Property.toString(min)) + "-"
                + (max >= Double.MAX_VALUE ? MAX : Property.toString(max));
    }
}
