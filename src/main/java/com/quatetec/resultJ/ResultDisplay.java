/*
 * Declares a result view's background colours, plot background switch, item colour refresh and
 * object accessor.
 */
package com.quatetec.resultJ;

import java.awt.Color;

public interface ResultDisplay {
    Color getBackgroundColor();
    void setBackgroundColor(Color color);
    void setPlotBackgroundColorActive(boolean isActive);
    void updateItemColor();
    Object getObject();
}
