/*
 * Base of the settings panels: it keeps the optional parent, runs refreshControls again whenever
 * the enabled state changes, and in getParameters writes the on/off entry under the key chosen by
 * setActiveKey. Subclasses supply setParameters and refreshControls and add their own keys to
 * getParameters.
 */
package com.quatetec.resultJ.panels;

import com.quatetec.resultJ.ImPlus;
import com.quatetec.resultJ.Property;

import java.util.ArrayList;

import javax.swing.JPanel;

/**
 * Base of the settings panels. Each panel shows its entries of a Property (setParameters) and
 * writes them back (getParameters); this base keeps the parent panel, refreshes the controls when
 * the panel is enabled or disabled, and writes the on/off entry that the reader of the panel's
 * entries expects (for example FILTER for ImFilter, PEAK_FIT for PeakFitParameters, ACTIVE and
 * NAME for EventParameter): the panel is on while it is enabled.
 */
public abstract class AbstractPanel extends JPanel {

    public static final String ACTIVE = "ACTIVE";
    public static final String NAME = "NAME";

    /**
     * May be null: the panel then has no source, background or image to preview on.
     */
    protected ParentPanel parent;
    /**
     * Null until setActiveKey is called; while it is null, getParameters writes no on/off entry.
     */
    private String activeKey;

    /**
     * Only keeps the parent: the subclass builds its controls after this returns.
     */
    public AbstractPanel(ParentPanel parent) {
        this.parent = parent;
    }

    /**
     * Shows the entries of p; null shows the defaults.
     */
    public abstract void setParameters(Property p);

    /**
     * Brings the controls' enabled state in line with the panel and its current values.
     */
    public abstract void refreshControls();

    /**
     * Writes the shared entries into property, or into a new Property when it is null, and
     * returns it. The shared entry is the on/off key set by setActiveKey (isEnabled()); with the
     * generic key ACTIVE the entries form a Property of their own, which is also named (NAME,
     * getLabel()). Subclasses add their own keys.
     */
    public Property getParameters(Property property, int flags) {
        // A null property yields a new one, so callers should use the returned object rather than
        // their argument.
        Property p = (property == null) ? new Property() : property;
        if (activeKey != null) {
            p.set(activeKey, isEnabled());
            // Only the generic ACTIVE key also stores NAME; any other key writes just the enabled
            // flag. For example, key FILTER on a disabled panel gives FILTER=false and no NAME.
            if (ACTIVE.equals(activeKey)) {
                p.set(NAME, getLabel());
            }
        }
        return p;
    }

    /**
     * Sets the key of the on/off entry getParameters writes, or null for none.
     */
    public void setActiveKey(String key) {
        this.activeKey = key;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // The superclass runs first so refreshControls sees the new state; since refreshControls
        // runs on every call, the subclass's controls must exist before setEnabled is used.
        refreshControls();
    }

    /**
     * Tells the panel the length unit of the image (such as "µm"); panels with no calibrated
     * value ignore it.
     */
    public void setUnit(String unit) {
    }

    /**
     * Gives the panel the words (such as measurement names) its criteria fields complete; panels
     * with no such field ignore it.
     */
    public void setAutoTextField(ArrayList<String> words) {
    }

    /**
     * Short name of the panel's settings; empty when the panel has none.
     */
    public String getLabel() {
        return "";
    }

    /**
     * Caption for a control from a parameter name: "size [p]" gives "Size [p]:", "" gives "".
     */
    public String getLabel(String name) {
        if (name == null || name.isEmpty()) {
            return "";
        }
        // Only the first character is upper-cased and the rest is kept, so "x" gives "X:".
        return Character.toUpperCase(name.charAt(0)) + name.substring(1) + ":";
    }

    /**
     * The parent's image, or null when there is no parent or no image.
     */
    public ImPlus getImage() {
        // Null-safe on the parent only; the parent itself may also return null.
        return parent != null ? parent.getImage() : null;
    }
}
