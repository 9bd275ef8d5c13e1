/*
 * Icon button with no margin whose UI is always a MicrobeJButtonUI.
 */
package com.quatetec.resultJ.ui;

import java.awt.Insets;

import javax.swing.JButton;

/**
 * Small flat icon button (MicrobeJButtonUI, no margin), kept flat when the look and feel changes.
 */
public class MicrobeJButton extends JButton {

    public MicrobeJButton() {
        super();
        setMargin(new Insets(0, 0, 0, 0));
    }

    @Override
    public void updateUI() {
        // Replaces the look-and-feel UI on every updateUI, so a look-and-feel switch keeps the
        // flat look.
        setUI(new MicrobeJButtonUI());
    }
}
