/*
 * Holds whether tracking is on for one particle type, read from a Property with tracking off by
 * default, together with a calibration that can be replaced later.
 */
package com.quatetec.microbeJ;

import com.quatetec.resultJ.ImCalibration;
import com.quatetec.resultJ.Property;

import java.io.Serializable;

/**
 * The tracking settings of one particle type, read from the TRACKING property: ACTIVE (off by
 * default).
 */
public class TrackingParameters implements Serializable {

    private static final long serialVersionUID = 1L;

    private final boolean active;
    /**
     * Not final, so setCalibration can replace the one given at construction.
     */
    private ImCalibration calibration;

    public TrackingParameters(Property p, ImCalibration calibration) {
        active = p.getB("ACTIVE", false);
        this.calibration = calibration;
    }

    public boolean isActive() {
        return active;
    }

    public void setCalibration(ImCalibration calibration) {
        this.calibration = calibration;
    }
}
