/*
 * Turns a list of items into a Swing table. Rows are items, and the columns are the union of all
 * their headings, cached until the next table event. A random id plus a version counter names the
 * current data. The counter rises on every table event, so charts can detect stale drawings.
 * getValues builds column-major arrays for charts, one per requested heading. A column comes
 * straight from the items or from a criteria expression evaluated on each item converted to a
 * Property.
 */
package com.quatetec.resultJ;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.UUID;

import javax.swing.table.AbstractTableModel;

/**
 * A table of items: one row per item, one column per heading any item has a value for. It also
 * hands columns of values to the charts (getValues).
 */
public abstract class EditListTableModel extends AbstractTableModel {

    private static final long serialVersionUID = 1L;

    /**
     * The heading whose column holds the items themselves.
     */
    public static final String ITEM = "@item";

    /**
     * Random per instance, so two models never share a data id even at the same version.
     */
    private final String dataId = UUID.randomUUID().toString();
    /**
     * Counts table events since creation.
     */
    private int version;
    /**
     * Transient and rebuilt lazily, so after deserialisation it starts null and is recomputed on
     * first use.
     */
    private transient String[] headings;

    public abstract int getItemCount();

    public abstract EditListItem getItem(int index);

    /**
     * Names the current data: it changes whenever the table changes, so a chart can tell whether
     * what it drew is still current.
     */
    public String getDataId() {
        // For example, after three table events this returns the random id followed by "#3".
        return dataId + "#" + version;
    }

    @Override
    public void fireTableChanged(javax.swing.event.TableModelEvent e) {
        // AbstractTableModel routes every fire method through fireTableChanged, so any notified
        // change renews the id and drops the cache. Items changed without an event keep stale
        // headings.
        version++;
        headings = null;
        super.fireTableChanged(e);
    }

    /**
     * Every heading of the items, in the order they first appear.
     */
    public String[] getHeadings() {
        if (headings == null) {
            LinkedHashSet<String> set = new LinkedHashSet<>();
            for (int i = 0; i < getItemCount(); i++) {
                EditListItem item = getItem(i);
                if (item != null) {
                    for (String h : item.getHeadings()) {
                        set.add(h);
                    }
                }
            }
            headings = set.toArray(new String[0]);
        }
        return headings;
    }

    /**
     * The headings, each followed by those of the given sub-headings ("HEADING.label") that are
     * under it.
     */
    public String[] getHeadings(List<String> subHeadings) {
        List<String> list = new ArrayList<>();
        for (String h : getHeadings()) {
            list.add(h);
            for (String s : subHeadings) {
                // For example, heading "LENGTH" is followed by the sub-heading "LENGTH.mean". A
                // sub-heading under no known heading is dropped.
                if (s.startsWith(h + ".")) list.add(s);
            }
        }
        return list.toArray(new String[0]);
    }

    @Override
    public int getRowCount() {
        return getItemCount();
    }

    @Override
    public int getColumnCount() {
        return getHeadings().length;
    }

    @Override
    public String getColumnName(int column) {
        String[] h = getHeadings();
        // An out-of-range column gives "", which no item has a value for, so its cells read as
        // null.
        return column >= 0 && column < h.length ? h[column] : "";
    }

    @Override
    public Object getValueAt(int row, int column) {
        EditListItem item = row >= 0 && row < getItemCount() ? getItem(row) : null;
        Object v = item != null ? item.getValue(getColumnName(column)) : null;
        // Float arrays are shown as text, for example "[1.0, 2.0]"; any other value is passed
        // through as it is.
        return v instanceof float[] ? Arrays.toString((float[]) v) : v;
    }

    /**
     * The items that belong to the parent id, or all of them for a null id.
     */
    public EditListItem[] getItems(String idParent) {
        ArrayList<EditListItem> list = new ArrayList<>();
        for (int i = 0; i < getItemCount(); i++) {
            EditListItem item = getItem(i);
            // An item whose parent id is null never matches a non-null idParent.
            if (item != null && (idParent == null || idParent.equals(item.getParentItemId()))) {
                list.add(item);
            }
        }
        return list.toArray(new EditListItem[0]);
    }

    /**
     * Column-major values, one column per heading and one row per item of the parent (all items
     * for a null parent): "@item" gives the item itself, an empty heading nulls, a heading the
     * items have their values, and any other text is read as a criteria expression over the row,
     * which gives a Boolean.
     */
    public Object[][] getValues(String[] headings, String idParent) {
        EditListItem[] items = getItems(idParent);
        // Columns for null or empty headings are skipped and keep their null entries.
        Object[][] values = new Object[headings.length][items.length];
        String[] known = getHeadings();
        for (int h = 0; h < headings.length; h++) {
            String heading = headings[h];
            if (heading == null || heading.isEmpty()) {
                continue;
            }
            // && binds tighter than ||, so a dotted heading such as "SHAPE.area" counts as a
            // heading when "SHAPE" is known. It is then read from the items, not parsed as
            // criteria.
            boolean isHeading = ITEM.equals(heading) || contains(known, heading) || heading.contains(".") && contains(known, heading.substring(0, heading.indexOf('.')));
            // One Criteria is parsed per column and reused for every row.
            Criteria criteria = isHeading ? null : new Criteria(heading);
            for (int i = 0; i < items.length; i++) {
                if (ITEM.equals(heading)) {
                    values[h][i] = items[i];
                } else if (criteria != null) {
                    // Each row is converted to a fresh Property for each criteria column.
                    values[h][i] = criteria.isTrue(toProperty(items[i]));
                } else {
                    values[h][i] = items[i].getValue(heading);
                }
            }
        }
        return values;
    }

    private static boolean contains(String[] array, String s) {
        for (String a : array) {
            if (a.equals(s)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The values of an item as a Property, for criteria expressions.
     */
    public static Property toProperty(EditListItem item) {
        Property p = new Property();
        // The value setSilent returns is handed back to it after filling, restoring the Property's
        // earlier setting.
        boolean s = p.setSilent(true);
        for (String h : item.getHeadings()) {
            Object v = item.getValue(h);
            // Null values are left out, so criteria see those headings as absent.
            if (v != null) {
                p.set(h, v);
            }
        }
        p.setSilent(s);
        return p;
    }
}
