/*
 * Swing form that edits a set of shift settings (two combo boxes, five text fields and a color
 * button) stored under SHIFT_* keys in a Property. setParameters copies values from a Property
 * into the controls, using a fallback for each key, and then calls refreshControls. getParameters
 * writes the controls back under the same keys. refreshControls mirrors the panel's enabled state
 * onto every input. Combo box choices are stored as indexes and text fields as raw strings, so the
 * meaning of a stored number depends on the order of the combo box models.
 */
package com.quatetec.microbeJ.panels;

import com.quatetec.resultJ.ColorSelector;
import com.quatetec.resultJ.Property;
import com.quatetec.resultJ.RJ;
import com.quatetec.resultJ.panels.AbstractPanel;
import com.quatetec.resultJ.panels.ParentPanel;
import com.quatetec.resultJ.ui.MicrobeJComboBox;
import com.quatetec.resultJ.ui.MicrobeJTextField;

import javax.swing.GroupLayout;
import javax.swing.LayoutStyle;

public class ShiftPanel extends AbstractPanel {

    /**
     * Creates new form ShiftPanel
     */
    public ShiftPanel(ParentPanel parent) {
        // The base class receives the parent before any component exists. initComponents must
        // finish before setParameters, getParameters or refreshControls run, since each of them
        // dereferences the component fields.
        super(parent);
        initComponents();
        
    }

    @Override
    public void setParameters(Property parameters) {
        // A null argument becomes an empty Property, so each lookup falls back to its default.
        // With null, both combo boxes go to index 0 ("x" and "Positive"), the three number fields
        // show "0", and the color becomes RJ.TRANSPARENT.
        Property p = parameters == null ? new Property() : parameters;
        // JComboBox.setSelectedIndex throws IllegalArgumentException for an index below -1 or at
        // least the item count. Stored mode values must therefore stay within the two entries of
        // each model. Each call also notifies the listeners added in initComponents.
        cbShiftMode.setSelectedIndex(p.getI("SHIFT_DISTANCE_MODE",0));
        cbShiftDisplacementMode.setSelectedIndex(p.getI("SHIFT_DISPLACEMENT_MODE",0));
        // These fallbacks are "0", while initComponents starts the same fields at "1". After
        // setParameters runs, the initial "1" is no longer visible, even when the keys are absent.
        tShiftDistFilter.setText(p.getS("SHIFT_FILTER_SIZE","0"));
        tShiftDistMin.setText(p.getS("SHIFT_DISTANCE_MIN","0"));
        tShiftVelocityMin.setText(p.getS("SHIFT_VELOCITY_MIN","0"));
        // Each range field is fed from a pair of keys with fallbacks "0" and "max". initComponents
        // seeds the same field with "0-max".
        tShiftFirstRange.setText(p.getRange("SHIFT_FIRST_POSITION_MIN","SHIFT_FIRST_POSITION_MAX","0","max"));
        tShiftLastRange.setText(p.getRange("SHIFT_LAST_POSITION_MIN","SHIFT_LAST_POSITION_MAX","0","max"));
        ((ColorSelector)cbColorShift).setColor(p.getC("SHIFT_COLOR",RJ.TRANSPARENT));
        // Runs after the values are loaded, so a disabled panel also shows its freshly loaded
        // controls as disabled.
        refreshControls();
    }

    @Override
    public Property getParameters(Property parameters, int lockMode) {
        // Values are written into the caller's Property, which is then returned. Only a null
        // argument produces a new object. The base class fills the shared entries first.
        Property p = super.getParameters(parameters, lockMode);
        // The stored number is a list position. For the mode, 0 means "x" and 1 means "y". For the
        // displacement, 0 means "Positive" and 1 means "Negative". Reordering either model changes
        // how existing stored values are read back.
        p.set("SHIFT_DISTANCE_MODE", cbShiftMode.getSelectedIndex());
        p.set("SHIFT_DISPLACEMENT_MODE", cbShiftDisplacementMode.getSelectedIndex());
        // Text is stored exactly as typed, with no parsing here. Empty or non-numeric entries pass
        // through unchanged to whatever reads these keys.
        p.set("SHIFT_FILTER_SIZE", tShiftDistFilter.getText());
        p.set("SHIFT_DISTANCE_MIN", tShiftDistMin.getText());
        p.set("SHIFT_VELOCITY_MIN", tShiftVelocityMin.getText());
        // setRange gets the whole field text together with the min and max keys that setParameters
        // reads with getRange, so the two methods round-trip the same pair of keys.
        p.setRange("SHIFT_FIRST_POSITION_MIN", "SHIFT_FIRST_POSITION_MAX", tShiftFirstRange.getText());
        p.setRange("SHIFT_LAST_POSITION_MIN", "SHIFT_LAST_POSITION_MAX", tShiftLastRange.getText());
        // The cast succeeds because initComponents creates cbColorShift as a ColorSelector,
        // although the field is declared as a JButton. Assigning any other JButton to the field
        // would make this line and setParameters throw ClassCastException.
        p.set("SHIFT_COLOR", ((ColorSelector)cbColorShift).getColor());
        return p;
    }

