/*
 * Builds a sampled Gaussian and its second derivative, then filters two copies of the image: one
 * with the derivative along x and the Gaussian along y, the other the reverse. The two responses
 * are added into the original pixels and scaled by sigma squared.
 */
package com.quatetec.resultJ;

import ij.plugin.filter.Convolver;
import ij.process.FloatProcessor;

/**
 * Laplacian of Gaussian, computed as the sum of two separable passes (second derivative along one
 * axis, Gaussian along the other).
 */
public class LoG_Filter {

    /**
     * Replaces the pixels of fp by their Laplacian of Gaussian at the given sigma, scaled by
     * sigma^2 so responses at different sigmas compare.
     *
     * @param fp     the image, changed in place
     * @param sigma  Gaussian standard deviation in pixels; zero or less leaves fp unchanged
     * @param negate true to negate the result, so bright spots give positive peaks
     */
    public void run(FloatProcessor fp, double sigma, boolean negate) {
        if (sigma <= 0) {
            return;
        }
        // The kernel radius is three sigmas: sigma = 1.5 gives r = 5 and 11 taps.
        int r = (int) Math.ceil(3 * sigma);
        int n = 2 * r + 1;
        float[] g = new float[n];
        float[] d2 = new float[n];
        double s2 = sigma * sigma;
        double sum = 0;
        for (int i = -r; i <= r; i++) {
            double v = Math.exp(-i * i / (2 * s2));
            g[i + r] = (float) v;
            sum += v;
        }
        double mean = 0;
        for (int i = -r; i <= r; i++) {
            g[i + r] /= sum;
            // Second derivative of the normalized Gaussian, g (i^2 - sigma^2) / sigma^4, which is
            // negative at the centre.
            d2[i + r] = (float) (g[i + r] * (i * i - s2) / (s2 * s2));
            mean += d2[i + r];
        }
        // the truncated second derivative must keep a zero sum, or flat areas give an offset
        mean /= n;
        for (int i = 0; i < n; i++) {
            d2[i] -= mean;
        }
        Convolver convolver = new Convolver();
        // Normalization is off because the derivative kernel sums to zero and must not be
        // rescaled.
        convolver.setNormalize(false);
        // Each pair of passes works on its own duplicate, so both responses start from the
        // unchanged pixels.
        FloatProcessor fx = (FloatProcessor) fp.duplicate();
        convolver.convolve(fx, d2, n, 1);
        convolver.convolve(fx, g, 1, n);
        FloatProcessor fy = (FloatProcessor) fp.duplicate();
        convolver.convolve(fy, g, n, 1);
        convolver.convolve(fy, d2, 1, n);
        float[] out = (float[]) fp.getPixels();
        float[] px = (float[]) fx.getPixels();
        float[] py = (float[]) fy.getPixels();
        // Without negate a bright spot gives a negative centre, since the derivative kernel is
        // negative in the middle.
        float factor = (float) (negate ? -s2 : s2);
        for (int i = 0; i < out.length; i++) {
            out[i] = (px[i] + py[i]) * factor;
        }
        // Refreshes the display range to the new values.
        fp.resetMinAndMax();
    }
}
