/*
 * A density chart over XYZScatter with a Normalize checkbox, on by default, and a density option
 * panel. Its scale axis is labelled "Density" for any index. Its series fields set only a point
 * shape and a line stroke, with no color field.
 */
package com.quatetec.resultJ.chart;

import com.quatetec.resultJ.Property;
import com.quatetec.resultJ.Result;
import com.quatetec.resultJ.ResultChart;
import com.quatetec.resultJ.SeriesField;
import com.quatetec.resultJ.ShapePoint;
import com.quatetec.resultJ.StrokeLine;

import java.io.Serializable;
import java.util.ArrayList;

public class XYScatterDensity extends XYZScatter implements Serializable {

    public static String[] FIELDS = new String[]{"XYDensity", "X axis", "Y axis", "", "", "Grid", "Criteria", "", "", "Lut", "", "", "", "", "", "Rendering"};
    public static String[] CHECKBOXES = new String[]{"Normalize"};
    public static boolean[] CHECKBOXES_DEFAULT = new boolean[]{true};
    public static final String[] OPTION_PANELS = new String[]{"DensityOptionPanel"};
    public static String ICON = "XYDensity_icon";
    private static final long serialVersionUID = 1L;

    public XYScatterDensity(Property parameters) {
        super(null, parameters);
    }

    public XYScatterDensity(Result result, Property parameters) {
        super(result, parameters);
    }

    @Override
    public String getLabelScaleAxis(int index) {
        return "Density";
    }

    @Override
    public SeriesField[] getSeriesFields() {
        ArrayList<SeriesField> list = new ArrayList<SeriesField>();
        // No color field is offered, unlike the cell-size density chart.
        list.add(new SeriesField("shape", new ShapePoint(1)));
        list.add(new SeriesField("line", new StrokeLine(-1)));
        return list.toArray(new SeriesField[0]);
    }

    @Override
    public ResultChart duplicate() {
        // The copy shares this chart's result and parameters.
        return new XYScatterDensity(getResult(), getParameters());
    }
}
