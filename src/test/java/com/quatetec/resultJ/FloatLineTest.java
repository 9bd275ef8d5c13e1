/*
 * Intersects FloatLine in its LINE, SEGMENT and FORWARD_ONLY kinds with the holed square from
 * DoublePolygonTest. Counts and positions show the hole's edges count as crossings like the outer
 * ones.
 */
package com.quatetec.resultJ;

import static org.junit.Assert.*;

import org.junit.Test;

public class FloatLineTest {

    @Test
    public void crossingsWithAPolygonAndItsHole() {
        DoublePolygon p = DoublePolygonTest.square(0, 0, 10);
        p.setHoles(new DoublePolygon[]{DoublePolygonTest.square(4, 4, 2)});
        FloatLine line = new FloatLine(-5, 5, 20, 5, FloatLine.LINE);
        // The line y = 5 crosses the outer edge at x 0 and 10 and the hole at 4 and 6: four
        // points.
        assertEquals(4, line.getIntersections(p).length);
        // segment from the centre to the right: the hole edge at 6 and the outer edge at 10
        FloatLine seg = new FloatLine(5f, 5f, 12f, 5f, FloatLine.SEGMENT);
        assertEquals(2, seg.getIntersections(p).length);
        // Of the four crossings, 6 is the one nearest (6.5, 5).
        assertEquals(6, line.getIntersection(p, 6.5f, 5f).x, 1e-6);
        FloatLine forward = new FloatLine(5f, 5f, 7f, 5f, FloatLine.FORWARD_ONLY);
        assertEquals(10, forward.getIntersection(p).x, 1e-6);
    }
}
