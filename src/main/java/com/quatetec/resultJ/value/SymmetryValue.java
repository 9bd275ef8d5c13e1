/*
 * Keeps both measures as float fields and passes the asymmetry to FloatValue as the main value;
 * set changes only that main value, so "asymmetry" keeps answering the field given at
 * construction.
 */
package com.quatetec.resultJ.value;

import java.io.Serializable;

/**
 * The symmetry of a shape and its asymmetry. The main value is the asymmetry.
 */
public class SymmetryValue extends FloatValue implements Serializable {

    public final float symmetry;
    public final float asymmetry;
    private static final long serialVersionUID = 1L;

    public SymmetryValue(float symmetry, float asymmetry) {
        super(asymmetry);
        this.symmetry = symmetry;
        this.asymmetry = asymmetry;
    }

    @Override
    public Object get(String label) {
        if ("symmetry".equals(label)) return symmetry;
        if ("asymmetry".equals(label)) return asymmetry;
        return super.get(label);
    }
}
