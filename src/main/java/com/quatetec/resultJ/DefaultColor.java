/*
 * The swatch's auto cell: an AutoColor built with 255, opaque, standing for the series colour.
 */
package com.quatetec.resultJ;

/**
 * The "auto" cell of the colour swatch. Picking it means "use the series colour", so it is an
 * AutoColor (opaque).
 */
public class DefaultColor extends AutoColor {

    private static final long serialVersionUID = 1L;

    public DefaultColor() {
        super(255);
    }
}
