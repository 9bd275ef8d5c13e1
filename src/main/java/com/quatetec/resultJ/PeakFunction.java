/*
 * Fits a flat baseline plus one to three Gaussian peaks to a profile. setProfile must come first,
 * because every other method reads the copied r and p arrays. The initial guess and steps seed an
 * optimiser that minimises value. The remaining methods turn the fitted parameter vector, of
 * length 1 + 3n, into peak descriptions, model curves and fit measures. Amplitudes and widths pass
 * through Math.abs wherever they are read, so negative values returned by the optimiser are
 * harmless.
 */
package com.quatetec.resultJ;

import ij.gui.Roi;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.math3.analysis.MultivariateFunction;

/**
 * Sum of n Gaussians over a flat baseline, fitted to a profile by least squares. The parameters
 * are {baseline, a1, x1, w1, ..., an, xn, wn}: amplitude above the baseline, centre and standard
 * deviation of each peak. Amplitudes and widths enter the model as absolute values, so the
 * optimiser needs no bounds. value() is the sum of squared residuals.
 */
public class PeakFunction implements MultivariateFunction {

    /**
     * Peak count after clamping; it fixes the parameter length at 4, 7 or 10.
     */
    private final int n;
    /**
     * Defaults to 0, and with 0 no peak is ever suppressed because no distance is below it.
     */
    private double distanceThreshold;
    private double[] r = new double[0];
    private double[] p = new double[0];
    /**
     * Width hint from setProfile; it only matters when finite and positive.
     */
    private double k;

    /**
     * @param n number of peaks, 1 to 3 (other values are clamped)
     */
    public PeakFunction(int n) {
        // Clamps the peak count, so 0 becomes 1 and 5 becomes 3.
        this.n = Math.max(1, Math.min(3, n));
    }

    /**
     * Peaks closer than this distance (in r units) to a stronger peak are reported inactive.
     */
    public void setDistanceThreshold(double distanceThreshold) {
        this.distanceThreshold = distanceThreshold;
    }

    /**
     * @param r positions along the profile
     * @param p profile values, one per position
     * @param k expected peak width (standard deviation, in r units), used for the initial guess;
     *          NaN or not positive takes it from the profile
     */
    public void setProfile(double[] r, double[] p, double k) {
        // Both arrays are cut to the shorter length, so every later loop may index r and p alike.
        int len = Math.min(r.length, p.length);
        this.r = Arrays.copyOf(r, len);
        this.p = Arrays.copyOf(p, len);
        this.k = k;
    }

    @Override
    public double value(double[] params) {
        double ss = 0;
        // An empty profile gives 0 for any parameters.
        for (int i = 0; i < r.length; i++) {
            double d = p[i] - model(params, r[i]);
            ss += d * d;
        }
        return ss;
    }

    private double model(double[] params, double x) {
        double v = params[0];
        for (int j = 0; j < n; j++) {
            v += gaussian(params, j, x);
        }
        return v;
    }

    private static double gaussian(double[] params, int j, double x) {
        double a = Math.abs(params[1 + 3 * j]);
        double w = Math.abs(params[3 + 3 * j]);
        // A zero width would divide by zero; such a peak contributes nothing.
        if (w == 0) {
            return 0;
        }
        double d = (x - params[2 + 3 * j]) / w;
        // At its centre a peak adds exactly its amplitude; one width away it adds about 0.61 of
        // it.
        return a * Math.exp(-0.5 * d * d);
    }

    private double getSpan() {
        // Distance between the end positions, or 1 when there are fewer than two points, so
        // callers never get 0 from a single point.
        return r.length > 1 ? Math.abs(r[r.length - 1] - r[0]) : 1;
    }

    /**
     * k, or else the standard deviation of a Gaussian as wide at half height as the profile's
     * highest peak (2.355 standard deviations); a tenth of the span when that width is 0.
     */
    private double getWidthGuess() {
        if (!Double.isNaN(k) && k > 0) {
            return k;
        }
        int a = 0;
        for (int i = 0; i < p.length; i++) {
            // The strict comparison keeps the first of several equal maxima.
            a = p[i] > p[a] ? i : a;
        }
        int b = a;
        // Half height lies midway between max and min, since the amplitude is max - min.
        double half = p.length > 0 ? p[a] - getAmplitude() / 2 : 0;
        // Walks outwards while the neighbours stay above half height. For p = {0, 5, 9, 5, 0} at r
        // = 0..4 the run is indices 1 to 3, giving 2 / 2.355, about 0.85.
        while (a > 0 && p[a - 1] > half) {
            a--;
        }
        while (b < p.length - 1 && p[b + 1] > half) {
            b++;
        }
        // A peak only one sample wide gives 0. For p = {0, 1, 4, 9, 4, 1, 0} the neighbours 4 are
        // not above 4.5, so the span rule applies: 6 / 10 = 0.6.
        double width = b > a ? Math.abs(r[b] - r[a]) / 2.355 : 0;
        double span = getSpan();
        // An empty profile ends up here with span 1 and so a width of 0.1.
        return width > 0 ? width : (span > 0 ? span / 10 : 1);
    }

