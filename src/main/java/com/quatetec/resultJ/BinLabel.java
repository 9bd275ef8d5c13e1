/*
 * Names a bin by its index and bounds. Labels sort by index alone, are equal only when all three
 * fields match, and print their bounds in short form, such as "2.5-5".
 */
package com.quatetec.resultJ;

import java.io.Serializable;

import ij.IJ;

/**
 * The label of one bin of a binned category: its 1-based index and its bounds. Labels sort by
 * index and read as "min-max".
 */
public class BinLabel implements Serializable, Comparable<BinLabel> {

    public final int index;
    public final double min;
    public final double max;
    private static final long serialVersionUID = 1L;

    public BinLabel(int index, double min, double max) {
        this.index = index;
        this.min = min;
        this.max = max;
    }

    public int getIndex() {
        return index;
    }

    @Override
    public int compareTo(BinLabel o) {
        return Integer.compare(index, o.index);
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof BinLabel) {
            final BinLabel b = (BinLabel) o;
            // Double.compare makes NaN bounds equal to each other and tells 0.0 from -0.0, which
            // matches the Double hashes used below.
            return index == b.index && Double.compare(min, b.min) == 0 && Double.compare(max, b.max) == 0;
        }
        return false;
    }

    @Override
    public int hashCode() {
        return index * 31 + Double.valueOf(min).hashCode() * 17 + Double.valueOf(max).hashCode();
    }

    @Override
    public String toString() {
        return toString(min) + "-" + toString(max);
    }

    /**
     * At most 3 decimals, trailing zeros dropped: 2.5, 5, 0.333.
     */
    private static String toString(double d) {
        // IJ.d2s rounds to 3 decimals, for example 2.5 to "2.500" and 1/3 to "0.333".
        String s = IJ.d2s(d, 3);
        // Zeros are stripped only from a string with a decimal point, so "100" keeps its zeros,
        // while "5.000" loses them and then its dot, giving "5".
        if (s.contains(".")) {
            s = s.replaceAll("0+$", "").replaceAll("\\.$", "");
        }
        return s;
    }
}
