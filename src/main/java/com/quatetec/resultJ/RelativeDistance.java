/*
 * Derives a Distance from two RelativePositions by subtracting their rel coordinates, so the
 * result stays in the cell's own axis frame.
 */
package com.quatetec.resultJ;

/**
 * A distance measured in the frame of a reference cell: deltaX along its axis, deltaY across it.
 */
public class RelativeDistance extends Distance {

    private static final long serialVersionUID = 1L;

    public RelativeDistance() {
        super();
    }

    /**
     * From two positions in the same cell frame.
     */
    public RelativeDistance(RelativePosition p1, RelativePosition p2) {
        // Only rel.x and rel.y are used: p1 at (1, 0) and p2 at (3, -1) give (2, -1), and z is
        // dropped.
        super(p2.rel.x - p1.rel.x, p2.rel.y - p1.rel.y);
    }
}
