/*
 * Parses range text into min and max and checks how the minus sign, exponents, single values and
 * the min and max keywords are told apart from the separator. It also checks that null gives the
 * open range, that malformed text is rejected, and that update widens a range while skipping NaN.
 */
package com.quatetec.resultJ;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RangeTest {

    @Test
    public void parsesRangeTexts() {
        Range r = new Range("0-max");
        assertEquals(0, r.min, 0);
        // "max" stands for Double.MAX_VALUE and is printed back as "max".
        assertEquals(Double.MAX_VALUE, r.max, 0);
        assertEquals("0-max", r.toString());

        // Both bounds are negative, so the separator must be told apart from the signs.
        r = new Range("-2.5--1");
        assertEquals(-2.5, r.min, 0);
        assertEquals(-1, r.max, 0);
        assertTrue(r.contains(-2));
        assertFalse(r.contains(0));

        // The minus in the exponent 1e-3 is not a separator.
        r = new Range("1e-3-2");
        assertEquals(0.001, r.min, 0);
        assertEquals(2, r.max, 0);

        // A single value, with its spaces trimmed, sets both bounds.
        r = new Range(" 3 ");
        assertEquals(3, r.min, 0);
        assertEquals(3, r.max, 0);

        r = new Range("min-4");
        assertEquals("min-4", r.toString());
        // With "min" as the lower bound, even -1e300 is inside.
        assertTrue(r.contains(-1e300));

        // no text is the open range; bad text is no range
        r = new Range((String) null);
        // null text gives 0 to Double.MAX_VALUE, the same as "0-max".
        assertEquals(0, r.min, 0);
        assertEquals(Double.MAX_VALUE, r.max, 0);
        assertFalse(Range.isRange("a-b"));
        assertFalse(Range.isRange("1-2-3"));
        // Empty text gives null.
        assertNull(Range.split(""));
    }

    @Test
    public void updateSkipsNaN() {
        Range r = new Range();
        // A new Range starts empty, so the first update sets both bounds.
        assertTrue(r.isEmpty());
        r.update(Double.NaN);
        r.update(4f);
        r.update(-1.0);
        assertEquals(-1, r.min, 0);
        assertEquals(4, r.max, 0);
        // (1.5 - (-1)) / (4 - (-1)) = 2.5 / 5 = 0.5.
        assertEquals(0.5, r.normalize(1.5), 1e-12);
    }
}
