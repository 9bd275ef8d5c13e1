/*
 * Holds a distance with its x and y components. The value is the Euclidean length unless it is
 * given outright, a NaN value marks the distance as empty, and an optional colour is carried along
 * for drawing.
 */
package com.quatetec.resultJ;

import java.awt.Color;
import java.io.Serializable;

/**
 * A distance between two objects: the value and its components along x and y. An empty distance
 * (made with no argument) has NaN everywhere.
 */
public class Distance implements Serializable {

    public final double deltaX, deltaY;
    protected final double value;
    private Color color;
    private static final long serialVersionUID = 1L;

    public Distance() {
        this(Double.NaN, Double.NaN);
    }

    public Distance(double deltaX, double deltaY) {
        // The value is derived from the components, e.g. (3, 4) gives 5; NaN components give a NaN
        // value.
        this(deltaX, deltaY, Math.sqrt(deltaX * deltaX + deltaY * deltaY));
    }

    /**
     * The value is stored as given and is not checked against the components.
     */
    public Distance(double deltaX, double deltaY, double value) {
        this.deltaX = deltaX;
        this.deltaY = deltaY;
        this.value = value;
    }

    public double getValue() {
        return value;
    }

    public boolean isEmpty() {
        // Only the value is tested, so emptiness follows whatever the three-argument constructor
        // was given.
        return Double.isNaN(value);
    }

    public void setColor(Color color) {
        this.color = color;
    }

    public Color getColor() {
        return color;
    }

    @Override
    public String toString() {
        return "Distance[" + value + " dx=" + deltaX + " dy=" + deltaY + "]";
    }
}
