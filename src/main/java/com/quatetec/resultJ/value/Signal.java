/*
 * Stores intensity statistics for one region and answers them by label. The ImageStatistics
 * constructor fills the fields and the roi, setRatio and setCorrelation add the cross-channel
 * numbers afterwards, and get() returns the mean even though the base main value stays null.
 */
package com.quatetec.resultJ.value;

import com.quatetec.resultJ.SafeRoi;

import ij.gui.Roi;
import ij.process.ImageStatistics;

import java.io.Serializable;

/**
 * The intensity of one channel slice inside a region: mean, standard deviation, min, max, median,
 * area and integrated density, plus the ratio to another channel and the correlation with each
 * slice of its channel ("corr.2" is the correlation with slice 2). The main value is the mean.
 * Unmeasured values are NaN.
 */
public class Signal extends AbstractValue implements Serializable {

    public double mean = Double.NaN;
    public double sd = Double.NaN;
    public double min = Double.NaN;
    public double max = Double.NaN;
    public double median = Double.NaN;
    public double area = Double.NaN;
    public double intden = Double.NaN;
    public double ratio = Double.NaN;
    public float[] correlation;
    /**
     * Kept wrapped in a SafeRoi; getRoi unwraps it, and a null roi stays null both ways.
     */
    private SafeRoi roi;
    private static final long serialVersionUID = 1L;

    public Signal() {
        super(null);
    }

    /**
     * Takes the statistics as measured (calibrated) inside the roi, which may be null.
     */
    public Signal(ImageStatistics stats, Roi roi) {
        this();
        mean = stats.mean;
        sd = stats.stdDev;
        min = stats.min;
        max = stats.max;
        median = stats.median;
        area = stats.area;
        // Integrated density is area times mean: area 12.5 and mean 80 give 1000.
        intden = stats.area * stats.mean;
        setRoi(roi);
    }

    @Override
    public Object get() {
        // Overrides the base so the mean is the main value; toString, which goes through get(),
        // prints it, as "NaN" when unmeasured.
        return mean;
    }

    public Roi getRoi() {
        return roi != null ? roi.getRoi() : null;
    }

    public void setRoi(Roi roi) {
        this.roi = roi != null ? new SafeRoi(roi) : null;
    }

    public void setCorrelation(float[] correlation) {
        this.correlation = correlation;
    }

    public void setRatio(double ratio) {
        this.ratio = ratio;
    }

    /**
     * "corr.i" gives the correlation with slice i (1-based), NaN out of range; "corr" the array.
     */
    @Override
    public Object get(String label) {
        if ("mean".equals(label)) return mean;
        if ("sd".equals(label)) return sd;
        if ("min".equals(label)) return min;
        if ("max".equals(label)) return max;
        if ("median".equals(label)) return median;
        if ("area".equals(label)) return area;
        if ("intden".equals(label)) return intden;
        if ("ratio".equals(label)) return ratio;
        if ("corr".equals(label)) return correlation;
        if (label.startsWith("corr.")) {
            final String s = label.substring(5);
            // Only digits are parsed, and the index is made 0-based. "corr.2" reads
            // correlation[1]; "corr.0" and "corr.a" both give -1 and so NaN, as does an index past
            // the array or a missing array.
            final int i = s.matches("\\d+") ? Integer.parseInt(s) - 1 : -1;
            return correlation != null && i >= 0 && i < correlation.length ? correlation[i] : Float.NaN;
        }
        return super.get(label);
    }
}
