/*
 * A Particle that also carries a ratio and a relative position, each mirrored into its property
 * map when set. getAttributes supplies the values a ShapeFilter checks against a boundary, and
 * getDistWith measures a point's distance either to the outline or to a coordinate. Most remaining
 * methods are fixed capability switches and defaults that subclasses may override. getFeature and
 * createFeature are factory hooks; the base getFeature detects nothing.
 */
package com.quatetec.microbeJ;

import com.quatetec.microbeJ.value.LongitudinalPositionValue;
import com.quatetec.resultJ.DoublePolygon;
import com.quatetec.resultJ.DoubleRangeAttribute;
import com.quatetec.resultJ.FloatPoint;
import com.quatetec.resultJ.ImCalibration;
import com.quatetec.resultJ.ImChannel;
import com.quatetec.resultJ.ImPosition;
import com.quatetec.resultJ.ListOfAttribute;
import com.quatetec.resultJ.RangeAttribute;
import com.quatetec.resultJ.SliderRange;

import ij.gui.Roi;
import ij.plugin.tool.PlugInTool;

import java.io.Serializable;
import java.util.ArrayList;

public class Feature extends Particle implements Cloneable, Serializable {
    private static final long serialVersionUID = 1L;

    public static final int NORMAL = 0;
    public static final int SEGMENTATION = 1;

    /**
     * Six channel labels, returned by getSources.
     */
    public static final String[] SOURCES = { "Channel 1", "Channel 2", "Channel 3", "Channel 4", "Channel 5", "Channel 6" };
    public static final String[] FEATURE_MODE_EMPTY = { "", "" };
    public static final String[] FEATURE_MODE_WIDTH = { "Normal", "Inverted", "Both" };
    public static final String[] FEATURE_MODE_INTENSITY = { "Bright", "Dark" };
    public static final String[] FEATURE_MODE_POSITION = { "Inclusive", "Exclusive" };
    public static final String[] FEATURE_POSITION_TYPE = { "Relative", "Absolute" };

    public static final String[] PROFILE_DETECTION_METHOD = {"Absolute", "Rel-Mean", "Rel-Median", "Rel-Min", "Rel-Max", "Rel-Q1", "Rel-Q3", "Rel-Local Median", "Derivative", "Derivative abs", "Zscore"};
    public static final SliderRange DEFAULT_TOLERANCE_RANGE = new SliderRange("Tolerance", 0, 1, 0.01, 0.1);
    public static final SliderRange DEFAULT_TOLERANCE_RANGE2 = new SliderRange("Tolerance", 0.0, 5000.0, 10.0, 1000.0);
    public static final SliderRange DEFAULT_ZSCORE_RANGE = new SliderRange("Zscore", 0, 50, 0.1, 2);
    public static final String[] PROFILE_THRESHOLD_TYPE_DEFAULT = { "Auto" };

    public static final String[] PROFILE_THRESHOLD_TYPE_ADVANCED = { "Auto", "Omnipose", "Cellpose", "Roi Manager", "Mask" };

    /**
     * Public, but assigning them directly skips the property mirror that setRelativePosition and
     * setRatio maintain.
     */
    public double rPosition;
    public double ratio;

    public Feature() {}

    public Feature(String name, Roi roi, ImPosition position, double ratio, Parameter parameter) {
        // Without an id the feature gets -1, and without a calibration null is passed on.
        this(-1, name, roi, position, ratio, parameter);
    }

    public Feature(int id, String name, Roi roi, ImPosition position, double ratio, Parameter parameter) {
        this(id, name, roi, position, ratio, null, parameter);
    }

    public Feature(int id, String name, Roi roi, ImPosition position, double ratio, ImCalibration calibration, Parameter parameter) {
        super(id, name, roi, position, calibration, parameter);
        setRatio(ratio);
    }

    /**
     * Final because a constructor calls it, so a subclass cannot change what runs during
     * construction.
     */
    public final void setRatio(double ratio) {
        this.ratio = ratio;
        setProperty("RATIO", ratio);
    }

    public void setRelativePosition(double rp) {
        rPosition = rp;
        // Stored wrapped as a LongitudinalPositionValue, while the field keeps the plain number.
        setProperty("RELATIVE_POSITION", new LongitudinalPositionValue(rPosition));
    }

    public double getRelativePosition() {
        return rPosition;
    }

    @Override
    public boolean isSegmentable() {
        return false;
    }

