/*
 * Extends a JFreeChart box item with its raw values, a jitter offset per value and a kernel
 * density built on first use. The constructor computes the offsets from the item's own density;
 * setParent recomputes them from the parent's density when the parent also carries values.
 * getDensity interpolates the cached curve, and both computePositions and getPolygon divide it by
 * getDensityMax, so widths never exceed HALF_WIDTH.
 */
package com.quatetec.resultJ;

import java.awt.geom.Rectangle2D;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.ui.RectangleEdge;
import org.jfree.data.statistics.BoxAndWhiskerItem;

/**
 * A box item that keeps its values, so that a renderer can draw them: the violin outline (the
 * values' kernel density) and the jitter position of each value. Positions are offsets in
 * category widths, within the violin: a value where the density is highest may lie up to
 * 0.45 widths off the centre, one in a thin tail stays near it. They are drawn from a fixed seed,
 * so a chart looks the same each time.
 */
public class BoxAndWhiskerDataItem extends BoxAndWhiskerItem {

    private static final long serialVersionUID = 1L;
    /** Half width of the violin, in category widths, where the density is highest. */
    public static final double HALF_WIDTH = 0.45;
    private static final int RESOLUTION = 100;

    /**
     * Held as given, not copied; the density and the positions are derived from it.
     */
    private final double[] values;
    private double[] positions;
    private final int mode;
    private BoxAndWhiskerItem parent;
    /**
     * Transient and built on first use, so after deserialization getCurve rebuilds the curve and
     * its maximum from values. getCurve always sets these three fields together.
     */
    private transient KernelDensity1D density;
    private transient FloatPoint[] curve;
    private transient double densityMax;

    public BoxAndWhiskerDataItem(double[] values, Number mean, Number median, Number q1, Number q3,
            Number minRegularValue, Number maxRegularValue, Number minOutlier, Number maxOutlier,
            List outliers, int mode) {
        super(mean, median, q1, q3, minRegularValue, maxRegularValue, minOutlier, maxOutlier, outliers);
        this.values = values != null ? values : new double[0];
        this.mode = mode;
        this.positions = computePositions(this);
    }

    public double[] getValues() {
        return values;
    }

    public double[] getPositions() {
        return positions;
    }

    public int getMode() {
        return mode;
    }

    /**
     * The pooled item this one is part of (SuperPlot: all replicates of a category), or null.
     */
    public BoxAndWhiskerItem getParent() {
        return parent;
    }

    /**
     * Sets the pooled item; a pooled data item also shapes the jitter positions, so that the
     * points of every part fall inside the pooled violin.
     */
    public void setParent(BoxAndWhiskerItem parent) {
        this.parent = parent;
        positions = computePositions(parent instanceof BoxAndWhiskerDataItem ? (BoxAndWhiskerDataItem) parent : this);
    }

    private double[] computePositions(BoxAndWhiskerDataItem shape) {
        double[] p = new double[values.length];
        // The seed depends only on the number of values, so the same data give the same points on
        // every draw; 10 values seed 317.
        Random random = new Random(31L * values.length + 7);
        double max = shape.getDensityMax();
        for (int i = 0; i < values.length; i++) {
            double d = max > 0 ? shape.getDensity(values[i]) / max : 0;
            // Each offset stays within plus or minus HALF_WIDTH times the relative density. A draw
            // of 0.9 at half the peak density gives 0.4 * 0.9 * 0.5 = 0.18 widths, and a value
            // outside the shape's curve gets 0.
            p[i] = (random.nextDouble() - 0.5) * 2 * HALF_WIDTH * Math.min(1, d);
        }
        return p;
    }

    /**
     * The density curve over the range of the values, computed once.
     */
    private FloatPoint[] getCurve() {
        if (density == null) {
            density = new KernelDensity1D(values, new Range(values), RESOLUTION);
            curve = density.getKDEValues();
            densityMax = 0;
            for (FloatPoint p : curve) densityMax = Math.max(densityMax, p.y);
        }
        return curve;
    }

    /**
     * The kernel density of the values at v, read off the curve (0 outside the values' range).
     */
    private double getDensity(double v) {
        // No values, or a NaN value, read as an empty curve and so as zero density.
        FloatPoint[] c = values.length == 0 || Double.isNaN(v) ? new FloatPoint[0] : getCurve();
        if (c.length == 0 || v < c[0].x || v > c[c.length - 1].x) return 0;
        // Treats the curve as evenly spaced from its first x to its last. A single point, or a
        // zero or NaN span, has no step and returns the first y.
        double step = (c[c.length - 1].x - c[0].x) / (c.length - 1);
        if (!(step > 0)) return c[0].y;
        double f = (v - c[0].x) / step;
        // Linear interpolation: with x at 0, 1, 2 and so on, v = 2.3 gives i 2, t 0.3 and y2 + 0.3
        // (y3 - y2). Clamping i lets v at the last x read t = 1, which is the last y.
        int i = Math.min((int) Math.floor(f), c.length - 2);
        double t = f - i;
        return c[i].y + t * (c[i + 1].y - c[i].y);
    }

    /**
     * The highest density over the range of the values.
     */
    private double getDensityMax() {
        if (values.length == 0) return 0;
        getCurve();
        return densityMax;
    }

    /**
     * The violin outline in Java2D space, centred on xx (a category centre), over the Java2D
     * interval range of the value axis: the density sets the half width, HALF_WIDTH times width
     * where it is highest. Null without values.
     */
    public DoublePolygon getPolygon(ValueAxis axis, Rectangle2D area, RectangleEdge edge, double xx,
            double width, Range range, PlotOrientation orientation) {
        if (values.length == 0 || range == null || !(range.max >= range.min)) return null;
        double max = getDensityMax();
        if (!(max > 0)) return null;
        // About one sample per two pixels, and at least two. A span of 201 px gives ceil(100.5) =
        // 101 steps and 102 points per side.
        int steps = Math.max(2, (int) Math.ceil((range.max - range.min) / 2.0));
        double[] pos = new double[steps + 1];
        double[] half = new double[steps + 1];
        for (int j = 0; j <= steps; j++) {
            pos[j] = range.min + j * (range.max - range.min) / steps;
            // Each Java2D position is mapped back to a data value so its density can be looked up.
            double v = axis.java2DToValue(pos[j], area, edge);
            half[j] = width * HALF_WIDTH * Math.min(1, getDensity(v) / max);
        }
        DoublePolygon polygon = new DoublePolygon();
        boolean horizontal = orientation == PlotOrientation.HORIZONTAL;
        // Traces one side from range.min to range.max and the other side back, so the points form
        // a closed outline; horizontal plots swap the coordinates.
        for (int j = 0; j <= steps; j++) {
            if (horizontal) polygon.addPoint(pos[j], xx + half[j]);
            else polygon.addPoint(xx + half[j], pos[j]);
        }
        for (int j = steps; j >= 0; j--) {
            if (horizontal) polygon.addPoint(pos[j], xx - half[j]);
            else polygon.addPoint(xx - half[j], pos[j]);
        }
        return polygon;
    }

    @Override
    public String toString() {
        // Shows at most the first five values.
        return super.toString() + " n=" + values.length + " " + Arrays.toString(Arrays.copyOf(values, Math.min(5, values.length)));
    }
}
