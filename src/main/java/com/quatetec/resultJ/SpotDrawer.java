/*
 * Lets the user stamp round spots on an ImageJ image with a plug-in tool. Each press builds a
 * circle of the current diameter around the pointer and makes it the image's ROI, replacing any
 * previous one. The diameter is read from the ImageJ preferences on every press, so a change made
 * in the options dialog applies to the next click.
 */
package com.quatetec.resultJ;

import ij.ImagePlus;
import ij.Prefs;
import ij.gui.GenericDialog;
import ij.gui.ImageCanvas;
import ij.gui.OvalRoi;
import ij.gui.Roi;
import ij.plugin.tool.PlugInTool;

import java.awt.Color;
import java.awt.event.MouseEvent;

/**
 * Tool that puts a round spot (its diameter set in the options, kept in the ImageJ preferences)
 * centred on the click; the list panel adds it as a new particle.
 */
public class SpotDrawer extends PlugInTool {

    /**
     * Key under which the diameter is kept in the ImageJ preferences, so it lasts across sessions.
     */
    private static final String PREF_DIAMETER = "resultJ.SpotDrawer.diameter";

    @Override
    public void mousePressed(ImagePlus img, MouseEvent e) {
        ImageCanvas canvas = img.getCanvas();
        // The canvas turns window coordinates into image coordinates, allowing for zoom and
        // scrolling. Without a canvas the event position is used as it is.
        double x = canvas != null ? canvas.offScreenXD(e.getX()) : e.getX();
        double y = canvas != null ? canvas.offScreenYD(e.getY()) : e.getY();
        double d = getDiameter();
        // The oval's box starts one radius up and left of the click. A click at (10, 10) with
        // diameter 5 gives a box at (7.5, 7.5) of size 5 × 5.
        Roi spot = new OvalRoi(x - d / 2, y - d / 2, d, d);
        spot.setStrokeColor(Color.MAGENTA);
        img.setRoi(spot);
    }

    @Override
    public void mouseDragged(ImagePlus img, MouseEvent e) {
        // Drags are consumed and neither move nor resize the spot.
        e.consume();
    }

    private static double getDiameter() {
        // Defaults to 5 and never drops below 2, so a stored 0 or negative value still gives a
        // 2-pixel spot.
        return Math.max(2, Prefs.get(PREF_DIAMETER, 5));
    }

    @Override
    public void showOptionsDialog() {
        GenericDialog dlg = new GenericDialog("Spot Drawer");
        dlg.addNumericField("Spot diameter (pixels):", getDiameter(), 1);
        dlg.showDialog();
        if (!dlg.wasCanceled()) {
            // Saved exactly as entered. The floor of 2 is applied only when the value is read
            // back.
            Prefs.set(PREF_DIAMETER, dlg.getNextNumber());
        }
    }

    @Override
    public String getToolIcon() {
        return "C000O11ccCf0fV5566";
    }

    @Override
    public String getToolName() {
        return "Spot drawer";
    }
}
