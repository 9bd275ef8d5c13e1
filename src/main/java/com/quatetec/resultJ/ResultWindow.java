/*
 * Builds a frame around the shared ResultModel of a result, with the selector column on the left,
 * the chart area on the upper right and the table below it. Choosing a chart type calls
 * updateSelectors. It first runs the collectors of the type shown before, so their edits are
 * written into that type's Property, and then builds the widgets the new type's static FIELDS,
 * CHECKBOXES, OPTIONS and OPTION_PANELS declare, each with its own collector. plot runs the
 * collectors, builds the charts with createCharts on a copy of the settings and lays them out in a
 * grid. A chart click selects rows in the model, whose change event calls showSelection.
 * exportMatLab writes getMLArrays of the current table.
 */
package com.quatetec.resultJ;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;

import com.jmatio.types.MLArray;
import com.quatetec.resultJ.panels.DensityOptionPanel;
import com.quatetec.resultJ.panels.SeriesOptionPanel;
import com.jmatio.types.MLDouble;

/**
 * Shows a Result: its table (with the corrected columns the settings list), the chart types,
 * the selectors the chosen chart declares (FIELDS, CHECKBOXES, OPTIONS, and the p-value test of
 * the box charts), and the chart. A click on a bar or a box selects its rows in the table. The
 * numeric columns (and the values that export themselves, e.g. images) can be saved to a MATLAB
 * file.
 */
public class ResultWindow extends JFrame {

    private static final long serialVersionUID = 1L;
    /** The chart types, by class name: a type whose class is absent is left out. */
    public static final String[] CHART_CLASSES = {
        "com.quatetec.resultJ.chart.BarChart",
        "com.quatetec.resultJ.chart.BarChartStat",
        "com.quatetec.resultJ.chart.BoxAndWhisker",
        "com.quatetec.resultJ.chart.BoxViolin",
        "com.quatetec.resultJ.chart.BoxNotched",
        "com.quatetec.resultJ.chart.BoxJitter",
        "com.quatetec.resultJ.chart.BoxSuperPlot",
        "com.quatetec.resultJ.chart.DensityChart",
        "com.quatetec.resultJ.chart.GridChartCorrelation",
        "com.quatetec.resultJ.chart.XYZScatter",
        "com.quatetec.resultJ.chart.XYScatterDensity",
        "com.quatetec.resultJ.chart.XYScatterCoord",
        "com.quatetec.resultJ.chart.XYZScatterProfile",
        "com.quatetec.resultJ.chart.DensityCell",
        "com.quatetec.resultJ.chart.BoxShape",
        "com.quatetec.resultJ.chart.XYScatterCellPolar",
        "com.quatetec.resultJ.chart.XYScatterCellSize",
        "com.quatetec.resultJ.chart.XYScatterCellSizeDensity",
        "com.quatetec.resultJ.chart.XYShapeCellSize"};
    /** The key of the corrections (Property[]) in the settings. */
    public static final String CORRECTIONS = "CORRECTIONS";
    /**
     * Always the first entry of every heading list, and the value shown when a key has no stored
     * heading.
     */
    private static final String NONE = "*none*";

    private final Result result;
    private final ResultModel resultModel;
    private final JComboBox<ChartType> chartTypes = new JComboBox<>();
    private final JPanel selectors = new JPanel(new GridBagLayout());
    private final JPanel charts = new JPanel(new BorderLayout());
    private final JTable table;
    private final JLabel status = new JLabel(" ");
    private final JSplitPane split;
    /**
     * One Runnable per widget, each copying the widget's value into the chart type's Property.
     * They run before the type is switched and before plotting, and are cleared whenever the
     * widgets are rebuilt.
     */
    private final List<Runnable> collectors = new ArrayList<>();
    /**
     * One colour panel per chart type, kept outside the rebuilt widgets so its state survives
     * switching types.
     */
    private final Map<Class<?>, SeriesOptionPanel> colors = new HashMap<>();
    private final List<String> subHeadings;
    /**
     * The selectors store the index into these lists, not the text, so their order is what the
     * charts read.
     */
    private static final String[] STATS = {"median (quartiles)", "mean", "sd", "max", "q3", "median", "q1", "min"};
    private static final String[] SHAPES = {"points", "lines", "polygons"};
    private static final String[] RENDERINGS = {"plain", "density", "heatmap"};
    private ResultChart chart;

