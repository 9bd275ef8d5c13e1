/*
 * Holds two immutable int indices, a and b; it can be serialised, prints as "(a, b)", and enforces
 * no order between them.
 */
package com.quatetec.resultJ;

import java.io.Serializable;

/**
 * Two indices, e.g. the first and the end index of a run along a profile.
 */
public class Pair implements Serializable {

    public final int a;
    public final int b;
    private static final long serialVersionUID = 1L;

    public Pair(int a, int b) {
        this.a = a;
        this.b = b;
    }

    @Override
    public String toString() {
        return "(" + a + ", " + b + ")";
    }
}
