/*
 * Wraps a Stat and answers its fields by label, with the mean boxed as the main value at
 * construction; the array constructor first summarises the values into a Stat.
 */
package com.quatetec.resultJ.value;

import com.quatetec.resultJ.Stat;

import java.io.Serializable;

/**
 * The summary statistics of a sample (see Stat). The main value is the mean; the labels follow
 * the statistic names of the corrections, plus "sem".
 */
public class StatValue extends AbstractValue implements Serializable {

    public final Stat stat;
    private static final long serialVersionUID = 1L;

    public StatValue(double[] values) {
        this(new Stat(values));
    }

    public StatValue(Stat stat) {
        super(stat.mean);
        this.stat = stat;
    }

    @Override
    public Object get(String label) {
        // Labels are case-sensitive and follow the Stat fields, except "stdv", "Q1" and "Q3", and
        // "count", which maps to stat.n; any other label goes to the base.
        if ("mean".equals(label)) return stat.mean;
        if ("stdv".equals(label)) return stat.stdv;
        if ("sem".equals(label)) return stat.sem;
        if ("min".equals(label)) return stat.min;
        if ("Q1".equals(label)) return stat.q1;
        if ("median".equals(label)) return stat.median;
        if ("Q3".equals(label)) return stat.q3;
        if ("max".equals(label)) return stat.max;
        if ("sum".equals(label)) return stat.sum;
        if ("count".equals(label)) return stat.n;
        return super.get(label);
    }
}
