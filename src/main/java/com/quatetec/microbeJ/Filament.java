/*
 * A Bacteria that only changes its title to Filament; all other behaviour is inherited.
 */
package com.quatetec.microbeJ;

import java.io.Serializable;

/**
 * A long cell whose sections are drawn along its axis (Section draws a filament's axis rather
 * than its own outline).
 */
public class Filament extends Bacteria implements Cloneable, Serializable {

    private static final long serialVersionUID = 1L;

    @Override
    public String getTitle() {
        return "Filament";
    }
}
