/*
 * Extends ImageJ's PolygonRoi so that a traced outline carries its hole contours and an edge flag,
 * and can be copied moved and scaled as a whole. translate rebuilds the polygon, recurses into
 * each hole with the same offset and factor, and copies name, colours and position; scale is
 * translate with no offset.
 */
package com.quatetec.resultJ;

import ij.gui.PolygonRoi;
import ij.process.FloatPolygon;


/**
 * A traced outline that keeps its holes and whether it touched the image edge.
 */
public class ContourRoi extends PolygonRoi {

    private ContourRoi[] holes;
    /**
     * Set through setOnEdge and carried over by translate.
     */
    private boolean onEdge;
    private static final long serialVersionUID = 1L;

    public ContourRoi(int[] xpoints, int[] ypoints, int npoints, int type) {
        super(xpoints, ypoints, npoints, type);
    }

    public ContourRoi(float[] xpoints, float[] ypoints, int npoints, int type) {
        super(xpoints, ypoints, npoints, type);
    }

    public void setHoles(ContourRoi[] holes) {
        this.holes = holes;
    }

    /**
     * Null when there are none.
     */
    public ContourRoi[] getHoles() {
        return holes;
    }

    public void setOnEdge(boolean onEdge) {
        this.onEdge = onEdge;
    }

    /**
     * A new contour moved by (dx, dy) and then scaled, each coordinate becoming (x + dx) * scale,
     * with its holes, edge flag, name, colours and position.
     */
    public ContourRoi translate(int dx, int dy, double scale) {
        FloatPolygon fp = getFloatPolygon();
        float[] x = new float[fp.npoints], y = new float[fp.npoints];
        for (int i = 0; i < fp.npoints; i++) {
            x[i] = (float) ((fp.xpoints[i] + dx) * scale);
            y[i] = (float) ((fp.ypoints[i] + dy) * scale);
        }
        // Integer coordinates are kept when every moved value is whole: (1.5, 2) moved by 1 with
        // scale 2 becomes (5, 6), integral, while scale 1.5 gives (3.75, 4.5) and the float
        // constructor.
        ContourRoi roi = isIntegral(x, y) ? new ContourRoi(toIntArray(x), toIntArray(y), fp.npoints, getType()) : new ContourRoi(x, y, fp.npoints, getType());
        if (holes != null) {
            ContourRoi[] h = new ContourRoi[holes.length];
            // Holes get the same dx, dy and scale; a null entry stays null at its index, and a
            // null hole array leaves the copy without holes.
            for (int i = 0; i < holes.length; i++) h[i] = holes[i] != null ? holes[i].translate(dx, dy, scale) : null;
            roi.setHoles(h);
        }
        roi.onEdge = onEdge;
        roi.setName(getName());
        roi.setStrokeColor(getStrokeColor());
        roi.setFillColor(getFillColor());
        // Copies channel, slice and frame when a hyperstack position is set, else the single stack
        // position.
        if (hasHyperStackPosition()) roi.setPosition(getCPosition(), getZPosition(), getTPosition());
        else roi.setPosition(getPosition());
        return roi;
    }

    /**
     * A new contour scaled about the origin.
     */
    public ContourRoi scale(double scale) {
        return translate(0, 0, scale);
    }

    private static boolean isIntegral(float[] v1, float[] v2) {
        // Exact comparison with Math.rint, so any fractional part, however small, keeps float
        // coordinates.
        for (float v : v1) if (v != Math.rint(v)) return false;
        for (float v : v2) if (v != Math.rint(v)) return false;
        return true;
    }

    private static int[] toIntArray(float[] v) {
        int[] a = new int[v.length];
        for (int i = 0; i < v.length; i++) a[i] = Math.round(v[i]);
        return a;
    }

}