    @Override
    public void setUnit(String unit) {
        // Only the minimum-distance label changes. For example, setUnit("um") turns "Min Distance
        // [p]:" into "Dist [um]:". The velocity and filter labels keep their "[p/f]" and "[p]"
        // text.
        jLabelDistance6.setText("Dist ["+unit+"]:");
    }
    @Override
    public void refreshControls() {
        // Each input copies the panel's own enabled flag. The eight labels are left untouched, so
        // they stay enabled while the inputs are disabled.
        cbShiftMode.setEnabled(isEnabled());
        cbShiftDisplacementMode.setEnabled(isEnabled());
        tShiftDistFilter.setEnabled(isEnabled());
        tShiftDistMin.setEnabled(isEnabled());
        tShiftVelocityMin.setEnabled(isEnabled());
        tShiftFirstRange.setEnabled(isEnabled());
        tShiftLastRange.setEnabled(isEnabled());
        cbColorShift.setEnabled(isEnabled());
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    private void initComponents() {

        // All components are created first, then configured, then placed, because the layout
        // groups below need every field to be non-null.
        jLabelDistance6 = new javax.swing.JLabel();
        tShiftDistMin = new MicrobeJTextField();
        jLabelDistance7 = new javax.swing.JLabel();
        tShiftVelocityMin = new MicrobeJTextField();
        jLabelDistance8 = new javax.swing.JLabel();
        tShiftFirstRange = new MicrobeJTextField();
        jLabelDistance9 = new javax.swing.JLabel();
        tShiftLastRange = new MicrobeJTextField();
        cbShiftMode = new MicrobeJComboBox();
        jLabelDistance10 = new javax.swing.JLabel();
        jLabelDistance11 = new javax.swing.JLabel();
        cbShiftDisplacementMode = new MicrobeJComboBox();
        jLabelDistance12 = new javax.swing.JLabel();
        tShiftDistFilter = new MicrobeJTextField();
        jLabelDistance13 = new javax.swing.JLabel();
        cbColorShift = new ColorSelector();

        // Style 0 is Font.PLAIN. The same 10-point Tahoma font and right alignment are repeated
        // for every label and text field.
        jLabelDistance6.setFont(new java.awt.Font("Tahoma", 0, 10));
        jLabelDistance6.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        // setUnit later replaces this text.
        jLabelDistance6.setText("Min Distance [p]:");
        jLabelDistance6.setToolTipText("");

       
            tShiftDistMin.setFont(new java.awt.Font("Tahoma", 0, 10));
            tShiftDistMin.setHorizontalAlignment(javax.swing.JTextField.RIGHT);
            // This starting text is visible only until setParameters runs.
            tShiftDistMin.setText("1");
            tShiftDistMin.setToolTipText("");

            jLabelDistance7.setFont(new java.awt.Font("Tahoma", 0, 10));
            jLabelDistance7.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
            jLabelDistance7.setText("Min Velocity [p/f]:");
            jLabelDistance7.setToolTipText("");

            tShiftVelocityMin.setFont(new java.awt.Font("Tahoma", 0, 10));
            tShiftVelocityMin.setHorizontalAlignment(javax.swing.JTextField.RIGHT);
            tShiftVelocityMin.setText("1");
            tShiftVelocityMin.setToolTipText("");

            jLabelDistance8.setFont(new java.awt.Font("Tahoma", 0, 10));
            jLabelDistance8.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
            jLabelDistance8.setText("Range Pos Start:");
            jLabelDistance8.setToolTipText("");

            tShiftFirstRange.setFont(new java.awt.Font("Tahoma", 0, 10));
            tShiftFirstRange.setHorizontalAlignment(javax.swing.JTextField.RIGHT);
            // The field starts at "0-max", which matches the fallback pair setParameters passes to
            // getRange for this field.
            tShiftFirstRange.setText("0-max");
            tShiftFirstRange.setToolTipText("");

            jLabelDistance9.setFont(new java.awt.Font("Tahoma", 0, 10));
            jLabelDistance9.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
            jLabelDistance9.setText("Range Pos End:");
            jLabelDistance9.setToolTipText("");

            tShiftLastRange.setFont(new java.awt.Font("Tahoma", 0, 10));
            tShiftLastRange.setHorizontalAlignment(javax.swing.JTextField.RIGHT);
            tShiftLastRange.setText("0-max");
            tShiftLastRange.setToolTipText("");

            cbShiftMode.setFont(new java.awt.Font("Tahoma", 0, 10));
            // The model is built from a raw-typed DefaultComboBoxModel. The order of the strings
            // fixes the index written to SHIFT_DISTANCE_MODE.
            cbShiftMode.setModel(new javax.swing.DefaultComboBoxModel(new String[] { "x", "y" }));
            cbShiftMode.setToolTipText("");
            // The listener forwards to cbShiftModeActionPerformed. It fires on user selection and
            // also on the setSelectedIndex calls in setParameters.
            cbShiftMode.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent evt) {
                    cbShiftModeActionPerformed(evt);
                }
            });

            jLabelDistance10.setFont(new java.awt.Font("Tahoma", 0, 10));
            jLabelDistance10.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
            jLabelDistance10.setText("Mode:");
            jLabelDistance10.setToolTipText("");

            jLabelDistance11.setFont(new java.awt.Font("Tahoma", 0, 10));
            jLabelDistance11.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
            jLabelDistance11.setText("Displacement:");
            jLabelDistance11.setToolTipText("");

            cbShiftDisplacementMode.setFont(new java.awt.Font("Tahoma", 0, 10));
            // "Positive" is index 0 and "Negative" is index 1, which is the value written to
            // SHIFT_DISPLACEMENT_MODE.
            cbShiftDisplacementMode.setModel(new javax.swing.DefaultComboBoxModel(new String[] { "Positive", "Negative" }));
            cbShiftDisplacementMode.setToolTipText("");
            cbShiftDisplacementMode.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent evt) {
                    cbShiftDisplacementModeActionPerformed(evt);
                }
            });

            jLabelDistance12.setFont(new java.awt.Font("Tahoma", 0, 10));
            jLabelDistance12.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
            jLabelDistance12.setText("Dist Filter [p]:");
            jLabelDistance12.setToolTipText("");

            tShiftDistFilter.setFont(new java.awt.Font("Tahoma", 0, 10));
            tShiftDistFilter.setHorizontalAlignment(javax.swing.JTextField.RIGHT);
            tShiftDistFilter.setText("1");
            tShiftDistFilter.setToolTipText("");

            jLabelDistance13.setFont(new java.awt.Font("Tahoma", 0, 10));
            jLabelDistance13.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
            jLabelDistance13.setText("Color:");
            jLabelDistance13.setToolTipText("");

            // The color button gets no text. The layout below sizes it as a 20 by 20 square.
            cbColorShift.setFont(new java.awt.Font("Tahoma", 0, 10));
            cbColorShift.setToolTipText("");

            // GroupLayout requires each component to appear in both the horizontal and the
            // vertical group. Adding a control to only one of them makes the layout fail when the
            // panel is laid out.
            GroupLayout layout = new GroupLayout(this);
            this.setLayout(layout);
            // The horizontal group only fixes x positions, so its row order differs from the
            // visual order without effect. Each row is a 5-pixel left gap, a 90-pixel label, a
            // 4-pixel gap and a 72-pixel input, for 171 pixels before the trailing container gap.
            // The color button is 20 wide instead of 72. The displacement row uses the
            // look-and-feel RELATED gap instead of a fixed 4. The Mode and Min Distance rows share
            // one nested pair of label and input columns.
            layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                    .addGap(5, 5, 5)
                    .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                            .addComponent(jLabelDistance8, GroupLayout.PREFERRED_SIZE, 90, GroupLayout.PREFERRED_SIZE)
                            .addGap(4, 4, 4)
                            .addComponent(tShiftFirstRange, GroupLayout.PREFERRED_SIZE, 72, GroupLayout.PREFERRED_SIZE))
                        .addGroup(layout.createSequentialGroup()
                            .addComponent(jLabelDistance7, GroupLayout.PREFERRED_SIZE, 90, GroupLayout.PREFERRED_SIZE)
                            .addGap(4, 4, 4)
                            .addComponent(tShiftVelocityMin, GroupLayout.PREFERRED_SIZE, 72, GroupLayout.PREFERRED_SIZE))
                        .addGroup(layout.createSequentialGroup()
                            .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                .addComponent(jLabelDistance6, GroupLayout.PREFERRED_SIZE, 90, GroupLayout.PREFERRED_SIZE)
                                .addComponent(jLabelDistance10, GroupLayout.PREFERRED_SIZE, 90, GroupLayout.PREFERRED_SIZE))
                            .addGap(4, 4, 4)
                            .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                .addComponent(cbShiftMode, GroupLayout.PREFERRED_SIZE, 72, GroupLayout.PREFERRED_SIZE)
                                .addComponent(tShiftDistMin, GroupLayout.PREFERRED_SIZE, 72, GroupLayout.PREFERRED_SIZE)))
                        .addGroup(layout.createSequentialGroup()
                            .addComponent(jLabelDistance9, GroupLayout.PREFERRED_SIZE, 90, GroupLayout.PREFERRED_SIZE)
                            .addGap(4, 4, 4)
                            .addComponent(tShiftLastRange, GroupLayout.PREFERRED_SIZE, 72, GroupLayout.PREFERRED_SIZE))
                        .addGroup(layout.createSequentialGroup()
                            .addComponent(jLabelDistance11, GroupLayout.PREFERRED_SIZE, 90, GroupLayout.PREFERRED_SIZE)
                            .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                            .addComponent(cbShiftDisplacementMode, GroupLayout.PREFERRED_SIZE, 72, GroupLayout.PREFERRED_SIZE))
                        .addGroup(layout.createSequentialGroup()
                            .addComponent(jLabelDistance12, GroupLayout.PREFERRED_SIZE, 90, GroupLayout.PREFERRED_SIZE)
                            .addGap(4, 4, 4)
                            .addComponent(tShiftDistFilter, GroupLayout.PREFERRED_SIZE, 72, GroupLayout.PREFERRED_SIZE))
                        .addGroup(layout.createSequentialGroup()
                            .addComponent(jLabelDistance13, GroupLayout.PREFERRED_SIZE, 90, GroupLayout.PREFERRED_SIZE)
                            .addGap(4, 4, 4)
                            .addComponent(cbColorShift, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)))
                    .addContainerGap())
            );
            // The vertical group sets the visible order: Mode, Displacement, Dist Filter, Min
            // Distance, Min Velocity, Range Pos Start, Range Pos End, Color. Eight 20-pixel rows
            // with seven 2-pixel gaps and 5-pixel top and bottom margins give a height of 160 + 14
            // + 10 = 184 pixels.
            layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                    .addGap(5, 5, 5)
                    .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addComponent(jLabelDistance10, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
                        .addComponent(cbShiftMode, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE))
                    .addGap(2, 2, 2)
                    .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addComponent(cbShiftDisplacementMode, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
                        .addComponent(jLabelDistance11, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE))
                    .addGap(2, 2, 2)
                    .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addComponent(tShiftDistFilter, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
                        .addComponent(jLabelDistance12, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE))
                    .addGap(2, 2, 2)
                    .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addComponent(tShiftDistMin, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
                        .addComponent(jLabelDistance6, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE))
                    .addGap(2, 2, 2)
                    .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addComponent(jLabelDistance7, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
                        .addComponent(tShiftVelocityMin, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE))
                    .addGap(2, 2, 2)
                    .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addComponent(jLabelDistance8, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
                        .addComponent(tShiftFirstRange, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE))
                    .addGap(2, 2, 2)
                    .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addComponent(tShiftLastRange, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
                        .addComponent(jLabelDistance9, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE))
                    .addGap(2, 2, 2)
                    .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addComponent(cbColorShift, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
                        .addComponent(jLabelDistance13, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE))
                    .addGap(5, 5, 5))
            );
        }

    /**
     * Called from the listener registered on cbShiftMode in initComponents.
     */
    private void cbShiftModeActionPerformed(java.awt.event.ActionEvent evt) {
    }

    /**
     * Called from the listener registered on cbShiftDisplacementMode in initComponents.
     */
    private void cbShiftDisplacementModeActionPerformed(java.awt.event.ActionEvent evt) {
    }


    /**
     * Declared as a JButton but always constructed as a ColorSelector. getParameters and
     * setParameters cast it back to reach the color accessors.
     */
    private javax.swing.JButton cbColorShift;
    private javax.swing.JComboBox cbShiftDisplacementMode;
    private javax.swing.JComboBox cbShiftMode;
    private javax.swing.JLabel jLabelDistance10;
    private javax.swing.JLabel jLabelDistance11;
    private javax.swing.JLabel jLabelDistance12;
    private javax.swing.JLabel jLabelDistance13;
    private javax.swing.JLabel jLabelDistance6;
    private javax.swing.JLabel jLabelDistance7;
    private javax.swing.JLabel jLabelDistance8;
    private javax.swing.JLabel jLabelDistance9;
    private javax.swing.JTextField tShiftDistFilter;
    private javax.swing.JTextField tShiftDistMin;
    private javax.swing.JTextField tShiftFirstRange;
    private javax.swing.JTextField tShiftLastRange;
    private javax.swing.JTextField tShiftVelocityMin;
}
