package com.quatetec.microbeJ;

import com.quatetec.resultJ.ImCalibration;
import com.quatetec.resultJ.Property;

import java.io.Serializable;

/**
 * The tracking settings of one particle type, read from the TRACKING property: ACTIVE (off by
 * default), DISTANCE_MAX (the largest calibrated move between two frames) and GAP (the frames a
 * particle may be missing).
 */
public class TrackingParameters implements Serializable {

    private static final long serialVersionUID = 1L;

    private final boolean active;
    public final double distanceMax;
    public final int gap;
    private ImCalibration calibration;

    public TrackingParameters(Property p, ImCalibration calibration) {
        active = p.getB("ACTIVE", false);
        distanceMax = p.getD("DISTANCE_MAX", 5.0);
        gap = p.getI("GAP", 0);
        this.calibration = calibration;
    }

    public boolean isActive() {
        return active;
    }

    public void setCalibration(ImCalibration calibration) {
        this.calibration = calibration;
    }

    /**
     * The largest move between two frames in pixels.
     */
    public double getRawDistanceMax() {
        return calibration != null ? calibration.getRawDistance(distanceMax) : distanceMax;
    }
}
