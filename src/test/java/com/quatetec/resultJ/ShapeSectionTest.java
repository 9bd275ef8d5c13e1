/*
 * Checks how profile sections combine and reverse: statistics over sections of different lengths
 * first resample each one to the longest, and getReverse returns a reversed section without
 * changing the one it was called on.
 */
package com.quatetec.resultJ;

import static org.junit.Assert.*;

import org.junit.Test;

public class ShapeSectionTest {

    @Test
    public void profileStatisticsResampleToTheLongest() {
        ShapeSection a = new ShapeSection(new float[]{1, 3});
        ShapeSection b = new ShapeSection(new float[]{3, 4, 5});
        // a is resampled to {1, 2, 3}
        ShapeSection mean = new ShapeSection(new float[0]).getStat(15, new ShapeSection[]{a, b});
        assertArrayEquals(new float[]{2, 3, 4}, mean.values, 1e-6f);
        // At index 0 the values are 1 and 3, with mean 2 and sample deviation sqrt(2), so the
        // upper band is 2 + sqrt(2).
        assertEquals(2 + Math.sqrt(2), mean.upperValues[0], 1e-5);
        assertEquals(4 - Math.sqrt(2), mean.lowerValues[2], 1e-5);
        ShapeSection c = new ShapeSection(new float[]{10, 10, 10});
        ShapeSection median = mean.getStat(17, new ShapeSection[]{a, b, c});
        assertArrayEquals(new float[]{3, 4, 5}, median.values, 1e-6f);
        assertTrue(median.upperValues[0] >= median.values[0] && median.lowerValues[0] <= median.values[0]);
        ShapeSection reversed = b.getReverse();
        assertArrayEquals(new float[]{5, 4, 3}, reversed.values, 0);
        assertArrayEquals(new float[]{3, 4, 5}, b.values, 0);
    }
}
