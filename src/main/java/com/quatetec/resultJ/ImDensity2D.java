/*
 * Adapts an ImageJ processor into a 2-D chart map over the given rectangle, passing 0 as the base
 * class's third argument.
 */
package com.quatetec.resultJ;

import com.quatetec.resultJ.chart.AbstractMap2D;

import ij.process.ImageProcessor;

import java.awt.geom.Rectangle2D;

/**
 * A 2-D map of an image's values over a rectangle of chart space, drawn without interpolation.
 */
public class ImDensity2D extends AbstractMap2D {

    public ImDensity2D(Rectangle2D area, ImageProcessor ip) {
        super(area, ip, 0);
    }
}
