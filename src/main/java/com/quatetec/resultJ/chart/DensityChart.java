/*
 * Turns each series of a result into a kernel density curve. getDataset takes the values of data
 * column 1 for each category, estimates their density with KernelDensity1D over a fixed or
 * per-category range at the chosen resolution, and adds one XY series per category. The total
 * number of values used is stored with setCount, and the curves are drawn by an XYDensityRenderer
 * with line and fill series fields.
 */
package com.quatetec.resultJ.chart;

import com.quatetec.resultJ.AutoColor;
import com.quatetec.resultJ.FloatPoint;
import com.quatetec.resultJ.KernelDensity1D;
import com.quatetec.resultJ.Property;
import com.quatetec.resultJ.Range;
import com.quatetec.resultJ.Result;
import com.quatetec.resultJ.ResultChart;
import com.quatetec.resultJ.ResultData;
import com.quatetec.resultJ.SeriesField;
import com.quatetec.resultJ.SeriesTitle;
import com.quatetec.resultJ.StrokeLineColor;
import com.quatetec.resultJ.XYDensityRenderer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.jfree.chart.renderer.xy.XYItemRenderer;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

public class DensityChart extends XYScatter implements Serializable {
    public static String[] FIELDS = {"DensityPlot", "", "Data", "", "Series", "Grid", "Criteria", "Legend", "Colors"};
    public static String[] CHECKBOXES = {};
    public static boolean[] CHECKBOXES_DEFAULT = {};
    public static String[] OPTIONS = {"resolution", "range"};
    public static String[] OPTIONS_DEFAULT = {"100", "auto"};
    public static String ICON = "Histo2_icon";

    private static final long serialVersionUID = 1L;

    public DensityChart(Property parameters) {
        this(null, parameters);
    }

    public DensityChart(Result result, Property parameters) {
        super(result, parameters);
    }

    public ResultChart duplicate() {
        return new DensityChart(result, parameters);
    }

    @Override
    public String getLabelXAxis() {
        // The label comes from axis 1, the same data column getDataset reads.
        return getLabelAxis(1);
    }

    @Override
    public String getLabelYAxis() {
        return "Density";
    }

    @Override
    public XYItemRenderer getRenderer() {
        return new XYDensityRenderer();
    }

    @Override
    public int getDefaultAlpha() {
        return 100;
    }

    @Override
    public XYSeriesCollection getDataset(XYSeriesCollection dataset, ResultData resultData, Object filter) {
        if (dataset != null) {
            dataset.removeAllSeries();
        } else {
            dataset = new XYSeriesPolygonCollection();
        }
        // The count is reset before any data is read, so a null resultData leaves it at 0.
        setCount(0);
        String rangeStr = parameters.getS("OPTION_2", "auto");
        String resolutionStr = parameters.getS("OPTION_1", "auto");
        // Options are read on each call. A range of "auto" or empty means null, so each category
        // uses its own value range; a resolution of "auto" or empty falls back to 100, and
        // otherwise it is parsed as an int.
        Range range = "auto".equals(rangeStr) || rangeStr.isEmpty() ? null : new Range(rangeStr);
        int resolution = "auto".equals(resolutionStr) || resolutionStr.isEmpty() ? 100 : Property.toInt(resolutionStr);
        if(resultData != null) {
            int count = 0;
            Object[] categories = resultData.series();
            for(Object category : categories) {
                double[] values = resultData.getD(1, category, filter);
                SeriesTitle headingSeries = resultData.getCategoryHeading(category, values.length);
                // autoSort is off, so points stay in the order KernelDensity1D returns them.
                XYSeries series = new XYSeries(headingSeries, false);
                // With a fixed range, every category is estimated over the same interval;
                // otherwise categories with different spreads get different x extents.
                Range dataRange = range != null ? range : new Range(values);
                KernelDensity1D density = new KernelDensity1D(values, dataRange, resolution);
                FloatPoint[] points = density.getKDEValues();
                for (FloatPoint point : points) {
                    series.add(point.x, point.y);
                }
                dataset.addSeries(series);
                // The count sums the values over all categories, so categories with 3 and 5 values
                // give 8.
                count += values.length;
            }
            setCount(count);
        }
        return dataset;
    }

    @Override
    public SeriesField[] getSeriesFields() {
        List<SeriesField> seriesFields = new ArrayList<SeriesField>();
        seriesFields.add(new SeriesField("color", new AutoColor()));
        seriesFields.add(new SeriesField("line", new StrokeLineColor(0, new AutoColor())));
        seriesFields.add(new SeriesField("fill", new AutoColor(100)));
        return seriesFields.toArray(new SeriesField[0]);
    }
}
