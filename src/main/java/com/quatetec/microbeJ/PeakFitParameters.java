/*
 * Peak-fitting settings, read once from a Property with defaults: off, type 0, minimum R² 0.8 and
 * minimum distance 0. The fields are final, and they build new PeakFit instances on each call.
 */
package com.quatetec.microbeJ;

import com.quatetec.resultJ.PeakFit;
import com.quatetec.resultJ.Property;

import java.io.Serializable;

public class PeakFitParameters implements Serializable {

    private static final long serialVersionUID = 1L;

    public final boolean active;
    public final int type;
    public final double rMin;
    public final double minDist;

    public PeakFitParameters() {
        this(new Property());
    }

    public PeakFitParameters(Property parameter) {
        // A null property counts as empty, so every default applies.
        Property p = parameter != null ? parameter : new Property();

        active = p.getB("PEAK_FIT", false);
        this.type = p.getI("PEAK_FIT_TYPE", 0);
        this.rMin = p.getD("PEAK_FIT_RSQUARED", 0.8);
        this.minDist = p.getD("PEAK_FIT_MIN_DIST", 0.0);
    }

    public boolean isActive() {
        return active;
    }

    /**
     * Uses the type directly and sets no distance threshold, unlike getPeakFitters.
     */
    public PeakFit getPeakFitter() {
        return new PeakFit(type);
    }

    public int[] getPeakFitModes() {
        return PeakFit.getPeakFitModes(type);
    }

    /**
     * Builds one fitter for each mode that the type expands to, and each fitter gets the minimum
     * peak distance.
     */
    public PeakFit[] getPeakFitters() {
        int[] modes = PeakFit.getPeakFitModes(type);
        PeakFit[] fitters = new PeakFit[modes.length];
        for (int i = 0; i < modes.length; i++) {
            fitters[i] = new PeakFit(modes[i]);
            fitters[i].setDistanceThreshold(minDist);
        }
        return fitters;
    }
}
