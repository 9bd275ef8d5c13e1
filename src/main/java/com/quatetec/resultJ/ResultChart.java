/*
 * Gives every chart type the same path from settings to picture. The constructor reads the
 * Property into headings, a filter and plot options; getResultData hands these to the ResultModel;
 * and the subclass's getChart builds the JFreeChart from the returned data. Series styles come
 * from the series titles plus stored overrides, are applied by updateSeriesColor and are cached
 * once setSeries has run. Per-class settings live in public static arrays that subclasses
 * redeclare and that are read by reflection, and a click on a category item selects its source
 * rows in the model.
 */
package com.quatetec.resultJ;

import java.awt.Color;
import java.awt.Paint;
import java.awt.event.MouseEvent;
import java.awt.image.IndexColorModel;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.jfree.chart.ChartMouseEvent;
import org.jfree.chart.ChartMouseListener;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.entity.CategoryItemEntity;
import org.jfree.chart.entity.ChartEntity;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.DefaultDrawingSupplier;
import org.jfree.chart.plot.Plot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.title.PaintScaleLegend;
import org.jfree.chart.ui.RectangleEdge;
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.general.AbstractDataset;
import org.jfree.data.xy.XYDataset;

import ij.plugin.LutLoader;

/**
 * Base of every result chart. The settings are one Property:
 * <ul>
 * <li>FIELDS[i] (static on each chart; "" hides the selector) names the selector of the heading
 * kept under FIELD_KEYS[i]: 1 x axis, 2 y axis, 3 z axis, 4 series, 5 grid groups (CategoryHeading
 * keys, with their _BIN, _BIN_ACTIVE and _RANGE_MIN/MAX), 6 criteria (a filter expression), 9 LUT,
 * 10 stat, 12 shape, 14 coordinate axis, 15 rendering, 16 channels ("1;2", 1-based);</li>
 * <li>CHECKBOXES names are boolean keys, CHECKBOXES_DEFAULT their defaults by index;</li>
 * <li>OPTIONS[k] is kept under "OPTION_"+(k+1), OPTIONS_DEFAULT[k] its default;</li>
 * <li>"TITLE", "HORIZONTAL", and the p-value test "PVALUE" (PValue.STAT_*), "PVALUE_ALPHA",
 * "PVALUE_MODE" (PValue.MODE_*); per series "COLOR_"+title.</li>
 * </ul>
 * A chart click on an item selects the item's rows (ResultModel.selectItem).
 */
