/*
 * Holds one row's values in a heading-ordered map, with the row's own id and parent id. The values
 * are either copied from another EditListItem when the row is built or added later with put. The
 * copying constructor keeps only null or Serializable values, so the row can be serialized
 * together with its result. getValue answers a plain heading from the map, and answers a
 * "heading.sub" name by asking a stored AbstractValue for the part after the first dot.
 */
package com.quatetec.resultJ;

import java.io.Serializable;
import java.util.LinkedHashMap;

/**
 * One row of a result: the values of an item copied when the result was stored, so a result can
 * be read without the objects it was measured on.
 */
public class ResultItem implements EditListItem, Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * A LinkedHashMap keeps insertion order, so getHeadings returns the headings in the order the
     * source listed them.
     */
    private final LinkedHashMap<String, Object> values = new LinkedHashMap<>();
    private final String id;
    private final String parentId;

    public ResultItem(String id, String parentId) {
        this.id = id;
        this.parentId = parentId;
    }

    /**
     * Copies every value of the item that can be stored (values that cannot be serialized are
     * left out).
     */
    public ResultItem(EditListItem item) {
        this(item, null);
    }

    /**
     * The same, with the ids made unique among the rows of several sources: "scope/id".
     */
    public ResultItem(EditListItem item, String scope) {
        this(scoped(scope, item.getItemId()), scoped(scope, item.getParentItemId()));
        for (String h : item.getHeadings()) {
            Object v = item.getValue(h);
            // A null value is still stored, so its heading keeps its place in getHeadings.
            if (v == null || v instanceof Serializable) {
                values.put(h, v);
            }
        }
    }

    private static String scoped(String scope, String id) {
        // Example: scope "A" and id "7" give "A/7". A null scope or a null id returns the id
        // unchanged, so a null parent stays null.
        return scope != null && id != null ? scope + "/" + id : id;
    }

    public void put(String heading, Object value) {
        values.put(heading, value);
    }

    @Override
    public Object getValue(String heading) {
        if (heading == null) {
            return null;
        }
        // containsKey is tested rather than a null result, so a heading stored with null returns
        // null here without trying the dotted form.
        if (values.containsKey(heading)) {
            return values.get(heading);
        }
        int dot = heading.indexOf('.');
        // dot > 0 skips a name starting with a dot. For "area.mean", the value under "area" is
        // asked for "mean".
        if (dot > 0) {
            Object v = values.get(heading.substring(0, dot));
            if (v instanceof com.quatetec.resultJ.value.AbstractValue) {
                return ((com.quatetec.resultJ.value.AbstractValue) v).get(heading.substring(dot + 1));
            }
        }
        return null;
    }

    @Override
    public String[] getHeadings() {
        return values.keySet().toArray(new String[0]);
    }

    @Override
    public String getItemId() {
        return id;
    }

    @Override
    public String getParentItemId() {
        return parentId;
    }

    @Override
    public String toString() {
        return id;
    }
}
