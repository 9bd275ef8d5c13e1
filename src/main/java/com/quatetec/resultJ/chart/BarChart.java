/*
 * Builds a bar chart from ResultData. getDataset turns each series into one bar per distinct x
 * value and fills a DefaultCategoryDataset. It also records the objects behind every bar in a
 * CategoryProperty, keyed by series title and column. getChart wraps that dataset in a
 * CategoryPlot, and updateSeriesColor styles the plot's renderer from each SeriesLabel.
 * chartMouseClicked reads the CategoryProperty left by the last getDataset call to select a
 * clicked bar's objects in the ResultModel. The "Relative" and "Stacked" checkboxes switch the bar
 * value to a proportion and the renderer to a stacked one.
 */
package com.quatetec.resultJ.chart;

import com.quatetec.resultJ.AutoColor;
import com.quatetec.resultJ.Property;
import com.quatetec.resultJ.Result;
import com.quatetec.resultJ.ResultChart;
import com.quatetec.resultJ.ResultData;
import com.quatetec.resultJ.ResultModel;
import com.quatetec.resultJ.SeriesField;
import com.quatetec.resultJ.SeriesLabel;
import com.quatetec.resultJ.SeriesTitle;
import com.quatetec.resultJ.StrokeLineColor;

import java.awt.Stroke;
import java.awt.event.MouseEvent;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.jfree.chart.ChartMouseEvent;
import org.jfree.chart.ChartUtils;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.entity.CategoryItemEntity;
import org.jfree.chart.entity.ChartEntity;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.renderer.category.BarRenderer;
import org.jfree.chart.renderer.category.StackedBarRenderer;
import org.jfree.chart.renderer.category.StandardBarPainter;
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.category.DefaultCategoryDataset;
import org.jfree.data.general.AbstractDataset;

public class BarChart extends ResultChart implements Serializable {

    /**
     * Transient, so after deserialization it is null and the next getChart call builds a new
     * chart.
     */
    public transient JFreeChart chart;
    public static String[] FIELDS = new String[]{"Bar", "X axis", "Y axis",
        "", "Series", "Grid", "Criteria", "Legend"};
    public static String[] CHECKBOXES = new String[]{"Relative", "Stacked"};
    public static boolean[] CHECKBOXES_DEFAULT = {false, false};
    public static String ICON = "Bar_icon";
    private static final long serialVersionUID = 1L;
    /**
     * Replaced by every getDataset call that has a result, and read by chartMouseClicked. Clicks
     * therefore act on the data of the most recent build.
     */
    public transient CategoryProperty property;

    public BarChart(Property parameters) {
        super(null, parameters);
    }

    public BarChart(Result result, 
            Property parameters) {
        super(result, parameters);
    }

    public boolean isRelative() {
        return isActive("Relative");
    }

    @Override
    public ResultChart duplicate() {
        return new BarChart(result, parameters);
    }

    @Override
    public JFreeChart getChart(ResultData result, Object filter) {
        // Outside multi-chart mode the existing dataset is cleared and refilled in place. The
        // chart built earlier already plots that same object, so it is returned unchanged. In
        // multi-chart mode a new dataset and a new chart are made on every call.
        dataset = getDataset(multiChart ? null : dataset, result, filter);
        if ((chart == null || multiChart) && dataset instanceof CategoryDataset) {
            CategoryAxis xAxis = new CategoryAxis(getLabelXAxis());
            NumberAxis yAxis = new NumberAxis(getLabelYAxis());
            CategoryPlot plot = new CategoryPlot((CategoryDataset) dataset,
                    xAxis, yAxis, getRenderer());
            plot.setOrientation(orientation);
            chart = new JFreeChart(title, JFreeChart.DEFAULT_TITLE_FONT,
                    plot, true);
            ChartUtils.applyCurrentTheme(chart);
        }
        return chart;
    }

    public BarRenderer getRenderer() {
        // A new renderer each call; StackedBarRenderer is a BarRenderer subclass, so the cast in
        // updateSeriesColor holds for both.
        return isActive("Stacked") ? new StackedBarRenderer()
                : new BarRenderer();
    }

