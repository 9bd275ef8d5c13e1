/*
 * Draws a straight line in image coordinates from the press point to the current pointer and shows
 * it as a green line selection. A press records the start and clears any selection, each drag
 * replaces the line, and a release stops drawing but keeps the last line on the image.
 */
package com.quatetec.resultJ;

import ij.ImagePlus;
import ij.gui.ImageCanvas;
import ij.gui.Line;
import ij.gui.Roi;
import ij.plugin.tool.PlugInTool;

import java.awt.Color;
import java.awt.event.MouseEvent;

/**
 * Tool that draws a straight cutting line (green) from the press to the pointer; on release the
 * list panel cuts the particles the line meets along it.
 */
public class ParticleSlicer extends PlugInTool {

    /**
     * Start point in image coordinates, fixed for the whole drag.
     */
    double x0, y0;
    /**
     * True only between a press and a release, so drags that did not start with this tool draw
     * nothing.
     */
    boolean drawing;

    @Override
    public void mousePressed(ImagePlus img, MouseEvent e) {
        ImageCanvas canvas = img.getCanvas();
        x0 = canvas != null ? canvas.offScreenXD(e.getX()) : e.getX();
        y0 = canvas != null ? canvas.offScreenYD(e.getY()) : e.getY();
        drawing = true;
        // Clearing the selection on press means a click without a drag leaves no old line behind.
        img.deleteRoi();
    }

    @Override
    public void mouseDragged(ImagePlus img, MouseEvent e) {
        if (drawing) {
            ImageCanvas canvas = img.getCanvas();
            double x = canvas != null ? canvas.offScreenXD(e.getX()) : e.getX();
            double y = canvas != null ? canvas.offScreenYD(e.getY()) : e.getY();
            // A new line from the fixed start to the current point replaces the previous one on
            // every drag.
            Roi roi = new Line(x0, y0, x, y);
            roi.setStrokeColor(Color.GREEN);
            img.setRoi(roi);
        }
        e.consume();
    }

    @Override
    public void mouseReleased(ImagePlus img, MouseEvent e) {
        // The line stays on the image; only further drags are ignored.
        drawing = false;
    }

    @Override
    public String getToolIcon() {
        return "C000O11ccC0a0L0ff0";
    }

    @Override
    public String getToolName() {
        return "Particle slicer";
    }
}
