/*
 * Holds one Gaussian peak as three fixed numbers and a changeable keep flag, evaluates the peak's
 * curve at a given point, and formats itself as text; instances are serializable.
 */
package com.quatetec.resultJ;

import java.io.Serializable;

/**
 * One fitted Gaussian peak: position, amplitude above the baseline and width (standard
 * deviation), with a flag telling whether the fit keeps it.
 */
public class PeakPoint implements Serializable {

    private static final long serialVersionUID = 1L;

    public final double position;
    public final double amplitude;
    public final double width;
    private boolean active;

    public PeakPoint(double position, double amplitude, double width, boolean active) {
        this.position = position;
        this.amplitude = amplitude;
        this.width = width;
        this.active = active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isActive() {
        return active;
    }

    /**
     * Value of this peak alone (without baseline) at r.
     */
    public double getValue(double r) {
        // Distance from the centre in widths: at r = position + width, d is 1 and the value is
        // amplitude times exp(-0.5), about 0.61 of the amplitude.
        double d = (r - position) / width;
        return amplitude * Math.exp(-0.5 * d * d);
    }

    @Override
    public String toString() {
        return "[x=" + position + ";a=" + amplitude + ";w=" + width + (active ? "" : ";inactive") + "]";
    }
}
