/*
 * Rebuilds a grid of series editors each time setSeries runs. The series of every drawn chart are
 * merged by title, and each one gets a row with a visible box, a colour selector and one column
 * per series field whose value is a colour or a marker. Each editor's listener writes its new
 * value straight into the given Property, so there is no separate store step.
 */
package com.quatetec.resultJ.panels;

import com.quatetec.resultJ.ColorSelector;
import com.quatetec.resultJ.Property;
import com.quatetec.resultJ.ResultChart;
import com.quatetec.resultJ.SeriesField;
import com.quatetec.resultJ.SeriesLabel;
import com.quatetec.resultJ.ShapeColorPanel;
import com.quatetec.resultJ.ShapePoint;
import com.quatetec.resultJ.ShapePointColor;
import com.quatetec.resultJ.ShapeSelector;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jfree.chart.JFreeChart;

/**
 * The "Colors" selector of a chart type: one row per series of its drawn charts (every panel of a
 * grid) with its visible box, its colour and an editor for each series field that is a colour
 * (ColorSelector) or a marker (ShapeSelector, ShapeColorPanel for a coloured one); strokes keep
 * their defaults. A change is written at once into the chart type's Property under the keys
 * getSeries reads: VISIBLE_title, COLOR_title and SERIES_field_title.
 */
public class SeriesOptionPanel extends JPanel {

    private static final long serialVersionUID = 1L;

    public SeriesOptionPanel() {
        super(new GridBagLayout());
        setBorder(BorderFactory.createTitledBorder("Colors"));
        // Placeholder shown until setSeries first runs; removeAll there clears it.
        add(new JLabel("Plot to list the series"), 0, 0);
    }

    /**
     * The rows of the series of the charts drawn by chart, each series once.
     */
    public void setSeries(ResultChart chart, List<JFreeChart> drawn, final Property parameters) {
        removeAll();
        // Keyed by title in insertion order, so the first chart's version of a series wins and
        // rows follow first appearance; two grid panels that both hold "WT" give one row.
        Map<String, SeriesLabel> series = new LinkedHashMap<>();
        for (JFreeChart jfc : drawn) {
            for (SeriesLabel sl : chart.setSeries(jfc)) series.putIfAbsent(sl.getTitle(), sl);
        }
        SeriesField[] fields = chart.getSeriesFields();
        // Row 0 holds the field headers, so series rows start at 1.
        int row = 1;
        for (SeriesLabel sl : series.values()) {
            final String title = sl.getTitle();
            final JCheckBox visible = new JCheckBox(title, sl.isActive());
            // Keys embed the title, so two series with the same title would share one entry.
            visible.addActionListener(e -> parameters.set("VISIBLE_" + title, visible.isSelected()));
            add(visible, 0, row);
            ColorSelector color = new ColorSelector();
            color.setColor(sl.getColor());
            color.addColorSelectorListener(c -> parameters.set("COLOR_" + title, c));
            add(color, 1, row);
            int column = 2;
            for (SeriesField f : fields) {
                // For example, field "shape" and series "WT" give the key "SERIES_shape_WT".
                final String key = "SERIES_" + f.getLabel() + "_" + title;
                Object v = sl.getOption(f.getLabel());
                JComponent editor;
                // ShapePointColor is tested before ShapePoint because it is also read as a
                // ShapePoint below; in the other order a coloured marker would get the plain shape
                // editor and lose its colour.
                if (v instanceof ShapePointColor) {
                    ShapeColorPanel panel = new ShapeColorPanel(((ShapePoint) v).getValue(), ((ShapePoint) v).getColor());
                    panel.addShapeColorListener((shape, c) -> parameters.set(key, new ShapePointColor(shape, c)));
                    editor = panel;
                } else if (v instanceof ShapePoint) {
                    ShapeSelector selector = new ShapeSelector(((ShapePoint) v).getValue());
                    selector.setPreferredSize(new Dimension(25, 20));
                    selector.addShapeSelectorListener(shape -> parameters.set(key, new ShapePoint(shape)));
                    editor = selector;
                } else if (v instanceof Color && !"color".equals(f.getLabel())) {
                    // the field "color" is the series colour itself
                    ColorSelector selector = new ColorSelector();
                    selector.setColor((Color) v);
                    selector.setAutoColorActive(true);
                    selector.addColorSelectorListener(c -> parameters.set(key, c));
                    editor = selector;
                } else {
                    // Other values get no editor and take no column, so the column of a field can
                    // differ between rows when value types differ.
                    continue;
                }
                // Headers come from the first series row only; a field with no editor in that row
                // gets no header, even if later rows show it.
                if (row == 1) add(new JLabel(f.getLabel()), column, 0);
                add(editor, column++, row);
            }
            row++;
        }
        // Needed after removing and adding children so the layout and the display update.
        revalidate();
        repaint();
    }

    private void add(JComponent c, int x, int y) {
        GridBagConstraints g = new GridBagConstraints();
        g.gridx = x;
        g.gridy = y;
        g.insets = new Insets(1, 2, 1, 2);
        // Only the check boxes in column 0 are left-aligned; editors and headers are centred.
        g.anchor = x == 0 ? GridBagConstraints.WEST : GridBagConstraints.CENTER;
        add(c, g);
    }
}
