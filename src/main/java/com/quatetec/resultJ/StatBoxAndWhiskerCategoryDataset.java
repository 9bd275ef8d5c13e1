/*
 * Extends the JFreeChart box-and-whisker dataset so that, on request, a statistical test runs
 * between every pair of series in each category. The p-values are stored by column key. setStat
 * must run after the items are in place. Items added later leave the stored p-values unchanged
 * until setStat or clear runs again. The reported range is widened by one bracket level per
 * p-value of the busiest category, so the axis leaves room for them.
 */
package com.quatetec.resultJ;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jfree.data.Range;
import org.jfree.data.statistics.BoxAndWhiskerItem;
import org.jfree.data.statistics.DefaultBoxAndWhiskerCategoryDataset;

/**
 * Box items with the p-values between series: after setStat, each category (column) holds one
 * PValue per pair of series (rows) that both have values there. The value range grows to leave
 * room above the boxes for the brackets a renderer draws.
 */
public class StatBoxAndWhiskerCategoryDataset extends DefaultBoxAndWhiskerCategoryDataset {

    private static final long serialVersionUID = 1L;
    /** Height of one bracket level, as a fraction of the value range. */
    public static final double BRACKET_STEP = 0.08;
    /**
     * Keyed by column key rather than index. While a test is set, every column has an entry, which
     * may be an empty list.
     */
    private final Map<Comparable, List<PValue>> pvalues = new HashMap<>();

    /**
     * Tests every pair of series in each category.
     * @param test PValue.STAT_*; STAT_NONE clears the p-values
     * @param sides 1 for a one-sided Mann-Whitney p-value, else two-sided
     * @param alpha the normality level the t-tests require
     * @param mode PValue.MODE_* (how the labels read)
     */
    public void setStat(int test, int sides, double alpha, int mode) {
        // Old results are always dropped first, so STAT_NONE leaves the map empty and the range
        // loses its extra height.
        pvalues.clear();
        if (test != PValue.STAT_NONE) {
            for (int c = 0; c < getColumnCount(); c++) {
                List<PValue> list = new ArrayList<>();
                for (int r1 = 0; r1 < getRowCount(); r1++) {
                    double[] v1 = getValues(r1, c);
                    if (v1 == null) continue;
                    // r2 starts after r1, so each unordered pair is tested once. Three series with
                    // values in a column give three p-values there: 0-1, 0-2 and 1-2.
                    for (int r2 = r1 + 1; r2 < getRowCount(); r2++) {
                        double[] v2 = getValues(r2, c);
                        if (v2 == null) continue;
                        PValue p = PValue.getPValue(test, v1, v2, sides, alpha, getRowKey(r1), getRowKey(r2));
                        p.setMode(mode);
                        list.add(p);
                    }
                }
                pvalues.put(getColumnKey(c), list);
            }
        }
        // Fired in both branches, so listeners re-read the p-values and the widened range.
        fireDatasetChanged();
    }

    private double[] getValues(int row, int column) {
        BoxAndWhiskerItem item = getItem(row, column);
        // Only items that carry their raw values can be tested. Plain items, or items whose value
        // array is empty, give null, and their series is skipped for that column.
        return item instanceof BoxAndWhiskerDataItem && ((BoxAndWhiskerDataItem) item).getValues().length > 0
                ? ((BoxAndWhiskerDataItem) item).getValues() : null;
    }

    /**
     * The p-values of one category, in pair order (0-1, 0-2, ..., 1-2, ...); empty without setStat.
     */
    public List<PValue> getPValues(int column) {
        List<PValue> list = column >= 0 && column < getColumnCount() ? pvalues.get(getColumnKey(column)) : null;
        // Unknown columns, and columns without results, get a new empty list, so callers need no
        // null check.
        return list != null ? list : new ArrayList<PValue>();
    }

    public int getMaxPValueCount() {
        int n = 0;
        for (List<PValue> l : pvalues.values()) n = Math.max(n, l.size());
        return n;
    }

    @Override
    public Range getRangeBounds(boolean includeInterval) {
        Range r = super.getRangeBounds(includeInterval);
        int n = getMaxPValueCount();
        if (r == null || n == 0) return r;
        // A flat range (all values equal) has zero length. The extra height is then scaled by the
        // upper bound's magnitude, at least 1.
        double length = r.getLength() > 0 ? r.getLength() : Math.max(Math.abs(r.getUpperBound()), 1);
        // Example: a range of 0 to 10, with three p-values in the busiest column, becomes 0 to 10
        // + 3.5 × 0.08 × 10 = 12.8. That is the n bracket levels plus half a level.
        return new Range(r.getLowerBound(), r.getUpperBound() + (n + 0.5) * BRACKET_STEP * length);
    }

    @Override
    public double getRangeUpperBound(boolean includeInterval) {
        // Goes through getRangeBounds, so the upper bound includes the same bracket space.
        Range r = getRangeBounds(includeInterval);
        return r != null ? r.getUpperBound() : Double.NaN;
    }

    @Override
    public void clear() {
        // The p-values are dropped along with the items, because the columns they are keyed by are
        // gone after clear.
        pvalues.clear();
        super.clear();
    }
}
