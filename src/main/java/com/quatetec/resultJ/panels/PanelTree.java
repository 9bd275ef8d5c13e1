/*
 * Base of the panels listed in a window. It records whether the panel sits in a list and whether
 * it is the active entry, and offers hooks for image, calibration, settings, overlay, loading
 * state and closing. Every hook does nothing here, so a subclass overrides only those it needs.
 */
package com.quatetec.resultJ.panels;

import com.quatetec.resultJ.ImCalibration;
import com.quatetec.resultJ.ImPlus;
import com.quatetec.resultJ.Property;

import ij.gui.Overlay;

import javax.swing.JPanel;

/**
 * A panel shown as one entry of a window's list of panels (the edit window shows one per list).
 * One entry is active at a time: the window activates the panel the user chose and deactivates
 * the others. The panel is told the image, calibration and settings it works on, and adds its own
 * shapes to the image overlay.
 */
public class PanelTree extends JPanel {

    private static final long serialVersionUID = 1L;

    /**
     * True when the panel is an entry of a window's list (false for a panel used alone).
     */
    protected final boolean isTree;
    /**
     * Only a flag: changing it neither refreshes the panel nor touches the overlay.
     */
    private boolean active;

    public PanelTree(boolean isTree) {
        this.isTree = isTree;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isActive() {
        return active;
    }

    /**
     * Shows (true) or hides the panel's shapes on the image.
     */
    public void setOverlayVisible(boolean visible) {
    }

    /**
     * Shows that the panel is busy (true) or ready again.
     */
    public void setLoadingState(boolean loading) {
    }

    /**
     * This hook and those below are empty, so a subclass that does not override one keeps a no-op.
     */
    public void setImage(ImPlus imp) {
    }

    public void setCalibration(ImCalibration calibration) {
    }

    public void setParameters(Property parameters) {
    }

    /**
     * Brings the panel up to date with what it shows.
     */
    public void updatePanel() {
    }

    /**
     * Brings the shown selection up to date.
     */
    public void updateSelection() {
    }

    /**
     * Adds the panel's shapes for the image to the overlay.
     */
    public void setToOverlay(Overlay overlay, ImPlus imp) {
    }

    /**
     * Releases what the panel holds once its window closes.
     */
    public void close() {
    }
}
