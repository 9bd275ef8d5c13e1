/*
 * Edits a list of feature-type settings as tabs, each tab a FeatureRow that converts between a
 * Property and its Swing controls. setParameters rebuilds every row from NB_FEATURE and the
 * numbered entries, and getParameters writes them back in tab order, so a row's position in the
 * list is its key. Adding or removing a row touches nothing else: the new row takes the current
 * unit and the panel refreshes which controls are enabled. Inside a row the chosen feature type
 * decides the source and mode lists and which lines show, and the updating flag keeps the type
 * listener from reacting to the row's own list changes.
 */
package com.quatetec.microbeJ.panels;

import com.quatetec.microbeJ.ColocalizationParameter;
import com.quatetec.microbeJ.Feature;
import com.quatetec.microbeJ.FeatureParameter;
import com.quatetec.resultJ.Property;
import com.quatetec.resultJ.panels.AbstractPanel;
import com.quatetec.resultJ.panels.ParentPanel;
import com.quatetec.resultJ.ui.MicrobeJButtonUI;
import com.quatetec.resultJ.ui.MicrobeJMenuRightButtonUI;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

/**
 * The Features tab: one sub-tab per feature type to find in each cell (Patch, Section or
 * MultiSection), with the profile it is found on, the ranges it must meet, its link to the cell
 * and an optional colocalization with another feature type. "+" adds a feature type, "-" removes
 * the last one.
 * <p>
 * Entries: NB_FEATURE and feature_0 .. feature_(n-1), each a Property read by FeatureParameter.
 * With all set, every control is shown whatever the feature type supports; otherwise the controls
 * a type does not use (Feature's capability flags) are hidden.
 */
public class MultiFeaturePanel extends AbstractPanel {

    /**
     * True shows every line whatever the feature type; false hides the lines the type does not
     * use.
     */
    private final boolean all;
    /**
     * Kept in the same order as the tabs; the row at index i is written as feature_i.
     */
    private final ArrayList<FeatureRow> rows = new ArrayList<FeatureRow>();
    private JTabbedPane jTabs;
    private JButton bAdd;
    private JButton bRemove;
    /**
     * Unit label used until setUnit is called; each new row is labelled with the current value.
     */
    private String unit = "p";

    public MultiFeaturePanel(ParentPanel parent, boolean all) {
        super(parent);
        this.all = all;
        initComponents();
        // Null builds one default feature type, so the tab starts with a row.
        setParameters(null);
    }

    @Override
    public void setParameters(Property p) {
        Property property = (p == null) ? new Property() : p;
        // Rows and tabs are cleared together so they stay in step.
        rows.clear();
        jTabs.removeAll();
        // A missing feature_i entry falls back to an empty Property, which gives a default row.
        int n = property.getI("NB_FEATURE", 0);
        for (int i = 0; i < n; i++) {
            addFeature(property.getP("feature_" + i, new Property()));
        }
        // At least one feature type is shown, so the tab is never empty.
        if (rows.isEmpty()) {
            addFeature(new Property());
        }
        refreshControls();
    }

    @Override
    public Property getParameters(Property property, int flags) {
        Property p = super.getParameters(property, flags);
        p.set("NB_FEATURE", rows.size());
        for (int i = 0; i < rows.size(); i++) {
            // Each row receives its index, used to name a row whose name field is blank: index 0
            // becomes Feature 1.
            p.set("feature_" + i, rows.get(i).getParameters(i));
        }
        return p;
    }

    @Override
    public void refreshControls() {
        // Returns early while the tabs are not built yet.
        if (jTabs == null) return;
        jTabs.setEnabled(isEnabled());
        bAdd.setEnabled(isEnabled());
        // Remove stays disabled with a single row, matching removeFeature's refusal to drop it.
        bRemove.setEnabled(isEnabled() && rows.size() > 1);
        for (FeatureRow row : rows) {
            row.refreshControls(isEnabled());
        }
    }

    @Override
    public void setUnit(String unit) {
        this.unit = unit;
        for (FeatureRow row : rows) {
            row.setUnit(unit);
        }
    }

