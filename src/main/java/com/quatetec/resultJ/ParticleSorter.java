package com.quatetec.resultJ;

import ij.ImagePlus;
import ij.Prefs;
import ij.gui.GenericDialog;
import ij.gui.Roi;
import ij.plugin.tool.PlugInTool;

import java.awt.Color;
import java.awt.event.MouseEvent;

/**
 * Tool that sorts particles into a cell type: a drag spans a green rectangle; the particles it
 * meets get the type set in the options (double-click the tool), which is kept in the ImageJ
 * preferences. The list panel sets the type from the event the table builds on release.
 */
public class ParticleSorter extends PlugInTool {

    public static final String PREF_TYPE = "resultJ.ParticleSorter.type";

    Roi selection;

    @Override
    public void mousePressed(ImagePlus img, MouseEvent e) {
        selection = new Roi(e.getX(), e.getY(), img, 0);
        selection.setStrokeColor(Color.GREEN);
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

    /**
     * The cell type the sorter gives.
     */
    public static String getType() {
        return Prefs.get(PREF_TYPE, "Type 1");
    }

    @Override
    public void showOptionsDialog() {
        GenericDialog dlg = new GenericDialog("Particle Sorter");
        dlg.addStringField("Cell type:", getType(), 15);
        dlg.showDialog();
        if (!dlg.wasCanceled()) {
            Prefs.set(PREF_TYPE, dlg.getNextString().trim());
        }
    }

    @Override
    public String getToolIcon() {
        return "C000R11ccC0a0F3355Fa355C00fF3a55Faa55";
    }

    @Override
    public String getToolName() {
        return "Particle sorter";
    }
}
