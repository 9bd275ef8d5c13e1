/*
 * The contract that a density or interpolated map offers: its grid, mask, range and interpolation
 * choice, the exact value at a point, and a way to shift it.
 */
package com.quatetec.resultJ;

import java.awt.geom.Rectangle2D;

/**
 * A grid of values laid over a rectangle of the plot: map[i][j] covers x index i and y index j.
 * The mask, when there is one, marks the cells that belong to the shape.
 */
public interface Map2D {

    public Rectangle2D getArea();

    public double[][] getMap();

    public float[][] getMapMask();

    public int getInterpolationMethod();

    public Range getRange();

    public void translate(double x, double y);

    public double getValue(double x, double y);
}
