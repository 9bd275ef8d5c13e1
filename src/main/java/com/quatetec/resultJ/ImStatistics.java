/*
 * Measures the mean, standard deviation, min and max, median and area of an image over either the
 * object or the background pixels of a mask, and wraps the result in a Signal. A byte selection
 * built from the mask is set on a second processor that shares ip's pixel array. This limits the
 * measurement to the chosen pixels without altering ip's roi or mask.
 */
package com.quatetec.resultJ;

import com.quatetec.resultJ.value.Signal;

import ij.measure.Measurements;
import ij.process.ByteProcessor;
import ij.process.ImageProcessor;
import ij.process.ImageStatistics;

/**
 * Intensity statistics of an image inside or outside an object mask.
 */
public class ImStatistics {

    private static final int MEASUREMENTS = Measurements.MEAN | Measurements.STD_DEV | Measurements.MIN_MAX
            | Measurements.MEDIAN | Measurements.AREA;

    /**
     * Statistics of ip over the pixels where mask is 0 (background true) or not 0 (background
     * false). A null mask means no objects: the background is then every pixel. ip itself is left
     * untouched.
     *
     * @param ip         the image
     * @param mask       objects (non-zero) on background (0), the size of ip, or null
     * @param background true for the pixels outside the objects
     * @return the statistics as a Signal, in pixels (area is a pixel count)
     */
    public static Signal getStatistics(ImageProcessor ip, ImageProcessor mask, boolean background) {
        int w = ip.getWidth(), h = ip.getHeight();
        // a second processor on the same pixels, so ip's own roi and mask stay as they are
        ImageProcessor view = ip.createProcessor(w, h);
        view.setPixels(ip.getPixels());
        if (mask != null) {
            ByteProcessor selection = new ByteProcessor(w, h);
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    // Pixels beyond the mask's size count as background, so a smaller mask puts
                    // the rest of the image in the background set.
                    boolean object = x < mask.getWidth() && y < mask.getHeight() && mask.get(x, y) != 0;
                    if (object != background) {
                        selection.set(x, y, 255);
                    }
                }
            }
            view.setRoi(0, 0, w, h);
            view.setMask(selection);
        } else if (!background) {
            // no objects: nothing lies inside them
            view.setRoi(0, 0, w, h);
            // An empty selection takes in no pixel, so the object statistics cover nothing and
            // their area is 0.
            view.setMask(new ByteProcessor(w, h));
        }
        ImageStatistics stats = ImageStatistics.getStatistics(view, MEASUREMENTS, null);
        return new Signal(stats, null);
    }
}
