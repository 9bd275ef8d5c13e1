/*
 * Turns each series of a result into one bar per distinct x value. The bar's height is the mean of
 * the y values that share that x, and its error is their sample standard deviation or, with SEM
 * checked, the standard error. getDataset fills a DefaultStatisticalCategoryDataset keyed by
 * series title and x label, records the matching items per series in property, and sets the count
 * of values used. getRenderer supplies SingleStatisticalBarRenderer, which lets the parent draw
 * the bars and then draws each half of the error bar itself with the per-series up and down
 * strokes.
 */
package com.quatetec.resultJ.chart;

import com.quatetec.resultJ.AutoColor;
import com.quatetec.resultJ.Geometry;
import com.quatetec.resultJ.Property;
import com.quatetec.resultJ.Result;
import com.quatetec.resultJ.ResultChart;
import com.quatetec.resultJ.ResultData;
import com.quatetec.resultJ.SeriesField;
import com.quatetec.resultJ.SeriesLabel;
import com.quatetec.resultJ.SeriesTitle;
import com.quatetec.resultJ.StrokeLineColor;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.renderer.category.BarRenderer;
import org.jfree.chart.renderer.category.CategoryItemRendererState;
import org.jfree.chart.renderer.category.StatisticalBarRenderer;
import org.jfree.chart.ui.RectangleEdge;
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.general.AbstractDataset;
import org.jfree.data.statistics.DefaultStatisticalCategoryDataset;
import org.jfree.data.statistics.StatisticalCategoryDataset;

/**
 * Bars of the mean of the y values per x value and series, with an error bar of one standard
 * deviation (or of the standard error with "SEM"). The upper and lower halves of the error bar
 * have their own series strokes (wUp, wDown); by default only the upper one shows.
 */
public class BarChartStat extends BarChart implements Serializable {

    private static final long serialVersionUID = 1L;
    public static String[] FIELDS = new String[]{"BarStat", "X axis", "Y axis",
        "", "Series", "Grid", "Criteria", "Legend", "Colors"};
    /**
     * Read through isActive("SEM") in getDataset to switch the error from deviation to standard
     * error.
     */
    public static String[] CHECKBOXES = new String[]{"SEM"};
    public static boolean[] CHECKBOXES_DEFAULT = {false};
    public static String ICON = "Bar_icon";

    public BarChartStat(Result result, Property parameters) {
        super(result, parameters);
    }

    @Override
    public ResultChart duplicate() {
        // A fresh chart over the same result and the same parameters object.
        return new BarChartStat(result, parameters);
    }

    @Override
    public BarRenderer getRenderer() {
        // A new renderer on each call, so its stroke maps start empty and every series begins with
        // the getters' defaults.
        return new SingleStatisticalBarRenderer();
    }

    @Override
    public String getLabelYAxis() {
        return getLabelAxis(1);
    }

    @Override
    public SeriesField[] getSeriesFields() {
        List<SeriesField> list = new ArrayList<>();
        list.add(new SeriesField("color", new AutoColor()));
        list.add(new SeriesField("line", new StrokeLineColor(0, new AutoColor())));
        // These defaults match the renderer's fallback strokes for series with nothing set.
        list.add(new SeriesField("wUp", new StrokeLineColor(1, Color.BLACK)));
        list.add(new SeriesField("wDown", new StrokeLineColor(0, Color.BLACK)));
        return list.toArray(new SeriesField[0]);
    }

    @Override
    public AbstractDataset getDataset(AbstractDataset dataset, ResultData result, Object filter) {
        DefaultStatisticalCategoryDataset statDataset;
        if (dataset instanceof DefaultStatisticalCategoryDataset) {
            statDataset = (DefaultStatisticalCategoryDataset) dataset;
            // A reused dataset is cleared in place, so a plot already holding it sees the new
            // values.
            statDataset.clear();
        } else {
            statDataset = new DefaultStatisticalCategoryDataset();
        }
        // Reset first so that a null result leaves the count at 0 and the dataset empty.
        setCount(0);
        if (result != null) {
            int count = 0;
            boolean sem = isActive("SEM");
            // Replaced on every call; below, each series adds its per-column items under its
            // category title.
            property = new CategoryProperty();
            for (Object serie : result.series()) {
                UniqueProperty xyProperty = new UniqueProperty();
                Object[] x = result.getO(0, serie, filter);
                Object[] y = result.getO(1, serie, filter);
                Object[] items = result.getP(serie, filter);
                Object[] uniques = ResultData.getUniqueObject(x);
                SeriesTitle categoryTitle = result.getCategoryHeading(serie, x.length);
                for (Object unique : uniques) {
                    // data[0] holds the values averaged for this x and data[1] the items recorded
                    // for it.
                    Object[][] data = ResultData.getSubDataObject(unique, x, y, items);
                    double[] values = Geometry.removeNullValues(Property.toDouble(data[0]));
                    // Counts only the values left after null removal, summed over all series and
                    // columns.
                    count += values.length;
                    // With a single distinct x the column key is "", so each series gives one bar
                    // under an empty label.
                    String column = uniques.length > 1 ? result.getLabelHeading(unique) : "";
                    xyProperty.add(column, data[1]);
                    double mean = values.length > 0 ? Geometry.mean(values) : Double.NaN;
                    // One value gives a deviation of 0, and none gives a NaN mean, which the
                    // renderer skips; for 2, 4, 6 the mean is 4, the deviation sqrt(8 / 2) = 2 and
                    // the SEM 2 / sqrt(3), about 1.15.
                    double sd = values.length > 1 ? standardDeviation(values, mean) : 0;
                    statDataset.add(mean, sem && values.length > 0 ? sd / Math.sqrt(values.length) : sd,
                            categoryTitle, column);
                }
                property.put(categoryTitle.value, xyProperty);
            }
            setCount(count);
        }
        return statDataset;
    }

