/*
 * Works out the zoom and centre that fit a shape's bounds into a box, keeping a strip free under
 * the shape for a scale bar when asked. Each call depends only on its arguments, so shapes of
 * different size are never drawn at a common scale.
 */
package com.quatetec.resultJ;

import java.awt.geom.Rectangle2D;
import java.io.Serializable;

/**
 * The scale of a shape drawn in a box: each shape fills its own box.
 */
public class Scale2D implements Serializable {

    /**
     * Height in pixels kept free under the shape for a scale bar.
     */
    public static final int SCALE_BAR_HEIGHT = 12;
    /**
     * Share of the box the shape fills.
     */
    public static final double FILL = 0.9;
    private static final long serialVersionUID = 1L;

    /**
     * The proportion that fits the bounds into a w by h box, with room left for a scale bar when
     * asked.
     */
    public Proportion getProportion(Rectangle2D bounds, int w, int h, boolean scaleBar) {
        double bw = bounds.getWidth();
        double bh = bounds.getHeight();
        // The height left for the shape never falls below 1 pixel. For h = 100 it is 88; for h =
        // 10 it is 1.
        double boxH = scaleBar ? Math.max(1, h - SCALE_BAR_HEIGHT) : h;
        // An axis with zero extent gives infinity, so the other axis decides the scale. For w =
        // 200 and bw = 50, sx = 3.6.
        double sx = bw > 0 ? FILL * w / bw : Double.POSITIVE_INFINITY;
        double sy = bh > 0 ? FILL * boxH / bh : Double.POSITIVE_INFINITY;
        double scale = Math.min(sx, sy);
        // A shape with no extent on either axis is drawn at scale 1.
        if (Double.isInfinite(scale)) scale = 1;
        // With a scale bar the shape's centre is raised by half the bar's height.
        double dy = scaleBar ? SCALE_BAR_HEIGHT / 2d / scale : 0;
        return new Proportion(scale, bounds.getCenterX(), bounds.getCenterY() + dy);
    }
}
