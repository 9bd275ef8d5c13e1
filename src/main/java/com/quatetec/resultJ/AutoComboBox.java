/*
 * Widens the popup without widening the box. getSize reports at least the preferred width, except
 * while doLayout runs, when a flag lets the layout see the real size.
 */
package com.quatetec.resultJ;

import java.awt.Dimension;

import javax.swing.JComboBox;

/**
 * Combo box whose drop-down list widens itself to its longest item when the box is laid out
 * narrower (such as a 70 px box listing "SavitskyGolay"); the box itself keeps its laid-out width.
 */
@SuppressWarnings({"rawtypes", "serial"})
public class AutoComboBox extends JComboBox {

    private boolean layingOut = false;

    public AutoComboBox() {
        super();
    }

    @Override
    public void doLayout() {
        // The flag is cleared in finally, so an exception thrown during layout cannot leave
        // getSize reporting only the real width afterwards.
        try {
            layingOut = true;
            super.doLayout();
        } finally {
            layingOut = false;
        }
    }

    /**
     * The popup takes its width from getSize(), so outside layout the width reported is at least
     * the preferred width of the items.
     */
    @Override
    public Dimension getSize() {
        Dimension d = super.getSize();
        if (!layingOut) {
            d.width = Math.max(d.width, getPreferredSize().width);
        }
        return d;
    }
}
