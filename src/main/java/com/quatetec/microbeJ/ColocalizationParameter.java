/*
 * Holds one colocalization setting, read from a Property, and uses it to measure the distance
 * between two particles. The result is an empty distance when the measured value goes over the
 * threshold. Mode 0 measures directly from p1 to p2. Modes 1 to 3 measure relative to a reference
 * particle, which is either given or is the shared parent of p1 and p2. rawThreshold starts equal
 * to threshold and changes only through setCalibration, while getDist always compares against
 * threshold.
 */
package com.quatetec.microbeJ;

import com.quatetec.resultJ.Distance;
import com.quatetec.resultJ.ImCalibration;
import com.quatetec.resultJ.Property;
import com.quatetec.resultJ.RelativeDistance;

import java.awt.Color;
import java.io.Serializable;

public class ColocalizationParameter implements Serializable {

    private static final long serialVersionUID = 1L;
    private final int index;
    private final Color color;
    private final int mode;
    private final int distanceMode;
    private final double threshold;
    private double rawThreshold;
    private boolean active;
    /**
     * Labels indexed by mode as getDist reads it: 0 absolute, 1 relative (full value), 2
     * longitudinal (deltaX), 3 lateral (deltaY).
     */
    public static final String[] COLOCALIZATION_MODE = { "Absolute", "Relative", "Longitudinal", "Lateral" };

    public ColocalizationParameter() {
        this(new Property());
    }

    /**
     * A null prop is replaced by an empty Property, so every field takes its default: inactive,
     * threshold 0 (no limit), index 0, mode 0, distance mode 0, orange.
     */
    public ColocalizationParameter(Property prop) {
        if (prop == null) {
            prop = new Property();
        }
        active         = prop.getB("COLOCALIZATION", false);
        threshold      = prop.getD("COLOCALIZATION_THRESHOLD", 0);
        index          = prop.getI("COLOCALIZATION_INDEX", 0);
        mode           = prop.getI("COLOCALIZATION_MODE", 0);
        color          = prop.getC("COLOCALIZATION_COLOR", Color.ORANGE);
        distanceMode   = prop.getI("COLOCALIZATION_DISTANCE_MODE", 0);
        // Until setCalibration runs, the raw threshold equals the calibrated one.
        rawThreshold   = threshold;
    }

    public double getThreshold() {
        return threshold;
    }

    public double getRawThreshold() {
        return rawThreshold;
    }

    public int getIndex() {
        return index;
    }

    public int getDistanceMode() {
        return distanceMode;
    }

    public Color getColor() {
        return color;
    }

    public void setActive(boolean b) {
        active = b;
    }

    public boolean isActive() {
        return active;
    }

    /**
     * The conversion always starts from the unchanged threshold, so calling this again with
     * another calibration replaces the value rather than compounding it.
     */
    public void setCalibration(ImCalibration calibration) {
        rawThreshold = calibration.getRawDistance(threshold);
    }

    public Distance getDist(Particle p, Particle p1, Particle p2) {
        switch (mode) {
            case 1:
            case 2:
            case 3:
                // With no reference particle, p1 and p2 must both have a parent and the parents
                // must be equal; otherwise an empty Distance is returned before anything is
                // measured.
                if (p == null) {
                    p = p1.getParent(); Particle otherParent = p2.getParent();
                    if (p == null || otherParent == null || !p.equals(otherParent)) {
                        return new Distance();
                    }
                }
                Distance d2 = p.getRelativeDistance(distanceMode, p1, p2);
                d2.setColor(color);
                double measured = 0;
                // Only the compared quantity differs between modes. Example: deltaX -3, deltaY 1,
                // threshold 2 gives a rejection in mode 2 (3 > 2) but a pass in mode 3 (1 <= 2).
                switch (mode) {
                    case 1:
                        measured = Math.abs(d2.getValue());
                        break;
                    case 2:
                        measured = Math.abs(d2.deltaX);
                        break;
                    case 3:
                        measured = Math.abs(d2.deltaY);
                        break;
                }

                // A zero threshold disables the limit. A rejection returns a fresh
                // RelativeDistance, not the coloured d2.
                if (threshold == 0 || measured <= threshold) {
                    return d2;
                } else {
                    return new RelativeDistance();
                }
            // Mode 0 and any value outside 1 to 3 use the absolute distance from p1 to p2.
            default:
                Distance d1 = p1.getAbsoluteDistance(distanceMode, p2);
                d1.setColor(color);
                double value = d1.getValue();
                if (threshold == 0 || value <= threshold) {
                    return d1;
                } else {
                    return new Distance();
                }
        }
    }

}