    public String getLabelXAxis() {

        return getLabelAxis(0);
    }

    public String getLabelYAxis() {

        // In relative mode the y label becomes "Relative Proportion" instead of the second axis
        // label.
        return getLabelAxis(isRelative() ? "Relative Proportion" : getLabelAxis(1));
    }

    @Override
    public void updateSeriesColor(JFreeChart chart) {
        if (chart != null) {
            BarRenderer renderer = (BarRenderer) chart.getCategoryPlot()
                    .getRenderer();
            // Flat bars: no gradient transform, the standard painter and no shadow.
            renderer.setGradientPaintTransformer(null);
            renderer.setBarPainter(new StandardBarPainter());
            renderer.setShadowVisible(false);
            boolean outline = false;
            for (SeriesLabel sl : getSeries()) {
                renderer.setSeriesVisible(sl.getIndex(), sl.isActive());
                renderer.setSeriesPaint(sl.getIndex(), sl.getColor());
                renderer.setSeriesOutlinePaint(sl.getIndex(),
                        sl.getOptionColor("line"));
                Stroke stroke = sl.getOptionStroke("line");
                renderer.setSeriesOutlineStroke(sl.getIndex(),
                        stroke);
                // Bar outlines are switched on for the whole renderer when any one series has an
                // active outline stroke.
                outline |= SeriesLabel.isStrokeActive(stroke);
                // Error-bar strokes apply only when the plot uses the statistical bar renderer
                // subclass. Its "wUp" and "wDown" options then set the upper and lower strokes.
                if (renderer instanceof BarChartStat.SingleStatisticalBarRenderer) {
                    ((BarChartStat.SingleStatisticalBarRenderer) renderer)
                            .setErrorBarUpSeriesStroke(sl.getIndex(),
                                    sl.getOptionStroke("wUp"));
                    ((BarChartStat.SingleStatisticalBarRenderer) renderer)
                            .setErrorBarDownSeriesStroke(sl.getIndex(),
                                    sl.getOptionStroke("wDown"));
                }
            }
            renderer.setDrawBarOutline(outline);
        }
    }

    @Override
    public SeriesField[] getSeriesFields() {
        List<SeriesField> list = new ArrayList<>();
        list.add(new SeriesField("color", new AutoColor()));
        list.add(new SeriesField("line", new StrokeLineColor(0, new AutoColor())));
        return list.toArray(new SeriesField[0]);
    }

    @Override
    public ResultData getResultData() {
        // Without a result model there is no data, and callers get null.
        return (resultModel != null) ? resultModel.getResultData(xAxis, yAxis,
                zAxis, series, groups, filter) : null;
    }

