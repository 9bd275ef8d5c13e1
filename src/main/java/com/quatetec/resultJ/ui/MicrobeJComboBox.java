/*
 * Plain combo box whose only change is a white background set at construction; the raw type leaves
 * item types to callers.
 */
package com.quatetec.resultJ.ui;

import java.awt.Color;

import javax.swing.JComboBox;

/**
 * Combo box with the plain white look of the settings panels.
 */
@SuppressWarnings({"rawtypes", "serial"})
public class MicrobeJComboBox extends JComboBox {

    public MicrobeJComboBox() {
        super();
        setBackground(Color.WHITE);
    }
}
