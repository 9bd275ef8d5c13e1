package com.quatetec.microbeJ;

import com.quatetec.resultJ.ImCalibration;
import com.quatetec.resultJ.ImPosition;

import ij.gui.Roi;

import java.io.Serializable;

/**
 * A long cell whose sections are drawn along its axis (Section draws a filament's axis rather
 * than its own outline).
 */
public class Filament extends Bacteria implements Cloneable, Serializable {

    private static final long serialVersionUID = 1L;

    public Filament() {
    }

    public Filament(int id, String name, Roi roi, ImPosition position, ImCalibration calibration, Parameter parameters) {
        super(id, name, roi, position, calibration, parameters);
    }

    @Override
    public String getTitle() {
        return "Filament";
    }
}
