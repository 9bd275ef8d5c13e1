/*
 * Only passes the title, title font, plot and legend flag to JFreeChart's constructor and adds no
 * behaviour of its own.
 */
package com.quatetec.resultJ;

import java.awt.Font;

import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.Plot;

/**
 * The chart the result charts hand to the result window.
 */
public class JChart extends JFreeChart {

    private static final long serialVersionUID = 1L;

    public JChart(String title, Font titleFont, Plot plot, boolean createLegend) {
        super(title, titleFont, plot, createLegend);
    }
}
