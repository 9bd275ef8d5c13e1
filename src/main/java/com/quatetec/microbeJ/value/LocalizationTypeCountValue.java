/*
 * Stores how many children of one parent fall in each localisation class, and the inherited
 * integer value is their total. get compares a label with the names in
 * Association.LOCALISATION_NAME and returns the matching count; any other label goes to the
 * inherited lookup.
 */
package com.quatetec.microbeJ.value;

import com.quatetec.microbeJ.Association;
import com.quatetec.resultJ.value.IntegerValue;

import java.io.Serializable;
import java.util.Arrays;

/**
 * How many children of one parent fall in each localisation class (polar, midcell, betwixt,
 * undefined); the value itself is the total.
 */
public class LocalizationTypeCountValue extends IntegerValue implements Serializable {

    private static final long serialVersionUID = 1L;

    private final int[] counts;

    /**
     * counts must not be null. The total is summed over the array as given, while the kept copy is
     * cut or zero-padded to the number of localisation names.
     */
    public LocalizationTypeCountValue(int[] counts) {
        super(sum(counts));
        this.counts = Arrays.copyOf(counts, Association.LOCALISATION_NAME.length);
    }

    private static int sum(int[] counts) {
        int n = 0;
        for (int c : counts) n += c;
        return n;
    }

    @Override
    public Object get(String label) {
        for (int i = 0; i < Association.LOCALISATION_NAME.length; i++) {
            if (Association.LOCALISATION_NAME[i].equals(label)) return counts[i];
        }
        return super.get(label);
    }
}
