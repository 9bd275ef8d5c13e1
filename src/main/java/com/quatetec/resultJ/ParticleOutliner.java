/*
 * Builds a polygon outline click by click in image coordinates and shows it as an orange open
 * polyline until a double-click turns it into a closed orange polygon. The outline field persists
 * across presses and is checked against the image's current selection, so an outline continues
 * only while its open polyline is still on the image. After a close, or once the selection is
 * replaced, the next press starts afresh.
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
 * Tool that outlines a particle by hand: each click adds a corner (a drag adds a free-hand run
 * of them) and a double-click closes the outline. The list panel then gives the outline to the
 * particle it meets, or adds it as a new particle. The outline stays on the image until it is
 * closed.
 */
public class ParticleOutliner extends PlugInTool {

    /**
     * Open outline in progress; null right after a double-click.
     */
    FloatPolygon outline;

    @Override
    public void mousePressed(ImagePlus img, MouseEvent e) {
        Roi roi = img.getRoi();
        // A press starts a new outline unless the one on the image is still open.
        if (outline == null || roi == null || roi.getType() != Roi.POLYLINE) {
            outline = new FloatPolygon();
        }
        // The first press of a double-click has already added its point, so clicking A, B and then
        // double-clicking C closes the triangle ABC.
        if (e.getClickCount() > 1) {
            // Fewer than three corners cannot make an area; the outline is then just abandoned,
            // and the open polyline is left on the image.
            if (outline.npoints >= 3) {
                Roi closed = new PolygonRoi(outline.duplicate(), Roi.POLYGON);
                closed.setStrokeColor(Color.ORANGE);
                img.setRoi(closed);
            }
            // Cleared in both cases so the next press starts a new outline, because the selection
            // is now closed or stale.
            outline = null;
        } else {
            addPoint(img, e);
        }
    }

    @Override
    public void mouseDragged(ImagePlus img, MouseEvent e) {
        if (outline != null) {
            addPoint(img, e);
        }
        e.consume();
    }

    private void addPoint(ImagePlus img, MouseEvent e) {
        ImageCanvas canvas = img.getCanvas();
        double x = canvas != null ? canvas.offScreenXD(e.getX()) : e.getX();
        double y = canvas != null ? canvas.offScreenYD(e.getY()) : e.getY();
        int n = outline.npoints;
        // Duplicate positions are skipped, so a drag that does not move adds no repeated corners.
        if (n == 0 || outline.xpoints[n - 1] != x || outline.ypoints[n - 1] != y) {
            outline.addPoint(x, y);
        }
        // Re-shows the whole open outline after every point, even the first one, using a copy of
        // the polygon.
        Roi roi = new PolygonRoi(outline.duplicate(), Roi.POLYLINE);
        roi.setStrokeColor(Color.ORANGE);
        img.setRoi(roi);
    }

    @Override
    public String getToolIcon() {
        return "C000P1f5a8fcaf5e1a1c81f";
    }

    @Override
    public String getToolName() {
        return "Particle outliner";
    }
}
