/*
 * Plots kernel density curves of per-category values taken from PolarCoordinateData, each mirrored
 * about zero so it closes into a symmetric outline. When the dataset accepts polygons, the cell
 * outline and its error outline are added as well. getDataset builds the series and the count from
 * the resolution and range options, and getChart then fixes the axis ranges on the chart the
 * parent builds. The constructor adds a dotted light-gray marker.
 */
package com.quatetec.resultJ.chart;

import com.quatetec.resultJ.DoublePolygon;
import com.quatetec.resultJ.FloatPoint;
import com.quatetec.resultJ.KernelDensity1D;
import com.quatetec.resultJ.PlotMarker;
import com.quatetec.resultJ.Property;
import com.quatetec.resultJ.Range;
import com.quatetec.resultJ.Result;
import com.quatetec.resultJ.ResultChart;
import com.quatetec.resultJ.ResultData;
import com.quatetec.resultJ.SeriesTitle;

import java.awt.Color;
import java.io.Serializable;

import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.XYPlot;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

public class DensityCell extends DensityChart implements Serializable {
    public static String[] FIELDS = {"DensityCell", "", "Data", "", "Series", "Grid", "Criteria", "Legend",
                                        "Colors"};
    public static String[] CHECKBOXES = {"Half"};
    public static boolean[] CHECKBOXES_DEFAULT = {false};
    public static String[] OPTIONS = {"resolution", "range"};
    public static String[] OPTIONS_DEFAULT = {"100", "auto"};
    public static final int CATEGORY = 1;
    public static String ICON = "HistoCell_icon";

    private static final long serialVersionUID = 1L;

    public DensityCell(Property parameters) {
        this(null, parameters);
    }

    public DensityCell(Result result, Property parameters) {
        super(result, parameters);
        addMarker(new PlotMarker(PlotMarker.DOTTED, 0, 0, Color.LIGHT_GRAY));
    }

    public ResultChart duplicate() {
        return new DensityCell(result, parameters);
    }

    @Override
    public String getLabelXAxis() {
        return "Longitudinal Position";
    }

    @Override
    public JFreeChart getChart(ResultData resultData, Object filter) {
        JFreeChart chart = super.getChart(resultData, filter);
        XYPlot xyPlot = chart.getXYPlot();
        // The domain axis is fixed to -1.5..1.5, while the range axis is set from its current
        // upper bound doubled, so super.getChart must run first. An upper bound of 0.4 gives yPeak
        // 0.8, so Half shows 0..0.8 and otherwise -0.8..0.8.
        xyPlot.getDomainAxis().setRange(-1.5, 1.5);
        double yPeak = xyPlot.getRangeAxis().getRange().getUpperBound()*2;
        if(isActive("Half")) {
            xyPlot.getRangeAxis().setRange(0, yPeak);
        } else {
            xyPlot.getRangeAxis().setRange(-yPeak, yPeak);
        }
        return chart;
    }

    @Override
    public int getDefaultOrientation() {
        return 1;
    }

    @Override
    public XYSeriesCollection getDataset(XYSeriesCollection dataset, ResultData resultData, Object filter) {
        // A dataset passed in is cleared and reused; otherwise a polygon-capable collection is
        // created.
        if (dataset != null) {
            dataset.removeAllSeries();
        } else {
            dataset = new XYSeriesPolygonCollection();
        }
        setCount(0);
        String rangeStr = parameters.getS("OPTION_2", "auto");
        String resolutionStr = parameters.getS("OPTION_1", "auto");
        // A range of "auto" or empty gives null, so each category then uses the range of its own
        // values; a resolution of "auto" or empty falls back to 100.
        Range range = "auto".equals(rangeStr) || rangeStr.isEmpty() ? null : new Range(rangeStr);
        int resolution = "auto".equals(resolutionStr) || resolutionStr.isEmpty() ? 100 : Property.toInt(resolutionStr);
        if(resultData != null) {
            int count = 0;
            PolarCoordinateData polarCoordinatesData = new PolarCoordinateData(resultData, filter);
            // Outlines are only added to a polygon collection, so a plain collection passed in
            // gets only the density series.
            if(dataset instanceof XYSeriesPolygonCollection) {
                DoublePolygon polygon = polarCoordinatesData.getShape();
                if(polygon != null) {
                    polygon.setStyle(getPolygonStyle(polygon.getName()));
                    polygon.setAxisMode(POLYGON_SWAPPED);
                    ((XYSeriesPolygonCollection) dataset).addPolygon(polygon);
                    // The error outline is only looked up when the main outline exists, and it is
                    // added inactive.
                    polygon = polarCoordinatesData.getErrorShape();
                    if(polygon != null) {
                        polygon.setActive(false);
                        polygon.setStyle(getPolygonStyle(polygon.getName()));
                        polygon.setAxisMode(POLYGON_SWAPPED);
                        ((XYSeriesPolygonCollection) dataset).addPolygon(polygon);
                    }
                }
            }
            Object[] categories = resultData.series();
            for(int iCategory = 0; iCategory < categories.length; iCategory++) {
                // Values are looked up by the category's index in resultData.series(), not by the
                // category object.
                double[] values = polarCoordinatesData.getValues(iCategory);
                SeriesTitle headingSeries = resultData.getCategoryHeading(categories[iCategory], values.length);
                // autoSort is off, so points keep their insertion order and the forward pass
                // followed by the reversed, negated pass traces a closed loop instead of being
                // sorted by x.
                XYSeries series = new XYSeries(headingSeries, false);
                Range dataRange = range != null ? range : new Range(values);
                KernelDensity1D density = new KernelDensity1D(values, dataRange, resolution);
                FloatPoint[] points = density.getKDEValues();
                for (FloatPoint point : points) {
                    series.add(point.x, point.y);
                }
                // mirror the density below the axis
                for(int i = points.length - 1; i >= 0; i--) {
                    series.add(points[i].x, -points[i].y);
                }
                dataset.addSeries(series);
                count += values.length;
            }
            setCount(count);
        }
        return dataset;
    }
}