    /**
     * Sample deviation with n - 1 in the divisor; the caller passes at least two values, since one
     * would divide by zero.
     */
    private static double standardDeviation(double[] values, double mean) {
        double ss = 0;
        for (double v : values) ss += (v - mean) * (v - mean);
        return Math.sqrt(ss / (values.length - 1));
    }

    /**
     * A statistical bar renderer whose error bar halves (mean to mean + deviation, mean to mean -
     * deviation) have their own per-series strokes; an inactive stroke leaves its half out.
     */
    public static class SingleStatisticalBarRenderer extends StatisticalBarRenderer {

        private static final long serialVersionUID = 1L;
        /**
         * Keyed by series index; a series without an entry falls back to the getter's default.
         */
        private final Map<Integer, Stroke> upStrokes = new HashMap<>();
        private final Map<Integer, Stroke> downStrokes = new HashMap<>();

        public SingleStatisticalBarRenderer() {
            // The paint below goes through super because this class's own setErrorIndicatorPaint
            // ignores every call.
            super();
            // The error bars are drawn here, half by half; the parent's own bars are hidden.
            super.setErrorIndicatorPaint(new Color(0, 0, 0, 0));
        }

        /**
         * Keeps the parent's error bars hidden (a chart theme sets this paint).
         */
        @Override
        public void setErrorIndicatorPaint(java.awt.Paint paint) {
        }

        public void setErrorBarUpSeriesStroke(int series, Stroke stroke) {
            upStrokes.put(series, stroke);
        }

        public void setErrorBarDownSeriesStroke(int series, Stroke stroke) {
            downStrokes.put(series, stroke);
        }

        /**
         * A line one wide when none is set.
         */
        public Stroke getErrorBarUpSeriesStroke(int series) {
            Stroke s = upStrokes.get(series);
            return s != null ? s : new StrokeLineColor(1, Color.BLACK);
        }

        /**
         * None when none is set.
         */
        public Stroke getErrorBarDownSeriesStroke(int series) {
            Stroke s = downStrokes.get(series);
            return s != null ? s : new StrokeLineColor(0, Color.BLACK);
        }

        @Override
        public void drawItem(Graphics2D g2, CategoryItemRendererState state, Rectangle2D dataArea,
                CategoryPlot plot, CategoryAxis domainAxis, ValueAxis rangeAxis, CategoryDataset data,
                int row, int column, int pass) {
            // The parent draws the bar and its own error bar, which stays invisible because of the
            // transparent indicator paint.
            super.drawItem(g2, state, dataArea, plot, domainAxis, rangeAxis, data, row, column, pass);
            int visibleRow = state.getVisibleSeriesIndex(row);
            // A negative index means the series is hidden; other dataset types carry no deviation
            // to draw.
            if (visibleRow < 0 || !(data instanceof StatisticalCategoryDataset)) return;
            StatisticalCategoryDataset dataset = (StatisticalCategoryDataset) data;
            Number mean = dataset.getMeanValue(row, column);
            Number sd = dataset.getStdDevValue(row, column);
            // An empty category (NaN mean) gets no error bar; a zero deviation still draws a cap
            // at the mean.
            if (mean == null || sd == null || Double.isNaN(mean.doubleValue())) return;
            PlotOrientation orientation = plot.getOrientation();
            RectangleEdge edge = plot.getRangeAxisEdge();
            // calculateBarW0 gives the bar's starting coordinate along the category axis for this
            // visible series, so the error bar sits on its own bar when several series share a
            // category.
            double w0 = calculateBarW0(plot, orientation, dataArea, domainAxis, state, visibleRow, column);
            double center = w0 + state.getBarWidth() / 2.0;
            // Caps reach a quarter of the bar width on each side: a bar 20 wide starting at 100
            // has its centre at 110 and a cap from 105 to 115.
            double cap = state.getBarWidth() / 4.0;
            double yMean = rangeAxis.valueToJava2D(mean.doubleValue(), dataArea, edge);
            drawHalf(g2, orientation, getErrorBarUpSeriesStroke(row), center, cap, yMean,
                    rangeAxis.valueToJava2D(mean.doubleValue() + sd.doubleValue(), dataArea, edge));
            // The lower half ends at mean - deviation; both halves start at yMean.
            drawHalf(g2, orientation, getErrorBarDownSeriesStroke(row), center, cap, yMean,
                    rangeAxis.valueToJava2D(mean.doubleValue() - sd.doubleValue(), dataArea, edge));
        }

        private static void drawHalf(Graphics2D g2, PlotOrientation o, Stroke stroke, double center,
                double cap, double yMean, double yEnd) {
            if (!SeriesLabel.isStrokeActive(stroke)) return;
            Stroke t = g2.getStroke();
            g2.setStroke(stroke);
            g2.setPaint(SeriesLabel.getStrokePaint(stroke, Color.BLACK));
            // Horizontal plots put range values on the x coordinate and categories on y, so the
            // coordinates are swapped.
            if (o == PlotOrientation.HORIZONTAL) {
                g2.draw(new Line2D.Double(yMean, center, yEnd, center));
                g2.draw(new Line2D.Double(yEnd, center - cap, yEnd, center + cap));
            } else {
                g2.draw(new Line2D.Double(center, yMean, center, yEnd));
                g2.draw(new Line2D.Double(center - cap, yEnd, center + cap, yEnd));
            }
            // The previous stroke is restored so the next item starts with it.
            g2.setStroke(t);
        }
    }
}
