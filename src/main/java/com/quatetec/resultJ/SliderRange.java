/*
 * Holds the caption, bounds, step and start value of one slider setting, each fixed when the
 * object is built.
 */
package com.quatetec.resultJ;

/**
 * Bounds, step and default value of a numeric setting shown on a slider, with its caption. For
 * example ("Tolerance", 0, 1, 0.01, 0.1) gives 100 steps from 0 to 1 starting at 0.1.
 */
public class SliderRange {

    private final String title;
    private final double min;
    private final double max;
    private final double step;
    private final double value;

    /**
     * Values are stored as given: nothing checks that min is below max, that value lies between
     * them or that step is positive.
     */
    public SliderRange(String title, double min, double max, double step, double value) {
        this.title = title;
        this.min = min;
        this.max = max;
        this.step = step;
        this.value = value;
    }
}
