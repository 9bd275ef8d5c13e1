/*
 * The calls a list's parameter window makes on its editing panel: the window supplies image,
 * calibration and settings, reads the edited settings back with getParameters, and calls close
 * when it shuts.
 */
package com.quatetec.resultJ.panels;

import com.quatetec.resultJ.ImCalibration;
import com.quatetec.resultJ.ImPlus;
import com.quatetec.resultJ.Property;

/**
 * A panel that edits the settings behind a list of results, shown in its own "Parameters" window
 * (EditListPanelTool): it is given the list's image, calibration and settings, and hands the
 * edited settings back.
 */
public interface ParameterPanel {

    public void setImage(ImPlus image);

    public void setCalibration(ImCalibration calibration);

    /**
     * Shows the settings; null shows the defaults.
     */
    public void setParameters(Property parameters);

    /**
     * The settings as edited, in a new Property.
     */
    public Property getParameters();

    /**
     * Matches the Component method, so a JPanel subclass meets it without extra code.
     */
    public void setEnabled(boolean enabled);

    /**
     * Releases what the panel holds (listeners, windows) once its window is closed.
     */
    public void close();
}
