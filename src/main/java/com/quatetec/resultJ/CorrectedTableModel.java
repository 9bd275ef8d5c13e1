/*
 * Wraps every row of the source in a CorrectedItem and adds, for each active correction, one
 * computed value per row under that correction's label. The values are computed once, in the
 * constructor, so later changes to the source are not seen. For each correction, correct reads
 * four columns from the source and groups the reference values by series value, using only the
 * rows that pass the criteria. It builds one Correcter per series from its group and runs each
 * row's value through the Correcter of its own series. CorrectedItem answers the added labels
 * itself and passes every other heading to the wrapped row.
 */
package com.quatetec.resultJ;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A result table with one more column per active correction (CorrectionParameters): the value
 * column corrected against a statistic (or the range) of the reference column, taken over the
 * rows that pass the correction's criteria, separately for each value of its series heading.
 * The rows are the source's, wrapped; their other values are the source's own.
 */
public class CorrectedTableModel extends EditListTableModel {

    private static final long serialVersionUID = 1L;
    private final CorrectedItem[] items;

    public CorrectedTableModel(EditListTableModel source, CorrectionParameters[] corrections) {
        int n = source.getItemCount();
        items = new CorrectedItem[n];
        for (int i = 0; i < n; i++) items[i] = new CorrectedItem(source.getItem(i));
        // Counts only the corrections that are used, so labels are numbered without gaps. With
        // [active, null, active], the two labels come from getLabel(1) and getLabel(2).
        int index = 0;
        for (CorrectionParameters c : corrections) {
            if (c == null || !c.isActive()) continue;
            index++;
            String label = c.getLabel(index);
            double[] corrected = correct(source, c);
            // Relies on correct returning one value per source row, in the same row order as the
            // items.
            for (int i = 0; i < n; i++) items[i].corrected.put(label, corrected[i]);
        }
    }

    /**
     * The corrected values of every source row, in row order.
     */
    private static double[] correct(EditListTableModel source, CorrectionParameters c) {
        String[] h = c.getHeadings();
        String seriesHeading = c.getSeries() != null ? c.getSeries().getHeading() : "";
        // The columns asked for are value, reference, criteria and series. The criteria heading is
        // empty when criteria are off, and the series heading is empty when there is no series, so
        // v[2] and v[3] are then read under an empty heading.
        Object[][] v = source.getValues(new String[]{h[0], h[1], c.isCriteriaActive() ? h[2] : "", seriesHeading}, null);
        int n = v[0].length;
        double[] values = Property.toDouble(v[0]);
        double[] refs = Property.toDouble(v[1]);
        Map<String, List<Double>> refBySeries = new HashMap<>();
        for (int i = 0; i < n; i++) {
            // A row that fails the criteria adds no reference value. It still gets a corrected
            // value later if other rows of its series pass.
            if (c.isCriteriaActive() && !Property.toBoolean(v[2][i])) continue;
            String s = ResultData.toString(v[3][i]);
            List<Double> list = refBySeries.get(s);
            if (list == null) refBySeries.put(s, list = new ArrayList<>());
            list.add(refs[i]);
        }
        Map<String, CorrectionParameters.Correcter> correcters = new HashMap<>();
        double[] result = new double[n];
        Arrays.fill(result, Double.NaN);
        for (int i = 0; i < n; i++) {
            String s = ResultData.toString(v[3][i]);
            List<Double> list = refBySeries.get(s);
            // A row whose series has no passing row keeps NaN.
            if (list == null) continue;
            CorrectionParameters.Correcter correcter = correcters.get(s);
            // The Correcter is built lazily and only once per series, from that series' reference
            // values in row order.
            if (correcter == null) {
                double[] r = new double[list.size()];
                for (int k = 0; k < r.length; k++) r[k] = list.get(k);
                correcters.put(s, correcter = c.getCorrecter(r));
            }
            result[i] = correcter.get(values[i]);
        }
        return result;
    }

    @Override
    public int getItemCount() {
        return items.length;
    }

    @Override
    public EditListItem getItem(int index) {
        return items[index];
    }

    /**
     * A source row with the corrected values added.
     */
    public static class CorrectedItem implements EditListItem {

        private final EditListItem item;
        private final Map<String, Double> corrected = new LinkedHashMap<>();

        public CorrectedItem(EditListItem item) {
            this.item = item;
        }

        @Override
        public Object getValue(String heading) {
            // Tested with containsKey, so a label equal to a source heading hides the source's
            // value, even when the stored value is NaN.
            return corrected.containsKey(heading) ? corrected.get(heading) : item.getValue(heading);
        }

        @Override
        public String[] getHeadings() {
            // The source's headings come first, then the labels in the order the corrections were
            // added; the LinkedHashMap keeps that insertion order.
            String[] h = item.getHeadings();
            List<String> list = new ArrayList<>(Arrays.asList(h));
            list.addAll(corrected.keySet());
            return list.toArray(new String[0]);
        }

        @Override
        public String getItemId() {
            return item.getItemId();
        }

        @Override
        public String getParentItemId() {
            return item.getParentItemId();
        }
    }
}
