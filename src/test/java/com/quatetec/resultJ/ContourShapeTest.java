/*
 * Builds elliptical cell outlines from OvalRoi polygons and checks ContourShape's averaging and
 * cutting. getContourStat merges several contours into a mean shape whose straightened polygon has
 * NPOINTS points and carries an error band. Null entries in the input array are left out of the
 * average. Half and quarter polygons cut the straightened cell along its axes.
 */
package com.quatetec.resultJ;

import static org.junit.Assert.*;

import ij.gui.OvalRoi;

import java.awt.geom.Rectangle2D;

import org.junit.Test;

public class ContourShapeTest {

    /** A cell outline lying along x, centred at (cx, cy). */
    private static ContourShape cell(double length, double width, double cx, double cy) {
        // The corner is offset by half the length and half the width, so the ellipse is centred on
        // (cx, cy).
        DoublePolygon p = new DoublePolygon(new OvalRoi(cx - length / 2, cy - width / 2, length, width));
        return new ContourShape(p, null, null);
    }

    @Test
    public void meanContourOfManyCells() {
        ContourShape[] cells = {cell(20, 8, 50, 50), cell(30, 10, 10, 80), cell(40, 12, 0, 0), null};
        // The mean length is (20 + 30 + 40) / 3 = 30, and the null entry is not counted. The
        // straightened contour lies with its length along y, so its bounding width is the mean
        // width, (8 + 10 + 12) / 3 = 10.
        ContourShape mean = ContourShape.getContourStat(15, cells);
        assertEquals(30, mean.getLength(), 0.5);
        assertEquals(10, mean.getContour(ContourShape.STRAIGHT).getFloatBounds().getWidth(), 0.5);
        CellPolygon polygon = mean.getPolygon(ContourShape.STRAIGHT);
        assertEquals(ContourShape.NPOINTS, polygon.npoints);
        DoublePolygon error = polygon.getErrorPolygon();
        // the band runs from the smallest cell (mean - sd) to the largest
        assertEquals(1, error.getHoles().length);
        // The sample standard deviation of 20, 30 and 40 is 10, so the band's outer edge is about
        // 40 high and its hole about 20.
        assertTrue(error.getFloatBounds().height > 35 && error.getHoles()[0].getFloatBounds().height < 25);
        assertEquals(0, ContourShape.getContourStat(5, cells, 4, 0).getPolygon(0).npoints);
        assertEquals(60, ContourShape.getContourStat(5, cells, 1, 60).getLength(), 1);
    }

    @Test
    public void halfAndQuarterCells() {
        ContourShape c = cell(30, 10, 0, 0);
        // For a 30 by 10 cell, the half along index 0 starts at x 0 and is 5 wide and 30 high. The
        // quarter below is also 5 wide and spans y 0 to 15.
        Rectangle2D half = c.getHalfCellPolygon(0).getFloatBounds();
        assertEquals(0, half.getMinX(), 1e-6);
        assertEquals(5, half.getWidth(), 0.3);
        assertEquals(30, half.getHeight(), 0.5);
        Rectangle2D quarter = c.getQuarterCellPolygon(0).getFloatBounds();
        assertEquals(0, quarter.getMinY(), 1e-6);
        assertEquals(15, quarter.getHeight(), 0.3);
        assertEquals(5, quarter.getWidth(), 0.3);
        assertTrue(c.getPolygon(0, 1, ContourShape.SHAPE_HALF_Y).isPolygon());
    }
}
