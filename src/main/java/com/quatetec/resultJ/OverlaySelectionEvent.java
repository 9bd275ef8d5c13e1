/*
 * Carries a mouse-press and mouse-release pair together with the items the selection touched. It
 * exposes the items as the whole array, by index or as a count.
 */
package com.quatetec.resultJ;

import java.awt.event.MouseEvent;

/**
 * An ImageSelectionEvent together with the items of the list whose shapes the selection meets
 * (the item under the click, or every item the drawn area or line meets), in row order.
 */
public class OverlaySelectionEvent extends ImageSelectionEvent {

    private final Object[] items;

    public OverlaySelectionEvent(MouseEvent mousePressed, MouseEvent mouseReleased, Object[] items) {
        super(mousePressed, mouseReleased);
        // A null list becomes an empty array, so the count is 0 and every indexed lookup gives
        // null rather than failing.
        this.items = items != null ? items : new Object[0];
    }

    public Object[] getSelectedItem() {
        return items;
    }

    public Object getSelectedItem(int i) {
        // Out-of-range indices, including negative ones, give null instead of throwing.
        return i >= 0 && i < items.length ? items[i] : null;
    }

    public int getSelectedItemCount() {
        return items.length;
    }
}