    private double getAmplitude() {
        if (p.length == 0) {
            return 1;
        }
        double min = p[0], max = p[0];
        for (double v : p) {
            min = Math.min(min, v);
            max = Math.max(max, v);
        }
        // A flat or empty profile counts as amplitude 1 so that the scales derived from it never
        // become 0.
        return max > min ? max - min : 1;
    }

    /**
     * Baseline at the profile minimum; peaks on the highest local maxima of the lightly smoothed
     * profile, kept at least one width apart. Missing peaks are
     * spread evenly over the profile.
     */
    public double[] getInitialGuess() {
        double[] guess = new double[1 + 3 * n];
        double width = getWidthGuess();
        // With no data the peaks get amplitude 1, centres 0, 1, 2 and the fallback width, and the
        // baseline stays 0.
        if (p.length == 0) {
            for (int j = 0; j < n; j++) {
                guess[1 + 3 * j] = 1;
                guess[2 + 3 * j] = j;
                guess[3 + 3 * j] = width;
            }
            return guess;
        }
        double min = p[0];
        for (double v : p) {
            min = Math.min(min, v);
        }
        guess[0] = min;
        final double[] s = new double[p.length];
        for (int i = 0; i < p.length; i++) {
            int a = Math.max(0, i - 1), b = Math.min(p.length - 1, i + 1);
            // Three-point moving mean; the end points repeat their edge value, e.g. s[0] = (2 p[0]
            // + p[1]) / 3.
            s[i] = (p[a] + p[i] + p[b]) / 3;
        }
        List<Integer> maxima = new ArrayList<Integer>();
        for (int i = 0; i < s.length; i++) {
            boolean left = i == 0 || s[i] >= s[i - 1];
            // Non-strict on the left and strict on the right, so a plateau counts once, at its
            // right end: s = {1, 3, 3, 1} yields only index 2.
            boolean right = i == s.length - 1 || s[i] > s[i + 1];
            if (left && right) {
                maxima.add(i);
            }
        }
        // Strongest smoothed maxima first, so the greedy pick below prefers them.
        maxima.sort(new Comparator<Integer>() {
            @Override
            public int compare(Integer o1, Integer o2) {
                return Double.compare(s[o2], s[o1]);
            }
        });
        double gap = width;
        List<Integer> chosen = new ArrayList<Integer>();
        for (Integer i : maxima) {
            if (chosen.size() == n) {
                break;
            }
            boolean far = true;
            for (Integer c : chosen) {
                // A candidate must be at least one width away from every peak already chosen.
                far &= Math.abs(r[i] - r[c]) >= gap;
            }
            if (far) {
                chosen.add(i);
            }
        }
        double amplitude = getAmplitude();
        for (int j = 0; j < n; j++) {
            if (j < chosen.size()) {
                int i = chosen.get(j);
                // The amplitude guess never drops below a tenth of the value range, so a weak
                // maximum still starts as a visible peak.
                guess[1 + 3 * j] = Math.max(p[i] - min, amplitude / 10);
                guess[2 + 3 * j] = r[i];
            } else {
                guess[1 + 3 * j] = amplitude / 2;
                // Peaks that found no maximum sit at evenly spaced interior positions: for n = 3
                // over r from 0 to 10, the third goes to 7.5.
                guess[2 + 3 * j] = r[0] + (r[r.length - 1] - r[0]) * (j + 1) / (n + 1);
            }
            guess[3 + 3 * j] = width;
        }
        return guess;
    }

    /**
     * Initial simplex steps: a tenth of the value range for the baseline, a quarter for the
     * amplitudes, one width for the centres and half a width for the widths.
     */
    public double[] getSteps() {
        double[] steps = new double[1 + 3 * n];
        double amplitude = getAmplitude();
        double width = getWidthGuess();
        steps[0] = amplitude / 10;
        for (int j = 0; j < n; j++) {
            steps[1 + 3 * j] = amplitude / 4;
            steps[2 + 3 * j] = width;
            // All steps scale with the data's value range and the width guess, so they suit
            // profiles of any units.
            steps[3 + 3 * j] = width / 2;
        }
        return steps;
    }

