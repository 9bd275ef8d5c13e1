/*
 * Keeps one model per Result in a static WeakHashMap, reached through get. Each model holds
 * per-chart-type settings, an optional corrected table that replaces the result's own table, and a
 * sorted set of selected model rows. Charts read the table through getResultData and report
 * clicked row objects through selectItem. getRows maps those objects to row indexes by identity,
 * and fireChanged notifies the listeners. setCorrections swaps the table and clears the selection,
 * so it must run before charts read rows.
 */
package com.quatetec.resultJ;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.WeakHashMap;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The charts' access to a Result: it builds the ResultData a chart asks for and keeps the rows a
 * chart click selects, telling its listeners (the result window's table) when they change. There
 * is one model per Result, so every chart of a result shares its selection.
 */
public class ResultModel {

    private final Result result;
    /**
     * A TreeSet keeps the row indexes unique and ascending, so getSelectedRows returns them
     * sorted.
     */
    private final TreeSet<Integer> selection = new TreeSet<>();
    private final List<ChangeListener> listeners = new ArrayList<>();
    private EditListTableModel corrected;
    private final Map<Class<?>, Property> chartParameters = new HashMap<>();
    /**
     * The map is only read and written inside the synchronized get.
     */
    private static final Map<Result, ResultModel> MODELS = new WeakHashMap<>();

    public ResultModel(Result result) {
        this.result = result;
    }

    /**
     * The shared model of a result; null for a null result.
     */
    public static synchronized ResultModel get(Result result) {
        // Synchronized on the class, so two callers asking for the same result receive the same
        // model.
        if (result == null) return null;
        ResultModel model = MODELS.get(result);
        if (model == null) {
            model = new ResultModel(result);
            MODELS.put(result, model);
        }
        return model;
    }

    public Result getResult() {
        return result;
    }

    /**
     * The result's table, with the corrected columns when corrections are set.
     */
    public EditListTableModel getModel() {
        if (corrected != null) return corrected;
        return result != null ? result.getModel() : null;
    }

    /**
     * Adds one column per active correction to the table the charts read; none or null removes
     * them.
     */
    public void setCorrections(CorrectionParameters[] corrections) {
        // Cleared first so that getModel returns the result's own table. Otherwise a second call
        // would wrap the corrections around an already corrected table.
        corrected = null;
        EditListTableModel source = getModel();
        boolean active = false;
        if (corrections != null) {
            // Only active entries count. An array holding only null or inactive entries leaves the
            // table uncorrected.
            for (CorrectionParameters c : corrections) active |= c != null && c.isActive();
        }
        if (source != null && active) corrected = new CorrectedTableModel(source, corrections);
        // The selection is cleared because its indexes referred to the table in use before the
        // swap.
        selection.clear();
    }

    /**
     * The settings of one chart type, apart from the other types' (their selectors share keys).
     */
    public Property getChartParameters(Class<?> type) {
        // The first request creates an empty Property and later requests return the same object,
        // so a type's edits survive switching to another type.
        return chartParameters.computeIfAbsent(type, k -> new Property());
    }

    public ResultData getResultData(CategoryHeading x, CategoryHeading y, CategoryHeading z,
            CategoryHeading series, CategoryHeading groups, String filter) {
        return new ResultData(getModel(), x, y, z, series, groups, filter, null, null);
    }

    /**
     * The row objects of the model, in row order.
     */
    public Object[] getItems() {
        EditListTableModel model = getModel();
        if (model == null) return new Object[0];
        // Asks for the single "@item" column, so values[0] holds the row objects.
        Object[][] values = model.getValues(new String[]{"@item"}, null);
        return values.length > 0 && values[0] != null ? values[0] : new Object[0];
    }

    /**
     * The model rows of the given row objects, in row order; objects that are no row are left
     * out.
     */
    private int[] getRows(Object[] items) {
        Object[] all = getItems();
        // IdentityHashMap matches the very objects a chart hands back, not merely equal ones.
        Map<Object, Integer> index = new IdentityHashMap<>();
        for (int i = 0; i < all.length; i++) {
            // Only the first row of a repeated object is kept. Example: rows [a, b, a] map a to 0
            // and b to 1.
            if (all[i] != null && !index.containsKey(all[i])) index.put(all[i], i);
        }
        TreeSet<Integer> rows = new TreeSet<>();
        if (items != null) {
            for (Object o : items) {
                Integer row = (o != null) ? index.get(o) : null;
                if (row != null) rows.add(row);
            }
        }
        return toArray(rows);
    }

    public void selectItem(Object[] items) {
        selectItem(items, false);
    }

    /**
     * Selects the rows of the given objects; with add, they join the current selection.
     */
    public void selectItem(Object[] items, boolean add) {
        // Without add, the new rows replace the selection.
        if (!add) selection.clear();
        for (int row : getRows(items)) selection.add(row);
        // Listeners are notified even when the selection did not change.
        fireChanged();
    }

    public int[] getSelectedRows() {
        return toArray(selection);
    }

    public void addChangeListener(ChangeListener l) {
        listeners.add(l);
    }

    private void fireChanged() {
        ChangeEvent e = new ChangeEvent(this);
        // Iterates over a copy, so a listener that registers another listener during notification
        // does not disturb the loop.
        for (ChangeListener l : new ArrayList<>(listeners)) l.stateChanged(e);
    }

    private static int[] toArray(TreeSet<Integer> set) {
        int[] a = new int[set.size()];
        int i = 0;
        for (int v : set) a[i++] = v;
        return a;
    }
}
