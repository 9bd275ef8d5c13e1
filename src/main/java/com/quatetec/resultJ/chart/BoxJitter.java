/*
 * Configures the jitter variant of the box-and-whisker chart. Both constructors end in the
 * BoxAndWhisker constructor with the jitter renderer mode, and duplicate rebuilds the chart from
 * the same result and parameters. The static arrays give its field labels, checkbox names with
 * their defaults, and its icon, and getSeriesFields supplies the per-series style fields.
 */
package com.quatetec.resultJ.chart;

import com.quatetec.resultJ.AutoColor;
import com.quatetec.resultJ.BoxPlotRenderer;
import com.quatetec.resultJ.Property;
import com.quatetec.resultJ.Result;
import com.quatetec.resultJ.ResultChart;
import com.quatetec.resultJ.SeriesField;
import com.quatetec.resultJ.ShapePoint;
import com.quatetec.resultJ.ShapePointColor;
import com.quatetec.resultJ.StrokeLineColor;

import java.awt.Color;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Box-and-whisker variant that passes the jitter mode to the BoxAndWhisker constructor. Its series
 * fields add a shape field for the points and a mean field.
 */
public class BoxJitter extends BoxAndWhisker implements Serializable {
    private static final long serialVersionUID = 1L;

    public static String[] FIELDS = {"JitterPlot","","Data", "Category", "Series", "Grid", "Criteria", "Legend", "Colors"};
    public static String[] CHECKBOXES = {"LogAxis", "GridSeries", "OverlapSeries"};
    /**
     * Matched to CHECKBOXES by index, so LogAxis starts off, GridSeries on and OverlapSeries off.
     */
    public static boolean[] CHECKBOXES_DEFAULT = {false, true, false};
    public static String ICON = "jitter_icon";

    public BoxJitter(Property parameters) {
        this(null, parameters);
    }

    public BoxJitter(Result result, Property parameters) {
        super(result, parameters, BoxPlotRenderer.MODE_JITTER);
    }

    public ResultChart duplicate() {
        return new BoxJitter(result, parameters);
    }

    public SeriesField[] getSeriesFields() {
        // A new list and array are built on each call, in the order color, box, median, fill,
        // shape, mean; the shape field's point color follows the automatic series color.
        List<SeriesField> seriesFields = new ArrayList<SeriesField>();
        seriesFields.add(new SeriesField("color", new AutoColor()));
        seriesFields.add(new SeriesField("box", new StrokeLineColor(0, Color.BLACK)));
        seriesFields.add(new SeriesField("median", new StrokeLineColor(1, Color.BLACK)));
        seriesFields.add(new SeriesField("fill", new AutoColor(0)));
        seriesFields.add(new SeriesField("shape", new ShapePointColor(1, new AutoColor())));
        seriesFields.add(new SeriesField("mean", new ShapePoint(-1)));
        return seriesFields.toArray(new SeriesField[0]);
    }
}
