/*
 * Plots XYCoord objects found in column 0 of each series as x/y points and takes the axis labels
 * from the coordinates themselves. getResultData queries with coordAxis and yAxis and no z axis,
 * and getDataset fills a plain XYSeriesCollection. Labels are stored in fields that getDataset
 * overwrites, so the label getters reflect the most recent getDataset call.
 */
package com.quatetec.resultJ.chart;

import com.quatetec.resultJ.Property;
import com.quatetec.resultJ.Result;
import com.quatetec.resultJ.ResultChart;
import com.quatetec.resultJ.ResultData;
import com.quatetec.resultJ.XYCoord;
import com.quatetec.resultJ.XYObjectItem;

import java.io.Serializable;

import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

public class XYScatterCoord extends XYScatter implements Serializable {

    public static String[] FIELDS = new String[]{"XYCoord", "", "", "", "Series", "Grid", "Criteria", "Legend", "Colors", "", "", "", "", "", "Coord"};
    public static String[] CHECKBOXES = new String[]{};
    public static boolean[] CHECKBOXES_DEFAULT = new boolean[]{};
    public static String ICON = "XYCoord_icon";
    private static final long serialVersionUID = 1L;

    /**
     * These defaults hold until getDataset meets a coordinate that carries a label.
     */
    private String xLabel = "x";
    private String yLabel = "y";

    public XYScatterCoord(Property parameters) {
        super(null, parameters);
    }

    public XYScatterCoord(Result result, Property parameters) {
        super(result, parameters);
    }

    @Override
    public ResultChart duplicate() {
        // The copy starts with the default labels; labels seen by this instance are not carried
        // over.
        return new XYScatterCoord(result, parameters);
    }

    @Override
    public String getLabelXAxis() {
        return xLabel;
    }

    @Override
    public String getLabelYAxis() {
        return yLabel;
    }

    @Override
    public ResultData getResultData() {
        return resultModel != null ? resultModel.getResultData(coordAxis, yAxis, null, series, groups, filter) : null;
    }

    @Override
    public XYSeriesCollection getDataset(XYSeriesCollection collection, ResultData data, Object selection) {

        // clear the existing collection, or create a new one
        if (collection != null) {
            collection.removeAllSeries();
        } else {
            collection = new XYSeriesCollection();
        }

        setCount(0);
        if (data != null) {

            int count = 0;
            Object[] seriesKeys = data.series();
            for (Object seriesKey : seriesKeys) {

                // get data
                Object[] valuesX = data.getO(0, seriesKey, selection);
                data.getO(1, seriesKey, selection);
                // The heading uses the row count of column 0, including rows that are not XYCoord.
                XYSeries series = new XYSeries(data.getCategoryHeading(seriesKey, valuesX.length), false);
                Object[] items = data.getP(seriesKey, selection);

                // add the coordinates to the series and take over their axis labels
                for (int i = 0; i < valuesX.length; i++) {
                    if (valuesX[i] instanceof XYCoord) {
                        XYCoord coord = (XYCoord) valuesX[i];
                        count++;
                        Object x = coord.getX();
                        Object y = coord.getY();
                        // Non-numeric coordinates become NaN instead of failing.
                        double xValue = x instanceof Number ? ((Number) x).doubleValue() : Double.NaN;
                        double yValue = y instanceof Number ? ((Number) y).doubleValue() : Double.NaN;
                        series.add(new XYObjectItem(xValue, yValue, items[i]));
                        // Each non-null label overwrites the field, so the last one seen across
                        // all series wins.
                        if (coord.getXLabel() != null) {
                            xLabel = coord.getXLabel();
                        }
                        if (coord.getYLabel() != null) {
                            yLabel = coord.getYLabel();
                        }
                    }
                }
                collection.addSeries(series);
            }
            // count includes only rows that held an XYCoord.
            setCount(count);
        }
        return collection;
    }
}
