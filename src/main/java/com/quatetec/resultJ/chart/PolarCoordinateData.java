/*
 * Collects the cell positions and cell outlines of data column 1 in one group, for a polar chart.
 * The constructor walks every series in turn and pulls the PolarCoordinateValue entries from each
 * row's PolarCoordinateValueContainer. Each series gets an array of positions, and the outlines of
 * all series go into one set that is merged into a single ContourShape statistic. getShape and
 * getErrorShape then read that merged shape. They scale it by getScale so that it fits the frame
 * the positions use.
 */
package com.quatetec.resultJ.chart;

import com.quatetec.resultJ.CellPolygon;
import com.quatetec.resultJ.ContourShape;
import com.quatetec.resultJ.DoublePolygon;
import com.quatetec.resultJ.PolarCoordinateValueContainer;
import com.quatetec.resultJ.ResultData;
import com.quatetec.resultJ.value.PolarCoordinateValue;

import java.awt.Color;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * The cell coordinates of a chart's data column 1 in one group: per series the positions along
 * the cell (p, -1 at one pole to 1 at the other), and the median outline of all their cells scaled
 * to the same frame (a half length of 1, the cell axis along y), with its quartile band.
 */
public class PolarCoordinateData {

    private final double[][] values;
    private final ContourShape shape;

    public PolarCoordinateData(ResultData data, Object group) {
        // With null data the series array is empty, so the loop below never touches data.
        Object[] series = data != null ? data.series() : new Object[0];
        values = new double[series.length][];
        // A set keeps only one copy of each equal shape, and its insertion order fixes the order
        // of the array handed to getContourStat.
        LinkedHashSet<ContourShape> shapes = new LinkedHashSet<ContourShape>();
        for (int k = 0; k < series.length; k++) {
            List<Double> list = new ArrayList<Double>();
            for (Object o : data.getO(1, series[k], group)) {
                if (!(o instanceof PolarCoordinateValueContainer)) continue;
                for (PolarCoordinateValue v : ((PolarCoordinateValueContainer) o).getPolarCoordinates()) {
                    if (v == null) continue;
                    // A NaN position is dropped, but that value's shape is still collected on the
                    // next line.
                    if (!Float.isNaN(v.getF())) list.add((double) v.getF());
                    if (v.shape != null) shapes.add(v.shape);
                }
            }
            values[k] = new double[list.size()];
            for (int i = 0; i < values[k].length; i++) values[k][i] = list.get(i);
        }
        // Stays null when no value carried a shape, and both getters then return null through
        // getScale.
        shape = shapes.isEmpty() ? null : ContourShape.getContourStat(17, shapes.toArray(new ContourShape[0]));
    }

    /**
     * The positions of the series of that index; none for an index out of range.
     */
    public double[] getValues(int index) {
        return index >= 0 && index < values.length ? values[index] : new double[0];
    }

    private double getScale() {
        double length = shape != null ? shape.getLength() : Double.NaN;
        // Maps the full length onto 2, so half the length becomes 1. For example, a length of 8
        // gives a scale of 0.25. A missing shape, or a length of zero, negative or NaN, fails the
        // test and gives NaN.
        return length > 0 ? 2 / length : Double.NaN;
    }

    /**
     * The median outline, named "Contour"; null without cells.
     */
    public DoublePolygon getShape() {
        double scale = getScale();
        if (Double.isNaN(scale)) return null;
        // The polygon is scaled and styled in place before it is returned.
        CellPolygon polygon = shape.getPolygon(ContourShape.STRAIGHT);
        polygon.scale(scale);
        polygon.setName("Contour");
        polygon.setColor(Color.DARK_GRAY);
        polygon.setStrokeWidth(1);
        return polygon;
    }

    /**
     * The quartile band of the outline, named "Error"; null without cells.
     */
    public DoublePolygon getErrorShape() {
        double scale = getScale();
        if (Double.isNaN(scale)) return null;
        DoublePolygon error = shape.getPolygon(ContourShape.STRAIGHT).getErrorPolygon();
        // A median outline without a band gives no error shape.
        if (error == null) return null;
        error.scale(scale);
        error.setName("Error");
        error.setFillColor(new Color(220, 220, 220, 100));
        error.setStrokeWidth(0);
        return error;
    }
}
