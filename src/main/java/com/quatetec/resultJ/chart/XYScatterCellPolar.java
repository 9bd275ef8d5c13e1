/*
 * Builds a density scatter chart from polar coordinate values. getDataset reads every
 * PolarCoordinateValue held in a PolarCoordinateValueContainer, pairs it with its row's value and
 * item, and has a ContourShape statistic map the results to plot points. Because isSingleSeries
 * returns true here, one statistic is computed across the shapes of all series before the series
 * loop, and only the first series gets the contour and error polygons. The point total goes to
 * setCount, and each series' z range widens the first scale axis.
 */
package com.quatetec.resultJ.chart;

import com.quatetec.resultJ.CellPolygon;
import com.quatetec.resultJ.ContourShape;
import com.quatetec.resultJ.DoublePolygon;
import com.quatetec.resultJ.FloatObjectPoint;
import com.quatetec.resultJ.Map2D;
import com.quatetec.resultJ.PlotMarker;
import com.quatetec.resultJ.PolarCoord;
import com.quatetec.resultJ.PolarCoordinateValueContainer;
import com.quatetec.resultJ.Property;
import com.quatetec.resultJ.Range;
import com.quatetec.resultJ.Result;
import com.quatetec.resultJ.ResultChart;
import com.quatetec.resultJ.ResultData;
import com.quatetec.resultJ.ScorableShape;
import com.quatetec.resultJ.XYPolygonSeries;
import com.quatetec.resultJ.XYScaleSeriesCollection;
import com.quatetec.resultJ.value.PolarCoordinateValue;

import java.awt.Color;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;

public class XYScatterCellPolar extends XYZScatter implements Serializable {

    public static String[] FIELDS = new String[]{"XYCell", "", "Data", "", "Series", "Grid", "Criteria", "Legend", "Colors", "", "", "", "Shape", "", "", ""};
    public static String[] CHECKBOXES = new String[]{"Shape", "Line", "Straighten", "absX", "absY"};
    public static boolean[] CHECKBOXES_DEFAULT = new boolean[]{true, false, true};
    public static String ICON = "XYPolarCell_icon";
    public static final int CATEGORY = 1;
    private static final long serialVersionUID = 1L;

    public XYScatterCellPolar(Property parameters) {
        this(null, parameters);
    }

    public XYScatterCellPolar(Result result, Property parameters) {
        super(result, parameters);
        // A light gray dotted vertical marker at 0 marks the origin of the centered axis set by
        // getDefaultAxisMode.
        addMarker(new PlotMarker(PlotMarker.DOTTED, PlotMarker.VERTICAL, 0d, Color.LIGHT_GRAY));
    }

    @Override
    public boolean isScaleActive() {
        return false;
    }

    @Override
    public ResultChart duplicate() {
        return new XYScatterCellPolar(getResult(), getParameters());
    }

    @Override
    public String getLabelXAxis() {
        // The labels are crossed relative to the method names: the X axis shows "y" and the Y axis
        // (below) shows "x".
        return "y";
    }

    @Override
    public String getLabelYAxis() {
        return "x";
    }

    @Override
    public String getLabelScaleAxis(int index) {
        return "Density";
    }

    @Override
    public boolean isUniformActive() {
        return true;
    }

    @Override
    public int getDefaultAxisMode() {
        return AXIS_CENTERED;
    }

    @Override
    public int getPolygonRangeMode() {
        return 1;
    }

    @Override
    public boolean isRenderingUniform() {
        return true;
    }

    @Override
    public ResultData getResultData() {
        // Every shape value reaches the default branch, so the query is the same for all shapes;
        // without a result model the result is null.
        switch (shape) {
            default:
                return resultModel != null ? resultModel.getResultData(xAxis, yAxis, zAxis, series, groups, filter) : null;
        }
    }

    public boolean isSingleSeries() {
        // Returning true makes getDataset build one contour statistic from all series' shapes and
        // attach the contour polygons only to the series at index 0.
        return true;
    }

