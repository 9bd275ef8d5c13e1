/*
 * Holds one sampled profile as a float array, optionally with upper and lower band arrays, and
 * derives new profiles from it. duplicate and getReverse make copies, which can be converted
 * through an ImCalibration and reversed, while reverse flips the arrays in place. getStat
 * resamples several profiles to a common length and reduces them point by point into a new profile
 * with bands. Static helpers pull the raw arrays out of profile lists and turn values into an
 * ImageJ polyline ROI.
 */
package com.quatetec.resultJ;

import ij.gui.PolygonRoi;
import ij.gui.Roi;

import java.io.Serializable;
import java.util.Arrays;

public class ShapeSection implements Serializable {

    public final float[] values;
    public float[] upperValues;
    public float[] lowerValues;
    /**
     * Computed once at construction from values, so later edits to the array, which toArray hands
     * out directly, do not update it.
     */
    private final float max;
    public DoublePolygon axis;
    /**
     * Position codes that choose the main values or one of the bands in interpolate and getValues.
     */
    public static final int VALUES = 0;
    public static final int LOWER_VALUES = 1;
    public static final int UPPER_VALUES = 2;
    private static final long serialVersionUID = -9053905420575376704L;

    public ShapeSection(double[] values) {
        this.values = Geometry.toFloat(values);
        this.max = Geometry.max(this.values);
        this.upperValues = null;
        this.lowerValues = null;
    }

    public ShapeSection(float[] values) {
        this.values = values;
        this.max = Geometry.max(this.values);
        this.upperValues = null;
        this.lowerValues = null;
    }

    public ShapeSection(float[] values, float[] upper, float[] lower) {
        this.values = values;
        this.max = Geometry.max(this.values);
        this.upperValues = upper;
        this.lowerValues = lower;
    }

    public ShapeSection duplicate() {
        return duplicate(null);
    }

    public ShapeSection duplicate(ImCalibration calibration) {
        return duplicate(calibration, false);
    }

    /**
     * Each array is handled on its own and missing bands stay null; the axis field is not carried
     * over to the copy.
     */
    public ShapeSection duplicate(ImCalibration calibration, boolean reverse) {
        float[] s1 = duplicate(values, calibration, reverse);
        float[] s2 = duplicate(upperValues, calibration, reverse);
        float[] s3 = duplicate(lowerValues, calibration, reverse);
        return new ShapeSection(s1, s2, s3);
    }

    public static float[] duplicate(float[] profile, ImCalibration calibration, boolean reverse) {
        if (profile != null) {
            float[] p;
            if (calibration != null) {
                // With a calibration, the new array comes from its getDistance result instead of a
                // plain copy.
                p = calibration.getDistance(profile);
            } else {
                p = Geometry.copyOf(profile);
            }
            if (reverse)
                p = Geometry.reverse(p);
            return p;
        }
        return null;
    }

    public float getMax() {
        return max;
    }

    public int size() {
        return values.length;
    }

    public float[] toArray() {
        return this.values;
    }

    public double[] toDoubleArray() {
        return Geometry.toDouble(this.values);
    }

    public float[] interpolate(int npoints) {
        return Geometry.interpolate(this.values, npoints);
    }

    /**
     * LOWER_VALUES selects the lower band, UPPER_VALUES the upper band, and anything else the main
     * values.
     */
    public float[] interpolate(int position, int npoints) {
        float[] values = this.values;
        switch (position) {
            case LOWER_VALUES:
                values = this.lowerValues;
                break;
            case UPPER_VALUES:
                values = this.upperValues;
                break;
        }
        return Geometry.interpolate(values, npoints);
    }

    public double interpolate(double index) {
        return Geometry.interpolate(index, this.values);
    }

