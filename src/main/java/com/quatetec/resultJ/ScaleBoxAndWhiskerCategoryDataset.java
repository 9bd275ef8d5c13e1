package com.quatetec.resultJ;

import org.jfree.data.statistics.DefaultBoxAndWhiskerCategoryDataset;

/**
 * Box items drawn against the chart's colour scales.
 */
public class ScaleBoxAndWhiskerCategoryDataset extends DefaultBoxAndWhiskerCategoryDataset {

    private static final long serialVersionUID = 1L;
    private final transient ListOfScaleAxis scaleAxes;

    public ScaleBoxAndWhiskerCategoryDataset(ListOfScaleAxis scaleAxes) {
        this.scaleAxes = scaleAxes;
    }

    public ListOfScaleAxis getScaleAxes() {
        return scaleAxes;
    }
}
