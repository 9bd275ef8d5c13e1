/*
 * Checks DoublePolygon geometry on axis-aligned squares, for which every length and area can be
 * worked by hand. square is package-visible so FloatLineTest reuses it.
 */
package com.quatetec.resultJ;

import static org.junit.Assert.*;

import ij.gui.Roi;

import org.junit.Test;

public class DoublePolygonTest {

    static DoublePolygon square(double x, double y, double side) {
        DoublePolygon p = new DoublePolygon(Roi.POLYGON);
        p.addPoint(x, y);
        p.addPoint(x + side, y);
        p.addPoint(x + side, y + side);
        p.addPoint(x, y + side);
        return p;
    }

    @Test
    public void lengthAreaAndHoles() {
        DoublePolygon p = square(0, 0, 10);
        p.setHoles(new DoublePolygon[]{square(4, 4, 2)});
        // The closed outline is 4 · 10 = 40. Left open, the closing edge is dropped: 30. The area
        // is 100 minus the 2 by 2 hole = 96.
        assertEquals(40, p.getLength(true), 1e-6);
        assertEquals(30, p.getLength(false), 1e-6);
        assertEquals(96, p.getArea(), 1e-6);
        assertTrue(p.contains(1f, 1f));
        // (5, 5) falls inside the hole, so the holed polygon does not contain it.
        assertFalse(p.contains(5f, 5f));
        // a rectangle inside the hole does not overlap, one across its edge does
        assertFalse(p.overlaps(4.5, 4.5, 5.5, 5.5));
        assertTrue(p.overlaps(3, 3, 4.5, 4.5));
        // from vertex 3 round to vertex 1 through vertex 0
        assertEquals(20, p.getLength(3, 1), 1e-6);
        assertEquals(3, p.sub(3, 1).npoints);
    }

    @Test
    public void intersectionAndProjection() {
        // The squares overlap on x and y from 5 to 10, area 25. Disjoint squares give null, not an
        // empty polygon.
        DoublePolygon inter = square(0, 0, 10).intersection(square(5, 5, 10));
        assertEquals(25, inter.getArea(), 1e-6);
        assertNull(square(0, 0, 1).intersection(square(5, 5, 1)));
        // The nearest point on the square to (3, −4) is (3, 0), at distance 4.
        DoublePolygon.Projection pr = square(0, 0, 10).getProjectionOrthogonal(new FloatPoint(3, -4));
        assertEquals(4, pr.projection, 1e-6);
        assertEquals(3, pr.x, 1e-6);
        assertEquals(0, pr.y, 1e-6);
    }

    @Test
    public void interpolateSpacesPointsEvenly() {
        DoublePolygon line = new DoublePolygon(Roi.POLYLINE);
        line.addPoint(0, 0);
        line.addPoint(10, 0);
        line.addPoint(10, 5);
        // The path is 10 + 5 = 15 long, so 2.5 spacing gives 6 steps and 7 points. Point 4 is at
        // distance 10, the corner (10, 0), and point 6 is the end (10, 5).
        line.interpolate(2.5);
        assertEquals(7, line.npoints);
        assertEquals(10, line.xpoints[4], 1e-6);
        assertEquals(0, line.ypoints[4], 1e-6);
        assertEquals(5, line.ypoints[6], 1e-6);
        DoublePolygon sq = square(0, 0, 10);
        // The 40 perimeter at 5 spacing gives 8 points, and the perimeter is kept.
        sq.interpolate(5);
        assertEquals(8, sq.npoints);
        assertEquals(40, sq.getLength(true), 1e-4);
    }

    @Test
    public void splineAndTransforms() {
        DoublePolygon line = new DoublePolygon(Roi.POLYLINE);
        line.addPoint(0, 0);
        line.addPoint(20, 10);
        line.addPoint(40, 0);
        DoublePolygon spline = line.fitSplineForStraightening();
        // The spline is resampled at about unit spacing, so the roughly 44.7-long path yields more
        // than 40 points with about 1 between the first two.
        assertTrue(spline.npoints > 40);
        assertEquals(1, spline.getLength(0, 1), 0.05);
        DoublePolygon sq = square(2, 2, 4);
        sq.scale(new Proportion(2, 4, 4));
        assertEquals(-4, sq.getFloatBounds().x, 1e-6);
        assertEquals(8, sq.getFloatBounds().width, 1e-6);
        // Reversing x maps 2..6 to −6..−2.
        assertEquals(-6, square(2, 2, 4).getReversedXPolygon().getFloatBounds().x, 1e-6);
    }
}