    /**
     * One PeakPoint per Gaussian. A peak is active when its amplitude stands out of the noise
     * (above 3 times the root mean square residual and 1% of the profile's value range), its width
     * is positive, its centre lies on the profile, it is no wider than the profile, and no
     * stronger active peak is closer than the distance threshold.
     */
    public PeakPoint[] getPeakPoints(double[] params) {
        PeakPoint[] peaks = new PeakPoint[n];
        // Taken from the two end positions, whichever direction r runs in.
        double rMin = r.length > 0 ? Math.min(r[0], r[r.length - 1]) : Double.NaN;
        double rMax = r.length > 0 ? Math.max(r[0], r[r.length - 1]) : Double.NaN;
        double span = getSpan();
        // Three times the root mean square residual of the full fit: a sum of 4 over 16 points
        // gives 3 * 0.5 = 1.5.
        double noise = r.length > 0 ? 3 * Math.sqrt(value(params) / r.length) : 0;
        double minAmplitude = Math.max(noise, getAmplitude() / 100);
        for (int j = 0; j < n; j++) {
            double a = Math.abs(params[1 + 3 * j]);
            double x = params[2 + 3 * j];
            double w = Math.abs(params[3 + 3 * j]);
            // A peak must clear both the noise floor and 1% of the value range, and must not be
            // wider than the whole profile.
            boolean active = a > minAmplitude && w > 0 && x >= rMin && x <= rMax && w <= span;
            peaks[j] = new PeakPoint(x, a, w, active);
        }
        Integer[] order = new Integer[n];
        for (int j = 0; j < n; j++) {
            order[j] = j;
        }
        final PeakPoint[] pk = peaks;
        // Indices are ordered by decreasing amplitude, so each peak is tested only against
        // stronger ones.
        Arrays.sort(order, new Comparator<Integer>() {
            @Override
            public int compare(Integer o1, Integer o2) {
                return Double.compare(pk[o2].amplitude, pk[o1].amplitude);
            }
        });
        for (int a = 0; a < n; a++) {
            PeakPoint weak = peaks[order[a]];
            // Stronger peaks already have their final state when a weaker one is tested, so a
            // suppressed peak never suppresses anyone else.
            for (int b = 0; b < a && weak.isActive(); b++) {
                PeakPoint strong = peaks[order[b]];
                if (strong.isActive() && Math.abs(strong.position - weak.position) < distanceThreshold) {
                    weak.setActive(false);
                }
            }
        }
        return peaks;
    }

    /**
     * Model values (baseline and every peak) at each profile position.
     */
    public double[] getValues(double[] params) {
        double[] v = new double[r.length];
        // Too few parameters give an all-zero array of profile length instead of an index error.
        if (params == null || params.length < 1 + 3 * n) {
            return v;
        }
        for (int i = 0; i < r.length; i++) {
            v[i] = model(params, r[i]);
        }
        return v;
    }

    /**
     * Baseline plus the active peaks only, at each profile position.
     */
    public double[] getValues(double[] params, PeakPoint[] peaks) {
        double[] v = new double[r.length];
        if (params == null || params.length < 1 || peaks == null) {
            return v;
        }
        for (int i = 0; i < r.length; i++) {
            v[i] = params[0];
            for (PeakPoint peak : peaks) {
                if (peak != null && peak.isActive()) {
                    // Adds each active peak's own getValue at this position; inactive and null
                    // entries are skipped.
                    v[i] += peak.getValue(r[i]);
                }
            }
        }
        return v;
    }

    /**
     * Sum of squared differences between the profile and the baseline plus active peaks.
     */
    public double getResiduals(double[] params, PeakPoint[] peaks) {
        double[] v = getValues(params, peaks);
        double ss = 0;
        // p and v have the same length because setProfile cut r and p to match.
        for (int i = 0; i < p.length; i++) {
            double d = p[i] - v[i];
            ss += d * d;
        }
        return ss;
    }

    /**
     * Coefficient of determination of the full model: 1 - SSres / SStot (NaN for a flat or empty
     * profile).
     */
    public double getRsquared(double[] params) {
        if (p.length == 0) {
            return Double.NaN;
        }
        double mean = 0;
        for (double v : p) {
            mean += v;
        }
        mean /= p.length;
        double ssTot = 0;
        for (double v : p) {
            ssTot += (v - mean) * (v - mean);
        }
        // Uses value, so this rates the full model including inactive peaks.
        return ssTot > 0 ? 1 - value(params) / ssTot : Double.NaN;
    }

    /**
     * The full model as a polyline through (r, value) at each profile position.
     */
    public DoublePolygon getFittedCurve(double[] params) {
        DoublePolygon curve = new DoublePolygon(Roi.POLYLINE);
        double[] v = getValues(params);
        for (int i = 0; i < r.length; i++) {
            // Points are narrowed to float as they are added.
            curve.addPoint((float) r[i], (float) v[i]);
        }
        return curve;
    }
}
