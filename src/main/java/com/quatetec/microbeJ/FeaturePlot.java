/*
 * Collects one or more profiles with their limits and draws them as an ImageJ Plot whose x axis is
 * the relative position from 0 to 1. The constructor fixes the data. setParent and addArrows may
 * be called afterwards, before getPlot or show, to add the particle's name to the title and to add
 * arrows. getPlot computes the y range from the profiles' finite values and draws only the limits
 * that fall inside the plotted area.
 */
package com.quatetec.microbeJ;

import com.quatetec.resultJ.DoublePolygon;
import com.quatetec.resultJ.FloatLine;
import com.quatetec.resultJ.Range;

import ij.gui.Plot;

import java.awt.Color;

/**
 * The profile plot a feature detection draws when the settings ask for it (FEATURE_CHART): the
 * profile(s) against the relative position along the axis, with the threshold and position
 * limits, and arrows where a feature opens or closes.
 */
public class FeaturePlot {

    private final String title;
    private final String xLabel;
    private final String yLabel;
    private final double[][] profiles;
    private final double[] x;
    private final Color[] colors;
    private final Range threshold;
    private final Range position;
    /**
     * Starts empty so getPlot can loop over it without a null check; addArrows replaces it rather
     * than appending to it.
     */
    private FloatLine[] arrows = new FloatLine[0];
    private Particle parent;

    public FeaturePlot(String title, String xLabel, String yLabel, double[] x, double[] profile, DoublePolygon spline, Range threshold, Range position) {
        this(title, xLabel, yLabel, x, new double[][]{profile}, spline, threshold, position, null);
    }

    /**
     * x null places sample i of n at i/n (the spline the profile was taken on gives n); colors null
     * draws every profile in black.
     */
    public FeaturePlot(String title, String xLabel, String yLabel, double[] x, double[][] profiles, DoublePolygon spline, Range threshold, Range position, Color[] colors) {
        this.title = title;
        this.xLabel = xLabel;
        this.yLabel = yLabel;
        this.profiles = profiles != null ? profiles : new double[0][];
        // The default x spacing is sized from the first profile only.
        int n = this.profiles.length > 0 && this.profiles[0] != null ? this.profiles[0].length : 0;
        if (x == null) {
            x = new double[n];
            // Positions are i/n, so the last sample sits just short of 1: n = 4 gives 0, 0.25, 0.5
            // and 0.75.
            for (int i = 0; i < n; i++) x[i] = (double) i / n;
        }
        this.x = x;
        this.colors = colors;
        this.threshold = threshold;
        this.position = position;
    }

    public void setParent(Particle parent) {
        this.parent = parent;
    }

    public void addArrows(FloatLine[] lines) {
        if (lines != null) arrows = lines;
    }

    public String getTitle() {
        return (parent != null) ? title + " - " + parent.getName() : title;
    }

    public Plot getPlot() {
        Plot plot = new Plot(getTitle(), xLabel, yLabel);
        double ymin = Double.POSITIVE_INFINITY, ymax = Double.NEGATIVE_INFINITY;
        for (int i = 0; i < profiles.length; i++) {
            if (profiles[i] == null) continue;
            for (double v : profiles[i]) {
                if (!Double.isNaN(v) && !Double.isInfinite(v)) {
                    ymin = Math.min(ymin, v);
                    ymax = Math.max(ymax, v);
                }
            }
            plot.setColor(colors != null && i < colors.length && colors[i] != null ? colors[i] : Color.BLACK);
            plot.setLineWidth(1);
            plot.addPoints(x, profiles[i], Plot.LINE);
        }
        // When no value is finite, ymin stays at +infinity and ymax at -infinity. The range 0 to 1
        // is used instead, so setLimits gets a valid span.
        if (ymin > ymax) {
            ymin = 0;
            ymax = 1;
        }
        // threshold limits as horizontal dashed lines, position limits as vertical ones
        plot.setColor(Color.GRAY);
        if (threshold != null) {
            // A threshold limit that is infinite or outside the profiles' y range is not drawn,
            // since setLimits below would place it off the plot.
            if (!Double.isInfinite(threshold.min) && threshold.min >= ymin && threshold.min <= ymax) plot.drawDottedLine(0, threshold.min, 1, threshold.min, 2);
            if (!Double.isInfinite(threshold.max) && threshold.max >= ymin && threshold.max <= ymax) plot.drawDottedLine(0, threshold.max, 1, threshold.max, 2);
        }
        if (position != null) {
            // Position limits at 0 or 1 lie on the plot's edges and are left out; only limits
            // strictly between 0 and 1 get a line.
            if (position.min > 0 && position.min < 1) plot.drawDottedLine(position.min, ymin, position.min, ymax, 2);
            if (position.max > 0 && position.max < 1) plot.drawDottedLine(position.max, ymin, position.max, ymax, 2);
        }
        plot.setColor(Color.RED);
        for (FloatLine line : arrows) {
            // Arrow ends are in plot coordinates: relative position on x and profile units on y.
            if (line != null) plot.drawLine(line.t1.x, line.t1.y, line.t2.x, line.t2.y);
        }
        // The x range is fixed to 0 to 1 whatever x holds, matching the relative positions of the
        // limits.
        plot.setLimits(0, 1, ymin, ymax);
        return plot;
    }

    public void show() {
        getPlot().show();
    }
}
