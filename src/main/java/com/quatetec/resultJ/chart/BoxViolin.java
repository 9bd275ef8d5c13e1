/*
 * Configures the violin variant of the box-and-whisker chart. Both constructors end in the
 * BoxAndWhisker constructor with the violin renderer mode, and duplicate rebuilds it from the same
 * result and parameters. Static arrays give its labels, its checkboxes with their defaults, and
 * its icon, while getSeriesFields and getDefaultAlpha set the per-series styling.
 */
package com.quatetec.resultJ.chart;

import com.quatetec.resultJ.AutoColor;
import com.quatetec.resultJ.BoxPlotRenderer;
import com.quatetec.resultJ.Property;
import com.quatetec.resultJ.Result;
import com.quatetec.resultJ.ResultChart;
import com.quatetec.resultJ.SeriesField;
import com.quatetec.resultJ.ShapePointColor;
import com.quatetec.resultJ.StrokeLineColor;

import java.awt.Color;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Box-and-whisker variant that passes the violin mode to the BoxAndWhisker constructor. It adds a
 * violin outline to the box, whiskers, median, mean and point shapes.
 */
public class BoxViolin extends BoxAndWhisker implements Serializable {
    private static final long serialVersionUID = 1L;

    public static String[] FIELDS = {"ViolinPlot", "", "Data", "Category","Series", "Grid", "Criteria", "Legend", "Colors"};
    public static String[] CHECKBOXES = {"LogAxis", "GridSeries", "OverlapSeries"};
    /**
     * Matched to CHECKBOXES by index, so LogAxis is off, GridSeries on and OverlapSeries off by
     * default.
     */
    public static boolean[] CHECKBOXES_DEFAULT = {false, true, false};
    public static String ICON = "violin_icon";

    public BoxViolin(Property parameters) {
        this(null, parameters);
    }

    public BoxViolin(Result result, Property parameters) {
        super(result, parameters, BoxPlotRenderer.MODE_VIOLIN);
    }

    public ResultChart duplicate() {
        return new BoxViolin(result, parameters);
    }

    public SeriesField[] getSeriesFields() {
        // A new list is built on each call in the order color, box, violin, fill, whisker, median,
        // mean, shape. The violin outline and the point shapes follow the automatic series color,
        // while box, whisker, median and mean are fixed to black.
        List<SeriesField> seriesFields = new ArrayList<SeriesField>();
        seriesFields.add(new SeriesField("color", new AutoColor()));
        seriesFields.add(new SeriesField("box", new StrokeLineColor(1, Color.BLACK)));
        seriesFields.add(new SeriesField("violin", new StrokeLineColor(-1, new AutoColor())));
        seriesFields.add(new SeriesField("fill", new AutoColor(100)));
        seriesFields.add(new SeriesField("whisker", new StrokeLineColor(-1, Color.BLACK)));
        seriesFields.add(new SeriesField("median", new StrokeLineColor(1, Color.BLACK)));
        seriesFields.add(new SeriesField("mean",  new ShapePointColor(1, Color.BLACK)));
        seriesFields.add(new SeriesField("shape", new ShapePointColor(-1,  new AutoColor())));
        return seriesFields.toArray(new SeriesField[0]);
    }

    @Override
    public int getDefaultAlpha() {
        return 100;
    }
}
