/*
 * A plain list of Axis objects; getFirst gives the first axis, or null when the list is empty.
 */
package com.quatetec.microbeJ;

import java.util.ArrayList;

/**
 * The axes of a particle: one for a cell, one per branch for a filament.
 */
public class ListOfAxis extends ArrayList<Axis> {

    private static final long serialVersionUID = 1L;

    public Axis getFirst() {
        return isEmpty() ? null : get(0);
    }
}
