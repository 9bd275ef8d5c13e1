/*
 * A Scorable drawn as an outline. Subclasses give the contour in one of two modes and the length
 * along it.
 */
package com.quatetec.resultJ;

/**
 * A Scorable that is drawn as a cell outline.
 */
public abstract class ScorableShape extends Scorable {

    private static final long serialVersionUID = 1L;

    /**
     * The outline in the cell frame for the given mode (0 straightened, 1 as seen).
     */
    public abstract DoublePolygon getContour(int mode);

    /**
     * The cell length (pole to pole).
     */
    public abstract double getLength();
}
