/*
 * Gives one row's values by heading plus its own id and parent id; tables, charts and criteria
 * expressions read rows through these four methods alone.
 */
package com.quatetec.resultJ;

/**
 * One row of an edit list or of a result: its values by heading, and its place among the rows
 * (its own id and the id of the row it belongs to, null for a top-level row).
 */
public interface EditListItem {

    /**
     * The value under the heading, or null when the row has none.
     */
    Object getValue(String heading);

    /**
     * The headings this row has a value for, in display order.
     */
    String[] getHeadings();

    String getItemId();

    String getParentItemId();
}
