/*
 * Reuses ParticleDeleter's drag rectangle, drawn green, and keeps a single cell-type name in the
 * ImageJ preferences. showOptionsDialog edits that name, and getType reads it back for code that
 * assigns the type. Because it lives in the preferences, the type outlasts the session and is
 * shared by all instances.
 */
package com.quatetec.resultJ;

import ij.ImagePlus;
import ij.Prefs;
import ij.gui.GenericDialog;

import java.awt.Color;
import java.awt.event.MouseEvent;

/**
 * Tool that sorts particles into a cell type: a drag spans a green rectangle (drawn as the
 * deleter draws its own); the particles it meets get the type set in the options (double-click
 * the tool), which is kept in the ImageJ preferences. The list panel sets the type from the event the table builds on release.
 */
public class ParticleSorter extends ParticleDeleter {

    /**
     * Preference key under which the type name is stored.
     */
    private static final String PREF_TYPE = "resultJ.ParticleSorter.type";

    @Override
    public void mousePressed(ImagePlus img, MouseEvent e) {
        super.mousePressed(img, e);
        // Recolours the selection the superclass press has just created, so that press must leave
        // it non-null.
        selection.setStrokeColor(Color.GREEN);
    }

    /**
     * The cell type the sorter gives.
     */
    public static String getType() {
        // Falls back to "Type 1" while no type has been stored yet.
        return Prefs.get(PREF_TYPE, "Type 1");
    }

    @Override
    public void showOptionsDialog() {
        GenericDialog dlg = new GenericDialog("Particle Sorter");
        dlg.addStringField("Cell type:", getType(), 15);
        dlg.showDialog();
        // Only an accepted dialog changes the stored type, and the text is trimmed first.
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