    @Override
    public String getLabel() {
        return "Features";
    }

    /**
     * Adds a feature type shown with the entries of p.
     */
    private void addFeature(Property p) {
        // Numbering starts at 1 and is used for the default name of a row whose property has no
        // NAME.
        FeatureRow row = new FeatureRow(rows.size() + 1);
        row.set(p);
        row.setUnit(unit);
        rows.add(row);
        jTabs.addTab("Feature " + rows.size(), row);
        // Shows the new tab at once.
        jTabs.setSelectedIndex(rows.size() - 1);
        refreshControls();
    }

    /**
     * Removes the last feature type, never the only one.
     */
    private void removeFeature() {
        // Rows and tabs are removed from the end together, so the tab titles Feature 1..n stay
        // matched to the rows.
        if (rows.size() > 1) {
            rows.remove(rows.size() - 1);
            jTabs.removeTabAt(jTabs.getTabCount() - 1);
        }
        refreshControls();
    }

    private void initComponents() {
        jTabs = new JTabbedPane();
        // Style 0 is the plain font style.
        jTabs.setFont(new Font("Tahoma", 0, 10));
        bAdd = new JButton("+");
        bRemove = new JButton("-");
        bAdd.setUI(new MicrobeJButtonUI());
        bRemove.setUI(new MicrobeJMenuRightButtonUI());
        bAdd.setToolTipText("Adds a feature type");
        bRemove.setToolTipText("Removes the last feature type");
        bAdd.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                addFeature(new Property());
            }
        });
        bRemove.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                removeFeature();
            }
        });
        // The buttons sit above the tabs, aligned right.
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 2, 2));
        buttons.add(bAdd);
        buttons.add(bRemove);
        setLayout(new BorderLayout());
        add(buttons, BorderLayout.NORTH);
        add(jTabs, BorderLayout.CENTER);
    }

    /**
     * The settings of one feature type.
     */
    class FeatureRow extends JPanel {

        /**
         * The 1-based position at creation, used only for the default name.
         */
        private final int number;
        private final JTextField tName = field("");
        /**
         * Lists the feature type names; the selected name picks the Feature instance that drives
         * the other lists and the shown lines.
         */
        private final JComboBox cbType = new JComboBox(FeatureParameter.FEATURE_TYPES);
        /**
         * The source and mode models are replaced by updateType each time the type changes.
         */
        private final JComboBox cbSource = new JComboBox();
        private final JComboBox cbMode = new JComboBox();
        private final JComboBox cbMethod = new JComboBox(Feature.PROFILE_DETECTION_METHOD);
        private final JTextField tThreshold = field("0-max");
        private final JTextField tPosition = field("0-1");
        private final JTextField tThickness = field("0");
        private final JTextField tCurvature = field("3");
        private final JTextField tSmoothing = field("0");
        private final JTextField tLength = field("0-max");
        private final JCheckBox cChart = check("Profile plot");
        private final JCheckBox cInside = check("Inside");
        private final JCheckBox cOutside = check("Outside");
        private final JTextField tOutsideDist = field("0");
        private final JCheckBox cLocation = check("Location");
        private final JCheckBox cDistance = check("Distance");
        private final JCheckBox cLocalization = check("Localization");
        private final JCheckBox cColoc = check("Colocalization with feature");
        /**
         * Shown 1-based and stored 0-based as COLOCALIZATION_INDEX.
         */
        private final JTextField tColocIndex = field("1");
        private final JComboBox cbColocMode = new JComboBox(ColocalizationParameter.COLOCALIZATION_MODE);
        private final JTextField tColocThreshold = field("0");
        /**
         * One entry per line: the label, the holder panel, then the controls it holds; visible and
         * refreshControls walk this list.
         */
        private final ArrayList<JComponent[]> lines = new ArrayList<JComponent[]>();
        private JLabel lLength;
        private JLabel lOutsideDist;
        private JLabel lColocThreshold;
        /**
         * True while updateType changes the lists, so the type listener ignores the events those
         * changes fire.
         */
        private boolean updating;

        FeatureRow(int number) {
            this.number = number;
            setLayout(new GridBagLayout());
            // Each call takes the next grid row, so the order of these calls is the display order.
            line("Name:", tName);
            line("Type:", cbType);
            line("Source:", cbSource);
            line("Mode:", cbMode);
            line("Method:", cbMethod);
            line("Range:", tThreshold);
            line("Position:", tPosition);
            line("Thickness [p]:", tThickness);
            line("Curvature delta:", tCurvature);
            line("Smoothing:", tSmoothing);
            lLength = line("Length:", tLength);
            line("", cChart);
            line("Association:", cInside, cOutside);
            lOutsideDist = line("Outside max dist:", tOutsideDist);
            line("Output:", cLocation, cDistance, cLocalization);
            line("", cColoc, tColocIndex);
            line("Coloc. mode:", cbColocMode);
            lColocThreshold = line("Coloc. threshold:", tColocThreshold);
            // keeps the lines at the top
            GridBagConstraints filler = new GridBagConstraints();
            // An empty panel below the last line takes all the extra height.
            filler.gridy = lines.size();
            filler.weighty = 1;
            add(new JPanel(), filler);
            for (JComboBox cb : new JComboBox[]{cbType, cbSource, cbMode, cbMethod, cbColocMode}) {
                cb.setFont(new Font("Tahoma", 0, 10));
            }
            cbType.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // A user's type change resets source and mode to the first entries and the
                    // association boxes to the new type's defaults.
                    if (!updating) {
                        updateType(null, 0);
                        refreshControls(MultiFeaturePanel.this.isEnabled());
                    }
                }
            });
            ActionListener refresh = new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    refreshControls(MultiFeaturePanel.this.isEnabled());
                }
            };
            // These checkboxes enable the outside distance and the colocalization fields, so
            // toggling them has to refresh the row.
            cOutside.addActionListener(refresh);
            cColoc.addActionListener(refresh);
        }

        private JLabel line(String label, JComponent... components) {
            // The row index is the number of lines added so far.
            int row = lines.size();
            JLabel l = new JLabel(label);
            l.setFont(new Font("Tahoma", 0, 10));
            l.setHorizontalAlignment(SwingConstants.RIGHT);
            GridBagConstraints c = new GridBagConstraints();
            c.gridx = 0;
            c.gridy = row;
            c.anchor = GridBagConstraints.EAST;
            c.insets = new Insets(1, 2, 1, 2);
            add(l, c);
            JPanel p = new JPanel(new FlowLayout(FlowLayout.LEFT, 2, 0));
            for (JComponent component : components) p.add(component);
            c = new GridBagConstraints();
            c.gridx = 1;
            c.gridy = row;
            c.weightx = 1;
            c.fill = GridBagConstraints.HORIZONTAL;
            c.insets = new Insets(1, 2, 1, 2);
            add(p, c);
            // The label and holder are stored first, so visible can hide the whole line from any
            // one of its controls.
            JComponent[] line = new JComponent[components.length + 2];
            line[0] = l;
            line[1] = p;
            System.arraycopy(components, 0, line, 2, components.length);
            lines.add(line);
            return l;
        }

        /**
         * Fills the source and mode lists for the chosen type, selecting source and mode.
         */
        private void updateType(String source, int mode) {
            updating = true;
            // The Feature for the selected name supplies the sources, the modes and the
            // association defaults.
            Feature f = FeatureParameter.getFeatureInstance((String) cbType.getSelectedItem());
            String[] sources = f.getSources();
            cbSource.setModel(new DefaultComboBoxModel(sources));
            for (int i = 0; i < sources.length; i++) {
                // A source that matches none, null included, keeps the model's first entry
                // selected.
                if (sources[i].equalsIgnoreCase(source)) cbSource.setSelectedIndex(i);
            }
            // The mode labels depend on the selected source index.
            String[] modes = f.getModeLabels(cbSource.getSelectedIndex());
            cbMode.setModel(new DefaultComboBoxModel(modes != null ? modes : new String[0]));
            // An out-of-range mode keeps the model's default selection; a null mode list gives an
            // empty box, which refreshControls then hides unless all is set.
            if (modes != null && mode >= 0 && mode < modes.length) cbMode.setSelectedIndex(mode);
            // Only a type change without a stored source resets the association boxes; when a
            // property is loaded, set fills them afterwards.
            if (source == null) {
                cInside.setSelected(f.isAssociationInsideActive());
                cOutside.setSelected(f.isAssociationOutsideActive());
            }
            updating = false;
        }

        void set(Property p) {
            tName.setText(p.getS("NAME", "Feature " + number));
            String type = p.getS("FEATURE_TYPE", FeatureParameter.FEATURE_TYPES[0]);
            cbType.setSelectedIndex(0);
            for (int i = 0; i < FeatureParameter.FEATURE_TYPES.length; i++) {
                if (FeatureParameter.FEATURE_TYPES[i].equalsIgnoreCase(type)) cbType.setSelectedIndex(i);
            }
            // Looked up by the stored name and used only for the defaults of the association boxes
            // below.
            Feature f = FeatureParameter.getFeatureInstance(type);
            updateType(p.getS("FEATURE_SOURCE", ""), p.getI("FEATURE_MODE", 0));
            // The stored index is clamped to the list: -1 gives 0, and anything past the end gives
            // the last method.
            cbMethod.setSelectedIndex(Math.max(0, Math.min(Feature.PROFILE_DETECTION_METHOD.length - 1, p.getI("PROFILE_DETECTION_METHOD", 0))));
            tThreshold.setText(p.getS("FEATURE_THRESHOLD", "0-max"));
            tPosition.setText(p.getS("FEATURE_POSITION", "0-1"));
            tThickness.setText(p.getS("PROFILE_THICKNESS", "0"));
            tCurvature.setText(p.getS("PROFILE_CURVATURE_DELTA", "3"));
            tSmoothing.setText(p.getS("PROFILE_SMOOTHING", "0"));
            // The two length bounds are joined into one text, with 0 and max for a missing bound.
            tLength.setText(p.getRange("LENGTH_MIN", "LENGTH_MAX", "0", "max"));
            cChart.setSelected(p.getB("FEATURE_CHART", false));
            cInside.setSelected(p.getB("INSIDE_ASSOCIATION", f.isAssociationInsideActive()));
            cOutside.setSelected(p.getB("OUTSIDE_ASSOCIATION", f.isAssociationOutsideActive()));
            tOutsideDist.setText(p.getS("OUTSIDE_DISTMAX", "0"));
            cLocation.setSelected(p.getB("ASSOCIATION_LOCATION", true));
            cDistance.setSelected(p.getB("ASSOCIATION_DISTANCE", false));
            cLocalization.setSelected(p.getB("LOCALISATION", false));
            cColoc.setSelected(p.getB("COLOCALIZATION", false));
            // Stored 0-based, shown 1-based: index 0 shows as 1.
            tColocIndex.setText(Integer.toString(p.getI("COLOCALIZATION_INDEX", 0) + 1));
            cbColocMode.setSelectedIndex(Math.max(0, Math.min(ColocalizationParameter.COLOCALIZATION_MODE.length - 1, p.getI("COLOCALIZATION_MODE", 0))));
            tColocThreshold.setText(p.getS("COLOCALIZATION_THRESHOLD", "0"));
        }

        /**
         * The entries of this feature type; index is its place in the list.
         */
        Property getParameters(int index) {
            Property p = new Property();
            // Silent mode is on while the entries are filled, and the previous setting is restored
            // before returning.
            boolean silent = p.setSilent(true);
            String name = tName.getText().trim();
            // A blank name takes its default from the row's current list index, not its creation
            // number.
            if (name.isEmpty()) name = "Feature " + (index + 1);
            p.set("NAME", name);
            // The name is written under both NAME and TITLE.
            p.set("TITLE", name);
            p.set("ACTIVE", true);
            p.set("FEATURE_TYPE", cbType.getSelectedItem());
            // An empty source box writes an empty string rather than null.
            p.set("FEATURE_SOURCE", cbSource.getSelectedItem() != null ? cbSource.getSelectedItem() : "");
            // No selected mode (-1) is written as 0.
            p.set("FEATURE_MODE", Math.max(0, cbMode.getSelectedIndex()));
            p.set("PROFILE_DETECTION_METHOD", cbMethod.getSelectedIndex());
            p.set("FEATURE_THRESHOLD", tThreshold.getText());
            p.set("FEATURE_POSITION", tPosition.getText());
            p.set("PROFILE_THICKNESS", tThickness.getText());
            p.set("PROFILE_CURVATURE_DELTA", tCurvature.getText());
            p.set("PROFILE_SMOOTHING", tSmoothing.getText());
            // The length text is split back into its two bounds.
            p.setRange("LENGTH_MIN", "LENGTH_MAX", tLength.getText());
            p.set("FEATURE_CHART", cChart.isSelected());
            p.set("ASSOCIATION", true);
            p.set("INSIDE_ASSOCIATION", cInside.isSelected());
            p.set("OUTSIDE_ASSOCIATION", cOutside.isSelected());
            p.set("OUTSIDE_DISTMAX", tOutsideDist.getText());
            p.set("ASSOCIATION_LOCATION", cLocation.isSelected());
            p.set("ASSOCIATION_DISTANCE", cDistance.isSelected());
            p.set("LOCALISATION", cLocalization.isSelected());
            p.set("COLOCALIZATION", cColoc.isSelected());
            // Text 3 gives index 2; any value below 1 gives 0.
            p.set("COLOCALIZATION_INDEX", Math.max(0, Property.toInt(tColocIndex.getText()) - 1));
            p.set("COLOCALIZATION_MODE", cbColocMode.getSelectedIndex());
            p.set("COLOCALIZATION_THRESHOLD", tColocThreshold.getText());
            p.setSilent(silent);
            return p;
        }

        void setUnit(String unit) {
            // The labels carry the unit in brackets, for example Length [p]: with the default
            // unit.
            lLength.setText("Length [" + unit + "]:");
            lOutsideDist.setText("Outside max dist [" + unit + "]:");
            lColocThreshold.setText("Coloc. threshold [" + unit + "]:");
        }

        /**
         * Enables every control with the panel and hides the ones the chosen type does not use.
         */
        void refreshControls(boolean enabled) {
            Feature f = FeatureParameter.getFeatureInstance((String) cbType.getSelectedItem());
            // The mode line shows only when the type offers modes for the selected source.
            visible(cbMode, all || cbMode.getItemCount() > 0);
            visible(cbMethod, all || f.isProfileActive());
            visible(tThreshold, all || f.isRangeActive());
            visible(tPosition, all || f.isPositionActive());
            visible(tCurvature, all || f.isCurvatureActive());
            visible(cChart, all || f.isDebugActive());
            // Labels and holders are enabled with the panel first; the dependent fields are
            // narrowed afterwards.
            for (JComponent[] line : lines) {
                for (JComponent c : line) c.setEnabled(enabled);
            }
            // These fields are enabled only while their checkbox is ticked.
            tOutsideDist.setEnabled(enabled && cOutside.isSelected());
            tColocIndex.setEnabled(enabled && cColoc.isSelected());
            cbColocMode.setEnabled(enabled && cColoc.isSelected());
            tColocThreshold.setEnabled(enabled && cColoc.isSelected());
        }

        private void visible(JComponent component, boolean visible) {
            for (JComponent[] line : lines) {
                // Indexes 0 and 1 hold the label and holder, so the controls start at 2; hiding
                // that pair hides every control on the line.
                for (int i = 2; i < line.length; i++) {
                    if (line[i] == component) {
                        line[0].setVisible(visible);
                        line[1].setVisible(visible);
                    }
                }
            }
        }
    }

    private static JTextField field(String text) {
        // Eight columns wide, right-aligned, in the small plain font every field shares.
        JTextField t = new JTextField(text, 8);
        t.setFont(new Font("Tahoma", 0, 10));
        t.setHorizontalAlignment(JTextField.RIGHT);
        return t;
    }

    private static JCheckBox check(String text) {
        JCheckBox c = new JCheckBox(text);
        c.setFont(new Font("Tahoma", 0, 10));
        return c;
    }
}
