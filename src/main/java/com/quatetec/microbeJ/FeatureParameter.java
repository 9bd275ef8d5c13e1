/*
 * Reads the settings of one feature type from its Property into public fields that detection and
 * the profile plot use directly. setParameter runs through the Parameter constructor. It reads the
 * feature type first, because the default source comes from an instance of that type, and keeps
 * the settings reader silent while it reads. The helpers turn the read values into what detection
 * needs: a feature instance, a channel weight or colour, a smoothed profile and an axis label.
 * toArray builds one object per active feature type of a particle setting and hands each the
 * particle's image and calibration.
 */
package com.quatetec.microbeJ;

import com.quatetec.resultJ.ImFilter;
import com.quatetec.resultJ.Property;
import com.quatetec.resultJ.Range;

import java.awt.Color;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Detection settings of one feature type (Patch, Section or MultiSection), read from the Property
 * the Features tab writes for it. Being a Parameter, it also carries the feature's name, its shape
 * filter (the ranges a feature must meet), its calibration and its association settings.
 * <p>
 * The Features tab stores its feature types under the key FEATURE of the particle settings, as
 * NB_FEATURE and feature_0 .. feature_(n-1).
 */
public class FeatureParameter extends Parameter implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final String[] FEATURE_TYPES = {"Patch", "Section", "MultiSection"};
    public static final Color[] CHANNEL_COLORS = {Color.RED, Color.GREEN, Color.BLUE, Color.MAGENTA, Color.CYAN, Color.YELLOW};

    /**
     * Any name but Section or MultiSection, in any letter case, is handled as a Patch.
     */
    public String featureType;
    public int mode;
    public String source;
    public int sourceChannelIndex;
    public int profileMethod;
    public int method;
    public double profileThickness;
    public double profileCurvatureDelta;
    public double profileResolution;
    public boolean profileBoundary;
    public int profileSmoothing;
    public Range treshold;
    public Range position;
    public ImFilter imageFilter;
    private boolean chart;
    private double[] channelFactors;
    private Color[] channelColors;

    public FeatureParameter(Property p) {
        super(p);
    }

    @Override
    protected void setParameter() {
        super.setParameter();
        // The previous silent state is kept and put back at the end, so a caller that was already
        // silent stays silent.
        boolean silent = setSilent(true);
        featureType = getS("FEATURE_TYPE", FEATURE_TYPES[0]);
        Feature instance = getFeatureInstance();
        mode = getI("FEATURE_MODE", 0);
        // Sources are compared in lower case ("curvature", "width", "channels", "channel 2").
        String[] sources = instance.getSources();
        // Lower-cased so it compares equal to the lower-case source names used by detection. With
        // no stored value it defaults to the type's first source, or to an empty string when the
        // type lists none.
        source = getS("FEATURE_SOURCE", sources.length > 0 ? sources[0] : "").toLowerCase();
        sourceChannelIndex = Parameter.toChannelIndex(source);
        profileMethod = getI("PROFILE_METHOD", 0);
        method = getI("PROFILE_DETECTION_METHOD", 0);
        profileThickness = getD("PROFILE_THICKNESS", 0.);
        profileCurvatureDelta = getD("PROFILE_CURVATURE_DELTA", 3.);
        profileResolution = getD("PROFILE_RESOLUTION", 1.);
        profileBoundary = getB("PROFILE_BOUNDARY", false);
        profileSmoothing = getI("PROFILE_SMOOTHING", 0);
        // Both ranges are parsed from text. A type saved without them gets the threshold text
        // 0-max and the position 0-1, the whole relative axis.
        treshold = new Range(getS("FEATURE_THRESHOLD", "0-max"));
        position = new Range(getS("FEATURE_POSITION", "0-1"));
        imageFilter = new ImFilter(this);
        chart = getB("FEATURE_CHART", false);
        // Missing channel settings default to empty arrays, which the getters below read as a
        // factor of 1 and a palette colour.
        channelFactors = getArrayD("CHANNEL_FACTOR", new double[0]);
        channelColors = (Color[]) get("CHANNEL_COLOR", new Color[0]);
        setSilent(silent);
    }

    /**
     * A new, empty instance of the feature type the settings name; an unknown name gives a Patch.
     */
    public Feature getFeatureInstance() {
        return getFeatureInstance(featureType);
    }

    public static Feature getFeatureInstance(String type) {
        if ("Section".equalsIgnoreCase(type)) {
            return new Section();
        } else if ("MultiSection".equalsIgnoreCase(type)) {
            return new MultiSection();
        }
        return new Patch();
    }

    public boolean isChartActive() {
        return chart;
    }

    /**
     * The axis label of a profile: the measured property, prefixed by the detection method when
     * the profile is relative, e.g. "Rel-Mean Intensity".
     */
    public String getLabel(String property) {
        // Method 0, and any number outside the table, gives the property alone; method 1 prefixes
        // the table's entry 1 and a space.
        return (method > 0 && method < Feature.PROFILE_DETECTION_METHOD.length)
                ? Feature.PROFILE_DETECTION_METHOD[method] + " " + property : property;
    }

    /**
     * Weight of channel i (0-based) in the multi-channel profiles, 1 when none is set.
     */
    public double getChannelFactor(int i) {
        return (i >= 0 && i < channelFactors.length) ? channelFactors[i] : 1.;
    }

    public Color getChannelColor(int i) {
        if (i >= 0 && i < channelColors.length && channelColors[i] != null) {
            return channelColors[i];
        }
        // The palette is used cyclically: i = 7 gives 7 % 6 = 1, GREEN, and a negative i uses its
        // absolute value, so -2 gives BLUE.
        return CHANNEL_COLORS[Math.abs(i) % CHANNEL_COLORS.length];
    }

    /**
     * Smooths a profile with a centred moving mean of PROFILE_SMOOTHING points on each side (0
     * leaves it unchanged). Returns a new array.
     */
    public double[] filter(double[] values) {
        // A copy is returned even when nothing is smoothed, so callers may change the result
        // without touching the input.
        if (profileSmoothing <= 0 || values.length < 2) {
            return Arrays.copyOf(values, values.length);
        }
        double[] out = new double[values.length];
        for (int i = 0; i < values.length; i++) {
            double sum = 0;
            int n = 0;
            // The window is clipped at both ends and n counts only the points inside it. With
            // smoothing 1 and values {1, 2, 3, 6}, the outputs are 1.5, 2, 3.67 and 4.5.
            for (int j = Math.max(0, i - profileSmoothing); j <= Math.min(values.length - 1, i + profileSmoothing); j++) {
                sum += values[j];
                n++;
            }
            out[i] = sum / n;
        }
        return out;
    }

    /**
     * The profile the thresholds apply to: the values along the axis turned absolute or relative by
     * the detection method.
     */
    public double[] getProfile(Axis axis, double[] values) {
        return axis.getProfile(values, method);
    }

    /**
     * The feature types of a particle setting (its FEATURE entry), each with the particle's image
     * and calibration. Inactive types are left out; no FEATURE entry, or FEATURE_ACTIVE false,
     * gives none.
     */
    public static FeatureParameter[] toArray(Parameter parent) {
        ArrayList<FeatureParameter> list = new ArrayList<FeatureParameter>();
        Object o = parent.get("FEATURE");
        // The Features tab's on/off box; settings written without the tab have features on.
        if (o instanceof Property && parent.getB("FEATURE_ACTIVE", true)) {
            Property features = (Property) o;
            // Entries are read in order from feature_0; a missing or non-Property entry is skipped
            // and the loop goes on.
            int n = features.getI("NB_FEATURE", 0);
            for (int i = 0; i < n; i++) {
                Object f = features.get("feature_" + i);
                if (f instanceof Property) {
                    FeatureParameter fp = new FeatureParameter((Property) f);
                    // Inactive types are dropped, so a type's place in the returned array can
                    // differ from its number i. ListOfFeature takes the array place as the type.
                    if (fp.isDetectionActive()) {
                        // Every feature type shares the particle's image and calibration; the
                        // calibration is read back later for colocalization distances.
                        fp.setImage(parent.getImage());
                        fp.setCalibration(parent.getCalibration());
                        list.add(fp);
                    }
                }
            }
        }
        return list.toArray(new FeatureParameter[0]);
    }
}
