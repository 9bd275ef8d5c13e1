package com.quatetec.resultJ;

import java.awt.Color;

/**
 * Told by a ColorSelector when its colour is picked from the swatch or its transparency is
 * changed with the mouse wheel.
 */
public interface ColorSelectorListener {

    /**
     * Called with the colour the selector now holds, never null.
     */
    public void selectColor(Color color);
}