    @Override
    public XYScaleSeriesCollection getDataset(XYScaleSeriesCollection collection, ResultData data, Object selection) {

        // clear the existing collection, or create a new one
        if (collection != null) {
            collection.removeAllSeries();
        } else {
            collection = getDataset();
        }

        // Count is reset first so that null data leaves it at zero.
        setCount(0);
        if (data != null) {

            ContourShape contourShape = null;
            int count = 0;
            // Straighten on passes STRAIGHT to getPoints and getPolygon, off passes RAW.
            int shapeMode = isActive("Straighten") ? ContourShape.STRAIGHT : ContourShape.RAW;

            // get global contour stat
            if (isSingleSeries()) {
                // The set keeps each shape once even if several rows repeat it, so duplicates do
                // not weight the combined statistic.
                HashSet<ScorableShape> shapeSeries = new HashSet<ScorableShape>();
                Object[] seriesKeys = data.series();
                for (Object seriesKey : seriesKeys) {
                    Object[] coords = data.getO(1, seriesKey, selection);
                    for (int i = 0; i < coords.length; i++) {
                        // Column 1 entries that are not containers are skipped, both here and in
                        // the series loop.
                        if (coords[i] instanceof PolarCoordinateValueContainer) {
                            PolarCoordinateValue[] list = ((PolarCoordinateValueContainer) coords[i]).getPolarCoordinates();
                            for (PolarCoordinateValue value : list) {
                                shapeSeries.add(value.shape);
                            }
                        }
                    }
                }
                // If this returns null, pointList becomes empty and no contour polygon is added
                // for any series.
                contourShape = ContourShape.getContourStat(17, shapeSeries.toArray(new ContourShape[0]));
            }

            // for each series
            int index = 0;
            // index counts series so that the single-series mode can attach the contour only to
            // the first one.
            for (Object seriesKey : data.series()) {

                // get data
                Object[] coords = data.getO(1, seriesKey, selection);
                Object[] values = data.getO(2, seriesKey, selection);
                // values and items are indexed by row like coords, so row i's value and item go to
                // every polar value in that row.
                Object[] items = data.getP(seriesKey, selection);

                // create Polar coordinates array list
                ArrayList<PolarCoord> list = new ArrayList<PolarCoord>();
                HashSet<ScorableShape> shapeSeries = new HashSet<ScorableShape>();

                // set Polar coordinates array list
                for (int i = 0; i < coords.length; i++) {
                    if (coords[i] instanceof PolarCoordinateValueContainer) {
                        PolarCoordinateValue[] valueList = ((PolarCoordinateValueContainer) coords[i]).getPolarCoordinates();
                        for (PolarCoordinateValue value : valueList) {
                            // A container holding three polar values yields three PolarCoords with
                            // the same value and item.
                            list.add(new PolarCoord(value, Property.toFloat(values[i]), items[i]));
                            shapeSeries.add(value.shape);
                        }
                    }
                }

                // get contour stat for each series
                if (!isSingleSeries()) {
                    // Only in multi-series mode does each series replace the shared statistic with
                    // one built from its own shapes.
                    contourShape = ContourShape.getContourStat(17, shapeSeries.toArray(new ContourShape[0]));
                }

                // get coordinate array
                FloatObjectPoint[] pointList = contourShape != null ?
                        contourShape.getPoints(list.toArray(new PolarCoord[0]), isActive("absX"), isActive("absY"), shapeMode) :
                        new FloatObjectPoint[0];


                // get density
                Map2D density = setDensity(pointList);

                // add the points to the series
                Range rangeZ = new Range();
                XYPolygonSeries series = new XYPolygonSeries(data.getCategoryHeading(seriesKey), false);
                series.addMap2D(density);
                for (FloatObjectPoint point : pointList) {
                    // count runs across all series and is passed to setCount once after the loop.
                    count++;
                    series.add(point.getItem());
                    rangeZ.update(point.z);
                }

                // add contour polygon to each series
                if (contourShape != null) {
                    // With isSingleSeries true this reduces to index == 0.
                    if (!isSingleSeries() || (isSingleSeries() && index == 0)) {
                        // The polygon uses the same straighten mode and abs flags as the points,
                        // so the outline lines up with them.
                        CellPolygon cellPolygon = contourShape.getPolygon(shapeMode, 0, ContourShape.getShape(isActive("absX"), isActive("absY")));
                        cellPolygon.setColor(Color.DARK_GRAY);
                        cellPolygon.setStrokeWidth(1);
                        cellPolygon.setName("Contour");
                        cellPolygon.getFloatBounds();
                        cellPolygon.setStyle(getPolygonStyle(cellPolygon.getName()));
                        series.addPolygon(cellPolygon);
                        // The error polygon is duplicated before restyling, so its fill, name and
                        // inactive state apply to the copy only; it starts hidden with a
                        // translucent gray fill.
                        DoublePolygon errorPolygon = cellPolygon.getErrorPolygon();
                        if (errorPolygon != null) {
                            DoublePolygon errorCopy = errorPolygon.duplicate();
                            errorCopy.setFillColor(new Color(220, 220, 220, 100));
                            errorCopy.setStrokeWidth(0);
                            errorCopy.setName("Error");
                            errorCopy.setStyle(getPolygonStyle(errorCopy.getName()));
                            errorCopy.setActive(false);
                            series.addPolygon(errorCopy);
                        }
                    }
                }

                collection.addSeries(series);
                // Scale axis 0 is widened by each series' z range in turn.
                collection.getScaleAxes().updateDataRange(0, rangeZ);
                index++;
            }

            setCount(count);
        }
        return collection;
    }
}
