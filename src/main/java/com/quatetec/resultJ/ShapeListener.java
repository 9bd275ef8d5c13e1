package com.quatetec.resultJ;

/**
 * Told by a ShapeSwatch when a marker shape is pressed.
 */
public interface ShapeListener {

    /**
     * Receives the shape index as ShapePoint encodes it; -1 is the inactive (no marker) entry.
     */
    public void handleShape(int shape);
}
