/*
 * Holds the values of a grid chart as a category dataset keyed by row and column, and adds nothing
 * to it.
 */
package com.quatetec.resultJ;

import org.jfree.data.category.DefaultCategoryDataset;

/**
 * The cells of a grid chart: one value per (row, column) key pair.
 */
public class GridDataset extends DefaultCategoryDataset {

    private static final long serialVersionUID = 1L;
}
