/*
 * Filters a raw list down to its RangeAttribute entries and answers whether all of them are valid.
 */
package com.quatetec.resultJ;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The attributes a particle is accepted or rejected on: it is accepted when every one is valid.
 */
public class ListOfAttribute implements Serializable {

    private static final long serialVersionUID = 1L;

    private final List<RangeAttribute> attributes;

    /**
     * Entries of any other type, and nulls, are skipped without notice; the entries go into a new
     * list, so later changes to the argument do not reach it.
     */
    public ListOfAttribute(ArrayList attributes) {
        this.attributes = new ArrayList<RangeAttribute>();
        if (attributes != null) {
            for (Object o : attributes) {
                if (o instanceof RangeAttribute) {
                    this.attributes.add((RangeAttribute) o);
                }
            }
        }
    }

    /**
     * An empty list is valid; the first invalid attribute ends the check.
     */
    public boolean isValid() {
        for (RangeAttribute a : attributes) {
            if (!a.isValid()) {
                return false;
            }
        }
        return true;
    }
}
