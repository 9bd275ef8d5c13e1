package com.quatetec.resultJ.chart;

import com.quatetec.resultJ.BoxPlotRenderer;
import com.quatetec.resultJ.Property;
import com.quatetec.resultJ.Result;
import com.quatetec.resultJ.ResultChart;

import java.io.Serializable;

/**
 * This chart differs from BoxAndWhisker only in the notched mode passed to its constructor and in
 * its own field labels and icon.
 */
public class BoxNotched extends BoxAndWhisker implements Serializable {
    private static final long serialVersionUID = 1L;

    public static String[] FIELDS = {"NotchedBoxPlot", "", "Data", "Category","Series", "Grid", "Criteria", "Legend", "Colors"};
    public static String ICON = "notched_icon";

    public BoxNotched(Property parameters) {
        this(null, parameters);
    }

    public BoxNotched(Result result, Property parameters) {
        super(result, parameters, BoxPlotRenderer.MODE_NOTCHED);
    }

    public ResultChart duplicate() {
        return new BoxNotched(result, parameters);
    }
}
