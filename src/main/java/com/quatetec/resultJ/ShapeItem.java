/*
 * Extends a box item with the mean outline and the channel maps painted in it. The box statistics
 * go unchanged to the superclass, and the dataset reads the maps when the item is added.
 */
package com.quatetec.resultJ;

import java.util.List;

import org.jfree.data.statistics.BoxAndWhiskerItem;

/**
 * The box item of a shape chart: the statistics of the outline's heights, with the mean outline
 * itself and the channel maps painted in it.
 */
public class ShapeItem extends BoxAndWhiskerItem {

    private static final long serialVersionUID = 1L;
    private final transient ContourShape shape;
    /**
     * The shape and maps are transient and are not kept when the item is serialized.
     */
    private final transient Map2D[] maps;

    public ShapeItem(ContourShape shape, Map2D[] maps, double mean, double median, double q1, double q3,
            double minRegularValue, double maxRegularValue, double minOutlier, double maxOutlier, List outliers) {
        super(mean, median, q1, q3, minRegularValue, maxRegularValue, minOutlier, maxOutlier, outliers);
        this.shape = shape;
        // A null maps argument becomes an empty array, so a caller can loop over getMaps without a
        // null check.
        this.maps = maps != null ? maps : new Map2D[0];
    }

    public ContourShape getShape() {
        return shape;
    }

    public Map2D[] getMaps() {
        return maps;
    }
}
