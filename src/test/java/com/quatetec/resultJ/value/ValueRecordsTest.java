/*
 * Checks that the value records answer labels and dot paths such as "interval.mean" or "range.min"
 * with the right numbers, and give null or NaN for parts they do not have.
 */
package com.quatetec.resultJ.value;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.quatetec.resultJ.Pulse;
import com.quatetec.resultJ.Range;
import com.quatetec.resultJ.Type;

import java.awt.Color;

import org.junit.Test;

public class ValueRecordsTest {

    /**
     * Accepts any boxed number, so the asserts don't depend on whether a record returns Integer,
     * Float or Double.
     */
    private static double d(Object o) {
        return ((Number) o).doubleValue();
    }

    /**
     * Pulses at 0, 2 and 5 over 0..10, with 3 hits in 4 slots, read by label and dot path, alone
     * and as the second series of a multi-pulse record.
     */
    @Test
    public void pulsesAnswerLabelsAndDotPaths() {
        Pulse[] pulses = {new Pulse(0, 1), new Pulse(2, 3), new Pulse(5, 2)};
        // Expected numbers: starts 0, 2 and 5 give intervals 2 and 3 with mean 2.5; second
        // arguments 1, 3 and 2 give median 2; 10 - 0 gives duration 10; three true flags out of
        // four give 0.75.
        PulseValue value = new PulseValue(0, 10, 1, pulses, new boolean[]{true, false, true, true});
        assertEquals(3, d(value.get("count")), 0);
        assertEquals(2.5, d(value.get("interval.mean")), 1e-9);
        assertEquals(2, d(value.get("lifespan.median")), 0);
        assertEquals(10, d(value.get("duration")), 0);
        assertEquals(0.75, d(value.get("freq")), 1e-9);
        assertNull(value.get("unknown"));

        MultiPulseValue multi = new MultiPulseValue(4, new String[]{"a", "b"},
                new PulseValue[]{new PulseValue(0, 10, 1, new Pulse[]{new Pulse(1, 1)}), value});
        // The numeric prefix is 1-based, so "2." and the label "b" reach the same second record,
        // and "total" gives back the 4 passed to the constructor.
        assertEquals(2.5, d(multi.get("2.interval.mean")), 1e-9);
        assertEquals(2.5, d(multi.get("b.interval.mean")), 1e-9);
        assertSame(value, multi.get("b"));
        assertEquals(4, d(multi.get("total")), 0);
    }

    @Test
    public void typeCoordinatesAndSignalsAnswerTheirParts() {
        TypeValue type = new TypeValue(new Type(2, "dividing", Color.RED, new Range(2, 6)));
        assertEquals(2, d(type.get("range.min")), 0);
        CoordinateValue coord = new RangeCoordinateValue(1, new Range(0, 2), 3, new Range(-1, 4));
        // "y." reads the second Range, whose minimum is -1.
        assertEquals(-1, d(coord.get("y.min")), 0);
        Signal signal = new Signal();
        signal.setCorrelation(new float[]{1f, 0.5f});
        // Correlation indices are 1-based, and one past the end gives NaN rather than null.
        assertEquals(0.5, d(signal.get("corr.2")), 0);
        assertEquals(Float.NaN, d(signal.get("corr.3")), 0);
        // a shape whose measures were never set lists none of them
        assertArrayEquals(new String[]{"morphology"}, new ShapeValue(0).getLabels());
    }
}
