/*
 * Describes a guide line by its style, axis, value and colour, and turns it into a JFreeChart
 * ValueMarker with a matching stroke. isDomainMarker tells the caller, for a given plot
 * orientation, whether the marker belongs on the domain axis or the range axis.
 */
package com.quatetec.resultJ;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Stroke;
import java.io.Serializable;

import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.ValueMarker;

/**
 * A straight guide line across a chart (the middle of the cell, for instance): a line of the given
 * style (0 solid, 1 dashed, 2 dotted) and colour at a value. axis 0 draws a horizontal line, at a
 * value of the vertical axis; axis 1 a vertical line, at a value of the horizontal axis. Which of
 * the plot's axes that is depends on the orientation.
 */
public class PlotMarker implements Serializable {

    private static final long serialVersionUID = 1L;
    public static final int DASHED = 1;
    public static final int DOTTED = 2;
    public static final int VERTICAL = 1;

    public final int style;
    public final int axis;
    public final double value;
    public final Color color;

    public PlotMarker(int style, int axis, double value, Color color) {
        this.style = style;
        this.axis = axis;
        this.value = value;
        this.color = color;
    }

    /**
     * True when the line marks a value of the domain axis: a vertical line in a vertical plot,
     * a horizontal one in a horizontal plot.
     */
    public boolean isDomainMarker(PlotOrientation orientation) {
        boolean horizontalPlot = orientation == PlotOrientation.HORIZONTAL;
        // A vertical line marks the domain axis unless the plot is horizontal. Axis 1 in a
        // vertical plot gives true != false, which is true; axis 0 in a horizontal plot gives
        // false != true, also true.
        return (axis == VERTICAL) != horizontalPlot;
    }

    public Stroke getStroke() {
        switch (style) {
            case DASHED:
                return new BasicStroke(1f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f, new float[]{6f, 4f}, 0f);
            case DOTTED:
                return new BasicStroke(1f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND, 10f, new float[]{1f, 3f}, 0f);
            default:
                return new BasicStroke(1f);
        }
    }

    public ValueMarker getMarker() {
        // A null colour draws gray, and any style other than 1 or 2 draws a solid 1-pixel line.
        return new ValueMarker(value, color != null ? color : Color.GRAY, getStroke());
    }
}
