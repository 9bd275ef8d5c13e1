/*
 * Builds box-and-whisker category charts, drawn as boxes or violins according to a mode fixed at
 * construction. getDataset groups each series' values from column 1 by the distinct values of
 * column 2. It computes statistics per group with JFreeChart's BoxAndWhiskerCalculator and adds
 * one data item per group that still has numbers. getChart builds a new plot around that dataset
 * on every call, with a log or extended number axis and, when a channel is active, scale-axis
 * styling and a legend. updateSeriesColor styles the plot's primary renderer from SeriesLabel
 * options whose defaults getSeriesFields declares.
 */
package com.quatetec.resultJ.chart;

import com.quatetec.resultJ.AutoColor;
import com.quatetec.resultJ.BoxAndWhiskerDataItem;
import com.quatetec.resultJ.BoxPlotRenderer;
import com.quatetec.resultJ.Geometry;
import com.quatetec.resultJ.JChart;
import com.quatetec.resultJ.ListOfScaleAxis;
import com.quatetec.resultJ.NumberAxisExtended;
import com.quatetec.resultJ.Property;
import com.quatetec.resultJ.Result;
import com.quatetec.resultJ.ResultChart;
import com.quatetec.resultJ.ResultData;
import com.quatetec.resultJ.ScaleBoxAndWhiskerCategoryDataset;
import com.quatetec.resultJ.SeriesField;
import com.quatetec.resultJ.SeriesLabel;
import com.quatetec.resultJ.SeriesTitle;
import com.quatetec.resultJ.ShapePointColor;
import com.quatetec.resultJ.StatBoxAndWhiskerCategoryDataset;
import com.quatetec.resultJ.StrokeLineColor;

import java.awt.Color;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jfree.chart.ChartUtils;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.LogarithmicAxis;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.labels.BoxAndWhiskerToolTipGenerator;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.renderer.category.BoxAndWhiskerRenderer;
import org.jfree.data.statistics.BoxAndWhiskerCalculator;
import org.jfree.data.statistics.BoxAndWhiskerItem;
import org.jfree.data.statistics.DefaultBoxAndWhiskerCategoryDataset;

public class BoxAndWhisker extends ResultChart implements Serializable {

    /**
     * Holds the last dataset built; getChart reuses and clears it unless in multi-chart mode.
     */
    public transient DefaultBoxAndWhiskerCategoryDataset dataset;
    public static final String OPTIONS_OVERLAP_SERIES = "OverlapSeries";
    public static final String OPTIONS_LOG_AXIS = "LogAxis";
    public static final String OPTIONS_GRID_SERIES = "GridSeries";
    public static String[] FIELDS = new String[]{"BoxPlot", "",
        "Data", "Category", "Series", "Grid", "Criteria", "Legend", "Colors"};
    public static String[] CHECKBOXES = new String[]{OPTIONS_LOG_AXIS,
        OPTIONS_GRID_SERIES, OPTIONS_OVERLAP_SERIES};
    /**
     * Matches CHECKBOXES by position: log axis off, grid series on, overlap off.
     */
    public static boolean[] CHECKBOXES_DEFAULT = {false, true, false};
    public static String ICON = "Whisker_icon";
    /**
     * Passed to every renderer and every data item, and carried over by duplicate.
     */
    protected int mode;

    private static final long serialVersionUID = 1;

    public BoxAndWhisker(Property parameters) {
        this(null, parameters);
    }

    public BoxAndWhisker(Result result, Property parameters) {
        this(result, parameters, BoxPlotRenderer.MODE_BOX);
    }

    public BoxAndWhisker(Result result, Property parameters, int mode) {
        super(result, parameters);
        this.mode = mode;
    }

    @Override
    public ResultChart duplicate() {
        return new BoxAndWhisker(result, parameters, mode);
    }

