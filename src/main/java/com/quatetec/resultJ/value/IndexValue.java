/*
 * Adds a total to an IntegerValue index. "index" reads the main value through getI, so set changes
 * it, while "total" stays as given at construction.
 */
package com.quatetec.resultJ.value;

import java.io.Serializable;

/**
 * A rank among several: the index and the total. The main value is the index.
 */
public class IndexValue extends IntegerValue implements Serializable {

    public final int total;
    private static final long serialVersionUID = 1L;

    public IndexValue(int index, int total) {
        super(index);
        this.total = total;
    }

    @Override
    public Object get(String label) {
        if ("index".equals(label)) return getI();
        if ("total".equals(label)) return total;
        return super.get(label);
    }
}
