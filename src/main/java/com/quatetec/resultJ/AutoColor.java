package com.quatetec.resultJ;

import java.awt.Color;

/**
 * A colour that stands for "the series colour": a chart replaces it by the colour of the series
 * it draws, keeping this colour's own alpha (getColorAlpha). Its own components are black.
 */
public class AutoColor extends Color {

    private static final long serialVersionUID = 1L;

    /**
     * Full alpha, so the resolved series colour is opaque.
     */
    public AutoColor() {
        this(255);
    }

    public AutoColor(int alpha) {
        super(0, 0, 0, alpha);
    }

    /**
     * The series colour with this colour's alpha, e.g. AutoColor(100) on red gives (255,0,0,100).
     * A null series colour leaves this AutoColor.
     */
    public Color getColorAlpha(Color series) {
        if (series == null) {
            return this;
        }
        return new Color(series.getRed(), series.getGreen(), series.getBlue(), getAlpha());
    }

    /**
     * Equal only to another AutoColor with the same alpha, not to the plain colour with the same
     * components.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof AutoColor && ((AutoColor) o).getAlpha() == getAlpha();
    }

    /**
     * Color hashes its packed ARGB value, which for an always-black AutoColor depends only on
     * alpha, so equal AutoColors share a hash.
     */
    @Override
    public int hashCode() {
        return super.hashCode();
    }

    @Override
    public String toString() {
        return "AutoColor[a=" + getAlpha() + "]";
    }
}
