/*
 * A Section subtype for sections found across all channels at once: its single source is
 * "Channels" and it always reports channels as active. createFeature makes new sections of the
 * same type, so features it produces stay MultiSections.
 */
package com.quatetec.microbeJ;

import com.quatetec.resultJ.ImCalibration;
import com.quatetec.resultJ.ImPosition;

import ij.gui.Roi;

import java.io.Serializable;

/**
 * A section found on the profiles of every channel at once: each section belongs to the channel
 * that is on top along it (see Section.getFeature with the "Channels" source).
 */
public class MultiSection extends Section implements Cloneable, Serializable {

    /**
     * getSources returns this static array itself, so every instance shares the same array.
     */
    public static final String[] MULTI_SECTION_SOURCES = {"Channels"};

    private static final long serialVersionUID = 1L;

    /**
     * No-argument constructor that leaves every field to Section's defaults.
     */
    public MultiSection() {
    }

    public MultiSection(String label, Roi roi, ImPosition position, double value, ImCalibration calibration, Parameter parameter) {
        super(label, roi, position, value, calibration, parameter);
    }

    @Override
    public String getTitle() {
        return "MultiSection";
    }

    @Override
    public String[] getSources() {
        return MULTI_SECTION_SOURCES;
    }

    @Override
    public boolean isChannelsActive() {
        // Always true, whatever the settings.
        return true;
    }

    @Override
    public Feature createFeature(int index, Roi roi, ImPosition imPosition, ImCalibration calibration, Parameter parameter) {
        // Index 3 gives label "r3"; the value starts as NaN until it is measured.
        return new MultiSection("r" + index, roi, imPosition, Double.NaN, calibration, parameter);
    }
}
