/*
 * Gives text fields a light-gray line border with 1 px top and bottom and 3 px side padding when
 * defaults are installed.
 */
package com.quatetec.resultJ.ui;

import java.awt.Color;

import javax.swing.BorderFactory;
import javax.swing.plaf.BorderUIResource;
import javax.swing.plaf.basic.BasicTextFieldUI;
import javax.swing.text.JTextComponent;

/**
 * Flat text field look: a thin light-gray outline with a small inner padding.
 */
public class MicrobeJTextUI extends BasicTextFieldUI {

    @Override
    protected void installDefaults() {
        super.installDefaults();
        JTextComponent c = getComponent();
        // Only a missing border or one from the look and feel is replaced, so a border set by code
        // stays; BorderUIResource lets a later UI change replace this one.
        if (c.getBorder() == null || c.getBorder() instanceof javax.swing.plaf.UIResource) {
            c.setBorder(new BorderUIResource(BorderFactory.createCompoundBorder(
                    BorderFactory.createLineBorder(new Color(204, 204, 204)),
                    BorderFactory.createEmptyBorder(1, 3, 1, 3))));
        }
    }
}
