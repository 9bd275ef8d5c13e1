/*
 * Checks the static helpers of Geometry against hand-computed values: statistics picked by code,
 * one-based clamped histogram bins with their labels, signed angles and arcs, and a range copy
 * that wraps past the end of an array.
 */
package com.quatetec.resultJ;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GeometryTest {

    @Test
    public void statisticsCodesOfTheCorrections() {
        // The NaN sits among five real values; the expected numbers only hold if it is skipped.
        double[] v = {4, 1, Double.NaN, 3, 2, 5};
        String[] names = CorrectionParameters.STATISTIC_NAME;
        // Traced over 4, 1, 3, 2, 5: count 5, sum 15, mean 3; squared deviations sum to 10, and 10
        // / (5 - 1) = 2.5 gives the sqrt(2.5) entry.
        double[] expected = {3, Math.sqrt(2.5), 5, 4.5, 3, 1.5, 1, 15, 5};
        // The names array drives the loop, so STATISTIC_NAME and STATISTIC_INDEX must stay the
        // same length and order as expected.
        for (int i = 0; i < names.length; i++) {
            assertEquals(names[i], expected[i],
                    Geometry.getStat(CorrectionParameters.STATISTIC_INDEX[i], v), 1e-12);
        }
        // On an empty array code 1 gives NaN while code 9 gives 0, so emptiness is handled per
        // statistic.
        assertTrue(Double.isNaN(Geometry.getStat(1, new double[0])));
        assertEquals(0, Geometry.getStat(9, new double[0]), 0);
    }

    @Test
    public void binsAreOneBasedAndClamped() {
        Range r = new Range(0, 10);
        // Range 0..10 in 5 bins is 2 wide: 2 / 2 = 1, plus 1 for one-based numbering, gives bin 2.
        assertEquals(2, Geometry.getBin(2, r, 5));
        // 10 / 2 + 1 would be 6; the top edge is clamped into the last bin, as -3 and NaN are
        // clamped into bin 1.
        assertEquals(5, Geometry.getBin(10, r, 5));
        assertEquals(1, Geometry.getBin(-3, r, 5));
        assertEquals(1, Geometry.getBin(Double.NaN, r, 5));
        BinLabel[] labels = Geometry.getBinLabel(r, 5);
        assertEquals(5, labels.length);
        // 9.5 falls in bin 5, and its label sits at index bin - 1, reading "8-10".
        assertEquals("8-10", labels[Geometry.getBin(9.5, r, 5) - 1].toString());
        assertEquals(3, Geometry.getBin(2.5f, 0f, 1f, 3));
    }

    @Test
    public void signedAnglesArcsAndWrappedRanges() {
        assertEquals(Math.PI / 2, Geometry.getSignedAngle(1, 0, 0, 0, 0, 1), 1e-12);
        // Changing only the sign of the last coordinate flips the sign of the result, so the sign
        // carries the direction of the turn.
        assertEquals(-Math.PI / 2, Geometry.getSignedAngle(1, 0, 0, 0, 0, -1), 1e-12);
        assertEquals(Math.PI, Geometry.getArc(1, 0, 0, Math.PI, 0), 1e-12);
        // a closed profile's run from index 3 round the end to index 2
        assertArrayEquals(new double[]{3, 4, 0, 1}, Geometry.copyOfRange(new double[]{0, 1, 2, 3, 4}, 3, 2), 0);
    }
}