    /**
     * Does not read this instance; the result depends only on profiles.
     */
    public ShapeSection getStat(int stat, ShapeSection[] profiles) {
        int length = 0;
        for (ShapeSection p : profiles) {
            if (p != null)
                length = Math.max(length, p.size());
        }

        // Rows are sample points and columns are profiles. For example, profiles of 10 and 20
        // points plus a null give a 20-by-3 matrix: the first profile is resampled to 20 points
        // and the null's column is left at zero.
        float[][] array = new float[length][profiles.length];
        for (int i = 0; i < profiles.length; i++) {
            float[] p = (profiles[i] != null) ? Geometry.interpolate(profiles[i].toArray(), length) : new float[]{};
            for (int j = 0; j < p.length; j++) {
                array[j][i] = p[j];
            }
        }

        float[] stats = null;
        float[] upper = null;
        float[] lower = null;

        // Codes 15, 17 and 18 add bands. Code 15 gives the mean with mean plus and minus the
        // standard deviation, and codes 17 and 18 give the median with Q1 and Q3. Any other code
        // goes straight to Geometry.getStat and produces no bands.
        switch (stat) {
            case 15:
                stats = Geometry.getStat(Geometry.MEAN, array);
                upper = Geometry.getStat(Geometry.MEAN_PLUS_STDV, array);
                lower = Geometry.getStat(Geometry.MEAN_MINUS_STDV, array);
                break;
            case 17:
            case 18:
                stats = Geometry.getStat(Geometry.MEDIAN, array);
                upper = Geometry.getStat(Geometry.Q3, array);
                lower = Geometry.getStat(Geometry.Q1, array);
                break;
            default:
                stats = Geometry.getStat(stat, array);
                break;
        }

        return new ShapeSection(stats, upper, lower);
    }

    public void reverse() {
        reverse(this.values);
        reverse(this.lowerValues);
        reverse(this.upperValues);
    }

    public static void reverse(float[] values) {
        if (values != null) {
            // Copies first so that writing into the same array cannot overwrite values not yet
            // moved; for example, [1, 2, 3] becomes [3, 2, 1].
            float[] array = Arrays.copyOf(values, values.length);
            for (int i = 0; i < values.length; i++) {
                values[values.length - i - 1] = array[i];
            }
        }
    }

    public static void reverse(ImProcessor[] processors) {
        if (processors != null)
            for (ImProcessor p : processors)
                p.flipHorizontal();
    }

    public ShapeSection getReverse() {
        // Unlike reverse, this leaves the section unchanged and returns a reversed copy.
        return duplicate(null, true);
    }

    public static float[][] getValues(ShapeSection[] profiles) {
        return getValues(profiles, VALUES);
    }

    public static float[][] getValues(ShapeSection[] profiles, int position) {
        if (profiles != null) {
            float[][] values = new float[profiles.length][];
            switch (position) {
                case ShapeSection.LOWER_VALUES:
                    for (int i = 0; i < profiles.length; i++) {
                        // Bands are all or nothing: a single missing profile or band makes the
                        // whole result null.
                        if (profiles[i] == null || profiles[i].lowerValues == null)
                            return null;
                        values[i] = profiles[i].lowerValues;
                    }
                    break;
                case ShapeSection.UPPER_VALUES:
                    for (int i = 0; i < profiles.length; i++) {
                        if (profiles[i] == null || profiles[i].upperValues == null)
                            return null;
                        values[i] = profiles[i].upperValues;
                    }
                    break;
                default:
                    for (int i = 0; i < profiles.length; i++) {
                        // The main values tolerate gaps, so a null profile leaves a null row. Rows
                        // share the profiles' arrays rather than copying them.
                        if (profiles[i] != null)
                            values[i] = profiles[i].values;
                    }
                    break;
            }
            return values;
        } else {
            return null;
        }
    }

    public static ShapeSection[] toArray(double[][] profiles) {
        ShapeSection[] p = new ShapeSection[profiles.length];
        for (int i = 0; i < profiles.length; i++) {
            p[i] = new ShapeSection(profiles[i]);
        }
        return p;
    }

    public Roi getRoi(float[] values, double factor, int height) {
        float[] xpoints = new float[values.length];
        float[] ypoints = new float[values.length];
        for (int i = 0; i < values.length; i++) {
            // Plots the passed values rather than this section's own. x sits at pixel centers and
            // y is measured up from height, because image y grows downward; for example, height
            // 100, value 20 and factor 2 give y 60.
            xpoints[i] = (float) (i + 0.5);
            ypoints[i] = (float) (height - values[i] * factor);
        }
        return new PolygonRoi(xpoints, ypoints, Roi.POLYLINE);
    }

    public void log() {
        DoublePolygon.log(this.values);
    }
}