    public AbstractDataset getDataset(AbstractDataset dataset, ResultData result, Object filter) {
        DefaultCategoryDataset categoryDataset;
        // Only a DefaultCategoryDataset is reused; any other dataset, or null, is replaced by a
        // new one.
        if (dataset != null && dataset instanceof DefaultCategoryDataset) {
            categoryDataset = (DefaultCategoryDataset) dataset;
            categoryDataset.clear();
        } else {
            categoryDataset = new DefaultCategoryDataset();
        }
        // Reset first so that a null result leaves a count of 0.
        setCount(0);
        if (result != null) {
            int count = 0;
            // In relative mode this holds the x values of all rows under the filter. Each bar's
            // denominator is the number of those equal to its x value.
            Object[] norm = isRelative() ? result.getO(0, "all", filter)
                    : new Object[]{};
            property = new CategoryProperty();
            for (Object serie : result.series()) {
                UniqueProperty xyProperty = new UniqueProperty();
                Object[] x = result.getO(0, serie, filter);
                Object[] y = result.getO(1, serie, filter);
                Object[] parameters = result.getP(serie, filter);
                // Each distinct x value of the series becomes one column of bars.
                Object[] uniques = ResultData.getUniqueObject(x);
                SeriesTitle categoryTitle = result.getCategoryHeading(serie, x.length);
                for (Object unique : uniques) {
                    // data[0] gives the bar's value and size, and data[1] holds the objects a
                    // click on the bar selects.
                    Object[][] data = ResultData.getSubDataObject(unique, x, y, parameters);
                    Object[] values = data[0];
                    // The count is the total number of rows across all bars of all series.
                    count += values.length;
                    // Without an x heading the column key is the empty string, so all series share
                    // one column.
                    String column = uniques.length > 1 || !xAxis.isEmpty() ? result
                            .getLabelHeading(unique) : "";
                    xyProperty.add(column, data[1]);
                    // A bar shows only the first value of its group, and an empty group gives NaN.
                    // Relative bars show the series' share of the rows with this x value.
                    double value = isRelative()
                            ? values.length / (double) ResultData.getObjectCount(unique, norm)
                            : (values.length > 0) 
                            ? Property.toDouble(values[0])
                            : Double.NaN;
                    // Setting a value for a row and column that already exist overwrites it. With
                    // the empty column key, each series ends with one bar holding its last group's
                    // value.
                    categoryDataset.setValue(value, categoryTitle, column);
                }
                // Keyed by the title's value. The click handler looks series up by
                // ResultData.getSerieTitle of the bar's row key, which must produce the same
                // string.
                property.put(categoryTitle.value, xyProperty);
            }
            setCount(count);
        }
        return categoryDataset;
    }

    @SuppressWarnings("null")
    @Override
    public void chartMouseClicked(ChartMouseEvent cme) {
        MouseEvent mouseEvent = cme.getTrigger();
        // Only single clicks act, and the event is consumed so it is not handled further.
        if (mouseEvent.getClickCount() == 1) {
            mouseEvent.consume();
            ResultModel rm = getResultModel();
            if (rm != null) {
                ChartEntity entity = cme.getEntity();
                if (entity instanceof CategoryItemEntity) {
                    CategoryItemEntity itemEntity = (CategoryItemEntity) entity;
                    String category = ResultData.getSerieTitle(itemEntity.getRowKey());
                    String column = itemEntity.getColumnKey().toString();
                    if (property != null) {
                        // Ctrl-click passes the bar's objects with the flag true. Shift-click
                        // selects the objects of every bar in the clicked series. A plain click
                        // selects just the clicked bar's objects.
                        if (mouseEvent.isControlDown()) {
                            rm.selectItem(property.getObjects(category, column), true);
                        } else if (mouseEvent.isShiftDown()) {
                            rm.selectItem(property.getObjects(category));
                        } else {
                            rm.selectItem(property.getObjects(category, column));
                        }
                    }
                }
            }
        }
    }

    /**
     * Maps a column label to a copy of that bar's objects. The copy keeps the stored array apart
     * from the one passed in.
     */
    public class UniqueProperty extends HashMap<String, Object[]> {

        public void add(String name, Object[] values) {
            super.put(name, Arrays.copyOf(values, values.length));
        }

        public Object[] getObjects(String column) {
            Object[] objects = get(column);
            // A missing column gives an empty array rather than null, so selectItem is never
            // handed null from here.
            return (objects != null) ? objects : new Object[]{};
        }

        /**
         * Joins the objects of all columns, in HashMap iteration order rather than column order.
         */
        public Object[] getObjects() {
            List<Object> list = new ArrayList<>();
            for (Object[] objects : values()) {
                list.addAll(Arrays.asList(objects));
            }
            return list.toArray(new Object[0]);
        }

    }

    /**
     * Maps a series title to that series' per-column objects; either lookup returns an empty array
     * for an unknown title.
     */
    public class CategoryProperty extends HashMap<String, UniqueProperty> {

        public Object[] getObjects(String category, String column) {
            UniqueProperty property = get(category);
            if (property != null) {
                return property.getObjects(column);
            } else {
                return new Object[]{};
            }
        }

        public Object[] getObjects(String category) {
            UniqueProperty property = get(category);
            if (property != null) {
                return property.getObjects();
            } else {
                return new Object[]{};
            }
        }

    }

}
