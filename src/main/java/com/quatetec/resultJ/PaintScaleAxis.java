/*
 * Serves both as a JFreeChart value axis and as the PaintScale that colours values by position
 * between that axis's current bounds. The constructor fixes the colour table and any fixed bounds,
 * and each updateDataRange call widens the remembered data range and re-derives the bounds.
 * getPaint reads the bounds live, so colours always follow the latest range.
 */
package com.quatetec.resultJ;

import java.awt.Color;
import java.awt.Paint;

import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.renderer.PaintScale;

/**
 * A number axis that is also the colour scale along it: a value maps to the colour of a lookup
 * table ("SCALE_LUT", else the chart's default LUT) between the axis bounds. NaN is transparent.
 * The bounds follow the data ranges given to updateDataRange, unless "SCALE_MIN"/"SCALE_MAX" fix
 * them.
 */
public class PaintScaleAxis extends NumberAxis implements PaintScale {

    private static final long serialVersionUID = 1L;
    /**
     * Number of colours requested from the lookup table.
     */
    private static final int LUT_SIZE = 256;
    private final Color[] colors;
    /**
     * Accumulates every finite bound ever passed in; it only grows, so bounds never shrink back.
     */
    private final Range dataRange = new Range();
    /**
     * NaN means the bound is not fixed and follows the data.
     */
    private final double fixedMin, fixedMax;

    public PaintScaleAxis(String label, ResultChart chart, Property parameters) {
        super(label);
        String lut = parameters != null ? parameters.getS("SCALE_LUT", null) : null;
        if (lut == null || lut.isEmpty()) {
            lut = chart != null ? chart.getDefaultLut() : ResultChart.LUTS[0];
        }
        colors = ResultChart.getLutColors(lut, LUT_SIZE);
        fixedMin = parameters != null ? parameters.getD("SCALE_MIN", Double.NaN) : Double.NaN;
        fixedMax = parameters != null ? parameters.getD("SCALE_MAX", Double.NaN) : Double.NaN;
        setAutoRangeIncludesZero(false);
        // Until both bounds are finite, applyRange leaves the range alone, so the axis starts and
        // stays at 0 to 1 until usable data arrives.
        setRange(0, 1);
        applyRange();
    }

    /**
     * Widens the data range by the given one and sets the axis bounds from it.
     */
    public void updateDataRange(Range range) {
        if (range != null) {
            // NaN and infinite bounds are skipped so one bad value cannot blow up the scale.
            if (!Double.isNaN(range.min) && !Double.isInfinite(range.min)) dataRange.update(range.min);
            if (!Double.isNaN(range.max) && !Double.isInfinite(range.max)) dataRange.update(range.max);
        }
        applyRange();
    }

    private void applyRange() {
        double min = !Double.isNaN(fixedMin) ? fixedMin : dataRange.min;
        double max = !Double.isNaN(fixedMax) ? fixedMax : dataRange.max;
        if (Double.isInfinite(min) || Double.isInfinite(max) || Double.isNaN(min) || Double.isNaN(max)) return;
        if (max <= min) {
            // Equal or crossed bounds are pulled apart by 1% of |min| (min 5 gives 4.95 to 5.05),
            // or by 0.5 each way around zero.
            double d = min != 0 ? Math.abs(min) * 0.01 : 0.5;
            min -= d;
            max += d;
        }
        setRange(min, max);
    }

    @Override
    public Paint getPaint(double value) {
        if (Double.isNaN(value)) return new Color(0, 0, 0, 0);
        double min = getLowerBound();
        double max = getUpperBound();
        // A degenerate axis maps every value to the first colour.
        double f = max > min ? (value - min) / (max - min) : 0;
        // Values outside the bounds clamp to the end colours; the midpoint gives round(0.5 * 255)
        // = 128 when there are 256 colours.
        int i = (int) Math.round(Math.max(0, Math.min(1, f)) * (colors.length - 1));
        return colors[i];
    }
}
