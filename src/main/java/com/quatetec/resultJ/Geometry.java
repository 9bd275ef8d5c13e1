package com.quatetec.resultJ;

import java.util.Arrays;

import org.apache.commons.math3.stat.correlation.PearsonsCorrelation;
import org.apache.commons.math3.stat.descriptive.DescriptiveStatistics;

/**
 * Static helpers: distances and angles, statistics of samples and of profiles, ranges, binning,
 * array conversion and resampling.
 */
public class Geometry {

    /**
     * The statistics codes of getStat (CorrectionParameters.STATISTIC_INDEX): 1 mean, 2 standard
     * deviation, 3 max, 4 upper quartile, 5 median, 6 lower quartile, 7 min, 8 sum, 9 count; 40 is
     * mean + standard deviation and 60 mean - standard deviation (the band around a mean profile).
     */
    public static final int MEAN = 1;
    public static final int STDV = 2;
    public static final int MAX = 3;
    public static final int Q3 = 4;
    public static final int MEDIAN = 5;
    public static final int Q1 = 6;
    public static final int MIN = 7;
    public static final int SUM = 8;
    public static final int COUNT = 9;
    public static final int MEAN_PLUS_STDV = 40;
    public static final int MEAN_MINUS_STDV = 60;

    /**
     * The private constructor means no instances can be made.
     */
    private Geometry() {
    }

    // ------------------------------------------------------------------ distances and angles

    public static double getDist(double x1, double y1, double x2, double y2) {
        double dx = x2 - x1;
        double dy = y2 - y1;
        // For example, (0, 0) to (3, 4) gives 5.
        return Math.sqrt(dx * dx + dy * dy);
    }

