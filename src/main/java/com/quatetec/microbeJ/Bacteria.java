package com.quatetec.microbeJ;

import com.quatetec.resultJ.ContourShape;
import com.quatetec.resultJ.DoublePolygon;
import com.quatetec.resultJ.FloatPoint;
import com.quatetec.resultJ.ImCalibration;
import com.quatetec.resultJ.ImPosition;
import com.quatetec.resultJ.RelativePosition;
import com.quatetec.resultJ.Stat;
import com.quatetec.resultJ.value.ShapeValue;

import ij.gui.Roi;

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
        super.updateShape();
        Roi r = getRoi();
        skeleton = new ListOfAxis();
        mode = 0;
        if (r != null && r.isArea()) {
            Axis axis = new Axis(this, r);
            skeleton.add(axis);
            if (!axis.isEmpty()) {
                ImCalibration cal = getCalibration();
                length = axis.getLength();
                width = cal.getDistance(axis.getMaxWidth());
                angle = -Math.toDegrees(axis.getAngle());
                mode = axis.get(Axis.MEDIAL).npoints > 2 ? 2 : 1;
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
        for (int i = 0; i < contour.npoints; i++) {
            RelativePosition rp = axis.getRelativePosition(new FloatPoint(contour.xpoints[i], contour.ypoints[i]), 0);
            straight.addPoint(rp.rel.y, rp.distCenter);
        }
        contour.scale(getCalibration().getDistance(1));
        return new ContourShape(straight, contour, null);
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