    @Override
    public JFreeChart getChart(ResultData result, Object filter) {
        // Only the dataset is reused here; the axes, renderer, plot and chart are new on every
        // call.
        dataset = getDataset(multiChart ? null : dataset, result, filter);
        CategoryAxis xAxis = new CategoryAxis(getLabelAxis(2));
        NumberAxis yAxis = isActive(OPTIONS_LOG_AXIS)
                ? new LogarithmicAxis(getLabelAxis(1))
                : new NumberAxisExtended(getLabelAxis(1));
        // Lets the value axis fit the data without being stretched down to zero.
        yAxis.setAutoRangeIncludesZero(false);
        BoxAndWhiskerRenderer renderer = getRenderer();
        renderer.setDefaultToolTipGenerator(new BoxAndWhiskerToolTipGenerator());
        CategoryPlot plot = new CategoryPlot(this.dataset, xAxis, yAxis, renderer);
        JChart chart = new JChart(title, JFreeChart.DEFAULT_TITLE_FONT,
                plot, true);
        // With an active channel, the scale axes style the value axis and add their legend to the
        // chart.
        if (isChannelActive()) {
            ListOfScaleAxis listOfScaleAxes = getListOfScaleAxes();
            setScaleStyle(plot.getRangeAxis(), listOfScaleAxes);
            setScaleLegendToChart(chart, listOfScaleAxes);
        }
        // Gives each other renderer index its own instance; index 0 keeps the one with the
        // tooltips. updateSeriesColor styles only the renderer at index 0.
        for (int i = 1; i < seriesCount(); i++) {
            // Index 0 keeps the renderer that has the tooltip generator; the other indices get a
            // fresh renderer each.
            plot.setRenderer(i, getRenderer());
        }
        ChartUtils.applyCurrentTheme(chart);
        return chart;
    }

    public BoxAndWhiskerRenderer getRenderer() {
        return new BoxPlotRenderer(mode, isActive(OPTIONS_OVERLAP_SERIES));
    }

    public boolean isViolinMode() {
        return mode == BoxPlotRenderer.MODE_VIOLIN;
    }

    @Override
    public int getDefaultBackgroundMode() {
        return isChannelActive() ? 1
                : super.getDefaultBackgroundMode();
    }

    @Override
    public void updateSeriesColor(JFreeChart chart) {
        if (chart != null) {
            // The cast assumes a box-and-whisker renderer at index 0, which getChart always sets.
            BoxAndWhiskerRenderer renderer = (BoxAndWhiskerRenderer) chart.getCategoryPlot()
                    .getRenderer();
            if (renderer != null) {
                // Options for mean, median, whiskers, violin outline and outliers exist only on
                // BoxPlotRenderer and are skipped for any other renderer.
                BoxPlotRenderer boxPlotRenderer = (renderer instanceof BoxPlotRenderer)
                        ? (BoxPlotRenderer) renderer : null;
                // In JFreeChart this caps each box at 20% of the data area width.
                renderer.setMaximumBarWidth(0.2d);
                for (SeriesLabel sl : getSeries()) {
                    renderer.setSeriesVisible(sl.getIndex(), sl.isActive());
                    renderer.setSeriesPaint(sl.getIndex(), sl.getColor());
                    // Box outline paint uses the series color, while the interior uses the
                    // separate "fill" option.
                    renderer.setSeriesOutlinePaint(sl.getIndex(), sl.getColor());
                    renderer.setSeriesShape(sl.getIndex(),
                            sl.getOptionShapePoint("shape"));
                    renderer.setSeriesFillPaint(sl.getIndex(), sl.getOptionColor("fill"));
                    if (boxPlotRenderer != null) {
                        boxPlotRenderer.setSeriesMeanShape(sl.getIndex(),
                                sl.getOptionShapePoint("mean"));
                        boxPlotRenderer.setSeriesMeanStroke(sl.getIndex(),
                                sl.getOptionStroke("mean"));
                        boxPlotRenderer.setSeriesWhiskerStroke(sl.getIndex(),
                                sl.getOptionStroke("whisker"));
                        boxPlotRenderer.setSeriesMedianStroke(sl.getIndex(),
                                sl.getOptionStroke("median"));
                        boxPlotRenderer.setSeriesMedianShape(sl.getIndex(),
                                sl.getOptionShapePoint("median"));
                        boxPlotRenderer.setSeriesViolinStroke(sl.getIndex(),
                                sl.getOptionStroke("violin"));
                        boxPlotRenderer.setSeriesOutliersShape(sl.getIndex(),
                                sl.getOptionShapePoint("outliers"));   
                    }
                    // The "box" stroke is set as the series stroke on the renderer.
                    renderer.setSeriesStroke(sl.getIndex(), sl.getOptionStroke("box"));
                }
            }
        }
    }

    @Override
    public ResultData getResultData() {
        return (resultModel != null) ? resultModel.getResultData(xAxis, yAxis,
                zAxis, series, groups, filter) : null;
    }

    public boolean isGridSeriesActive() {
        return false;
    }

