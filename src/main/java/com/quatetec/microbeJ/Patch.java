/*
 * A Feature type that finds stretches along a cell's outline or medial line where a profile
 * signal, either channel intensity or signed curvature, lies inside both a value range and a
 * relative-position range. getFeature picks the line by mode, fits a spline, samples the signal
 * along it and reshapes the signal through the axis. It then scans for runs, joins runs that wrap
 * across the seam of a closed contour, and turns each run into a Patch with an ROI, a mean value,
 * a length and a position. The other overrides fix the labels and options that this type reports.
 */
package com.quatetec.microbeJ;

import com.quatetec.resultJ.DoublePolygon;
import com.quatetec.resultJ.Geometry;
import com.quatetec.resultJ.ImCalibration;
import com.quatetec.resultJ.ImChannel;
import com.quatetec.resultJ.ImPosition;
import com.quatetec.resultJ.Pair;
import com.quatetec.resultJ.Profile;

import ij.gui.Roi;
import ij.process.ImageProcessor;

import java.awt.Color;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Patch extends Feature implements Cloneable, Serializable {

    /**
     * These lists feed getSources and getModeLabels; mode index 1, "Medial", matches case 1 in
     * getFeature.
     */
    public static final String[] PATCH_SOURCES = {"Curvature",
        "Channel 1", "Channel 2", "Channel 3", "Channel 4", "Channel 5", "Channel 6"};
    public static final String[] PATCH_MODE = {"Contour", "Medial"};

    private static final long serialVersionUID = 1L;

    public Patch() {
    }

    public Patch(String feature, Roi roi, ImPosition im, double value, ImCalibration calibration, Parameter parameter) {
        super(-1, feature, roi, im, value, calibration, parameter);
    }

    @Override
    public synchronized Object clone() throws CloneNotSupportedException {
        return (Patch) super.clone();
    }

    @Override
    public boolean isMultiAxis() {
        return false;
    }

    @Override
    public boolean isRangeActive() {
        return true;
    }

    @Override
    public boolean isCurvatureActive() {
        return true;
    }

    @Override
    public String getTitle() {
        return "Patch";
    }

    @Override
    public String[] getSources() {
        return PATCH_SOURCES;
    }

    @Override
    public String[] getModeLabels(int source) {
        return PATCH_MODE;
    }

    @Override
    public Feature createFeature(int index, Roi roi, ImPosition im, ImCalibration calibration, Parameter parameter) {
        return new Patch("p" + index, roi, im, Double.NaN, calibration, parameter);
    }

    @Override
    public Feature[] getFeature(DoublePolygon contour, Axis axis, ImChannel image, FeatureParameter fp, Roi anchor) {

        List<Feature> list = new ArrayList<>();

        DoublePolygon polygon, spline;
        // Mode 1 takes the medial line. Every other mode takes the outline.
        switch (fp.mode) {
            case 1:
                polygon = axis.get(Axis.MEDIAL);
                break;
            default:
                polygon = axis.get(Axis.CONTOUR);
        }
        // A spline needs at least two points; a shorter or missing line gives an empty result.
        if (polygon != null && polygon.npoints >= 2) {

            spline = polygon.fitSplineForStraightening();

            // compute signal along axis
            int channel = axis.getChannel();
            double[] signal = new double[0];
            String property = "";
            ImCalibration calibration = fp.getCalibration();
            Color color = fp.getShape().display.boundary.getColor();
            // A channel source takes priority over the curvature string.
            if (fp.sourceChannelIndex >= 0) {
                // Uses the profile thickness when it is positive, and the axis width otherwise,
                // rounded. Example: 3.6 gives 4.
                int profileWidth = (int) Math.round(fp.profileThickness > 0 ? fp.profileThickness : axis.getWidth());
                ImageProcessor ip = image.getFilteredProcessor(fp.sourceChannelIndex, fp.imageFilter, fp.mode != 0);
                if (ip != null) {
                    // The channel switches only when a processor exists; otherwise the signal
                    // stays empty and no patch is made.
                    channel = fp.sourceChannelIndex;
                    signal = Profile.getProfile(ip, spline, profileWidth, fp.profileMethod);
                }
                property = "Intensity";
            } else if ("curvature".equals(fp.source)) {
                signal = spline.getSignedCurvature(fp.profileCurvatureDelta, true);
                property = "Curvature[" + calibration.getFormattedUnit() + "]";
            }

            // An empty signal, from no matching source or no processor, leaves the result empty.
            if (signal.length > 0) {

                double[] p = axis.getProfile(signal, fp.method);

                if (fp.isChartActive()) {
                    FeaturePlot chart = new FeaturePlot("Patch " + fp.source, "Relative Position", fp.getLabel(property), null, p, spline, fp.treshold, fp.position);
                    chart.setParent(axis.getParent());
                    MJ.addDebugItems(chart);
                }

                // compute ranges
                int start = -1;
                double t;
                List<Pair> ranges = new ArrayList();
                // A point opens a run when both its relative position i/length and its value are
                // in range. The first point that fails closes the run at index i. The last index
                // always fails, so no run stays open. Example: with length 10 and points 7 to 9 in
                // range, i=9 closes the run (7,9).
                for (int i = 0; i < p.length; i++) {
                    t = (double) i / p.length;
                    if (fp.position.contains(t) && fp.treshold.contains(p[i]) && i < p.length - 1) {
                        if (start < 0) {
                            start = i;
                        }
                    } else if (start >= 0) {
                        ranges.add(new Pair(start, i));
                        start = -1;
                    }
                }
                Pair[] pair = ranges.toArray(new Pair[0]);

                // connect first and last patch if contour
                if (polygon.isPolygon() && pair.length > 1) {
                    Pair first = pair[0];
                    Pair last = pair[pair.length-1];
                    if (first != null && last != null && first.a == 0 && last.b == p.length-1) {
                        pair[0] = new Pair(last.a, first.b);
                        pair[pair.length-1] = null;
                    }
                }
                
                // Counts only non-null runs, so the patches are named p1, p2 and so on without
                // gaps.
                int cpt = 1;
                double m;
                for (Pair pa : pair) {
                    if (pa != null) {
                        
                        polygon = spline.sub(pa.a, pa.b);
                        Roi roi = polygon.getRoi();
                        roi.setStrokeColor(color);
                        roi.setStrokeWidth(2);
                        // The patch value is the absolute mean of the profile between the run's
                        // start and end.
                        m = Math.abs(Geometry.mean(Geometry.copyOfRange(p, pa.a, pa.b)));
                        Patch patch = new Patch("p" + cpt, roi, axis.getImPosition(), m, calibration, fp);
                        // A patch is a line, so its area and width are set to 0.
                        patch.setArea(0);
                        patch.setWidth(0);
                        // Position is taken from the run's end. Example: end 8 in a profile of 10
                        // gives 0.8.
                        patch.setRelativePosition((double) pa.b / p.length);
                        // The spline length is converted to calibrated units.
                        patch.setLength(calibration.getDistance(polygon.getLength(true)));
                        patch.setIntensity(image.getProcessor(channel));
                        patch.updateShapeProperty();
                        list.add(patch);
                        cpt++;
                    }
                }
            }
        }
        return list.toArray(new Patch[0]);
    }
}
