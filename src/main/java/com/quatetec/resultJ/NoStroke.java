/*
 * Gives Java2D a stroke whose stroked outline is always a new, empty path, so any shape drawn with
 * it leaves no visible line.
 */
package com.quatetec.resultJ;

import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.Path2D;
import java.io.Serializable;

/**
 * A stroke that draws nothing: every outline it makes is empty.
 */
public class NoStroke implements Stroke, Serializable {

    private static final long serialVersionUID = 1L;

    @Override
    public Shape createStrokedShape(Shape p) {
        return new Path2D.Float();
    }
}