    @Override
    public SeriesField[] getSeriesFields() {
        // Each name is an option key read through SeriesLabel in updateSeriesColor, paired with
        // its default stroke, shape or color.
        List<SeriesField> list = new ArrayList<>();
        list.add(new SeriesField("color", new AutoColor()));
        list.add(new SeriesField("box", new StrokeLineColor(1, Color.BLACK)));
        list.add(new SeriesField("fill", new AutoColor(100)));
        list.add(new SeriesField("whisker", new StrokeLineColor(1, Color.BLACK)));
        list.add(new SeriesField("median", new StrokeLineColor(1, Color.BLACK)));
        list.add(new SeriesField("mean", new ShapePointColor(1, Color.BLACK)));
        list.add(new SeriesField("shape", new ShapePointColor(-1, Color.BLACK)));
        list.add(new SeriesField("outliers", new ShapePointColor(-1, Color.BLACK)));
        return list.toArray(new SeriesField[0]);
    }

    public DefaultBoxAndWhiskerCategoryDataset getDataset() {
        // The type is fixed when the dataset is created; a reused dataset keeps its type even if
        // the channel state changes later.
        return isChannelActive()
                ? new ScaleBoxAndWhiskerCategoryDataset(getListOfScaleAxes())
                : new StatBoxAndWhiskerCategoryDataset();
    }

    public DefaultBoxAndWhiskerCategoryDataset getDataset(DefaultBoxAndWhiskerCategoryDataset dataset, ResultData result, Object filter
    ) {
        if (dataset != null) {
            dataset.clear();
        } else {
            dataset = getDataset();
        }
        setCount(0);
        if (result != null) {
            int count = 0;
            // With grid series on, every series uses the same category list. That list holds the
            // distinct column-2 values of all rows with no filter, so categories line up across
            // series.
            Object[] gridCat = isActive(OPTIONS_GRID_SERIES)
                    ? ResultData.getUniqueObject(result.getO(2, "all", "all"))
                    : null;
            // Built only when the "GridNorm" option is active, from all column-1 values under the
            // filter.
            RangeItem minMaxItem = isActive("GridNorm")
                    ? getRangeItem(result.getO(1, "all", filter)) : null;
            for (Object serie : result.series()) {
                Object[] x = result.getO(2, serie, filter);
                Object[] y = result.getO(1, serie, filter);
                SeriesTitle categoryTitle = result.getCategoryHeading(serie, y.length);
                Object[] uniques = (gridCat != null) ? gridCat
                        : ResultData.getUniqueObject(x);
                for (Object unique : uniques) {
                    Object[] data = ResultData.getSubData(unique, x, y);
                    // Counts raw group sizes, before values are dropped in getItem.
                    count += data.length;
                    BoxAndWhiskerItem item = getItem(data, minMaxItem);
                    // A group with no numbers left gives a null item and no box; the category key
                    // is the group value's string form.
                    if (item != null) {
                        dataset.add(item, categoryTitle, unique.toString());
                    }
                }
            }
            setCount(count);
            // P-value statistics are attached only for the statistical dataset type and only when
            // a non-zero p-value is set.
            if (dataset instanceof StatBoxAndWhiskerCategoryDataset && pvalue != 0) {
                ((StatBoxAndWhiskerCategoryDataset) dataset)
                        .setStat(pvalue, 0, pvalue_significance, pvalueMode);
            }
        }
        return dataset;
    }

    public RangeItem getRangeItem(final Object[] objects) {
        double[] array = Property.toDouble(objects);
        // Values rejected by Geometry.removeNullValues are removed before any statistics are
        // computed.
        array = Geometry.removeNullValues(array);
        return new RangeItem(array);
    }

    @SuppressWarnings("unchecked")
    public BoxAndWhiskerItem getItem(final Object[] objects, RangeItem minMaxItem) {
        BoxAndWhiskerDataItem item = null;
        double[] y = Property.toDouble(objects);
        y = Geometry.removeNullValues(y);
        // An empty array after removal returns null, which getDataset uses to skip the group.
        if (y.length > 0) {
            // The calculator takes a raw list of boxed values, hence the unchecked suppression.
            // Example: 1, 2, 3, 4, 100 gives mean 22 and median 3.
            BoxAndWhiskerItem whiskerItem = BoxAndWhiskerCalculator
                    .calculateBoxAndWhiskerStatistics(
                            new ArrayList(Arrays.asList(Property.toObject(y))));
            // The item keeps the raw values and the mode next to the computed statistics.
            item = new BoxAndWhiskerDataItem(
                    y,
                    whiskerItem.getMean(),
                    whiskerItem.getMedian(),
                    whiskerItem.getQ1(),
                    whiskerItem.getQ3(),
                    whiskerItem.getMinRegularValue(),
                    whiskerItem.getMaxRegularValue(),
                    whiskerItem.getMinOutlier(),
                    whiskerItem.getMaxOutlier(),
                    whiskerItem.getOutliers(), mode);
        }
        return item;
    }
}
