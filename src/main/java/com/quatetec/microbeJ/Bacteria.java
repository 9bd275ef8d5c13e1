/*
 * Turns a particle into a cell measured along its medial axis. updateShape rebuilds an Axis from
 * the outline and sets length, width, angle and the width statistics from it. getShapeValue,
 * getContourShape, setIntensity and getTransversalRoi then read an axis through getAxis and fall
 * back or return early when it is missing or empty.
 */
package com.quatetec.microbeJ;

import com.quatetec.resultJ.ContourShape;
import com.quatetec.resultJ.DoublePolygon;
import com.quatetec.resultJ.FloatPoint;
import com.quatetec.resultJ.ImCalibration;
import com.quatetec.resultJ.ImChannel;
import com.quatetec.resultJ.ImPosition;
import com.quatetec.resultJ.ImShapeChannel;
import com.quatetec.resultJ.Profile;
import com.quatetec.resultJ.RelativePosition;
import com.quatetec.resultJ.Stat;
import com.quatetec.resultJ.value.ShapeValue;

import ij.ImagePlus;
import ij.gui.PolygonRoi;
import ij.gui.Roi;
import ij.plugin.Straightener;
import ij.process.ImageProcessor;

import java.io.Serializable;

/**
 * A cell: a particle with a medial axis. Its length is the length of the axis from pole to pole,
 * its width the largest width across it, its angle the direction of the axis.
 */
