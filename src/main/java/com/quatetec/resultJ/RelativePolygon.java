/*
 * Collects the outline's points in insertion order in a private list that only grows; toArray
 * hands out a new array each time, so changing that array leaves the polygon as it was.
 */
package com.quatetec.resultJ;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * An outline placed in the frame of a cell, one RelativePosition per point.
 */
public class RelativePolygon implements Serializable {

    private final ArrayList<RelativePosition> points = new ArrayList<RelativePosition>();
    private static final long serialVersionUID = 1L;

    public RelativePolygon() {
    }

    public void add(RelativePosition p) {
        points.add(p);
    }

    public int size() {
        return points.size();
    }

    public RelativePosition[] toArray() {
        return points.toArray(new RelativePosition[0]);
    }
}
