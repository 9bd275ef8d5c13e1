/*
 * A grid dataset that carries a list of colour scales. The scale list is never null, and the copy
 * constructor rebuilds another grid cell by cell.
 */
package com.quatetec.resultJ;

import java.util.List;

/**
 * A grid whose values are coloured by its scales.
 */
public class ScaleGridDataset extends GridDataset {

    private static final long serialVersionUID = 1L;
    private final transient ListOfScaleAxis scaleAxes;

    public ScaleGridDataset(ListOfScaleAxis scaleAxes) {
        // A null list is replaced by an empty one, so getScaleAxes never returns null.
        this.scaleAxes = scaleAxes != null ? scaleAxes : new ListOfScaleAxis();
    }

    /**
     * A grid with the cells of another one.
     */
    @SuppressWarnings("unchecked")
    public ScaleGridDataset(GridDataset grid, ListOfScaleAxis scaleAxes) {
        this(scaleAxes);
        if (grid != null) {
            for (Comparable r : (List<Comparable>) grid.getRowKeys()) {
                for (Comparable c : (List<Comparable>) grid.getColumnKeys()) {
                    Number v = grid.getValue(r, c);
                    // Null cells are skipped, so a row or column key whose cells are all null is
                    // not carried over to the copy.
                    if (v != null) addValue(v, r, c);
                }
            }
        }
    }

    public ListOfScaleAxis getScaleAxes() {
        return scaleAxes;
    }
}
