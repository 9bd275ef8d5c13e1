/*
 * Reads one morphology's ranges and switches from a Property, filling every missing key with a
 * fallback, and keeps a calibration and image that are set after construction. accept checks one
 * particle against one morphology by handing the check to the particle's own attributes. The
 * static helpers merge an array of morphologies into the single settings detection runs with. Each
 * helper first narrows the array to its active members, falling back to every non-null member when
 * none is active. It then takes a span, a maximum, an all-agree or an any-agrees over them, while
 * the edge-correction numbers come from a single morphology.
 */
package com.quatetec.microbeJ;

import com.quatetec.resultJ.ImCalibration;
import com.quatetec.resultJ.ImPlus;
import com.quatetec.resultJ.Property;
import com.quatetec.resultJ.Range;
import com.quatetec.resultJ.TypeParameters;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/**
 * One morphology: the ranges a particle must fall in to be kept, and the switches of the
 * detection that go with it. Sizes are calibrated (area in unit², length and width in unit).
 * <p>
 * Keys (each range as KEY_MIN/KEY_MAX, "max" for an open bound): AREA, LENGTH, WIDTH,
 * CIRCULARITY, RATIO, INTENSITY, ZSCORE, RELATIVE_POSITION, SLICE; switches SHAPE_ACTIVE,
 * EXCLUDE_ON_EDGES, INTERSECTION, CLUSTER_SEGMENTATION, CLUSTER_EDGE_SEGMENTATION,
 * FEATURE_SEGMENTATION, CONVEX_HULL, CHAIN, EDGE_CORRECTION (+ _SIGMA, _THICKNESS, _DEBUG,
 * _CHANNEL, _PROCESS); numbers CUTOFF (smallest outline in pixels) and AREA_CUTOFF (how many times
 * the largest area a cluster may reach before segmentation); TYPES (an array of type properties),
 * and the display keys read by Display.
 */
