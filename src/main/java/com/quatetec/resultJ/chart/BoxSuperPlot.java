/*
 * Builds a SuperPlot dataset on top of the box-and-whisker chart. The parent getDataset produces
 * one BoxAndWhiskerDataItem per replicate series and category. This class then pools the raw
 * values of every replicate, category by category, into one extra item. That pooled item becomes
 * the parent of each replicate item in its category, and the renderer returned by getRenderer
 * draws from both.
 */
package com.quatetec.resultJ.chart;

import com.quatetec.resultJ.AutoColor;
import com.quatetec.resultJ.BoxAndWhiskerDataItem;
import com.quatetec.resultJ.Property;
import com.quatetec.resultJ.Result;
import com.quatetec.resultJ.ResultChart;
import com.quatetec.resultJ.ResultData;
import com.quatetec.resultJ.SeriesField;
import com.quatetec.resultJ.ShapePointColor;
import com.quatetec.resultJ.StrokeLineColor;
import com.quatetec.resultJ.SuperPlotRenderer;

import java.awt.Color;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.jfree.chart.renderer.category.BoxAndWhiskerRenderer;
import org.jfree.data.statistics.BoxAndWhiskerItem;
import org.jfree.data.statistics.DefaultBoxAndWhiskerCategoryDataset;

/**
 * SuperPlot: the series are replicates of one experiment. Per category, the values of every
 * replicate are points in their series colour, spread within the violin of all replicates pooled
 * (with the first replicate's quartile box); each replicate's median is a marker, and the mean of
 * the replicate means with its standard error is drawn across.
 */
public class BoxSuperPlot extends BoxAndWhisker implements Serializable {

    private static final long serialVersionUID = 1L;

    public static String[] FIELDS = {"SuperPlot", "", "Data", "Category", "Replicate", "Grid", "Criteria", "Legend", "Colors"};
    public static String[] CHECKBOXES = {"LogAxis", "GridSeries"};
    public static boolean[] CHECKBOXES_DEFAULT = {false, true};
    public static String ICON = "superplot_icon";

    public BoxSuperPlot(Result result, Property parameters) {
        super(result, parameters, 4);
    }

    @Override
    public ResultChart duplicate() {
        return new BoxSuperPlot(result, parameters);
    }

    @Override
    public BoxAndWhiskerRenderer getRenderer() {
        return new SuperPlotRenderer();
    }

    @Override
    public SeriesField[] getSeriesFields() {
        List<SeriesField> seriesFields = new ArrayList<SeriesField>();
        seriesFields.add(new SeriesField("color", new AutoColor()));
        seriesFields.add(new SeriesField("shape", new ShapePointColor(0, new AutoColor(160))));
        seriesFields.add(new SeriesField("median", new ShapePointColor(12, new AutoColor())));
        seriesFields.add(new SeriesField("box", new StrokeLineColor(1, Color.BLACK)));
        seriesFields.add(new SeriesField("violin", new StrokeLineColor(1, Color.GRAY)));
        seriesFields.add(new SeriesField("fill", new Color(200, 200, 200, 90)));
        seriesFields.add(new SeriesField("mean", new StrokeLineColor(2, Color.BLACK)));
        seriesFields.add(new SeriesField("whisker", new StrokeLineColor(1, Color.BLACK)));
        return seriesFields.toArray(new SeriesField[0]);
    }

    /**
     * The replicate items, each given the pooled item of its category as parent.
     */
    @Override
    public DefaultBoxAndWhiskerCategoryDataset getDataset(DefaultBoxAndWhiskerCategoryDataset dataset,
            ResultData result, Object filter) {
        // The parent builds one item per replicate (row) and category (column); the pooling below
        // only adds parents to them.
        dataset = super.getDataset(dataset, result, filter);
        for (int c = 0; c < dataset.getColumnCount(); c++) {
            // Values are gathered per column across every row: with replicate A holding 1 and 2
            // and replicate B holding 3 in one category, the pool is 1, 2, 3.
            List<Double> pooled = new ArrayList<>();
            for (int r = 0; r < dataset.getRowCount(); r++) {
                BoxAndWhiskerItem item = dataset.getItem(r, c);
                // Items of other types, and absent ones (instanceof is false for null), add
                // nothing and get no parent.
                if (item instanceof BoxAndWhiskerDataItem) {
                    for (double v : ((BoxAndWhiskerDataItem) item).getValues()) pooled.add(v);
                }
            }
            // Boxed Doubles in an Object[], the form getItem takes for the values of one item.
            Object[] values = pooled.toArray();
            // One pooled item per column, shared by reference among all of its replicate items.
            BoxAndWhiskerItem parent = getItem(values, null);
            for (int r = 0; r < dataset.getRowCount(); r++) {
                BoxAndWhiskerItem item = dataset.getItem(r, c);
                if (item instanceof BoxAndWhiskerDataItem) ((BoxAndWhiskerDataItem) item).setParent(parent);
            }
        }
        return dataset;
    }
}
