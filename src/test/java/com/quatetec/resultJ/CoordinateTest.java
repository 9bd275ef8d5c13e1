/*
 * Checks Coordinate distances: planar ones by Pythagoras, and for the eleven-argument form,
 * distances that are only defined between two coordinates of that same kind.
 */
package com.quatetec.resultJ;

import static org.junit.Assert.*;

import org.junit.Test;

public class CoordinateTest {

    @Test
    public void distances() {
        assertEquals(5, new Coordinate(3, 4).getDist(), 1e-6);
        // From (1, 1) to (4, 5), dx is 3 and dy is 4, giving 5.
        assertEquals(5, new Coordinate(1, 1).getDist(new Coordinate(4, 5)), 1e-6);
        // a polar coordinate has no planar distance from the origin
        Coordinate polar = new Coordinate(3, 4, 0, 0, 0, 1, 0, 1, 10, 3, 4);
        assertTrue(Double.isNaN(polar.getDist()));
        // two body points at the same angles, p 0 and 0.5 on a 10 long segment: 2.5 apart
        Coordinate other = new Coordinate(3, 4, 0, 0, 0, 1, 0.5, 1, 10, 3, 4);
        assertEquals(2.5, polar.getDist(other), 1e-6);
        // Mixing a polar coordinate with a planar one gives NaN rather than a number.
        assertTrue(Double.isNaN(polar.getDist(new Coordinate(1, 1))));
    }
}
