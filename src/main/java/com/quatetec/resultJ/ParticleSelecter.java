package com.quatetec.resultJ;

import ij.ImagePlus;
import ij.gui.Roi;
import ij.plugin.tool.PlugInTool;

import java.awt.Color;
import java.awt.event.MouseEvent;

/**
 * Tool that selects particles of the edit list: a click picks the particle under it, a drag
 * spans a yellow rectangle that picks those it meets. The list panel does the selecting from the
 * event the table builds on release.
 */
public class ParticleSelecter extends PlugInTool {

    Roi selection;

    @Override
    public void mousePressed(ImagePlus img, MouseEvent e) {
        // Screen coordinates: the rectangle is grown by mouseDragged.
        selection = new Roi(e.getX(), e.getY(), img, 0);
        selection.setStrokeColor(Color.YELLOW);
        img.setRoi(selection);
    }

    @Override
    public void mouseDragged(ImagePlus img, MouseEvent e) {
        if (selection != null) {
            // setRoi takes the image away from a roi it is given (and drops it while it has no
            // size), so the rectangle is given its image again before it can grow.
            selection.setImage(img);
            selection.mouseDragged(e);
            img.setRoi(selection);
        }
        e.consume();
    }

    @Override
    public void mouseReleased(ImagePlus img, MouseEvent e) {
        selection = null;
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
