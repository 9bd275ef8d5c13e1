/*
 * A FloatPoint that also records whether an intersection lies on a segment, plus a public r value
 * that only callers set; the (x, y) constructor leaves the flag at Java's default of false.
 */
package com.quatetec.resultJ;

import java.io.Serializable;

/**
 * A FloatPoint describing an intersection, flagged when it lies on a segment.
 * 
 */ 
public class FloatIntersection extends FloatPoint implements Serializable {    
    public boolean isOnSegment;
    public double r;
    
    private static final long serialVersionUID = 1L;

    public FloatIntersection() {
        super();
        isOnSegment = false;
    }

    public FloatIntersection(double x, double y) {
        super(x, y);
    }

    public FloatIntersection(double x, double y, boolean isOnSegment) {
        super(x, y);
        this.isOnSegment = isOnSegment;
    }
    
    public boolean isOnSegment() {
        return isOnSegment;
    }    
}
