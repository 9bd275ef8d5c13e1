/*
 * Read-only view of one particle outline's calibrated size, mean intensity and background z-score,
 * with no state of its own.
 */
package com.quatetec.microbeJ;

/**
 * The measured outline of a particle, as the shape filters read it: its calibrated area, width and
 * length, its mean intensity and the z-score of that intensity against the background.
 */
public interface Boundary {

    double getArea();

    double getWidth();

    double getLength();

    double getIntensity();

    double getZscore();
}
