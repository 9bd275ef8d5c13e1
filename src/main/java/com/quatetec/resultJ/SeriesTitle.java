/*
 * Serves as a series key that sorts and compares by its text alone. The item count is shown only
 * in toString.
 */
package com.quatetec.resultJ;

import java.io.Serializable;

/**
 * The key of a chart series: the series value and the number of items in it. Two titles are
 * equal when their values are; the count only shows in toString, for example "WT (n=12)".
 */
public class SeriesTitle implements Serializable, Comparable<SeriesTitle> {

    public final String value;
    public final int n;
    private static final long serialVersionUID = 1L;

    /**
     * A negative count is not shown.
     */
    public SeriesTitle(String value, int n) {
        // A null value becomes an empty string, so compareTo, equals and hashCode never meet a
        // null.
        this.value = value != null ? value : "";
        this.n = n;
    }

    public String getValue() {
        return value;
    }

    public int getCount() {
        return n;
    }

    @Override
    public int compareTo(SeriesTitle o) {
        // Ordering is the case-sensitive String order, and the count is ignored, which keeps it
        // consistent with equals: "A" with n=3 and "A" with n=5 compare as 0.
        return value.compareTo(o.value);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SeriesTitle && value.equals(((SeriesTitle) o).value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

    @Override
    public String toString() {
        // A count of 0 still shows, as "(n=0)"; only a negative count is left out.
        return n >= 0 ? value + " (n=" + n + ")" : value;
    }
}
