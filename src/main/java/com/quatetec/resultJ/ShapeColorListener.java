/*
 * Callback that receives a marker shape index together with its color.
 */
package com.quatetec.resultJ;

import java.awt.Color;

public interface ShapeColorListener {

    public void handleShapeColor(int shape, Color color);
}
