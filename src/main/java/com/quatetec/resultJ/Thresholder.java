/*
 * Thresholder contract: init receives an ImagePlus; threshold returns an ImageProcessor from a
 * mask and a value.
 */
package com.quatetec.resultJ;

import ij.ImagePlus;
import ij.process.ImageProcessor;

public interface Thresholder {
    void init(ImagePlus image);

    ImageProcessor threshold(ImageProcessor mask, double threshold);
}
