/*
 * Recomputes the axis range from the plot's data when the axis is configured with auto range on.
 * It uses the NumberAxis settings for range type, zero inclusion, fixed auto range, minimum size,
 * margins and sticky zero. configure calls autoAdjustRange, which reads the data range from a
 * ValueAxisPlot, clamps and widens it in a fixed order, and stores it without turning auto range
 * off.
 */
package com.quatetec.resultJ;

import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.NumberTickUnit;
import org.jfree.chart.plot.Plot;
import org.jfree.chart.plot.ValueAxisPlot;
import org.jfree.data.Range;
import org.jfree.data.RangeType;

public class NumberAxisExtended extends NumberAxis {

    public NumberAxisExtended() {
        this(null);
    }

    public NumberAxisExtended(final String label) {
        super(label);
    }

    @Override
    public void setTickUnit(NumberTickUnit unit, boolean notify, boolean turnOff){
        super.setTickUnit(unit, notify, turnOff);
    }
    
    /**
     * Does nothing when auto range is off, so a range set by hand is left untouched.
     */
    @Override
    public void configure() {
        if (isAutoRange()){
            autoAdjustRange();
        }
    }
    
    @Override
    protected void autoAdjustRange() {
        Plot plot = getPlot();
        if (plot == null) return;  // no plot, no data

        if (plot instanceof ValueAxisPlot) {
            ValueAxisPlot vap = (ValueAxisPlot) plot;
            Range r = vap.getDataRange(this);
            // A plot with no data for this axis yields null, so the axis default auto range is
            // used instead.
            if (r == null) r = getDefaultAutoRange();
            double upper = r.getUpperBound();
            double lower = r.getLowerBound();
            // The range type clamps both bounds to its side of zero before zero is included: data
            // -3..5 with POSITIVE becomes 0..5.
            if (getRangeType() == RangeType.POSITIVE) {
                lower = Math.max(0.0, lower);
                upper = Math.max(0.0, upper);
            }
            else if (getRangeType() == RangeType.NEGATIVE) {
                lower = Math.min(0.0, lower);
                upper = Math.min(0.0, upper);
            }
            if (getAutoRangeIncludesZero()) {
                lower = Math.min(lower, 0.0);
                upper = Math.max(upper, 0.0);
            }
            // The span is taken before the minimum-size widening, so the margins below scale with
            // the data span: for 0..8 with an upper margin of 0.05 the top becomes 8.4.
            double range = upper - lower;

            // if fixed auto range, then derive lower bound...
            double fixedAutoRange = getFixedAutoRange();
            // A positive fixed auto range keeps the upper bound and sets the width, skipping
            // minimum size and margins: upper 8 with a fixed range of 5 gives 3..8.
            if (fixedAutoRange > 0.0) {
                lower = upper - fixedAutoRange;
            }
            else {
                // ensure the autorange is at least <minRange> in size...
                double minRange = getAutoRangeMinimumSize();
                if (range < minRange) {
                    double expand = (minRange - range) / 2;
                    upper = upper + expand;
                    lower = lower - expand;
                    if (lower == upper) {
                        double adjust = Math.abs(lower) / 10.0;
                        lower = lower - adjust;
                        upper = upper + adjust;
                    }
                    // Shifting rather than clipping keeps the widened width: -1..3 becomes 0..4.
                    if (getRangeType() == RangeType.POSITIVE) {
                        if (lower < 0.0) {
                            upper = upper - lower;
                            lower = 0.0;
                        }
                    }
                    else if (getRangeType() == RangeType.NEGATIVE) {
                        if (upper > 0.0) {
                            lower = lower - upper;
                            upper = 0.0;
                        }
                    }
                }
                if (getAutoRangeStickyZero()) {
                    if (upper <= 0.0) {
                        // A margin may not push a non-positive upper bound past zero: upper -2,
                        // span 10 and margin 0.5 give -2+5=3, which is clamped to 0.
                        upper = Math.min(0.0, upper + getUpperMargin() * range);
                    }
                    else {
                        upper = upper + getUpperMargin() * range;
                    }
                    if (lower >= 0.0) {
                        lower = Math.max(0.0, lower - getLowerMargin() * range);
                    }
                    else {
                        lower = lower - getLowerMargin() * range;
                    }
                }
                else {
                    upper = upper + getUpperMargin() * range;
                    lower = lower - getLowerMargin() * range;
                }
            }
            // Passing false for both flags keeps auto range on and sends no change event.
            setRange(new Range(lower, upper), false, false);
        }
    }

}
