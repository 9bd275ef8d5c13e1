/*
 * Reuses ParticleDeleter's press-and-drag rectangle unchanged and differs only in its yellow
 * stroke, its icon and its name.
 */
package com.quatetec.resultJ;

import ij.ImagePlus;

import java.awt.Color;
import java.awt.event.MouseEvent;

/**
 * Tool that selects particles of the edit list: a click picks the particle under it, a drag
 * spans a yellow rectangle (drawn as the deleter draws its own) that picks those it meets. The
 * list panel does the selecting from the event the table builds on release.
 */
public class ParticleSelecter extends ParticleDeleter {

    @Override
    public void mousePressed(ImagePlus img, MouseEvent e) {
        super.mousePressed(img, e);
        // Recolours the selection the superclass press has just created, so that press must leave
        // selection non-null.
        selection.setStrokeColor(Color.YELLOW);
    }

    @Override
    public String getToolIcon() {
        return "C000R11ccC00fL5585L5558L5888L8588";
    }

    @Override
    public String getToolName() {
        return "Particle selector";
    }
}
