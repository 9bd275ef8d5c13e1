/*
 * Keeps the overall range of some values and, optionally, one range per channel, and
 * getRangeChannel falls back to the overall range.
 */
package com.quatetec.resultJ.chart;

import com.quatetec.resultJ.Range;

/**
 * The range of a set of values, shared by the items of a chart (GridNorm), and one range per
 * channel when the items carry channel images.
 */
public class RangeItem {

    public final Range range;
    public Range[] channels;

    public RangeItem(double[] values) {
        range = new Range(values);
        // Starts with no channel ranges, so every channel falls back to the overall range until
        // the array is assigned.
        channels = new Range[0];
    }

    /**
     * The range of a channel (0-based); the values' range when the channel has none.
     */
    public Range getRangeChannel(int channel) {
        // The field is public and may be set to null or hold null entries, and both cases also
        // fall back to the overall range.
        return (channels != null && channel >= 0 && channel < channels.length && channels[channel] != null)
                ? channels[channel] : range;
    }
}
