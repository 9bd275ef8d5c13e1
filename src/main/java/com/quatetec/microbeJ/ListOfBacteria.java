/*
 * Specialises the particle list to create Bacteria, each built with the list's settings, and to
 * name its particles with the prefix b.
 */
package com.quatetec.microbeJ;

import com.quatetec.resultJ.ImCalibration;
import com.quatetec.resultJ.ImPlus;
import com.quatetec.resultJ.ImPosition;

import ij.gui.Roi;

import java.io.Serializable;

/**
 * The cells found on an image: particles with a medial axis.
 */
public class ListOfBacteria extends ListOfParticle implements Serializable {

    private static final long serialVersionUID = 1L;

    public ListOfBacteria(Parameter parameters, ImPlus image) {
        super(parameters, image);
    }

    @Override
    protected Particle createParticle(int id, String name, Roi roi, ImPosition position, ImCalibration calibration) {
        // Every cell created here gets this list's own parameters.
        return new Bacteria(id, name, roi, position, calibration, parameters);
    }

    @Override
    protected String getDefaultPrefix() {
        return "b";
    }
}
