/*
 * Wraps each channel processor of one stack position in an ImFiltered that points back to this
 * holder, so channel lookups and the cached filtered images come from one object. The index
 * accessors return null for an out-of-range channel instead of throwing. getProcessor and
 * getFilteredProcessor delegate to that wrapper.
 */
package com.quatetec.resultJ;

import ij.process.ImageProcessor;

/**
 * Every channel of an image at one stack position, each as an ImFiltered (so filtered images are
 * cached per channel), plus the mask of the objects found there, which marks what is not
 * background.
 */
public class ImChannel {

    private final ImFiltered[] channels;
    private ImageProcessor mask;

    public ImChannel(ImageProcessor[] processors) {
        channels = new ImFiltered[processors.length];
        for (int c = 0; c < processors.length; c++) {
            channels[c] = new ImFiltered(processors[c]);
            channels[c].setParent(this);
        }
    }

    public int count() {
        return channels.length;
    }

    /**
     * The channel c (0-based), or null out of range.
     */
    public ImFiltered get(int c) {
        // Example: with 3 channels, get(3) and get(-1) both give null.
        return c >= 0 && c < channels.length ? channels[c] : null;
    }

    public ImageProcessor getProcessor(int c) {
        ImFiltered f = get(c);
        return f != null ? f.getProcessor() : null;
    }

    /**
     * Channel c through filter (cached per filter instance), or null out of range.
     */
    public ImageProcessor getFilteredProcessor(int c, ImFilter filter, boolean isDark) {
        ImFiltered f = get(c);
        return f != null ? f.getFilteredProcessor(filter, isDark) : null;
    }

    /**
     * The object mask, or null when none was set.
     */
    public ImageProcessor getMask() {
        return mask;
    }
}
