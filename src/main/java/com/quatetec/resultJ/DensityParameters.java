/*
 * Holds the settings of a 2-D kernel density and copies the bandwidth and resolution to and from a
 * Property under two fixed keys. set reads them with defaults and repairs unusable values, and
 * store writes them back. normalize never passes through the Property.
 */
package com.quatetec.resultJ;

import java.io.Serializable;

/**
 * The settings of a 2-D kernel density: the kernel width (0 or less: Silverman's rule on each
 * axis), the number of map cells along each axis, and whether the density is scaled so its peak
 * is 1. Kept in a chart's Property under DENSITY_BANDWIDTH and DENSITY_RESOLUTION; normalize is
 * the chart's "Normalize" checkbox.
 */
public class DensityParameters implements Serializable {

    private static final long serialVersionUID = 1L;
    public static final String BANDWIDTH = "DENSITY_BANDWIDTH";
    public static final String RESOLUTION = "DENSITY_RESOLUTION";
    public static final double DEFAULT_BANDWIDTH = 0;
    public static final int DEFAULT_RESOLUTION = 100;

    public double bandwidth = DEFAULT_BANDWIDTH;
    public int resolution = DEFAULT_RESOLUTION;
    public boolean normalize;

    public DensityParameters() {
    }

    public DensityParameters(Property parameters) {
        set(parameters);
    }

    public void set(Property parameters) {
        // A null Property leaves every field as it was, including any values set earlier.
        if (parameters == null) return;
        bandwidth = parameters.getD(BANDWIDTH, DEFAULT_BANDWIDTH);
        // A NaN from the Property falls back to 0, which isAutoBandwidth reads as automatic.
        if (Double.isNaN(bandwidth)) bandwidth = DEFAULT_BANDWIDTH;
        // The resolution is at least 2, so a stored 1 or -5 becomes 2.
        resolution = Math.max(2, parameters.getI(RESOLUTION, DEFAULT_RESOLUTION));
    }

    public void store(Property parameters) {
        parameters.set(BANDWIDTH, bandwidth);
        parameters.set(RESOLUTION, resolution);
    }

    public boolean isAutoBandwidth() {
        // Written as a negated comparison so that 0, negative values and NaN all count as
        // automatic.
        return !(bandwidth > 0);
    }
}
