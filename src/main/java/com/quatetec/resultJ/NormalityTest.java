/*
 * Computes the Shapiro-Wilk W statistic for a sample and turns W and the sample size into a
 * p-value. The statistic drops NaNs, orders the values and takes weights from getCoefficients. It
 * returns the squared weighted sum divided by the sum of squared deviations. The p-value needs
 * only W and n, so n should be the count left after NaNs are removed. Both paths share one
 * standard normal distribution and poly, which evaluates the constant tables.
 */
package com.quatetec.resultJ;

import java.util.Arrays;

import org.apache.commons.math3.distribution.NormalDistribution;

/**
 * The Shapiro-Wilk test of normality, with Royston's approximations (1992, 1995) of the
 * coefficients and of the p-value, for samples of 3 to 5000 values.
 */
public class NormalityTest {

    /**
     * Standard normal (mean 0, sd 1), used both for the expected order statistics and for the
     * final tail probability.
     */
    private static final NormalDistribution NORMAL = new NormalDistribution();

    // polynomials in 1/sqrt(n) correcting the two largest coefficients
    private static final double[] C1 = {0, 0.221157, -0.147981, -2.071190, 4.434685, -2.706056};
    private static final double[] C2 = {0, 0.042981, -0.293762, -1.752461, 5.682633, -3.582633};
    // p-value, 4 <= n <= 11: gamma, mean and log sd of -log(gamma - log(1 - W)) as polynomials in n
    private static final double[] G = {-2.273, 0.459};
    private static final double[] C3 = {0.5440, -0.39978, 0.025054, -6.714e-4};
    private static final double[] C4 = {1.3822, -0.77857, 0.062767, -0.0020322};
    // p-value, n >= 12: mean and log sd of log(1 - W) as polynomials in log(n)
    private static final double[] C5 = {-1.5861, -0.31082, -0.083751, 0.0038915};
    private static final double[] C6 = {-0.4803, -0.082676, 0.0030302};

    /**
     * The W statistic of the sample, NaN values left out. When sort is false the values must
     * already be in ascending order. NaN for fewer than 3 values or when all values are equal.
     */
    public static double shapiro_wilk_statistic(double[] data, boolean sort) {
        // The count n below is the count after NaNs are dropped, so a sample with two real values
        // and any number of NaNs gives NaN.
        double[] x = Geometry.removeNullValues(data);
        if (sort) {
            // Sorting a copy leaves the order of the array returned above untouched.
            x = Arrays.copyOf(x, x.length);
            Arrays.sort(x);
        }
        final int n = x.length;
        if (n < 3) {
            return Double.NaN;
        }
        // The weights depend only on n, so they must line up with x in ascending order; unsorted
        // input with sort false gives a meaningless W.
        final double[] a = getCoefficients(n);
        double mean = 0;
        for (double v : x) {
            mean += v;
        }
        mean /= n;
        double ssq = 0;
        double num = 0;
        for (int i = 0; i < n; i++) {
            ssq += (x[i] - mean) * (x[i] - mean);
            num += a[i] * x[i];
        }
        // Zero spread (all values equal) would divide by zero, so it is reported as NaN instead.
        if (ssq <= 0) {
            return Double.NaN;
        }
        // Rounding can push the ratio slightly above 1, and W is capped there.
        return Math.min(1.0, num * num / ssq);
    }

    /**
     * The coefficients a[0..n-1] (antisymmetric, a[n-1] > 0) for the ordered sample.
     */
    static double[] getCoefficients(int n) {
        final double[] a = new double[n];
        // For three values the weights are fixed: the middle value gets 0 and W reduces to (x3 -
        // x1)^2 / 2 over the sum of squares.
        if (n == 3) {
            a[2] = Math.sqrt(0.5);
            a[0] = -a[2];
            return a;
        }
        final double[] m = new double[n];
        double mm = 0;
        for (int i = 0; i < n; i++) {
            // Normal quantiles at the plotting positions (i + 1 - 0.375) / (n + 0.25); for n = 4
            // and i = 0 the position is 0.625 / 4.25, about 0.147.
            m[i] = NORMAL.inverseCumulativeProbability((i + 1 - 0.375) / (n + 0.25));
            mm += m[i] * m[i];
        }
        final double u = 1.0 / Math.sqrt(n);
        // The largest weight is the normalised largest quantile plus a polynomial correction in u
        // = 1/sqrt(n); the smallest weight mirrors it with the opposite sign.
        final double an = m[n - 1] / Math.sqrt(mm) + poly(C1, u);
        final int first;
        final double phi;
        // Above five values the two outermost weights on each end are corrected; for four or five
        // only the outermost pair is.
        if (n > 5) {
            final double an1 = m[n - 2] / Math.sqrt(mm) + poly(C2, u);
            // phi rescales the remaining quantiles so that the sum of all squared weights is 1:
            // the middle weights must share what the corrected outer ones leave.
            phi = (mm - 2 * m[n - 1] * m[n - 1] - 2 * m[n - 2] * m[n - 2])
                    / (1 - 2 * an * an - 2 * an1 * an1);
            a[n - 2] = an1;
            a[1] = -an1;
            first = 2;
        } else {
            phi = (mm - 2 * m[n - 1] * m[n - 1]) / (1 - 2 * an * an);
            first = 1;
        }
        a[n - 1] = an;
        a[0] = -an;
        // Fills only the uncorrected middle indices, from first up to n - first - 1.
        for (int i = first; i < n - first; i++) {
            a[i] = m[i] / Math.sqrt(phi);
        }
        return a;
    }

    /**
     * The p-value of W for a sample of n values: small when the sample is unlikely to come from a
     * normal distribution. NaN when W is NaN or n is below 3.
     */
    public static double shapiro_wilk_pvalue(double w, int n) {
        if (Double.isNaN(w) || n < 3) {
            return Double.NaN;
        }
        if (n == 3) {
            // Exact for three values: asin(sqrt(0.75)) is pi/3, so W = 0.75 gives 0 and W = 1
            // gives 6/pi * (pi/2 - pi/3) = 1; clamping keeps rounding inside [0, 1].
            final double p = 6 / Math.PI * (Math.asin(Math.sqrt(w)) - Math.asin(Math.sqrt(0.75)));
            return Math.max(0, Math.min(1, p));
        }
        if (w >= 1) {
            // W of 1 (the capped maximum) would make log(1 - W) infinite, so it maps straight to p
            // = 1.
            return 1;
        }
        final double w1 = Math.log(1 - w);
        final double y;
        final double mean;
        final double sd;
        if (n <= 11) {
            final double gamma = poly(G, n);
            // gamma - log(1 - W) must be positive for its log; at or past gamma the sample is
            // treated as certainly non-normal.
            if (w1 >= gamma) {
                return 0;
            }
            y = -Math.log(gamma - w1);
            mean = poly(C3, n);
            sd = Math.exp(poly(C4, n));
        } else {
            final double ln = Math.log(n);
            y = w1;
            mean = poly(C5, ln);
            sd = Math.exp(poly(C6, ln));
        }
        // Upper tail of the standard normal at the standardised transform of W.
        return 1 - NORMAL.cumulativeProbability((y - mean) / sd);
    }

    /**
     * Evaluates c[0] + c[1] x + c[2] x^2 + ... by Horner's rule; for example poly(G, 5) = -2.273 +
     * 0.459 * 5 = 0.022.
     */
    private static double poly(double[] c, double x) {
        double r = 0;
        for (int i = c.length - 1; i >= 0; i--) {
            r = r * x + c[i];
        }
        return r;
    }
}