    public static double getDist(double x1, double y1, double z1, double x2, double y2, double z2) {
        double dx = x2 - x1;
        double dy = y2 - y1;
        double dz = z2 - z1;
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    public static double getDist(FloatPoint p1, FloatPoint p2) {
        return getDist(p1.x, p1.y, p2.x, p2.y);
    }

    /**
     * The great-circle length between two directions on a sphere of this radius, theta the polar
     * angle and phi the azimuth (radians).
     */
    public static double getArc(double radius, double theta1, double phi1, double theta2, double phi2) {
        // Both directions become unit vectors, so the arc depends only on the angle between them.
        double x1 = Math.sin(theta1) * Math.cos(phi1);
        double y1 = Math.sin(theta1) * Math.sin(phi1);
        double z1 = Math.cos(theta1);
        double x2 = Math.sin(theta2) * Math.cos(phi2);
        double y2 = Math.sin(theta2) * Math.sin(phi2);
        double z2 = Math.cos(theta2);
        double cx = y1 * z2 - z1 * y2;
        double cy = z1 * x2 - x1 * z2;
        double cz = x1 * y2 - y1 * x2;
        double cross = Math.sqrt(cx * cx + cy * cy + cz * cz);
        double dot = x1 * x2 + y1 * y2 + z1 * z2;
        // atan2 of the cross norm and the dot gives the angle in [0, PI], stable for near and
        // opposite directions. For example, theta = PI/2 with phi 0 and PI/2 gives vectors (1,0,0)
        // and (0,1,0): cross 1, dot 0, angle PI/2, and with radius 2 an arc of PI.
        return radius * Math.atan2(cross, dot);
    }

    /**
     * The angle at (xc, yc) from the direction of (x1, y1) to the direction of (x2, y2), in
     * radians in (-PI, PI], counter-clockwise positive in x/y axes.
     */
    public static double getSignedAngle(double x1, double y1, double xc, double yc, double x2, double y2) {
        double ax = x1 - xc;
        double ay = y1 - yc;
        double bx = x2 - xc;
        double by = y2 - yc;
        // The 2D cross product gives the sign and the dot product the cosine part. For example, a
        // = (1, 0) and b = (0, 1) give atan2(1, 0) = PI/2.
        return Math.atan2(ax * by - ay * bx, ax * bx + ay * by);
    }

    /**
     * A range of degrees as radians.
     */
    public static Range toRadian(Range degrees) {
        return new Range(Math.toRadians(degrees.min), Math.toRadians(degrees.max));
    }

    // ------------------------------------------------------------------ statistics

    /**
     * The statistic of the given code (see MEAN ... COUNT) over the values, NaN left out. An empty
     * sample gives NaN, except sum and count (0). An unknown code gives NaN.
     */
    public static double getStat(int code, double[] values) {
        // NaN values are removed before the statistics are built, so they count neither as values
        // nor in the count.
        DescriptiveStatistics ds = new DescriptiveStatistics(removeNullValues(values));
        switch (code) {
            case MEAN:
                return ds.getMean();
            case STDV:
                // Commons Math gives the bias-corrected (n - 1) deviation, for example sqrt(2) for
                // {2, 4}.
                return ds.getStandardDeviation();
            case MAX:
                return ds.getMax();
            case Q3:
                return ds.getPercentile(75);
            case MEDIAN:
                // For example, {1, 2, 3, 4} gives 2.5.
                return ds.getPercentile(50);
            case Q1:
                return ds.getPercentile(25);
            case MIN:
                return ds.getMin();
            case SUM:
                return ds.getSum();
            case COUNT:
                // The count is returned as a double.
                return ds.getN();
            case MEAN_PLUS_STDV:
                return ds.getMean() + ds.getStandardDeviation();
            case MEAN_MINUS_STDV:
                return ds.getMean() - ds.getStandardDeviation();
            default:
                return Double.NaN;
        }
    }

    /**
     * The statistic of each row of array[point][profile]: one value per point.
     */
    public static float[] getStat(int code, float[][] array) {
        float[] stat = new float[array.length];
        for (int i = 0; i < array.length; i++) {
            // Each row is widened to double for the statistic and narrowed back to float.
            stat[i] = (float) getStat(code, toDouble(array[i]));
        }
        return stat;
    }

    /**
     * The 1-based bin of v among count equal bins over the range, clamped to 1..count (values
     * below the range go to bin 1, above it to bin count; NaN to bin 1).
     */
    public static int getBin(double v, Range range, int count) {
        // For example, range 0 to 10, 5 bins: v = 7 gives floor(3.5) + 1 = 4, and v = 10 gives 6,
        // clamped to 5.
        int bin = (int) Math.floor((v - range.min) / (range.max - range.min) * count) + 1;
        if (Double.isNaN(v) || bin < 1) {
            return 1;
        }
        // A count of 0 or less is treated as 1 for the clamp.
        return Math.min(bin, Math.max(count, 1));
    }

    /**
     * The 1-based bin of coordinate v in bins of the given size starting at origin, clamped to
     * 1..count.
     */
    public static int getBin(float v, float origin, float size, int count) {
        // For example, origin 0 and size 2.5: v = 6 gives floor(2.4) + 1 = 3.
        int bin = (int) Math.floor((v - origin) / size) + 1;
        if (Float.isNaN(v) || bin < 1) {
            return 1;
        }
        return Math.min(bin, Math.max(count, 1));
    }

    /**
     * The labels of count equal bins over the range, 1-based.
     */
    public static BinLabel[] getBinLabel(Range range, int count) {
        BinLabel[] labels = new BinLabel[Math.max(count, 0)];
        // A count of 0 or less gives an empty array, so the width is never used then.
        double width = (range.max - range.min) / count;
        for (int i = 0; i < labels.length; i++) {
            labels[i] = new BinLabel(i + 1, range.min + i * width,
                    i == labels.length - 1 ? range.max : range.min + (i + 1) * width);
        }
        return labels;
    }

    /**
     * Pearson's coefficient of two paired samples. With subtractMedian, each sample's median is
     * taken off as background first and negative results count as 0. Fewer than two pairs, or a
     * constant sample, gives NaN.
     */
    public static double getPearsonCoefficient(double[] x, double[] y, boolean subtractMedian) {
        // Values past the shorter sample's length are ignored.
        int n = Math.min(x.length, y.length);
        if (n < 2) {
            return Double.NaN;
        }
        double[] a = Arrays.copyOf(x, n);
        double[] b = Arrays.copyOf(y, n);
        if (subtractMedian) {
            double ma = getStat(MEDIAN, a);
            double mb = getStat(MEDIAN, b);
            for (int i = 0; i < n; i++) {
                // Values below the median are set to 0, so only the part above background is
                // correlated.
                a[i] = Math.max(a[i] - ma, 0);
                b[i] = Math.max(b[i] - mb, 0);
            }
        }
        return new PearsonsCorrelation().correlation(a, b);
    }

    public static double mean(double[] values) {
        return getStat(MEAN, values);
    }

    /**
     * The standard error of the mean, NaN left out.
     */
    public static double sem(double[] values) {
        double[] v = removeNullValues(values);
        // For example, {2, 4} gives sqrt(2) / sqrt(2) = 1.
        return v.length > 0 ? getStat(STDV, v) / Math.sqrt(v.length) : Double.NaN;
    }

    public static double mean(float[] values) {
        return getStat(MEAN, toDouble(values));
    }

    public static double median(float[] values) {
        return getStat(MEDIAN, toDouble(values));
    }

    public static double lowerQuartile(float[] values) {
        return getStat(Q1, toDouble(values));
    }

    public static double higherQuartile(float[] values) {
        return getStat(Q3, toDouble(values));
    }

    /**
     * The smallest value, NaN left out; +Infinity for no value.
     */
    public static float min(float[] values) {
        float m = Float.POSITIVE_INFINITY;
        for (float v : values) {
            // Comparisons with NaN are false, so NaN never replaces m and an all-NaN array gives
            // +Infinity.
            if (v < m) {
                m = v;
            }
        }
        return m;
    }

    /**
     * The largest value, NaN left out; -Infinity for no value.
     */
    public static float max(float[] values) {
        float m = Float.NEGATIVE_INFINITY;
        for (float v : values) {
            if (v > m) {
                m = v;
            }
        }
        return m;
    }

    public static float max(float[][] values) {
        float m = Float.NEGATIVE_INFINITY;
        for (float[] row : values) {
            // An empty row gives -Infinity, which never raises m.
            m = Math.max(m, max(row));
        }
        return m;
    }

    /**
     * The values without NaN.
     */
    public static double[] removeNullValues(double[] values) {
        int n = 0;
        // The buffer has the input's length and is trimmed only when NaN values were dropped;
        // either way the result is a new array, not the input.
        double[] v = new double[values.length];
        for (double d : values) {
            if (!Double.isNaN(d)) {
                v[n++] = d;
            }
        }
        return n == values.length ? v : Arrays.copyOf(v, n);
    }

    public static Range range(double[] values) {
        return new Range(values);
    }

    public static Range range(double[][] values) {
        Range r = new Range();
        for (double[] row : values) {
            for (double v : row) {
                r.update(v);
            }
        }
        return r;
    }

    public static Range range(float[][] values) {
        Range r = new Range();
        r.update(values);
        return r;
    }

    // ------------------------------------------------------------------ arrays

    public static double[] toDouble(float[] values) {
        double[] d = new double[values.length];
        for (int i = 0; i < values.length; i++) {
            d[i] = values[i];
        }
        return d;
    }

    public static double[][] toDouble(float[][] values) {
        double[][] d = new double[values.length][];
        for (int i = 0; i < values.length; i++) {
            d[i] = toDouble(values[i]);
        }
        return d;
    }

    public static float[] toFloat(double[] values) {
        float[] f = new float[values.length];
        for (int i = 0; i < values.length; i++) {
            f[i] = (float) values[i];
        }
        return f;
    }

    public static float[] copyOf(float[] values) {
        // A null array gives null rather than throwing.
        return values != null ? values.clone() : null;
    }

    /**
     * A reversed copy.
     */
    public static float[] reverse(float[] values) {
        float[] r = new float[values.length];
        for (int i = 0; i < values.length; i++) {
            r[i] = values[values.length - 1 - i];
        }
        return r;
    }

    public static void fill(float[][] values, float v) {
        for (float[] row : values) {
            Arrays.fill(row, v);
        }
    }

    /**
     * The values from index a to index b (excluded), as Arrays.copyOfRange. When a is after b the
     * run goes round the end of a closed profile: a to the last value, then 0 to b (excluded).
     */
    public static double[] copyOfRange(double[] values, int a, int b) {
        if (a <= b) {
            return Arrays.copyOfRange(values, a, b);
        }
        // For example, length 10 with a = 8 and b = 2 gives 4 values: indices 8, 9, 0 and 1. Equal
        // a and b take the first branch and give an empty array.
        double[] r = new double[values.length - a + b];
        System.arraycopy(values, a, r, 0, values.length - a);
        System.arraycopy(values, 0, r, values.length - a, b);
        return r;
    }

    /**
     * The index of the first element equal to s, or -1.
     */
    public static int findIndex(String[] array, String s) {
        if (array != null) {
            for (int i = 0; i < array.length; i++) {
                // A null element matches only a null s.
                if (array[i] != null ? array[i].equals(s) : s == null) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * The values resampled linearly to n points, the first and last kept. Null gives an empty
     * array.
     */
    public static float[] interpolate(float[] values, int n) {
        if (values == null || n <= 0 || values.length == 0) {
            return new float[0];
        }
        float[] r = new float[n];
        // For example, 5 values resampled to 3 points use step 2, reading indices 0, 2 and 4. With
        // n = 1 the step is 0, so only the first value is read.
        double step = n > 1 ? (values.length - 1) / (double) (n - 1) : 0;
        for (int i = 0; i < n; i++) {
            r[i] = (float) interpolate(i * step, values);
        }
        return r;
    }

    /**
     * The value at a fractional index, linear between neighbours and clamped to the ends.
     */
    public static double interpolate(double index, float[] values) {
        if (values == null || values.length == 0) {
            return Double.NaN;
        }
        if (index <= 0) {
            return values[0];
        }
        if (index >= values.length - 1) {
            return values[values.length - 1];
        }
        int i = (int) index;
        double t = index - i;
        // For example, index 1.25 over [0, 4, 8] gives 4 + 0.25 * (8 - 4) = 5.
        return values[i] + t * (values[i + 1] - values[i]);
    }
}