public class Bacteria extends Particle implements Cloneable, Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * How the axis was found: 0 none, 1 a straight line (too small to be cut), 2 the medial line.
     */
    protected int mode;
    /**
     * The particles that belong to this cell (its features and spots), by type.
     */
    public final Affiliation affiliation = new Affiliation();

    public Bacteria() {
    }

    public Bacteria(int id, String name, Roi roi, ImPosition position, ImCalibration calibration, Parameter parameters) {
        super(id, name, roi, position, calibration, parameters);
    }

    @Override
    protected void updateShape() {
        // super runs first so the base measurements exist. The fields set below replace them only
        // for an area outline with a non-empty axis; otherwise the values super left stay.
        super.updateShape();
        Roi r = getRoi();
        // A new list on each call, so an old axis never outlives its outline; an area outline
        // always adds its axis, even an empty one.
        skeleton = new ListOfAxis();
        mode = 0;
        if (r != null && r.isArea()) {
            Axis axis = new Axis(this, r);
            skeleton.add(axis);
            if (!axis.isEmpty()) {
                ImCalibration cal = getCalibration();
                length = axis.getLength();
                width = cal.getDistance(axis.getMaxWidth());
                // Negated because image y points down, which makes a counter-clockwise turn on
                // screen positive.
                angle = -Math.toDegrees(axis.getAngle());
                // Two points are the straight fallback (mode 1); three or more came from cuts
                // (mode 2), and a single cut already gives three.
                mode = axis.get(Axis.MEDIAL).npoints > 2 ? 2 : 1;
                // The width statistics use the widths without the zero-width poles, in calibrated
                // units.
                float[] w = cal.getDistance(axis.getRawWidths());
                double[] dw = new double[w.length];
                for (int i = 0; i < w.length; i++) {
                    dw[i] = w[i];
                }
                widthStat = new Stat(dw);
            }
        }
    }

    /**
     * Adds what the axis gives: the sinuosity (axis length over the pole to pole distance), the
     * two poles, and the constriction (the narrowest width of the middle half over the widest).
     */
    @Override
    protected ShapeValue getShapeValue() {
        ShapeValue sv = super.getShapeValue();
        Axis axis = getAxis();
        if (axis != null && !axis.isEmpty()) {
            DoublePolygon m = axis.get(Axis.MEDIAL);
            double chord = Math.hypot(m.xpoints[m.npoints - 1] - m.xpoints[0], m.ypoints[m.npoints - 1] - m.ypoints[0]);
            if (chord > 0) {
                sv.setSinuosity((float) (axis.getRawLength() / chord));
            }
            sv.setPoleCount(2);
            float[] w = axis.getRawWidths();
            double max = axis.getMaxWidth(), min = Double.MAX_VALUE;
            // The middle half by index: 10 widths give indices 2 to 7. With no widths, min keeps
            // its start value and no ratio is set. Both widths are in pixels, so the ratio has no
            // unit.
            for (int i = w.length / 4; i < w.length - w.length / 4; i++) {
                min = Math.min(min, w[i]);
            }
            if (max > 0 && min < Double.MAX_VALUE) {
                sv.setConstrictionRatio((float) (min / max));
            }
        }
        return sv;
    }

    /**
     * The outline straightened along the axis: across (x) and along (y) the medial line,
     * calibrated, with the outline as seen for the raw form.
     */
    @Override
    protected ContourShape getContourShape() {
        Axis axis = getAxis();
        DoublePolygon contour = getPolygon();
        if (axis == null || axis.isEmpty() || contour == null || contour.npoints < 3) {
            return super.getContourShape();
        }
        DoublePolygon straight = new DoublePolygon(Roi.POLYGON);
        // Each outline vertex goes to its place in the axis frame: x across the axis (positive on
        // the left), y along it from the middle (positive towards the first pole), both
        // calibrated.
        for (int i = 0; i < contour.npoints; i++) {
            RelativePosition rp = axis.getRelativePosition(new FloatPoint(contour.xpoints[i], contour.ypoints[i]), 0);
            straight.addPoint(rp.rel.y, rp.distCenter);
        }
        // getDistance(1) is the calibrated size of one pixel, which puts the raw outline in the
        // same units as the straightened one.
        contour.scale(getCalibration().getDistance(1));
        return new ContourShape(straight, contour, null);
    }

    /**
     * Also the cell's profile, for the profile chart: the points of the medial line one pixel
     * apart ("PROFILE_X", "PROFILE_Y", calibrated) and the image along it ("PROFILE", the mean
     * across the axis over a third of the cell width).
     */
    @Override
    public void setIntensity(ImageProcessor ip) {
        super.setIntensity(ip);
        Axis axis = getAxis();
        if (ip == null || axis == null || axis.isEmpty()) {
            return;
        }
        // Works on a duplicate so that resampling to one-pixel steps leaves the axis as it is.
        DoublePolygon line = axis.get(Axis.MEDIAL).duplicate();
        line.interpolate(1);
        // read at pixel centres: the line is in outline coordinates, pixel i spanning i to i + 1
        DoublePolygon centres = line.duplicate();
        centres.translate(-0.5, -0.5);
        // The profile width is a third of the largest width, truncated, with at least 1 pixel: a
        // width of 9 gives 3.
        double[] profile = Profile.getProfile(ip, centres, (int) Math.max(1, axis.getMaxWidth() / 3), 0);
        float[] x = new float[line.npoints], y = new float[line.npoints], z = new float[line.npoints];
        ImCalibration cal = getCalibration();
        for (int i = 0; i < line.npoints; i++) {
            // The stored coordinates come from the unshifted line, converted to calibrated units,
            // and z holds one profile value per point.
            x[i] = (float) cal.getDistance(line.xpoints[i]);
            y[i] = (float) cal.getDistance(line.ypoints[i]);
            z[i] = (float) profile[i];
        }
        setProperty("PROFILE_X", x);
        setProperty("PROFILE_Y", y);
        setProperty("PROFILE", z);
        // The cell straightened along its axis in each channel of the image (ip alone when the
        // image is not known), which the cell charts paint inside the outline.
        Object sv = getProperty(SHAPE);
        ContourShape shape = sv instanceof ShapeValue ? ((ShapeValue) sv).getShape() : null;
        Roi medial = axis.get(Axis.MEDIAL).getRoi();
        // Straightening needs the shape held in the SHAPE property and a medial ROI that is a
        // polygon line.
        if (shape != null && medial instanceof PolygonRoi) {
            ImChannel channels = getImPosition() != null ? getImPosition().getChannels() : null;
            // Without channel information only ip is straightened.
            int count = channels != null ? channels.count() : 1;
            ImageProcessor[] straight = new ImageProcessor[count];
            for (int c = 0; c < count; c++) {
                ImageProcessor source = channels != null ? channels.getProcessor(c) : ip;
                ImagePlus imp = new ImagePlus("", source);
                imp.setRoi(medial);
                // The strip is the largest width rounded up plus 2 pixels wide: 7.3 gives 10. The
                // ROI is cleared on the source afterwards so it is not left on that processor.
                straight[c] = new Straightener().straightenLine(imp, (int) Math.ceil(axis.getMaxWidth()) + 2);
                source.resetRoi();
            }
            // Only the first channel's result is checked before the channels are attached.
            if (straight[0] != null) {
                shape.setShapeChannel(new ImShapeChannel(straight, null));
            }
        }
    }

    public int getMode() {
        return mode;
    }

    @Override
    public String getTitle() {
        return "Bacteria";
    }

    /**
     * The cut across the cell at the point of its medial line nearest to p.
     */
    public Roi getTransversalRoi(FloatPoint p) {
        Axis axis = getAxis();
        if (axis == null || axis.isEmpty()) {
            return null;
        }
        // The spline fit gives a finer line to pick from. The point nearest p is taken, the first
        // one on a tie, and the cut there is measured across that line.
        DoublePolygon line = axis.get(Axis.MEDIAL).fitSplineForStraightening();
        int best = 0;
        double d = Double.MAX_VALUE;
        for (int i = 0; i < line.npoints; i++) {
            double dd = p.getDist(line.xpoints[i], line.ypoints[i]);
            if (dd < d) {
                d = dd;
                best = i;
            }
        }
        return axis.getTranservalAxis(best, line).getRoi();
    }
}
