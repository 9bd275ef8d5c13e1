/*
 * Draws a free-hand path in image coordinates while the mouse is dragged and shows it as a green
 * free-line selection on the image. A press starts a new polygon and each drag adds a point. A
 * release drops the polygon but leaves the last selection on the image for whatever reacts to the
 * release.
 */
package com.quatetec.resultJ;

import ij.ImagePlus;
import ij.gui.ImageCanvas;
import ij.gui.PolygonRoi;
import ij.gui.Roi;
import ij.plugin.tool.PlugInTool;
import ij.process.FloatPolygon;

import java.awt.Color;
import java.awt.event.MouseEvent;

/**
 * Tool that draws a free-hand cutting line (green) across particles; on release the list panel
 * cuts the particles the line meets along it.
 */
public class ParticleCutter extends PlugInTool {

    /**
     * The path being drawn; null between a release and the next press, and that is what stops
     * stray drags from adding points.
     */
    FloatPolygon line;

    @Override
    public void mousePressed(ImagePlus img, MouseEvent e) {
        line = new FloatPolygon();
        addPoint(img, e);
    }

    @Override
    public void mouseDragged(ImagePlus img, MouseEvent e) {
        if (line != null) {
            addPoint(img, e);
        }
        e.consume();
    }

    @Override
    public void mouseReleased(ImagePlus img, MouseEvent e) {
        // Only the path is forgotten; the selection already set on the image stays.
        line = null;
    }

    private void addPoint(ImagePlus img, MouseEvent e) {
        ImageCanvas canvas = img.getCanvas();
        // Converts screen to image coordinates when a canvas exists, so the path stays correct at
        // any zoom or scroll.
        double x = canvas != null ? canvas.offScreenXD(e.getX()) : e.getX();
        double y = canvas != null ? canvas.offScreenYD(e.getY()) : e.getY();
        int n = line.npoints;
        // Skips a point identical to the previous one, so a stationary drag adds nothing.
        if (n == 0 || line.xpoints[n - 1] != x || line.ypoints[n - 1] != y) {
            line.addPoint(x, y);
        }
        // A free line needs two points, so a plain click shows no selection.
        if (line.npoints > 1) {
            // Passes a copy so the selection shown does not share the polygon that keeps growing.
            Roi roi = new PolygonRoi(line.duplicate(), Roi.FREELINE);
            roi.setStrokeColor(Color.GREEN);
            img.setRoi(roi);
        }
    }

    @Override
    public String getToolIcon() {
        return "C000L1ee1C0a0L2f8aL8af5";
    }

    @Override
    public String getToolName() {
        return "Particle cutter";
    }
}
