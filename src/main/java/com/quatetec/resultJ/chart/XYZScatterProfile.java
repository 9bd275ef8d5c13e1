/*
 * Plots profiles stored as coordinate arrays. Each data row holds arrays of x, y and z, and each
 * valid sample becomes an XYZObjectItem tagged with that row's object, gathered into one XYSeries
 * per series key. With "Relative" checked, each row is shifted by the position that
 * DoublePolygon.getMeanPosition returns for it. The z values set the range of scale axis 0.
 */
package com.quatetec.resultJ.chart;

import com.quatetec.resultJ.CategoryHeading;
import com.quatetec.resultJ.DoublePolygon;
import com.quatetec.resultJ.FloatPoint;
import com.quatetec.resultJ.Property;
import com.quatetec.resultJ.Range;
import com.quatetec.resultJ.Result;
import com.quatetec.resultJ.ResultChart;
import com.quatetec.resultJ.ResultData;
import com.quatetec.resultJ.XYScaleSeriesCollection;
import com.quatetec.resultJ.XYZObjectItem;

import java.io.Serializable;

import org.jfree.data.xy.XYSeries;

public class XYZScatterProfile extends XYZScatter implements Serializable {


    public static String[] FIELDS = new String[]{
        "XYZProfile", "", "", "Z axis", "Series", "Grid", "Criteria", "Legend", "Colors",
    };

    public static String[] CHECKBOXES = new String[]{
        "Scale", "Shape", "Line", "Relative", "", "", "",
    };

    public static boolean[] CHECKBOXES_DEFAULT = new boolean[]{
        true, false, true, false, false, false, false,
    };
    public static int CATEGORY = 5;


    private static final long serialVersionUID = 1L;

    public XYZScatterProfile(Property parameters) {
        this(null, parameters);
    }

    public XYZScatterProfile(Result result, Property parameters) {
        super(result, parameters);
        // x and y have no selector: they are the profile's own coordinate columns; z, unset, its values.
        xAxis = new CategoryHeading("PROFILE_X");
        yAxis = new CategoryHeading("PROFILE_Y");
        if (zAxis.isEmpty()) zAxis = new CategoryHeading("PROFILE");
    }
    
    @Override
    public ResultChart duplicate() {
        return new XYZScatterProfile(getResult(), getParameters());
    }

    @Override
    public XYScaleSeriesCollection getDataset(XYScaleSeriesCollection dataset, ResultData data, Object template ) {
        if (dataset != null) dataset.removeAllSeries();
        else dataset = getDataset();
        setCount(0);
        if (data != null) {
            Range range = new Range();
            FloatPoint fp =  null;
            int c = 0;
            boolean center = isActive("Relative");
            for (Object key : data.series()) {
                Object[] valuesX = data.getO(0, key, template);
                Object[] valuesY = data.getO(1, key, template);
                Object[] valuesZ = data.getO(2, key, template);
                Object[] items = data.getP(key, template);
                XYSeries series = new XYSeries(data.getCategoryHeading(key, valuesX.length), false);
                
                // ya and za are read at each index of xa, so they must be at least as long as xa.
                for (int i = 0; i < valuesX.length; i++) {
                    float[] xa = Property.toFloatArray(valuesX[i]);
                    float[] ya = Property.toFloatArray(valuesY[i]);
                    float[] za = Property.toFloatArray(valuesZ[i]);
                    if (xa.length > 0) {
                        // fp stays null while Relative is off, which leaves coordinates unshifted.
                        if (center) fp = DoublePolygon.getMeanPosition(xa, ya);
                        for (int k = 0; k < xa.length; k++) {
                            // A NaN in any of the three coordinates drops the sample and keeps it
                            // out of the z range.
                            if (Float.isNaN(xa[k]) || Float.isNaN(ya[k]) || Float.isNaN(za[k])) continue;
                            range.update(za[k]);
                            float x = fp != null ? xa[k] - fp.x : xa[k];
                            float y = fp != null ? ya[k] - fp.y : ya[k];
                            // items[i] is shared by every sample of row i.
                            XYZObjectItem item = new XYZObjectItem(x, y, za[k], items[i]);
                            series.add(item);
                        }
                    }
                }
                // Unlike the parent, the count here is the number of series, not of points.
                c += 1;
                dataset.addSeries(series);
            }
            dataset.getScaleAxes().updateDataRange(0, range);
            setCount(c);
        }
        return dataset;
    }
	
}