public class ShapeFilter implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Default upper bound of the open ranges; its negation is the default lower bound of ratio,
     * intensity and z-score.
     */
    public static final double MAX = Double.MAX_VALUE;

    /**
     * Read from SHAPE_ACTIVE and read back through isActive, which both getActive and accept
     * consult.
     */
    private final boolean active;
    public final Range area;
    public final Range length;
    public final Range width;
    public final Range circularity;
    public final Range ratio;
    public final Range intensity;
    public final Range zscore;
    public final Range relativePosition;
    public final Range slice;
    public final boolean excludeOnEdges;
    public final boolean intersection;
    public final boolean clusterSegmentation;
    public final boolean clusterEdgeSegmentation;
    public final boolean featureSegmentation;
    public final boolean convexHull;
    public final boolean chain;
    public final boolean edgeCorrection;
    public final double edgeCorrectionSigma;
    public final double edgeCorrectionThickness;
    public final boolean edgeCorrectionDebug;
    public final int edgeCorrectionChannel;
    public final boolean edgeCorrectionProcess;
    public final int cutOff;
    public final double areaCutOff;
    public final List<TypeParameters> types;
    public final Display display;
    /**
     * Not filled by the constructor; set afterwards with setCalibration.
     */
    private ImCalibration calibration;
    /**
     * Transient, so it is not serialized with the filter and is null after deserialization until
     * setImage is called again.
     */
    private transient ImPlus image;

    public ShapeFilter() {
        // An empty Property makes every field take its fallback: active, edge particles excluded,
        // every range open, no segmentation and no types.
        this(new Property());
    }

    public ShapeFilter(Property p) {
        // The second argument of each getter is the fallback for an absent key, so a partial
        // Property still yields a complete filter.
        active = p.getB("SHAPE_ACTIVE", true);
        area = p.getRange("AREA_MIN", "AREA_MAX", 0, MAX);
        length = p.getRange("LENGTH_MIN", "LENGTH_MAX", 0, MAX);
        width = p.getRange("WIDTH_MIN", "WIDTH_MAX", 0, MAX);
        // Circularity and relative position fall back to 0-1 rather than 0-max.
        circularity = p.getRange("CIRCULARITY_MIN", "CIRCULARITY_MAX", 0, 1);
        ratio = p.getRange("RATIO_MIN", "RATIO_MAX", -MAX, MAX);
        intensity = p.getRange("INTENSITY_MIN", "INTENSITY_MAX", -MAX, MAX);
        zscore = p.getRange("ZSCORE_MIN", "ZSCORE_MAX", -MAX, MAX);
        relativePosition = p.getRange("RELATIVE_POSITION_MIN", "RELATIVE_POSITION_MAX", 0, 1);
        slice = p.getRange("SLICE_MIN", "SLICE_MAX", 0, MAX);
        excludeOnEdges = p.getB("EXCLUDE_ON_EDGES", true);
        intersection = p.getB("INTERSECTION", false);
        clusterSegmentation = p.getB("CLUSTER_SEGMENTATION", false);
        clusterEdgeSegmentation = p.getB("CLUSTER_EDGE_SEGMENTATION", false);
        featureSegmentation = p.getB("FEATURE_SEGMENTATION", false);
        convexHull = p.getB("CONVEX_HULL", false);
        chain = p.getB("CHAIN", false);
        edgeCorrection = p.getB("EDGE_CORRECTION", false);
        edgeCorrectionSigma = p.getD("EDGE_CORRECTION_SIGMA", 1.0);
        edgeCorrectionThickness = p.getD("EDGE_CORRECTION_THICKNESS", 2.0);
        edgeCorrectionDebug = p.getB("EDGE_CORRECTION_DEBUG", false);
        edgeCorrectionChannel = p.getI("EDGE_CORRECTION_CHANNEL", 0);
        edgeCorrectionProcess = p.getB("EDGE_CORRECTION_PROCESS", true);
        cutOff = p.getI("CUTOFF", 0);
        areaCutOff = p.getD("AREA_CUTOFF", 2.0);
        // Stays empty, never null, when TYPES is absent.
        types = new ArrayList<>();
        if (p.contains("TYPES")) {
            for (Property t : p.getArrayP("TYPES")) {
                types.add(new TypeParameters(t));
            }
        }
        display = new Display(p);
    }

    public boolean isActive() {
        return active;
    }

    public boolean isIntersectionActive() {
        return intersection;
    }

    public void setCalibration(ImCalibration calibration) {
        this.calibration = calibration;
    }

    public void setImage(ImPlus image) {
        this.image = image;
    }

    /**
     * True when every measure of the particle lies in this morphology's ranges.
     */
    public boolean accept(Particle p, int item) {
        // An inactive morphology rejects every particle without measuring it, because the && stops
        // before getAttributes is called.
        return active && p.getAttributes(p, this, item).isValid();
    }

    /**
     * The active morphologies, or all of them when none is active.
     */
    private static ShapeFilter[] getActive(ShapeFilter[] shapes) {
        // Null entries are skipped in both passes; a null array yields an empty array, which every
        // caller treats as having no morphology.
        List<ShapeFilter> list = new ArrayList<>();
        if (shapes != null) {
            for (ShapeFilter s : shapes) {
                if (s != null && s.isActive()) {
                    list.add(s);
                }
            }
            // Fallback: with none active, every non-null morphology counts, so turning them all
            // off gives the same merged settings as turning them all on.
            if (list.isEmpty()) {
                for (ShapeFilter s : shapes) {
                    if (s != null) {
                        list.add(s);
                    }
                }
            }
        }
        return list.toArray(new ShapeFilter[0]);
    }

    /**
     * The smallest range that holds the area range of every active morphology, 0-max without any.
     */
    public static Range area(ShapeFilter[] shapes) {
        return span(shapes, true);
    }

    public static Range sliceCount(ShapeFilter[] shapes) {
        return span(shapes, false);
    }

    private static Range span(ShapeFilter[] shapes, boolean area) {
        ShapeFilter[] s = getActive(shapes);
        // Reached only for a null array or one holding only nulls.
        if (s.length == 0) {
            return new Range(0, MAX);
        }
        // Grown by both bounds of each morphology, so areas 10-50 and 100-200 merge into 10-200,
        // which also covers 50-100 where neither range lies.
        Range r = new Range();
        for (ShapeFilter f : s) {
            Range range = area ? f.area : f.slice;
            r.update(range.min);
            r.update(range.max);
        }
        return r;
    }

    /**
     * Edge particles are dropped at detection only when every active morphology drops them.
     */
    public static boolean excludeOnEdges(ShapeFilter[] shapes) {
        // Any counted morphology that keeps edge particles makes the answer false.
        ShapeFilter[] s = getActive(shapes);
        for (ShapeFilter f : s) {
            if (!f.excludeOnEdges) {
                return false;
            }
        }
        // With no morphology at all the loop never runs and this returns false, so edge particles
        // are kept.
        return s.length > 0;
    }

    public static int cutOff(ShapeFilter[] shapes) {
        // Starts at 0, so the result is the largest CUTOFF among the counted morphologies, or 0
        // without any.
        int c = 0;
        for (ShapeFilter f : getActive(shapes)) {
            c = Math.max(c, f.cutOff);
        }
        return c;
    }

    public static double areaCutOff(ShapeFilter[] shapes) {
        // Starts at 1, so the result is never below 1: values 0.5 and 3 give 3, while 0.5 alone
        // gives 1.
        double c = 1;
        for (ShapeFilter f : getActive(shapes)) {
            c = Math.max(c, f.areaCutOff);
        }
        return c;
    }

    public static boolean edgeCorrection(ShapeFilter[] shapes) {
        // True as soon as one counted morphology corrects edges; the other switch helpers below
        // merge the same way.
        return any(shapes, f -> f.edgeCorrection);
    }

    /**
     * The edge-correction values come from the first active morphology that corrects edges.
     */
    private static boolean any(ShapeFilter[] shapes, Predicate<ShapeFilter> test) {
        // Stops at the first morphology that passes the test; false for a null or all-null array.
        for (ShapeFilter f : getActive(shapes)) {
            if (test.test(f)) {
                return true;
            }
        }
        return false;
    }

    private static ShapeFilter firstEdge(ShapeFilter[] shapes) {
        for (ShapeFilter f : getActive(shapes)) {
            if (f.edgeCorrection) {
                return f;
            }
        }
        // When no counted morphology corrects edges, a filter built from an empty Property
        // supplies the values: sigma 1.0, thickness 2.0, debug off, channel 0, process on.
        return new ShapeFilter();
    }

    public static double edgeCorrectionSigma(ShapeFilter[] shapes) {
        // Taken from one morphology, not merged: the sigma of any later edge-correcting morphology
        // is ignored.
        return firstEdge(shapes).edgeCorrectionSigma;
    }

    public static double edgeCorrectionThickness(ShapeFilter[] shapes) {
        return firstEdge(shapes).edgeCorrectionThickness;
    }

    public static boolean edgeCorrectionDebug(ShapeFilter[] shapes) {
        return firstEdge(shapes).edgeCorrectionDebug;
    }

    public static int edgeCorrectionChannel(ShapeFilter[] shapes) {
        return firstEdge(shapes).edgeCorrectionChannel;
    }

    public static boolean edgeCorrectionProcess(ShapeFilter[] shapes) {
        return firstEdge(shapes).edgeCorrectionProcess;
    }

    public static boolean clusterSegmentation(ShapeFilter[] shapes) {
        return any(shapes, f -> f.clusterSegmentation);
    }

    public static boolean clusterEdgeSegmentation(ShapeFilter[] shapes) {
        return any(shapes, f -> f.clusterEdgeSegmentation);
    }

    public static boolean featureSegmentation(ShapeFilter[] shapes) {
        return any(shapes, f -> f.featureSegmentation);
    }

    public static boolean convexHull(ShapeFilter[] shapes) {
        return any(shapes, f -> f.convexHull);
    }

    public static boolean isChainActive(ShapeFilter[] shapes) {
        return any(shapes, f -> f.chain);
    }
}
