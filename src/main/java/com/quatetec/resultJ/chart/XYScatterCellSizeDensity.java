/*
 * Reuses XYScatterCellSize's data building but turns the scale axis on and adds a Normalize
 * checkbox, on by default, plus a density option panel. Its series fields use AutoColor(0) and a
 * default ShapePoint instead of the parent's choices.
 */
package com.quatetec.resultJ.chart;

import com.quatetec.resultJ.AutoColor;
import com.quatetec.resultJ.Property;
import com.quatetec.resultJ.Result;
import com.quatetec.resultJ.ResultChart;
import com.quatetec.resultJ.SeriesField;
import com.quatetec.resultJ.ShapePoint;
import com.quatetec.resultJ.StrokeLine;

import java.io.Serializable;
import java.util.ArrayList;

public class XYScatterCellSizeDensity extends XYScatterCellSize implements Serializable {

    public static String[] FIELDS = new String[]{"XYCellSizeDensity", "X axis", "Y axis", "", "Series", "Grid", "Criteria", "Legend", "", "Lut", "", "", "Shape", "", "", "Rendering"};
    public static String[] CHECKBOXES = new String[]{"Abs", "Normalize"};
    public static boolean[] CHECKBOXES_DEFAULT = new boolean[]{false, true};
    public static String ICON = "XSizeCellDensity_icon";
    public static final String[] OPTION_PANELS = new String[]{"DensityOptionPanel"};
    public static final int CATEGORY = 1;
    private static final long serialVersionUID = 1L;

    public XYScatterCellSizeDensity(Property parameters) {
        this(null, parameters);
    }

    public XYScatterCellSizeDensity(Result result, Property parameters) {
        super(result, parameters);
    }

    @Override
    public SeriesField[] getSeriesFields() {
        ArrayList<SeriesField> list = new ArrayList<SeriesField>();
        list.add(new SeriesField("color", new AutoColor(0)));
        list.add(new SeriesField("shape", new ShapePoint()));
        list.add(new SeriesField("line", new StrokeLine()));
        return list.toArray(new SeriesField[0]);
    }

    @Override
    public boolean isScaleActive() {
        // The parent returns false; here the scale is shown so the density values can be read.
        return true;
    }

    @Override
    public ResultChart duplicate() {
        // Returns the same type so the copy keeps this class's series fields and scale setting.
        return new XYScatterCellSizeDensity(getResult(), getParameters());
    }
}
