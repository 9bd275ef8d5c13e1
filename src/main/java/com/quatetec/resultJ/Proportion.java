/*
 * An immutable, serializable record of a fit: the centre to move to the origin and the factor
 * applied after that move, with a readable text form for logs.
 */
package com.quatetec.resultJ;

import java.io.Serializable;

/**
 * How a shape is fitted into a drawing box: the shape's centre (x, y) goes to the origin and the
 * shape is then multiplied by scale.
 */
public class Proportion implements Serializable {

    public final double scale;
    public final double x, y;
    private static final long serialVersionUID = 1L;

    public Proportion(double scale, double x, double y) {
        this.scale = scale;
        this.x = x;
        this.y = y;
    }

    @Override
    public String toString() {
        return "Proportion[scale=" + scale + " centre=" + x + "," + y + "]";
    }
}
