/*
 * Computes the summary statistics of an array of doubles once, in the constructor, and keeps them
 * in public final fields. The NaN filtering and every figure are delegated to Geometry, and all of
 * them work on the same filtered copy of the values.
 */
package com.quatetec.resultJ;

import java.io.Serializable;

/**
 * Summary statistics of a sample, NaN values left out: count, sum, mean, standard deviation,
 * standard error, min, quartiles, median and max (NaN for an empty sample, except n and sum).
 */
public class Stat implements Serializable {

    public final int n;
    public final double sum;
    public final double mean;
    public final double stdv;
    public final double sem;
    public final double min;
    public final double q1;
    public final double median;
    public final double q3;
    public final double max;
    private static final long serialVersionUID = 1L;

    public Stat(double[] values) {
        // A null array is treated as empty. Filtering runs first, so n counts only the values
        // kept.
        double[] v = Geometry.removeNullValues(values != null ? values : new double[0]);
        n = v.length;
        sum = Geometry.getStat(Geometry.SUM, v);
        mean = Geometry.getStat(Geometry.MEAN, v);
        stdv = Geometry.getStat(Geometry.STDV, v);
        // The standard error comes from Geometry.sem rather than getStat, but it is computed over
        // the same filtered values.
        sem = Geometry.sem(v);
        min = Geometry.getStat(Geometry.MIN, v);
        q1 = Geometry.getStat(Geometry.Q1, v);
        median = Geometry.getStat(Geometry.MEDIAN, v);
        q3 = Geometry.getStat(Geometry.Q3, v);
        max = Geometry.getStat(Geometry.MAX, v);
    }

    @Override
    public String toString() {
        return "n=" + n + " mean=" + mean + " stdv=" + stdv + " min=" + min + " max=" + max;
    }
}