    /**
     * subHeadings: the sub-headings ("HEADING.label") the selectors offer after their heading.
     */
    public ResultWindow(Result result, Property settings, List<String> subHeadings) {
        super("Results");
        this.result = result;
        this.subHeadings = subHeadings;
        this.resultModel = ResultModel.get(result);
        if (settings != null && resultModel != null) {
            // Corrections are set before the table is built, so the table shows the corrected
            // columns.
            resultModel.setCorrections(CorrectionParameters.toArray(settings.getArrayP(CORRECTIONS)));
        }
        table = new JTable(resultModel != null && resultModel.getModel() != null
                ? resultModel.getModel() : new javax.swing.table.DefaultTableModel());
        // With a row sorter, view and model row indexes can differ, which is why showSelection
        // converts them.
        table.setAutoCreateRowSorter(true);
        table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        if (resultModel != null) {
            resultModel.addChangeListener(new ChangeListener() {
                public void stateChanged(ChangeEvent e) {
                    showSelection();
                }
            });
        }
        for (ChartType t : getChartTypes()) chartTypes.addItem(t);
        // The listener is added after the combo is filled, so filling it does not rebuild the
        // selectors once per item.
        chartTypes.addActionListener(e -> updateSelectors());

        JButton plot = new JButton("Plot");
        plot.addActionListener(e -> plot());
        JButton export = new JButton("MATLAB...");
        export.setToolTipText("Save the measurements to a MATLAB file");
        export.addActionListener(e -> exportMatLab());
        JPanel top = new JPanel();
        top.add(new JLabel("Chart"));
        top.add(chartTypes);
        top.add(plot);
        top.add(export);
        top.add(status);

        JPanel left = new JPanel(new BorderLayout());
        left.add(selectors, BorderLayout.NORTH);
        left.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
        charts.setPreferredSize(new Dimension(800, 480));
        JSplitPane right = new JSplitPane(JSplitPane.VERTICAL_SPLIT, charts, new JScrollPane(table));
        right.setResizeWeight(0.65);
        split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, new JScrollPane(left), right);
        getContentPane().add(top, BorderLayout.NORTH);
        getContentPane().add(split, BorderLayout.CENTER);
        // Called only after split exists, because fitSelectors reads the split pane.
        updateSelectors();
        setSize(new Dimension(1100, 800));
        setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
    }

    /**
     * A chart type: its class and its name (FIELDS[0]).
     */
    public static class ChartType {

        public final Class<? extends ResultChart> type;
        public final String name;

        public ChartType(Class<? extends ResultChart> type) {
            this.type = type;
            String[] f = ResultChart.getStaticStrings(type, "FIELDS");
            // Uses FIELDS[0] as the name, or the simple class name when FIELDS is empty or its
            // first entry is empty.
            this.name = f.length > 0 && !f[0].isEmpty() ? f[0] : type.getSimpleName();
        }

        @Override
        public String toString() {
            return name;
        }
    }

    @SuppressWarnings("unchecked")
    public static List<ChartType> getChartTypes() {
        List<ChartType> list = new ArrayList<>();
        for (String name : CHART_CLASSES) {
            // Catching Throwable also skips classes that fail to load or link. Classes that are
            // not ResultChart subtypes are left out as well.
            try {
                Class<?> c = Class.forName(name);
                if (ResultChart.class.isAssignableFrom(c)) list.add(new ChartType((Class<? extends ResultChart>) c));
            } catch (Throwable e) {
                // a chart type that is not there
            }
        }
        return list;
    }

    private String[] getHeadings() {
        EditListTableModel model = resultModel != null ? resultModel.getModel() : null;
        // Offers the table's headings with the given sub-headings, and NONE is put in front of
        // them.
        String[] h = model != null ? model.getHeadings(subHeadings) : new String[0];
        String[] all = new String[h.length + 1];
        all[0] = NONE;
        System.arraycopy(h, 0, all, 1, h.length);
        return all;
    }

    private void add(String label, JComponent c, int row) {
        // The label goes in column 0 and the widget in column 1, stretched horizontally, both on
        // the same grid row.
        GridBagConstraints g = new GridBagConstraints();
        g.gridy = row;
        g.insets = new Insets(2, 2, 2, 2);
        g.anchor = GridBagConstraints.WEST;
        g.gridx = 0;
        selectors.add(new JLabel(label), g);
        g.gridx = 1;
        g.fill = GridBagConstraints.HORIZONTAL;
        selectors.add(c, g);
    }

    /**
     * The selectors of the chosen chart type, filled from its settings (the edits of the type shown
     * before are kept in its own).
     */
    public void updateSelectors() {
        // The old widgets' values must be collected before removeAll, or edits to the type shown
        // before would be lost.
        for (Runnable r : collectors) r.run();
        selectors.removeAll();
        collectors.clear();
        ChartType t = (ChartType) chartTypes.getSelectedItem();
        // With no type or no model, the selector panel is left empty.
        if (t == null || resultModel == null) return;
        final Property chartParameters = resultModel.getChartParameters(t.type);
        String[] fields = ResultChart.getStaticStrings(t.type, "FIELDS");
        String[] headings = getHeadings();
        int row = 0;
        // Starts at 1 because FIELDS[0] is the chart's name. It is bounded by both arrays, and an
        // empty entry means the chart has no such selector.
        for (int i = 1; i < fields.length && i < ResultChart.FIELD_KEYS.length; i++) {
            final String key = ResultChart.FIELD_KEYS[i];
            if (fields[i].isEmpty() || key.isEmpty()) continue;
            // The field index picks the widget: 1 to 5 and 14 are heading lists, 9 a lookup table,
            // 10, 12 and 15 index lists, 7 the legend checkbox, 8 the colour panel, and 6 and 16
            // text fields. Other indexes get no widget.
            if (i <= 5 || i == 14) {
                final JComboBox<String> box = new JComboBox<>(new DefaultComboBoxModel<>(headings));
                // Editable, so a heading not in the list can be typed in; the collector stores the
                // text as it stands.
                box.setEditable(true);
                String v = chartParameters.getS(key, NONE);
                // An empty stored heading is shown as NONE.
                box.setSelectedItem(v.isEmpty() ? NONE : v);
                add(fields[i], box, row++);
                collectors.add(() -> chartParameters.set(key, String.valueOf(box.getSelectedItem())));
            } else if (i == 9) {
                final JComboBox<String> box = new JComboBox<>(ResultChart.LUTS);
                box.setSelectedItem(chartParameters.getS(key, ResultChart.LUTS[0]));
                add(fields[i], box, row++);
                collectors.add(() -> chartParameters.set(key, String.valueOf(box.getSelectedItem())));
            } else if (i == 10 || i == 12 || i == 15) {
                // Stat: the outline statistic (Geometry code, 0 the median with its quartile band);
                // shape: what a point is (FloatShape type); rendering: XYZScatter's 0/1/2.
                final String[] items = i == 10 ? STATS : i == 12 ? SHAPES : RENDERINGS;
                final JComboBox<String> box = new JComboBox<>(items);
                // Clamps the stored index to the list. Example: a stored 5 on the three SHAPES
                // selects index 2, and a stored -1 selects 0.
                box.setSelectedIndex(Math.max(0, Math.min(items.length - 1, chartParameters.getI(key, 0))));
                add(fields[i], box, row++);
                collectors.add(() -> chartParameters.set(key, box.getSelectedIndex()));
            } else if (i == 7) {
                // Defaults to true, the same default createCharts uses when it sets legend
                // visibility from this key.
                final JCheckBox box = new JCheckBox(fields[i], chartParameters.getB(key, true));
                add("", box, row++);
                collectors.add(() -> chartParameters.set(key, box.isSelected()));
            } else if (i == 8) {
                // The colour panel has no collector; plot passes it the settings through
                // setSeries.
                add("", colors.computeIfAbsent(t.type, k -> new SeriesOptionPanel()), row++);
            } else if (i == 6 || i == 16) {
                final JTextField text = new JTextField(chartParameters.getS(key, ""), 12);
                add(fields[i], text, row++);
                collectors.add(() -> chartParameters.set(key, text.getText()));
            }
        }
        String[] checkboxes = ResultChart.getStaticStrings(t.type, "CHECKBOXES");
        for (final String name : checkboxes) {
            if (name.isEmpty()) continue;
            // The default for a checkbox comes from the chart class itself.
            final JCheckBox box = new JCheckBox(name, chartParameters.getB(name, ResultChart.getCheckboxDefault(t.type, name)));
            add("", box, row++);
            collectors.add(() -> chartParameters.set(name, box.isSelected()));
        }
        String[] options = ResultChart.getStaticStrings(t.type, "OPTIONS");
        String[] defaults = ResultChart.getStaticStrings(t.type, "OPTIONS_DEFAULT");
        for (int k = 0; k < options.length; k++) {
            // Keys are numbered from 1 by position in OPTIONS. The default is the OPTIONS_DEFAULT
            // entry at the same position, or empty when there is none.
            final String key = "OPTION_" + (k + 1);
            final JTextField text = new JTextField(chartParameters.getS(key, k < defaults.length ? defaults[k] : ""), 8);
            add(options[k], text, row++);
            collectors.add(() -> chartParameters.set(key, text.getText()));
        }
        for (String name : ResultChart.getStaticStrings(t.type, "OPTION_PANELS")) {
            // Only DensityOptionPanel is recognised; other panel names get no widget. The panel's
            // store acts as its collector.
            if ("DensityOptionPanel".equals(name)) {
                final DensityOptionPanel panel = new DensityOptionPanel(chartParameters);
                add("", panel, row++);
                collectors.add(() -> panel.store());
            }
        }
        // The p-value selectors appear for any class with BoxAndWhisker in its superclass chain,
        // matched by simple name.
        if (isBoxChart(t.type)) {
            final JComboBox<String> test = new JComboBox<>(PValue.STATISTIC_TEST_NAME);
            test.setSelectedIndex(Math.max(0, Math.min(PValue.STATISTIC_TEST_NAME.length - 1, chartParameters.getI("PVALUE", 0))));
            final JComboBox<String> mode = new JComboBox<>(PValue.DISPLAY_MODE);
            mode.setSelectedIndex(Math.max(0, Math.min(PValue.DISPLAY_MODE.length - 1, chartParameters.getI("PVALUE_MODE", 0))));
            // The alpha value is stored as text, as typed, and is read back as a double with a
            // default of 0.05.
            final JTextField alpha = new JTextField(Double.toString(chartParameters.getD("PVALUE_ALPHA", 0.05)), 5);
            add("p-value", test, row++);
            add("p label", mode, row++);
            add("alpha", alpha, row++);
            collectors.add(() -> {
                chartParameters.set("PVALUE", test.getSelectedIndex());
                chartParameters.set("PVALUE_MODE", mode.getSelectedIndex());
                chartParameters.set("PVALUE_ALPHA", alpha.getText());
            });
        }
        selectors.revalidate();
        selectors.repaint();
        // Runs after revalidate so the new widgets are counted in the preferred width.
        fitSelectors();
    }

    /**
     * Widens the selector column to show its contents whole (with room for its scroll bar).
     */
    private void fitSelectors() {
        JScrollPane pane = (JScrollPane) split.getLeftComponent();
        int width = pane.getPreferredSize().width + pane.getVerticalScrollBar().getPreferredSize().width;
        // Only ever widens the divider, so a divider dragged wider than needed stays where it is.
        if (split.getDividerLocation() < width) split.setDividerLocation(width);
    }

    private static boolean isBoxChart(Class<?> c) {
        for (Class<?> k = c; k != null; k = k.getSuperclass()) {
            if (k.getSimpleName().equals("BoxAndWhisker")) return true;
        }
        return false;
    }

    /**
     * Builds the chosen chart from the selectors and shows it (one per grid group).
     */
    public void plot() {
        ChartType t = (ChartType) chartTypes.getSelectedItem();
        if (t == null || result == null) return;
        // Collects the widgets first, so the chart is built from what is currently shown.
        for (Runnable r : collectors) r.run();
        try {
            List<JFreeChart> list = new ArrayList<>();
            Property chartParameters = resultModel.getChartParameters(t.type);
            // The chart receives a duplicate, so changes it makes to its parameters do not reach
            // the stored settings. The colour panel gets the stored settings themselves.
            chart = createCharts(t.type, result, chartParameters.duplicate(), list);
            colors.computeIfAbsent(t.type, k -> new SeriesOptionPanel()).setSeries(chart, list, chartParameters);
            fitSelectors();
            charts.removeAll();
            // At most three charts per row. Example: 5 charts give 3 columns in 2 rows, and 2
            // charts give 2 columns.
            JPanel grid = new JPanel(new GridLayout(0, list.size() > 3 ? 3 : list.size(), 4, 4));
            for (JFreeChart c : list) {
                ChartPanel panel = new ChartPanel(c);
                // The same chart object listens to every panel, so a click in any group's chart
                // selects rows.
                panel.addChartMouseListener(chart);
                grid.add(panel);
            }
            charts.add(grid, BorderLayout.CENTER);
            charts.revalidate();
            charts.repaint();
            // In multi-chart mode, the count is the sum set in createCharts.
            status.setText("n = " + chart.getCount());
        } catch (Exception e) {
            RJ.showError("Chart: " + e, e);
        }
    }

    /**
     * Builds a chart of the given type on a result: one JFreeChart per group of the grid heading
     * (or one for all rows), each styled with the chart's series; returns the chart object.
     */
    public static ResultChart createCharts(Class<? extends ResultChart> type, Result result, Property parameters,
            List<JFreeChart> out) throws Exception {
        // The chart class needs a public constructor taking (Result, Property). Errors it throws
        // arrive wrapped by reflection and reach plot's catch.
        ResultChart c = type.getConstructor(Result.class, Property.class).newInstance(result, parameters);
        ResultData data = c.getResultData();
        // Groups are used only when a groups heading is set. Zero or one group falls through to a
        // single chart over ResultData.ALL.
        Object[] groups = data != null && !data.getGroupsHeading().isEmpty() ? data.groups() : new Object[0];
        if (groups.length > 1) {
            // Set before any getChart call, so the chart knows it is drawing one of several
            // groups.
            c.multiChart = true;
            int count = 0;
            for (Object g : groups) {
                JFreeChart jfc = c.getChart(data, g);
                // A group that yields no chart is skipped and adds nothing to the count.
                if (jfc == null) continue;
                // getCount is read right after each getChart, so it holds that group's count.
                // Example: groups of 12 and 8 end in setCount(20).
                count += c.getCount();
                jfc.setTitle(data.getGroupsHeading() + ": " + Property.toString(g));
                c.setSeries(jfc);
                c.updateSeriesColor(jfc);
                out.add(jfc);
            }
            c.setCount(count);
        } else {
            JFreeChart jfc = c.getChart(data, ResultData.ALL);
            if (jfc != null) {
                c.setSeries(jfc);
                c.updateSeriesColor(jfc);
                out.add(jfc);
            }
        }
        for (JFreeChart jfc : out) {
            // Applied after every chart is built, from the legend checkbox, defaulting to visible.
            if (jfc.getLegend() != null) jfc.getLegend().setVisible(parameters.getB(ResultChart.FIELD_KEYS[7], true));
        }
        return c;
    }

    private void showSelection() {
        // Cleared first, so the table shows exactly the model's selection.
        table.clearSelection();
        int first = -1;
        for (int row : resultModel.getSelectedRows()) {
            // Skips indexes beyond the table's rows, such as ones kept from an earlier table.
            if (row >= table.getModel().getRowCount()) continue;
            // Converts model rows to view rows because the sorter may reorder them; -1 means the
            // row is filtered out.
            int view = table.convertRowIndexToView(row);
            if (view < 0) continue;
            table.addRowSelectionInterval(view, view);
            if (first < 0) first = view;
        }
        // Scrolls to the view row of the lowest selected model row, which after sorting need not
        // be the topmost one.
        if (first >= 0) table.scrollRectToVisible(table.getCellRect(first, 0, true));
    }

    private void exportMatLab() {
        JFileChooser chooser = new JFileChooser();
        chooser.setSelectedFile(new File("results.mat"));
        if (chooser.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) return;
        try {
            // Exports the table the charts read, including the corrected columns.
            MatLabSaver.save(chooser.getSelectedFile().getPath(), getMLArrays(resultModel.getModel()));
        } catch (IOException e) {
            RJ.showError("MATLAB export: " + e, e);
        }
    }

    /**
     * The table as MATLAB arrays: each column with a number in it as a column vector (NaN where a
     * row has none), named after its heading; each value that exports itself (MatLable) as its own
     * array, named heading_row.
     */
    public static List<MLArray> getMLArrays(EditListTableModel model) {
        List<MLArray> arrays = new ArrayList<>();
        if (model == null) return arrays;
        String[] headings = model.getHeadings();
        // The values are indexed as [column][row], in the order of the headings.
        Object[][] values = model.getValues(headings, null);
        for (int h = 0; h < headings.length; h++) {
            String name = toMatLabName(headings[h]);
            // An n by 1 matrix, so MATLAB receives a column vector.
            double[][] column = new double[values[h].length][1];
            boolean numeric = false;
            for (int i = 0; i < values[h].length; i++) {
                Object o = values[h][i];
                if (o instanceof MatLable) {
                    // Rows are numbered from 1. Example: heading "Area" at row index 2 gives
                    // "Area_3", and that row's cell in the vector becomes NaN.
                    arrays.add(((MatLable) o).getMLArray(name + "_" + (i + 1)));
                    column[i][0] = Double.NaN;
                } else {
                    column[i][0] = Property.toDouble(o);
                    numeric |= !Double.isNaN(column[i][0]);
                }
            }
            // A column is written only if at least one cell gave a number; a column of only text
            // or self-exporting values adds no vector.
            if (numeric) arrays.add(new MLDouble(name, column));
        }
        return arrays;
    }

    /**
     * A MATLAB variable name: letters, digits and '_', starting with a letter.
     */
    public static String toMatLabName(String heading) {
        // Every other character becomes '_', and a name not starting with a letter gets a "v"
        // prefix. Example: "2D area" becomes "2D_area", then "v2D_area". The result is cut to 63
        // characters, MATLAB's name length limit.
        String s = heading.replaceAll("[^A-Za-z0-9_]", "_");
        if (s.isEmpty() || !Character.isLetter(s.charAt(0))) s = "v" + s;
        return s.length() > 63 ? s.substring(0, 63) : s;
    }
}
