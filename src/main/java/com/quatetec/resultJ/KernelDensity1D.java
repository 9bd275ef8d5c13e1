/*
 * Drops non-finite values once and fixes the bandwidth from what remains; every evaluation then
 * sums one Gaussian per value. getKDEValues samples getValue on an even grid over the range. The
 * static getBandwidth is also used by the two-dimensional density, which calls it once per axis.
 */
package com.quatetec.resultJ;

import java.util.Arrays;

/**
 * One-dimensional Gaussian kernel density estimate. The bandwidth follows Silverman's rule of
 * thumb (0.9 min(sd, IQR/1.34) n^-1/5); NaN values are left out. The density is evaluated at
 * resolution points spread evenly over the range, both ends included.
 */
public class KernelDensity1D {

    private final double[] values;
    private final Range range;
    private final int resolution;
    private final double bandwidth;

    public KernelDensity1D(double[] values, Range range, int resolution) {
        this.values = removeNaN(values);
        this.range = range;
        // At least two points, so the step computed in getKDEValues never divides by zero.
        this.resolution = Math.max(2, resolution);
        this.bandwidth = getBandwidth(this.values);
    }

    private static double[] removeNaN(double[] values) {
        if (values == null) return new double[0];
        double[] v = new double[values.length];
        int n = 0;
        for (double d : values) {
            // Infinite values are dropped as well as NaN; the copy afterwards keeps only the n
            // filled slots.
            if (!Double.isNaN(d) && !Double.isInfinite(d)) v[n++] = d;
        }
        return Arrays.copyOf(v, n);
    }

    /**
     * Silverman's bandwidth. A sample without spread (one value, or all equal) falls back to a
     * small width so the curve stays a finite peak.
     */
    public static double getBandwidth(double[] values) {
        int n = values.length;
        // An empty sample gives NaN; the constructor may then hold a NaN bandwidth, but getValue
        // and getKDEValues return before using it when there are no values.
        if (n == 0) return Double.NaN;
        double mean = 0;
        for (double v : values) mean += v;
        mean /= n;
        double ss = 0;
        for (double v : values) ss += (v - mean) * (v - mean);
        // Sample standard deviation with an n - 1 divisor; a single value has none.
        double sd = n > 1 ? Math.sqrt(ss / (n - 1)) : 0;
        double[] sorted = Arrays.copyOf(values, n);
        Arrays.sort(sorted);
        double iqr = quantile(sorted, 0.75) - quantile(sorted, 0.25);
        // A zero IQR, when the middle values are all equal, falls back to the standard deviation
        // alone.
        double spread = (iqr > 0) ? Math.min(sd, iqr / 1.34) : sd;
        if (!(spread > 0)) {
            // Example: four values all equal to 50 give a spread of 0.5, so the bandwidth is 0.9 *
            // 0.5 * 4^-0.2, about 0.34.
            spread = Math.abs(mean) > 0 ? Math.abs(mean) * 0.01 : 1e-3;
        }
        return 0.9 * spread * Math.pow(n, -0.2);
    }

    private static double quantile(double[] sorted, double q) {
        // Linear interpolation between neighbours: for 5 sorted values, q = 0.25 gives position 1,
        // exactly sorted[1]; the clamp on j keeps q = 1 inside the array.
        double pos = q * (sorted.length - 1);
        int i = (int) Math.floor(pos);
        int j = Math.min(i + 1, sorted.length - 1);
        return sorted[i] + (pos - i) * (sorted[j] - sorted[i]);
    }

    /**
     * Density at x.
     */
    public double getValue(double x) {
        int n = values.length;
        if (n == 0) return 0;
        double sum = 0;
        for (double v : values) {
            double u = (x - v) / bandwidth;
            sum += Math.exp(-0.5 * u * u);
        }
        // Dividing by n, the bandwidth and sqrt(2 pi) makes the curve integrate to 1.
        return sum / (n * bandwidth * Math.sqrt(2 * Math.PI));
    }

    /**
     * The curve as (x, density) points over the range; none without values or without a finite
     * range. A range of one value is widened by three bandwidths on each side.
     */
    public FloatPoint[] getKDEValues() {
        if (values.length == 0 || range == null || Double.isNaN(range.min) || Double.isNaN(range.max)
                || Double.isInfinite(range.min) || Double.isInfinite(range.max)) {
            return new FloatPoint[0];
        }
        // A reversed range is accepted and its ends swapped.
        double min = Math.min(range.min, range.max);
        double max = Math.max(range.min, range.max);
        if (max == min) {
            min -= 3 * bandwidth;
            max += 3 * bandwidth;
        }
        FloatPoint[] points = new FloatPoint[resolution];
        // With resolution 5 over 0..4 the step is 1, giving x = 0, 1, 2, 3 and 4.
        double step = (max - min) / (resolution - 1);
        for (int i = 0; i < resolution; i++) {
            double x = min + i * step;
            points[i] = new FloatPoint(x, getValue(x));
        }
        return points;
    }
}