    @Override
    public ListOfAttribute getAttributes(Boundary boundary, ShapeFilter filter, int item) {
        // Order: ratio (only for a Feature boundary with ratio active), area, width, length,
        // intensity, relative position. A null boundary gives an empty list. The z-score switch is
        // read from this object, and the position comes from this feature's rPosition, not the
        // boundary's.
        ArrayList attributes = new ArrayList<>();
        if (boundary != null) {
            if (boundary instanceof Feature && ((Feature) boundary).isRatioActive()) {
                attributes.add(new RangeAttribute(filter.ratio, ((Feature) boundary).getRatio()));
            }
            attributes.add(new RangeAttribute(filter.area, boundary.getArea()));
            attributes.add(new RangeAttribute(filter.width, boundary.getWidth()));
            attributes.add(new RangeAttribute(filter.length, boundary.getLength()));
            if (isSignalZscoreActive()) {
                attributes.add(new DoubleRangeAttribute(filter.intensity, boundary.getIntensity(), filter.zscore, boundary.getZscore()));
            } else {
                attributes.add(new RangeAttribute(filter.intensity, boundary.getIntensity()));
            }
            attributes.add(new RangeAttribute(filter.relativePosition, rPosition));
        }
        return new ListOfAttribute(attributes);
    }

    @Override
    public double getDistWith(double x, double y, int mode) {
        // Mode 0 uses the projection of the point onto this feature's ROI outline; any other mode
        // measures to the point returned by getCoord(mode).
        if (mode == 0) {
            DoublePolygon shape = new DoublePolygon(getRoi());
            return shape.getProjectionOrthogonal(new FloatPoint(x,y)).projection;
        } else {
            return getCoord(mode).getDist(x, y);
        }
    }

    public double getRatio() {
        return ratio;
    }

    @Override
    public String getTitle() {
        return "Feature";
    }

    public Feature[] getFeature(DoublePolygon p, Axis axis, ImChannel channel, FeatureParameter featPar, Roi roi) {
        return new Feature[0];
    }

    /**
     * The switches from here to getDefaultIntersectionValue are fixed in the base class: inside
     * association, profile, multi-axis, position, debug and ratio are on, the rest off.
     */
    public boolean isAssociationInsideActive() {
        return true;
    }

    public boolean isAssociationOutsideActive() {
        return false;
    }

    public int getDefaultStroke() {
        return 1;
    }

    public boolean isProfileActive() {
        return true;
    }

    public boolean isMultiAxis() {
        return true;
    }

    /**
     * Null here and from getZscoreRange means no range is offered.
     */
    public SliderRange getTolerance1Range() {
        return null;
    }

    public SliderRange getTolerance2Range() {
        return null;
    }

    public boolean isThresholdActive() {
        return false;
    }

    public boolean isAdvancedThresholdActive() {
        return false;
    }

    public boolean isRangeActive() {
        return false;
    }

    public boolean isPositionActive() {
        return true;
    }

    public boolean isDebugActive() {
        return true;
    }

    public boolean isDerivativeActive() {
        return false;
    }

    public boolean isCurvatureActive() {
        return false;
    }

    public SliderRange getZscoreRange() {
        return null;
    }

    public boolean isSignalZscoreActive() {
        return false;
    }

    public boolean isDeltaActive() {
        return false;
    }

    public boolean isGaussianFitActive() {
        return false;
    }

    public boolean isPeakFitActive() {
        return false;
    }

    public boolean isRatioActive() {
        return true;
    }

    public boolean isChannelsActive() {
        return false;
    }

    public boolean getDefaultIntersectionValue() {
        return false;
    }

    public String[] getThresholdTypes() {
        // Only the one-entry default list is offered; the advanced list is not returned by the
        // base class.
        return PROFILE_THRESHOLD_TYPE_DEFAULT;
    }

    public String[] getSources() {
        return SOURCES;
    }

    public String[] getModeLabels(int channelIndex) {
        return FEATURE_MODE_INTENSITY;
    }

    @Override
    public synchronized Object clone() throws CloneNotSupportedException {
        // The cast only narrows the type of whatever the superclass's clone returns.
        return (Feature) super.clone();
    }

    public Feature createFeature(int id, Roi roi, ImPosition pos, ImCalibration cal, Parameter parameter) {
        // Example: id 7 gives the name "f7", while the new feature's own id is -1 and its ratio
        // starts at 0.
        return new Feature(-1, "f" + id, roi, pos, 0d, cal, parameter);
    }

    public PlugInTool[] getEditingTools() {
        // The base feature offers no editing tools.
        return new PlugInTool[0];
    }
}
