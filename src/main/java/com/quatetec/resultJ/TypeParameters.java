/*
 * Converts one cell type's settings between a Property and three final fields, in both directions,
 * using the same keys.
 */
package com.quatetec.resultJ;

import java.awt.Color;
import java.io.Serializable;

/**
 * One cell type a morphology can assign: its title, colour and the criteria expression a particle
 * must meet (keys TITLE, COLOR, CRITERIA).
 */
public class TypeParameters implements Serializable {

    private static final long serialVersionUID = 1L;

    public final String title;
    public final Color color;
    public final String criteria;

    public TypeParameters(Property p) {
        title = p.getS("TITLE", "");
        // Missing keys fall back to an empty title, white and empty criteria.
        color = p.getC("COLOR", Color.white);
        criteria = p.getS("CRITERIA", "");
    }

    public Property toProperty() {
        Property p = new Property(title);
        // Sets are made with the Property in silent mode. The previous state returned here is
        // restored afterwards.
        boolean s = p.setSilent(true);
        p.set("TITLE", title);
        p.set("COLOR", color);
        p.set("CRITERIA", criteria);
        p.setSilent(s);
        return p;
    }
}
