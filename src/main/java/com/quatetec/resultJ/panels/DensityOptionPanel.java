/*
 * Two text fields, kernel width and cell count, edited against one Property. setParameters reads
 * them through DensityParameters, and store parses the text into a new DensityParameters that it
 * writes back into that same Property.
 */
package com.quatetec.resultJ.panels;

import com.quatetec.resultJ.DensityParameters;
import com.quatetec.resultJ.Property;

import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Sets the kernel density of a density chart (DensityParameters): the kernel width ("auto" for
 * Silverman's rule) and the number of map cells along each axis. store writes them into the
 * chart's Property.
 */
public class DensityOptionPanel extends JPanel {

    private static final long serialVersionUID = 1L;
    private final JTextField bandwidth = new JTextField(6);
    private final JTextField resolution = new JTextField(6);
    private Property parameters;

    public DensityOptionPanel(Property parameters) {
        super(new GridLayout(0, 2, 4, 2));
        setBorder(BorderFactory.createTitledBorder("Density"));
        add(new JLabel("bandwidth"));
        add(bandwidth);
        add(new JLabel("resolution"));
        add(resolution);
        setParameters(parameters);
    }

    public void setParameters(Property parameters) {
        // A null argument is replaced with an empty Property, so store always has a target.
        this.parameters = parameters != null ? parameters : new Property();
        DensityParameters d = new DensityParameters(this.parameters);
        // The width shows as "auto" when DensityParameters reports an automatic width, otherwise
        // as its number.
        bandwidth.setText(d.isAutoBandwidth() ? "auto" : Property.toString(d.bandwidth));
        resolution.setText(Integer.toString(d.resolution));
    }

    /**
     * The settings shown; unreadable text keeps the automatic width and the default resolution.
     */
    private DensityParameters getDensityParameters() {
        DensityParameters d = new DensityParameters();
        double b = Property.toDouble(bandwidth.getText().trim());
        // NaN, zero or a negative value all fall back to DEFAULT_BANDWIDTH.
        d.bandwidth = Double.isNaN(b) || b <= 0 ? DensityParameters.DEFAULT_BANDWIDTH : b;
        int r = Property.toInt(resolution.getText().trim());
        // Fewer than two cells per axis is refused: "1" becomes DEFAULT_RESOLUTION, while "50"
        // stays 50.
        d.resolution = r >= 2 ? r : DensityParameters.DEFAULT_RESOLUTION;
        return d;
    }

    public Property store() {
        // Writes into the Property last given to setParameters, which is also the one returned.
        getDensityParameters().store(parameters);
        return parameters;
    }
}
