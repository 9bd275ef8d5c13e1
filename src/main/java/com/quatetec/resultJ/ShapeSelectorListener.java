/*
 * Callback told the new shape index chosen in a ShapeSelector.
 */
package com.quatetec.resultJ;

public interface ShapeSelectorListener {

    public void selectShape(int shape);
}
