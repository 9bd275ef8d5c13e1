/*
 * Builds a category-by-category grid whose cells hold a Mann-Whitney U test p-value for each pair
 * of categories of data column 0. getDataset reads each category's values, fills the upper
 * triangle of the grid, puts NaN on the diagonal, and widens scale axis 0 to the range of the
 * computed values. getCorrelationValue runs the test for one pair.
 */
package com.quatetec.resultJ.chart;

import com.quatetec.resultJ.GridDataset;
import com.quatetec.resultJ.Property;
import com.quatetec.resultJ.RJ;
import com.quatetec.resultJ.Range;
import com.quatetec.resultJ.Result;
import com.quatetec.resultJ.ResultChart;
import com.quatetec.resultJ.ResultData;
import com.quatetec.resultJ.ScaleGridDataset;

import java.io.Serializable;

import org.apache.commons.math3.stat.inference.MannWhitneyUTest;

public class GridChartCorrelation extends GridChartScaled implements Serializable {
    private static final long serialVersionUID = 1L;

    public static String[] FIELDS = {"CorrelationPlot", "Data", "", "", "Series", "Grid", "Criteria", "", "Colors", "Lut", ""};
    public static String[] OPTIONS = {"Z bin#", "range"};
    public static String ICON = "CorrelationPlot";
    /**
     * Read from TEST_STAT (default 0) in the constructor; getCorrelationValue has only a default
     * branch, so every value runs the same test.
     */
    private int testStat;

    public GridChartCorrelation(Property parameters) {
        this(null, parameters);
    }

    public GridChartCorrelation(Result result, Property parameters) {
        super(result, parameters);
        testStat = parameters.getI("TEST_STAT", 0);
    }

    public ResultChart duplicate() {
        return new GridChartCorrelation(getResult(), getParameters());
    }

    public ResultData getResultData() {
        // Returns null when there is no result model.
        return resultModel != null ? resultModel.getResultData(xAxis, null, null, series, groups, filter) : null;
    }

    @Override
    public String getLabelXAxis() {
        return series.toString();
    }

    @Override
    public String getLabelYAxis() {
        return series.toString();
    }

    public GridDataset getDataset(ResultData resultData, Object filter) {
        ScaleGridDataset dataset = getScaleDataset(getDataset());
        setCount(0);
        if(resultData != null) {
            int count = 0;
            Object[] categories = resultData.series();
            double[][] values = new double[categories.length][];
            Object[][] points = new Object[categories.length][];
            for(int iCategory = 0; iCategory < categories.length; iCategory++) {
                values[iCategory] = resultData.getD(0, categories[iCategory], filter);
                points[iCategory] = resultData.getP(categories[iCategory], filter);
                count += values[iCategory].length;
            }
            Range range = new Range();
            for(int iCategory1 = 0; iCategory1 < categories.length; iCategory1++) {
                // Starting iCategory2 at iCategory1 visits each unordered pair once. Categories A,
                // B, C give tests for (A,B), (A,C) and (B,C), and NaN cells for (A,A), (B,B) and
                // (C,C).
                for(int iCategory2 = iCategory1; iCategory2 < categories.length; iCategory2++) {
                    if(iCategory1 != iCategory2){
                        double testValue =  getCorrelationValue(testStat, values[iCategory1], values[iCategory2]);
                        String colName = Property.toString(categories[iCategory1]);
                        String rowName = Property.toString(categories[iCategory2]);
                        dataset.addValue(testValue, colName, rowName);
                        // Only test values feed the range, so the NaN diagonal is left out of it.
                        range.update(testValue);
                    } else {
                        dataset.addValue(Double.NaN, Property.toString(categories[iCategory1]), Property.toString(categories[iCategory2]));
                    }
                }
            }
            // Scale axis 0 gets the span of the computed p-values, which lies within 0 to 1; with
            // fewer than two categories it gets the empty Range.
            dataset.getScaleAxes().updateDataRange(0, range);
            setCount(count);
        }
        return dataset;
    }

    /**
     * Returns the test's asymptotic p-value. If the test throws, for example on an empty sample,
     * the error is shown and NaN is returned.
     */
    public static double getCorrelationValue(int testStat, double[] x, double[] y) {
        switch (testStat) {
            default:
                MannWhitneyUTest test = new MannWhitneyUTest();
                try {
                    return test.mannWhitneyUTest(x, y);
                }
                catch(Exception e) {
                    RJ.showError("ResulTestStat.MannWhitneyUTest:" + e, e);
                }
                return Double.NaN;
        }
    }
}
