/*
 * A chart series that keeps, next to its points, the 2D maps computed from them, indexed in the
 * order they were added.
 */
package com.quatetec.resultJ;

import java.util.ArrayList;
import java.util.List;

import org.jfree.data.xy.XYSeries;

/**
 * A series of chart points with the maps computed from them (a density, or channel intensities),
 * which the chart can paint behind the points. Duplicate x values are allowed.
 */
public class XYDensitySeries extends XYSeries {

    private static final long serialVersionUID = 1L;
    /**
     * Transient, so the maps are not serialized with the series.
     */
    private final transient List<Map2D> maps = new ArrayList<Map2D>();

    public XYDensitySeries(Comparable key, boolean autoSort) {
        // The third argument lets the series hold several points with the same x.
        super(key, autoSort, true);
    }

    /**
     * A null map (no density asked for) is left out.
     */
    public void addMap2D(Map2D map) {
        // Nulls are skipped, so indexes count only real maps. If the first map added is null, the
        // next one added has index 0.
        if (map != null) maps.add(map);
    }

    /**
     * The map of the given index, null when there is none.
     */
    public Map2D getMap2D(int index) {
        return index >= 0 && index < maps.size() ? maps.get(index) : null;
    }
}
