/*
 * A box-and-whisker dataset that keeps a list of colour scales in step with the items added to it.
 * Each ShapeItem's maps widen the scale of the same index before the item is stored.
 */
package com.quatetec.resultJ;

import org.jfree.data.statistics.BoxAndWhiskerItem;
import org.jfree.data.statistics.DefaultBoxAndWhiskerCategoryDataset;

/**
 * Box items drawn against the chart's colour scales.
 */
public class ScaleBoxAndWhiskerCategoryDataset extends DefaultBoxAndWhiskerCategoryDataset {

    private static final long serialVersionUID = 1L;
    /**
     * Transient, so it is null after deserialization. It may also be null from the constructor, in
     * which case add stores items without touching any scale.
     */
    private final transient ListOfScaleAxis scaleAxes;

    public ScaleBoxAndWhiskerCategoryDataset(ListOfScaleAxis scaleAxes) {
        this.scaleAxes = scaleAxes;
    }

    public ListOfScaleAxis getScaleAxes() {
        return scaleAxes;
    }

    /**
     * A shape item widens each colour scale by the range of its map of that index (masked to the
     * shape), so the scales cover what the items paint.
     */
    @Override
    public void add(BoxAndWhiskerItem item, Comparable rowKey, Comparable columnKey) {
        if (item instanceof ShapeItem && scaleAxes != null) {
            Map2D[] maps = ((ShapeItem) item).getMaps();
            for (int k = 0; k < maps.length; k++) {
                if (maps[k] == null) continue;
                Range r = new Range();
                r.update(maps[k].getMap(), maps[k].getMapMask(), 1f);
                // A map whose masked pixels give an empty range leaves scale k unchanged.
                if (!r.isEmpty()) scaleAxes.updateDataRange(k, r);
            }
        }
        // The scales are widened before the superclass stores the item and signals the change, so
        // anything redrawn on that change already sees the wider scales.
        super.add(item, rowKey, columnKey);
    }
}
