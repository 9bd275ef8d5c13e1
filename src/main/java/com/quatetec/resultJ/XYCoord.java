/*
 * Lets a chart place any value as a point. getX and getY return Objects, which callers convert to
 * numbers.
 */
package com.quatetec.resultJ;

/**
 * A value that can be drawn as a point: its x and y (numbers) and the axis labels they go with
 * (null when it has none).
 */
public interface XYCoord {

    Object getX();

    Object getY();

    String getXLabel();

    String getYLabel();
}
