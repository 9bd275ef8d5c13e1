/*
 * Holds PaintScaleAxis objects in a growable list indexed by position, with gaps filled by null,
 * plus an on/off flag. updateDataRange forwards a range to the scale at an index.
 */
package com.quatetec.resultJ;

import java.util.ArrayList;
import java.util.List;

/**
 * The colour scales of a chart, by index (one per channel or per heading). Only an active list
 * shows its legends.
 */
public class ListOfScaleAxis {

    private final List<PaintScaleAxis> axes = new ArrayList<>();
    private boolean active = true;

    /**
     * Sets the scale at an index, growing the list as needed.
     */
    public void set(int index, PaintScaleAxis axis) {
        while (axes.size() <= index) axes.add(null);
        // The loop above pads with null, so set(3, a) on an empty list gives size 4 with three
        // empty slots.
        axes.set(index, axis);
    }

    /**
     * Null for an index without a scale.
     */
    public PaintScaleAxis get(int index) {
        return index >= 0 && index < axes.size() ? axes.get(index) : null;
    }

    public int size() {
        return axes.size();
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isActive() {
        return active;
    }

    public void updateDataRange(int index, Range range) {
        PaintScaleAxis axis = get(index);
        // An index with no scale, or outside the list, is ignored.
        if (axis != null) axis.updateDataRange(range);
    }
}
