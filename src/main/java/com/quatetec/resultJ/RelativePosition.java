/*
 * Holds one point's coordinates in several frames as public fields that the computing code fills
 * in; numbers not yet set stay NaN and each frame starts as a new FloatPoint. The methods only
 * read or adjust those fields: isPolar tests the distance along the axis against the body length,
 * setZPosition fixes the sign of z in rel and norm, and getDistRef measures from the reference
 * point.
 */
package com.quatetec.resultJ;

import java.io.Serializable;

/**
 * A point placed in the frame of a cell. cart is the image position, rel the position along the
 * cell axis (x, from the centre) and across it (y), with z above or below the cell; norm is rel
 * divided by the half length and half width. polar gives the cap angle a (radians from the axis)
 * and the distance r from the cap centre when the point lies in a pole.
 */
public class RelativePosition implements Serializable {

    public FloatPoint cart = new FloatPoint();
    public FloatPoint rel = new FloatPoint();
    public FloatPoint norm = new FloatPoint();
    public FloatPoint ref = new FloatPoint();
    public Polar polar = new Polar();
    /**
     * Signed distance from the cell centre along the axis, and the same divided by half the
     * length.
     */
    public double distCenter = Double.NaN;
    public double position = Double.NaN;
    public int axisId;
    public float length = Float.NaN, width = Float.NaN, angle = Float.NaN;
    public double pivotAngle = Double.NaN;
    public int index, indexTotal;
    public boolean isMidcell;
    private static final long serialVersionUID = 1L;

    public static class Polar implements Serializable {
        public double a = Double.NaN;
        public double r = Double.NaN;
        private static final long serialVersionUID = 1L;
    }

    public RelativePosition() {
    }

    /**
     * In a pole: the point lies beyond the cylinder of the cell body, whose ends are half a width
     * from the tips.
     */
    public boolean isPolar() {
        // With length 10 and width 4 the body ends 3 from the centre, so distCenter 3.5 or -3.5 is
        // polar and 2 is not. When length or distCenter is NaN the comparison is false and the
        // point is not polar.
        return Math.abs(distCenter) > (length - width) / 2d;
    }

    /**
     * Puts the point above (z >= 0) or below the cell.
     */
    public void setZPosition(boolean above) {
        // A NaN z is left as it is, since it has no sign to set.
        if (!Float.isNaN(rel.z)) rel.z = above ? Math.abs(rel.z) : -Math.abs(rel.z);
        if (!Float.isNaN(norm.z)) norm.z = above ? Math.abs(norm.z) : -Math.abs(norm.z);
    }

    /**
     * The distance from the reference point to the position.
     */
    public double getDistRef() {
        // NaN when either point reports itself empty, so an unset position never yields a
        // distance.
        return ref.isEmpty() || cart.isEmpty() ? Double.NaN : cart.getDist(ref);
    }

    /**
     * The rank of this position among total positions of the same cell.
     */
    public void setIndex(int index, int total) {
        this.index = index;
        this.indexTotal = total;
    }

    public void setPivotAngle(double angle) {
        this.pivotAngle = angle;
    }
}
