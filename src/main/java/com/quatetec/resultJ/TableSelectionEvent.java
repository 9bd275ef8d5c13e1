/*
 * Event that carries the items selected in a table. Only their number is exposed.
 */
package com.quatetec.resultJ;

import java.util.EventObject;

/**
 * The selection of a MicrobeJTable changed: the number of rows now selected, and their items.
 */
public class TableSelectionEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final Object[] selected;

    public TableSelectionEvent(Object source, Object[] selected) {
        super(source);
        // A null selection is stored as an empty array, so getCount returns 0 instead of failing.
        this.selected = selected != null ? selected : new Object[0];
    }

    public int getCount() {
        return selected.length;
    }
}
