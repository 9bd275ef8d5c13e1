/*
 * The base class for drawable result items. It holds two untyped tags, the series and the source
 * row, for subclasses to read while drawing.
 */
package com.quatetec.resultJ;

import java.io.Serializable;

/**
 * An item a chart draws on its own (a shape, a vector of values), tagged with the series it is
 * drawn in and the result row it came from. Both tags are set when the chart reads the data and
 * are not serialized.
 */
public abstract class Scorable implements Serializable {

    /**
     * Both tags are transient, so they are null after deserialization until the chart sets them
     * again.
     */
    protected transient Object series;
    protected transient Object parent;
    private static final long serialVersionUID = 1L;

    public void setSeries(Object series) {
        this.series = series;
    }

    public void setParent(Object parent) {
        this.parent = parent;
    }
}
