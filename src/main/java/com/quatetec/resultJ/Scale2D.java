package com.quatetec.resultJ;

import java.awt.geom.Rectangle2D;
import java.io.Serializable;

/**
 * The scale shared by shapes drawn side by side. A reference size (in shape units) fits the
 * drawing box, so shapes drawn with the same Scale2D keep their relative sizes; with no reference
 * each shape fills its own box.
 */
public class Scale2D implements Serializable {

    /**
     * Height in pixels kept free under the shape for a scale bar.
     */
    public static final int SCALE_BAR_HEIGHT = 12;
    /**
     * Share of the box the reference size fills.
     */
    public static final double FILL = 0.9;
    private double width, height;
    private static final long serialVersionUID = 1L;

    public Scale2D() {
        this(0, 0);
    }

    public Scale2D(double width, double height) {
        this.width = width;
        this.height = height;
    }

    /**
     * Grows the reference size to hold the bounds.
     */
    public void update(Rectangle2D bounds) {
        if (bounds != null) {
            width = Math.max(width, bounds.getWidth());
            height = Math.max(height, bounds.getHeight());
        }
    }

    public double getWidth() {
        return width;
    }

    public double getHeight() {
        return height;
    }

    /**
     * The proportion that fits the larger of the reference size and the bounds into a w by h box,
     * with room left for a scale bar when asked.
     */
    public Proportion getProportion(Rectangle2D bounds, int w, int h, boolean scaleBar) {
        double bw = Math.max(width, bounds.getWidth());
        double bh = Math.max(height, bounds.getHeight());
        double boxH = scaleBar ? Math.max(1, h - SCALE_BAR_HEIGHT) : h;
        double sx = bw > 0 ? FILL * w / bw : Double.POSITIVE_INFINITY;
        double sy = bh > 0 ? FILL * boxH / bh : Double.POSITIVE_INFINITY;
        double scale = Math.min(sx, sy);
        if (Double.isInfinite(scale)) scale = 1;
        // With a scale bar the shape's centre is raised by half the bar's height.
        double dy = scaleBar ? SCALE_BAR_HEIGHT / 2d / scale : 0;
        return new Proportion(scale, bounds.getCenterX(), bounds.getCenterY() + dy);
    }
}
