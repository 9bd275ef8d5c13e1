/*
 * Turns the display keys of a Property into two Style values, one for accepted outlines and one
 * for rejected ones. Each holds on/off, colour and line width, so the settings stay serializable.
 */
package com.quatetec.microbeJ;

import com.quatetec.resultJ.Property;

import java.awt.BasicStroke;
import java.awt.Color;
import java.io.Serializable;

/**
 * How the particles of one morphology are drawn on the image: the outline of the accepted ones
 * (boundary) and the colour of the rejected ones. Keys DISPLAY_BOUNDARY (on/off),
 * DISPLAY_BOUNDARY_COLOR, DISPLAY_BOUNDARY_WIDTH, DISPLAY_REJECTED (on/off) and
 * DISPLAY_REJECTED_COLOR.
 */
public class Display implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final Color DEFAULT_BOUNDARY_COLOR = Color.yellow;
    public static final Color DEFAULT_REJECTED_COLOR = Color.red;

    public final Style boundary;
    public final Style rejected;

    public Display() {
        this(new Property());
    }

    /**
     * Each key falls back to the given default when absent: both styles on, yellow and red, width
     * 1.
     */
    public Display(Property p) {
        boundary = new Style(p.getB("DISPLAY_BOUNDARY", true),
                p.getC("DISPLAY_BOUNDARY_COLOR", DEFAULT_BOUNDARY_COLOR),
                p.getD("DISPLAY_BOUNDARY_WIDTH", 1.0));
        rejected = new Style(p.getB("DISPLAY_REJECTED", true),
                p.getC("DISPLAY_REJECTED_COLOR", DEFAULT_REJECTED_COLOR),
                p.getD("DISPLAY_BOUNDARY_WIDTH", 1.0));
    }

    /**
     * One drawn item: on/off, colour and line width. The stroke is built on demand, since
     * BasicStroke is not serializable.
     */
    public static class Style implements Serializable {

        private static final long serialVersionUID = 1L;

        private final boolean active;
        private final Color color;
        /**
         * Stored as a float because BasicStroke takes a float width; the double passed in is
         * narrowed.
         */
        private final float width;

        public Style(boolean active, Color color, double width) {
            this.active = active;
            this.color = color;
            this.width = (float) width;
        }

        public boolean isActive() {
            return active;
        }

        public Color getColor() {
            return color;
        }

        /**
         * Returns a new stroke on every call, so no caller shares one with another.
         */
        public BasicStroke getBasicStroke() {
            return new BasicStroke(width);
        }
    }
}