public abstract class ResultChart implements ChartMouseListener, Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Subclasses hide these statics with their own declarations. Static fields are not virtual, so
     * these names always give the base values, and a chart's own values are read by reflection on
     * its class.
     */
    public static String[] FIELDS = new String[]{""};
    public static String[] CHECKBOXES = new String[0];
    public static boolean[] CHECKBOXES_DEFAULT = new boolean[0];
    public static String[] OPTIONS = new String[0];
    public static String[] OPTIONS_DEFAULT = new String[0];
    public static String[] OPTION_PANELS = new String[0];
    public static String ICON = "";
    public static int CATEGORY = 0;

    /**
     * Indexed by the selector numbers of the class comment; the empty entries at 11 and 13 have no
     * key.
     */
    public static final String[] FIELD_KEYS = {"TITLE", "X_AXIS", "Y_AXIS", "Z_AXIS", "SERIES",
        "GROUPS", "CRITERIA", "LEGEND", "COLORS", "LUT", "STAT", "", "SHAPE", "", "COORD_AXIS",
        "RENDERING", "CHANNELS"};
    /**
     * The names getLutColors knows as gradients or passes to ImageJ; the first is the default LUT,
     * and getDefaultLut(int) cycles through them.
     */
    public static final String[] LUTS = {"fire", "ice", "green fire blue", "green yellow red",
        "blue white red", "green yellow"};

    /**
     * Not serialized, like the model, dataset, series labels and scale axes; only the settings,
     * headings and options are stored with the chart.
     */
    protected transient Result result;
    protected Property parameters;
    protected transient ResultModel resultModel;
    protected CategoryHeading xAxis, yAxis, zAxis, series, groups, coordAxis;
    /**
     * The criteria text (selector 6) after CategoryHeading.cleanLabel; it is handed to the model
     * as the row filter.
     */
    protected String filter;
    protected transient AbstractDataset dataset;
    public boolean multiChart;
    protected String title;
    protected PlotOrientation orientation;
    /**
     * The p-value test, its significance level and its mode default to PValue.STAT_NONE, 0.05 and
     * PValue.MODE_RAW.
     */
    protected int pvalue;
    protected double pvalue_significance;
    protected int pvalueMode;
    /**
     * 1-based channel numbers; an empty array means no channel choice, and isChannelActive is then
     * false.
     */
    protected int[] channels;
    protected int shape, rendering, stat;
    private int count;
    /**
     * Cached by setSeries; while it is null, getSeries builds new labels on every call.
     */
    private transient SeriesLabel[] seriesLabels;
    /**
     * Made on first use by getListOfScaleAxes.
     */
    private transient ListOfScaleAxis scaleAxes;

    protected ResultChart(Result result, Property parameters) {
        this.result = result;
        // A null Property becomes an empty one, so every getter below falls back to its default.
        this.parameters = parameters != null ? parameters : new Property();
        // Every later use of the model checks it for null, so without a model the chart has no
        // data and clicks select nothing.
        this.resultModel = ResultModel.get(result);
        Property p = this.parameters;
        xAxis = new CategoryHeading(p, FIELD_KEYS[1]);
        yAxis = new CategoryHeading(p, FIELD_KEYS[2]);
        zAxis = new CategoryHeading(p, FIELD_KEYS[3]);
        series = new CategoryHeading(p, FIELD_KEYS[4]);
        groups = new CategoryHeading(p, FIELD_KEYS[5]);
        coordAxis = new CategoryHeading(p, FIELD_KEYS[14]);
        filter = CategoryHeading.cleanLabel(p.getS(FIELD_KEYS[6], ""));
        title = p.getS("TITLE", "");
        // getDefaultOrientation can be overridden and runs here, during construction, before a
        // subclass's own fields are set, so an override must not depend on them.
        orientation = p.getB("HORIZONTAL", getDefaultOrientation() == 1) ? PlotOrientation.HORIZONTAL : PlotOrientation.VERTICAL;
        pvalue = p.getI("PVALUE", PValue.STAT_NONE);
        pvalue_significance = p.getD("PVALUE_ALPHA", 0.05);
        pvalueMode = p.getI("PVALUE_MODE", PValue.MODE_RAW);
        // A missing key gives "", which parses to no channel.
        channels = toChannels(p.getS(FIELD_KEYS[16], ""));
        shape = p.getI(FIELD_KEYS[12], 0);
        rendering = p.getI(FIELD_KEYS[15], 0);
        stat = p.getI(FIELD_KEYS[10], 0);
    }

    private static int[] toChannels(String s) {
        List<Integer> list = new ArrayList<>();
        // Splits on ';', ',' or a space: "1;2, 3" gives {1, 2, 3}, and parts that are not numbers
        // or are 0 or less are dropped.
        for (String c : s.split("[;, ]")) {
            if (Property.isNumeric(c.trim()) && Property.toInt(c.trim()) > 0) list.add(Property.toInt(c.trim()));
        }
        int[] a = new int[list.size()];
        for (int i = 0; i < a.length; i++) a[i] = list.get(i);
        return a;
    }

    public abstract ResultChart duplicate();

    /**
     * The chart of the data of one grid group (ResultData.ALL for all rows).
     */
    public abstract JFreeChart getChart(ResultData resultData, Object group);

    public ResultData getResultData() {
        // The model builds the data from the six chart headings and the filter; without a model
        // there is no data.
        return (resultModel != null) ? resultModel.getResultData(xAxis, yAxis, zAxis, series, groups, filter) : null;
    }

    public SeriesField[] getSeriesFields() {
        // The one style every series has, its colour, which defaults to an AutoColor; subclasses
        // can return more fields, each stored per series by getSeries.
        return new SeriesField[]{new SeriesField("color", new AutoColor())};
    }

    /**
     * Applies the series styles (getSeries) to the chart's renderer; the base sets the colours.
     */
    public void updateSeriesColor(JFreeChart chart) {
        if (chart == null) return;
        Plot plot = chart.getPlot();
        // Labels are matched to renderer series by index, which setSeries and getSeries make equal
        // to the dataset's row order; plots of other types, or plots without a renderer, are left
        // unchanged.
        for (SeriesLabel sl : getSeries()) {
            if (plot instanceof CategoryPlot && ((CategoryPlot) plot).getRenderer() != null) {
                ((CategoryPlot) plot).getRenderer().setSeriesPaint(sl.getIndex(), sl.getColor());
            } else if (plot instanceof XYPlot && ((XYPlot) plot).getRenderer() != null) {
                ((XYPlot) plot).getRenderer().setSeriesPaint(sl.getIndex(), sl.getColor());
            }
        }
    }

    /**
     * Takes the series of the chart's dataset (its row or series keys), so that getSeries gives one
     * label per dataset row, in row order.
     */
    public SeriesLabel[] setSeries(JFreeChart chart) {
        // A null chart or a plot of another type gives no keys, and so an empty label array that
        // is still cached.
        List<Comparable> keys = new ArrayList<>();
        Plot plot = chart != null ? chart.getPlot() : null;
        if (plot instanceof CategoryPlot && ((CategoryPlot) plot).getDataset() != null) {
            for (Object k : ((CategoryPlot) plot).getDataset().getRowKeys()) keys.add((Comparable) k);
        } else if (plot instanceof XYPlot && ((XYPlot) plot).getDataset() != null) {
            XYDataset d = ((XYPlot) plot).getDataset();
            for (int i = 0; i < d.getSeriesCount(); i++) keys.add(d.getSeriesKey(i));
        }
        // The labels are cached: later getSeries calls return them until setSeries runs again,
        // even if the dataset has changed.
        seriesLabels = getSeries(keys.toArray(new Comparable[0]));
        return seriesLabels;
    }

    /**
     * One label per dataset row (index = row). Without setSeries, the rows come from this chart's
     * dataset, or else from the series of getResultData.
     */
    public SeriesLabel[] getSeries() {
        if (seriesLabels != null) return seriesLabels;
        // Keys come from the first source that exists: this chart's current dataset, or else the
        // model's data series, whose headings become the keys.
        Object d = getCurrentDataset();
        List<Comparable> keys = new ArrayList<>();
        if (d instanceof CategoryDataset) {
            for (Object k : ((CategoryDataset) d).getRowKeys()) keys.add((Comparable) k);
        } else if (d instanceof XYDataset) {
            for (int i = 0; i < ((XYDataset) d).getSeriesCount(); i++) keys.add(((XYDataset) d).getSeriesKey(i));
        } else {
            ResultData rd = getResultData();
            if (rd != null) {
                for (Object s : rd.series()) keys.add(rd.getCategoryHeading(s));
            }
        }
        return getSeries(keys.toArray(new Comparable[0]));
    }

    /**
     * The dataset last built: the field "dataset" of the chart class (a chart may declare its own).
     */
    protected Object getCurrentDataset() {
        // Class.getField finds only public fields, so this base class's protected dataset is never
        // found here. A subclass with a public field named dataset supplies it, and any failure or
        // a null value falls back to the base field.
        try {
            Field f = getClass().getField("dataset");
            Object o = f.get(this);
            if (o != null) return o;
        } catch (Exception e) {
            // no public dataset field: this class's one
        }
        return dataset;
    }

    /**
     * Each label gets its row index, the title of its key, its colour, its visibility and its
     * series-field options. Settings are looked up by series title rather than by index, so a
     * series keeps its stored style when rows are reordered or added.
     */
    protected SeriesLabel[] getSeries(Comparable[] keys) {
        SeriesField[] fields = getSeriesFields();
        Paint[] palette = DefaultDrawingSupplier.DEFAULT_PAINT_SEQUENCE;
        SeriesLabel[] labels = new SeriesLabel[keys.length];
        for (int i = 0; i < keys.length; i++) {
            String t = ResultData.getSerieTitle(keys[i]);
            // Without a stored colour, series i takes entry i of JFreeChart's default paint
            // sequence, wrapping round when there are more series than entries.
            Color dc = (Color) palette[i % palette.length];
            Color c = parameters.getC("COLOR_" + t, dc);
            SeriesLabel sl = new SeriesLabel(i, t, c);
            // A series is visible unless VISIBLE_ plus its title is stored as false.
            sl.setActive(parameters.getB("VISIBLE_" + t, true));
            for (SeriesField f : fields) {
                // Each option is stored as SERIES_ + field label + _ + title; for example, the
                // colour of a series titled Control is kept under SERIES_color_Control.
                Object v = parameters.get("SERIES_" + f.getLabel() + "_" + t, f.getDefaultValue());
                sl.setOption(f.getLabel(), v);
            }
            labels[i] = sl;
        }
        return labels;
    }

    public int seriesCount() {
        return getSeries().length;
    }

    /**
     * A checkbox's value: the Property boolean of that name, else its CHECKBOXES_DEFAULT entry.
     */
    public boolean isActive(String name) {
        // getClass() makes the lookup use the concrete chart's CHECKBOXES and CHECKBOXES_DEFAULT.
        return parameters.getB(name, getCheckboxDefault(getClass(), name));
    }

    public static boolean getCheckboxDefault(Class<?> c, String name) {
        String[] names = getStaticStrings(c, "CHECKBOXES");
        boolean[] defaults = null;
        try {
            defaults = (boolean[]) c.getField("CHECKBOXES_DEFAULT").get(null);
        } catch (Exception e) {
            defaults = new boolean[0];
        }
        // Names and defaults pair by index, so a name past the end of the defaults array is
        // treated as false.
        int n = Math.min(names.length, defaults.length);
        for (int i = 0; i < n; i++) {
            // Empty names never match, so blank placeholders in CHECKBOXES cannot pick up a
            // default.
            if (!names[i].isEmpty() && names[i].equals(name)) return defaults[i];
        }
        return false;
    }

    /**
     * A static String[] of a chart class (FIELDS, CHECKBOXES, OPTIONS...), inherited when the class
     * does not declare it.
     */
    public static String[] getStaticStrings(Class<?> c, String name) {
        try {
            // getField also finds public statics inherited from superclasses, so a chart without
            // its own FIELDS gets the base {""}; a missing field or one that is not a String[]
            // gives an empty array.
            Object o = c.getField(name).get(null);
            return o instanceof String[] ? (String[]) o : new String[0];
        } catch (Exception e) {
            return new String[0];
        }
    }

    public String getLabelAxis(int index) {
        // 0, 1 and 2 pick the x, y and z headings; any other index is treated as an empty heading
        // text.
        CategoryHeading h = index == 0 ? xAxis : index == 1 ? yAxis : index == 2 ? zAxis : null;
        return getLabelAxis(h != null ? h.toString() : "");
    }

    /**
     * An axis label from a heading text; a label passes through unchanged.
     */
    public String getLabelAxis(String label) {
        // Null gives ""; surrounding spaces are trimmed before cleaning.
        return label != null ? CategoryHeading.cleanLabel(label.trim()) : "";
    }

    public String getLabelXAxis() {
        return getLabelAxis(0);
    }

    public String getLabelYAxis() {
        return getLabelAxis(1);
    }

    public void setCount(int count) {
        this.count = count;
    }

    public int getCount() {
        return count;
    }

    public Result getResult() {
        return result;
    }

    public Property getParameters() {
        return parameters;
    }

    public ResultModel getResultModel() {
        return resultModel;
    }

    public boolean isChannelActive() {
        return channels != null && channels.length > 0;
    }

    public ListOfScaleAxis getListOfScaleAxes() {
        // Built once and, being transient, built again after deserialization; subclasses shape the
        // list by overriding setDefaultScaleAxes.
        if (scaleAxes == null) {
            scaleAxes = new ListOfScaleAxis();
            setDefaultScaleAxes(scaleAxes);
        }
        return scaleAxes;
    }

    /**
     * One scale, on the y heading.
     */
    public void setDefaultScaleAxes(ListOfScaleAxis scaleAxes) {
        scaleAxes.set(0, new PaintScaleAxis(getLabelAxis(1), this, parameters));
    }

    /**
     * Gives the colour scales the look of the chart's value axis (fonts and paints), so their
     * legends match the chart. The axis keeps its own range: the scales measure another value.
     */
    public void setScaleStyle(ValueAxis axis, ListOfScaleAxis scaleAxes) {
        // Only label and tick fonts and paints are copied; a null axis or list leaves the scales
        // as they are.
        if (axis == null || scaleAxes == null) return;
        for (int i = 0; i < scaleAxes.size(); i++) {
            PaintScaleAxis a = scaleAxes.get(i);
            if (a != null) {
                a.setLabelFont(axis.getLabelFont());
                a.setLabelPaint(axis.getLabelPaint());
                a.setTickLabelFont(axis.getTickLabelFont());
                a.setTickLabelPaint(axis.getTickLabelPaint());
            }
        }
    }

    /**
     * One colour-bar legend per scale, at the right of the chart.
     */
    public void setScaleLegendToChart(JFreeChart chart, ListOfScaleAxis scaleAxes) {
        // Nothing is added when the list is inactive. Each call adds new subtitles, so it belongs
        // once per built chart, and empty slots are skipped.
        if (chart == null || scaleAxes == null || !scaleAxes.isActive()) return;
        for (int i = 0; i < scaleAxes.size(); i++) {
            PaintScaleAxis a = scaleAxes.get(i);
            if (a == null) continue;
            // The scale serves both as the colour scale and as the axis drawn beside the colour
            // bar.
            PaintScaleLegend legend = new PaintScaleLegend(a, a);
            legend.setPosition(RectangleEdge.RIGHT);
            legend.setAxisOffset(4);
            legend.setMargin(4, 4, 4, 4);
            chart.addSubtitle(legend);
        }
    }

    public String getDefaultLut() {
        // Stored under LUT (selector 9), with fire as the default.
        return parameters.getS(FIELD_KEYS[9], LUTS[0]);
    }

    public String getDefaultLut(int index) {
        // Cycles through LUTS: index 7 and index -1 both give ice.
        return LUTS[Math.abs(index) % LUTS.length];
    }

    /**
     * n colours along a lookup table: ImageJ's own tables (fire, ice...) or the gradients below.
     */
    public static Color[] getLutColors(String name, int n) {
        // An n below 1 is raised to 1, so the array is never empty.
        n = Math.max(n, 1);
        Color[] colors = new Color[n];
        int[][] anchors = null;
        String s = name != null ? name.toLowerCase() : "";
        // These four names are gradients defined here; they are checked before ImageJ's tables, so
        // these names always use the anchors below.
        if (s.equals("green fire blue")) {
            anchors = new int[][]{{0, 0, 0}, {0, 40, 160}, {0, 160, 200}, {120, 220, 60}, {255, 255, 170}};
        } else if (s.equals("green yellow red")) {
            anchors = new int[][]{{0, 160, 0}, {255, 255, 0}, {220, 0, 0}};
        } else if (s.equals("blue white red")) {
            anchors = new int[][]{{0, 0, 220}, {255, 255, 255}, {220, 0, 0}};
        } else if (s.equals("green yellow")) {
            anchors = new int[][]{{0, 140, 0}, {255, 255, 0}};
        }
        // ImageJ's LutLoader is asked only for other names; when it returns no table, the colours
        // run from black to white.
        IndexColorModel lut = anchors == null ? LutLoader.getLut(s) : null;
        if (anchors == null && lut == null) {
            anchors = new int[][]{{0, 0, 0}, {255, 255, 255}};
        }
        for (int i = 0; i < n; i++) {
            // f spreads the n samples evenly from 0 to 1, both ends included; n = 1 samples only
            // the start.
            double f = n > 1 ? i / (double) (n - 1) : 0;
            if (lut != null) {
                // For a 256-entry table and n = 3, k is 0, round(127.5) = 128 and 255.
                int k = (int) Math.round(f * (lut.getMapSize() - 1));
                colors[i] = new Color(lut.getRed(k), lut.getGreen(k), lut.getBlue(k));
            } else {
                // For "green yellow red" and n = 3, pos is 0, 1 and 2. At the end a is clamped to
                // 1 so that a + 1 stays inside, giving t = 1 and exactly the last anchor.
                double pos = f * (anchors.length - 1);
                int a = Math.min((int) Math.floor(pos), anchors.length - 2);
                double t = pos - a;
                int[] c = new int[3];
                for (int j = 0; j < 3; j++) {
                    // Linear blend per colour channel between anchors a and a + 1, rounded to an
                    // integer.
                    c[j] = (int) Math.round(anchors[a][j] + t * (anchors[a + 1][j] - anchors[a][j]));
                }
                colors[i] = new Color(c[0], c[1], c[2]);
            }
        }
        return colors;
    }

    /**
     * 0 light, 1 dark.
     */
    public int getDefaultBackgroundMode() {
        return 0;
    }

    public int getDefaultAlpha() {
        return 255;
    }

    /**
     * 0 vertical, 1 horizontal (DensityCell lays its cell along the vertical axis).
     */
    public int getDefaultOrientation() {
        return 0;
    }

    public int getDefaultAxisMode() {
        return 0;
    }

    public boolean isUniformActive() {
        return false;
    }

    /**
     * The data column whose values name a chart column: the z heading ("Category") by default.
     */
    public int getCategoryIndex() {
        // Overriding this changes which data column getItems compares with the clicked column key.
        return ResultData.Z_VALUE;
    }

    /**
     * Selects the rows of the clicked item: its series (row key) and category (column key). Ctrl
     * adds to the selection, Shift takes the whole series.
     */
    @Override
    public void chartMouseClicked(ChartMouseEvent cme) {
        MouseEvent mouseEvent = cme.getTrigger();
        // Double and other multiple clicks are ignored; an event without a mouse trigger still
        // counts as a single click.
        if (mouseEvent != null && mouseEvent.getClickCount() != 1) return;
        ChartEntity entity = cme.getEntity();
        // Only category items select rows, so clicks on XY plots or outside any item do nothing.
        if (resultModel == null || !(entity instanceof CategoryItemEntity)) return;
        CategoryItemEntity item = (CategoryItemEntity) entity;
        boolean add = mouseEvent != null && mouseEvent.isControlDown();
        boolean wholeSeries = mouseEvent != null && mouseEvent.isShiftDown();
        // Shift passes a null column key so the whole series is taken; Ctrl tells the model to add
        // to the current selection.
        resultModel.selectItem(getItems(getResultData(), item.getRowKey(), wholeSeries ? null : item.getColumnKey()), add);
    }

    /**
     * The row objects of one series (by its title) and one category (all when null).
     */
    public Object[] getItems(ResultData rd, Comparable rowKey, Comparable columnKey) {
        List<Object> items = new ArrayList<>();
        // With no data the click selects nothing.
        if (rd == null) return new Object[0];
        String seriesTitle = ResultData.getSerieTitle(rowKey);
        for (Object s : rd.series()) {
            // Series are matched by title, so several series with the same title all give rows.
            if (!seriesTitle.equals(ResultData.getSerieTitle(rd.getCategoryHeading(s)))) continue;
            Object[] parents = rd.getP(s);
            // Parent rows and category values are read for the same series and paired by position.
            Object[] categories = rd.getO(getCategoryIndex(), s);
            for (int i = 0; i < parents.length; i++) {
                // Keys are compared as text through ResultData.toString, so a column key matches
                // category values of any type that print the same. A row past the end of the
                // category values matches only when all columns are asked for.
                if (columnKey == null || (i < categories.length
                        && columnKey.toString().equals(ResultData.toString(categories[i])))) {
                    items.add(parents[i]);
                }
            }
        }
        return items.toArray();
    }

    /**
     * Required by ChartMouseListener; moving the mouse has no effect.
     */
    @Override
    public void chartMouseMoved(ChartMouseEvent cme) {
    }
}
