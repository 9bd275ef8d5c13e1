/*
 * Thresholds synthetic images through ThresholdParameter with settings given as key/value pairs.
 * Each case asserts that the thresholder picked is a DefaultThresholder. Masks are judged by
 * counting 255 pixels against circle areas. The tests cover background polarity, offset,
 * resolution, binary input, hole filling and local methods on an uneven background.
 */
package com.quatetec.resultJ;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ij.gui.OvalRoi;
import ij.process.ByteProcessor;
import ij.process.ImageProcessor;

import org.junit.Test;

/**
 * The default thresholder as ThresholdParameter.getThresholder() picks it from the settings.
 */
public class DefaultThresholderTest {

    /**
     * Keys alternate name and value; an odd count throws ArrayIndexOutOfBoundsException on the
     * last key.
     */
    private static ImageProcessor threshold(ImageProcessor ip, Object... keys) {
        Property p = new Property();
        for (int i = 0; i < keys.length; i += 2) {
            p.set((String) keys[i], keys[i + 1]);
        }
        ThresholdParameter tp = new ThresholdParameter(p);
        Thresholder t = tp.getThresholder();
        assertTrue(t instanceof DefaultThresholder);
        // The mask comes back at full size even with a reduced resolution: at 0.5 it is still 100
        // wide.
        return t.threshold(ip, tp.scale);
    }

    private static int count(ImageProcessor mask) {
        int n = 0;
        for (int i = 0; i < mask.getPixelCount(); i++) {
            if (mask.get(i) == 255) {
                n++;
            }
        }
        return n;
    }

    private static ByteProcessor disc(int background, int object) {
        ByteProcessor ip = new ByteProcessor(100, 100);
        ip.setColor(background);
        ip.fill();
        ip.setColor(object);
        // A disc of radius 20 centred at (50, 50), area π · 400 ≈ 1257 pixels.
        ip.fill(new OvalRoi(30, 30, 40, 40));
        return ip;
    }

    @Test
    public void lightBackgroundOffsetAndScale() {
        ByteProcessor ip = disc(220, 60);
        int area = count(threshold(ip));
        // With default settings the background counts as light, so the dark disc is what gets
        // segmented.
        assertEquals(Math.PI * 400, area, 40);
        // dark background on the same image takes the bright part instead
        assertEquals(10000 - area, count(threshold(ip, "BACKGROUND", 0)));
        // an offset larger than the contrast leaves nothing
        assertEquals(0, count(threshold(ip, "THRESHOLD_OFFSET", 200)));
        ImageProcessor half = threshold(ip, "THRESHOLD_RESOLUTION", 0.5);
        assertEquals(100, half.getWidth());
        assertEquals(area, count(half), 60);
    }

    @Test
    public void binaryInputAndFillHoles() {
        // The ring is the radius-20 disc minus a radius-10 hole, area π · (400 − 100) ≈ 942.
        // Filling the hole brings the area back to π · 400.
        ByteProcessor ring = disc(0, 255);
        ring.setColor(0);
        ring.fill(new OvalRoi(40, 40, 20, 20));
        int ringArea = count(threshold(ring, "THRESHOLD_MODE", 1, "BACKGROUND", 0));
        assertEquals(Math.PI * 300, ringArea, 40);
        int filled = count(threshold(ring, "THRESHOLD_MODE", 1, "BACKGROUND", 0,
                "THRESHOLD_TREATMENT_ACTIVE", true, "THRESHOLD_TREATMENT", "Fill Holes"));
        assertEquals(Math.PI * 400, filled, 40);
        // A uniformly black image gives an empty mask rather than a spurious level.
        assertEquals(0, count(threshold(new ByteProcessor(50, 50), "BACKGROUND", 0)));
    }

    @Test
    public void localMethodFollowsAnUnevenBackground() {
        // a background ramp brighter than the left cell on the right side
        ByteProcessor ip = new ByteProcessor(200, 100);
        for (int x = 0; x < 200; x++) {
            for (int y = 0; y < 100; y++) {
                // Integer division makes the ramp climb from 10 at x 0 to 109 at x 199. Under the
                // left cell (x 20 to 50) it is about 20 to 35, below the cell's 60. On the right
                // it passes 60.
                ip.set(x, y, 10 + x / 2);
            }
        }
        ip.setColor(60);
        ip.fill(new OvalRoi(20, 35, 30, 30));
        ip.setColor(160);
        ip.fill(new OvalRoi(150, 35, 30, 30));
        ImageProcessor global = threshold(ip, "BACKGROUND", 0);
        assertEquals(0, global.get(35, 50)); // the dim cell is lost with one level
        ImageProcessor local = threshold(ip, "BACKGROUND", 0, "THRESHOLD_METHOD", "Local Otsu", "THRESHOLD_LOCAL_RADIUS", 40);
        assertEquals(255, local.get(35, 50));
        assertEquals(255, local.get(165, 50));
        // (100, 10) is plain ramp, so both local methods must leave it at 0.
        assertEquals(0, local.get(100, 10));
        ImageProcessor niblack = threshold(ip, "BACKGROUND", 0, "THRESHOLD_METHOD", "Auto Local Niblack", "THRESHOLD_LOCAL_RADIUS", 20);
        assertEquals(255, niblack.get(35, 50));
        assertEquals(255, niblack.get(165, 50));
        assertEquals(0, niblack.get(100, 10));
    }
}
