/*
 * Holds a two-dimensional grid of values laid over a rectangular area, with an optional mask and a
 * value range used to scale the display. The constructors fill the grid either from a double array
 * or from an ImageJ ImageProcessor. They take the range from the grid's values and attach a scale
 * range. That scale range comes from contrast enhancement or, when the image has a mask, from the
 * masked cells. getValue finds the nearest grid cell for a coordinate through getIndex. translate
 * moves the area in place, so later lookups follow the shifted area.
 */
package com.quatetec.resultJ.chart;

import com.quatetec.resultJ.Geometry;
import com.quatetec.resultJ.ImProcessor;
import com.quatetec.resultJ.Map2D;
import com.quatetec.resultJ.Range;

import ij.process.Blitter;
import ij.process.ByteProcessor;
import ij.process.ImageProcessor;

import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;

public class AbstractMap2D implements Map2D {

    protected final Rectangle2D area;
    protected final double[][] map;
    /**
     * Same cell layout as map when present; null for the array constructor, for an image without a
     * mask and for a null image.
     */
    protected final float[][] mask;
    protected int interpolationMethod;
    protected final Range range;

    public AbstractMap2D(Rectangle2D area, double[][] map) {
        this(area, map, 0);
    }

    public AbstractMap2D(Rectangle2D area, 
            double[][] map, 
            int interpolationMethod) {
        this.area = area;
        this.map = map;
        this.mask = null;
        this.interpolationMethod = interpolationMethod;
        // The full range comes from the grid's values. The separate scale range below only narrows
        // what the display uses.
        this.range = Geometry.range(map);
        Range scaleRange = ImProcessor
                .getEnhanceContrastRange(this.map, .35d);
        this.range.setScaleRange(scaleRange);
    }

    public AbstractMap2D(Rectangle2D area, 
            ImageProcessor ip, 
            int interpolationMethod) {
        this.area = area;
        this.interpolationMethod = interpolationMethod;
        Range scaleRange;
        if (ip != null) {
            new Range().update(ip.getFloatArray());
            this.map = Geometry.toDouble(ip.getFloatArray());
            ImageProcessor maskIp = ip.getMask();
            if (maskIp != null) {
                Rectangle roi = ip.getRoi();
                // The mask is copied at the ROI offset into a blank image of full size. It then
                // lines up cell for cell with map and is zero outside the ROI.
                ByteProcessor byteProcessor = new ByteProcessor(ip.getWidth(), ip.getHeight());
                byteProcessor.copyBits(maskIp, roi.x, roi.y, Blitter.COPY);
                this.mask = byteProcessor.getFloatArray();
                scaleRange = new Range();
                // With a mask, the scale range comes from an update over map and mask. Contrast
                // enhancement is used only for an unmasked image.
                scaleRange.update(map, mask, 100f);
            } else {
                this.mask = null;
                scaleRange = ImProcessor.getEnhanceContrastRange(ip, .35d);
            }
            this.range = Geometry.range(map);
            double minThreshold = ip.getMinThreshold();
            // When the image has a lower threshold set, it replaces the range's minimum taken from
            // the data.
            if (minThreshold != ImageProcessor.NO_THRESHOLD) {
                this.range.min = minThreshold;
            }
            this.range.setScaleRange(scaleRange);
        } else {
            // A null image gives an empty grid, so getValue always returns 0 for it.
            this.map = new double[0][0];
            this.mask = null;
            this.range = Geometry.range(map);
        }
    }

    @Override
    public Rectangle2D getArea() {
        return area;
    }

    @Override
    public double[][] getMap() {
        return map;
    }

    @Override
    public float[][] getMapMask() {
        return mask;
    }

    public void setInterpolationMethod(int interpolationMethod) {
        this.interpolationMethod = interpolationMethod;
    }

    @Override
    public int getInterpolationMethod() {
        return interpolationMethod;
    }

    @Override
    public Range getRange() {
        return range;
    }

    @Override
    public void translate(double x, double y) {
        // The area object from the constructor is changed in place, so anyone else holding that
        // Rectangle2D sees the shift. A null area makes this a no-op.
        if (area != null) {
            area.setRect(area.getX() + x, area.getY() + y,
                    area.getWidth(), area.getHeight());
        }
    }

    @Override
    public double getValue(double x, double y) {
        // The first index of map follows x and the second follows y. A NaN coordinate or an empty
        // grid returns 0 instead of indexing.
        if (!Double.isNaN(x) && !Double.isNaN(y) && map.length != 0) {
            int i = getIndex(x, area.getMinX(), area.getMaxX(), map.length);
            int j = getIndex(y, area.getMinY(), area.getMaxY(), map[0].length);
            return map[i][j];
        } else {
            return 0;
        }
    }

    /**
     * Maps a coordinate in [origin, extent] to an index in [0, width - 1],
     * clamping values outside the range.
     */
    public static int getIndex(double coord, double origin,
            double extent, int width) {
        if (coord < origin) {
            return 0;
        } else if (coord >= extent) {
            return width - 1;
        } else {
            // Example: origin 0, extent 10, width 11 and coord 3.4 give round(10 * 3.4 / 10) = 3.
            // Coord 10 hits the extent branch and gives 10, and coord -1 gives 0.
            return (int) Math.round((width - 1) * (coord - origin) / (extent - origin));
        }
    }
}
