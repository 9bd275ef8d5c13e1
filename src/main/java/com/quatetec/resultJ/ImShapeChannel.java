/*
 * Wraps each channel image and the optional mask in an ImProcessor so they survive serialisation,
 * naming them "ch1", "ch2" and so on, and "mask". getProcessor returns the stored channel
 * processor itself, after installing the mask on it as a full-image roi mask.
 */
package com.quatetec.resultJ;

import ij.process.ImageProcessor;

import java.io.Serializable;

/**
 * The channel images of one shape (e.g. a cell cut out of each channel) with the shape's mask,
 * kept through Java serialisation.
 */
public class ImShapeChannel implements Serializable {

    private static final long serialVersionUID = 1L;

    private final ImProcessor[] processors;
    private final ImProcessor mask;

    /**
     * @param processors one image per channel
     * @param mask       the shape (non-zero inside), the size of the images, or null
     */
    public ImShapeChannel(ImageProcessor[] processors, ImageProcessor mask) {
        this.processors = new ImProcessor[processors.length];
        for (int c = 0; c < processors.length; c++) {
            this.processors[c] = new ImProcessor("ch" + (c + 1), processors[c]);
        }
        this.mask = mask != null ? new ImProcessor("mask", mask) : null;
    }

    /**
     * The image of channel c (0-based) with the shape mask set on it, or null.
     */
    public ImageProcessor getProcessor(int c) {
        if (c < 0 || c >= processors.length || processors[c].getProcessor() == null) {
            return null;
        }
        ImageProcessor ip = processors[c].getProcessor();
        ImageProcessor m = mask != null ? mask.getProcessor() : null;
        // The mask is only applied when its size matches the channel image; otherwise the
        // processor comes back without one. Because the stored processor is returned, the roi and
        // mask set here stay on it for later callers.
        if (m != null && m.getWidth() == ip.getWidth() && m.getHeight() == ip.getHeight()) {
            ip.setRoi(0, 0, ip.getWidth(), ip.getHeight());
            ip.setMask(m);
        }
        return ip;
    }
}
