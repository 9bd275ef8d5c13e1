/*
 * Wraps the given coordinate arrays as a closed ImageJ polygon roi, handing the first n points
 * straight to PolygonRoi.
 */
package com.quatetec.microbeJ;

import ij.gui.PolygonRoi;
import ij.gui.Roi;

/**
 * A stretch of a particle between two cuts across its axis, as a closed polygon: one side from
 * the first cut to the second, the other side back.
 */
public class SectorRoi extends PolygonRoi {

    private static final long serialVersionUID = 1L;

    public SectorRoi(float[] x, float[] y, int n) {
        super(x, y, n, Roi.POLYGON);
    }
}
