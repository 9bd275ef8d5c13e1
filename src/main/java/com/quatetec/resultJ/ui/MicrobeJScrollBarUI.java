/*
 * Restyles a Swing scroll bar. The arrow buttons are replaced with zero-size buttons, the bar is
 * held to THICKNESS pixels across, and the track and thumb are painted as plain fills in the
 * colours set by configureScrollBarColors.
 */
package com.quatetec.resultJ.ui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.plaf.basic.BasicScrollBarUI;

/**
 * Thin flat scroll bar: no arrow buttons, a light track and a gray thumb.
 */
public class MicrobeJScrollBarUI extends BasicScrollBarUI {

    private static final int THICKNESS = 9;

    @Override
    protected void configureScrollBarColors() {
        super.configureScrollBarColors();
        // Set after the superclass so they replace the look-and-feel colours.
        thumbColor = new Color(190, 190, 190);
        trackColor = new Color(245, 245, 245);
    }

    @Override
    protected JButton createDecreaseButton(int orientation) {
        return createEmptyButton();
    }

    @Override
    protected JButton createIncreaseButton(int orientation) {
        return createEmptyButton();
    }

    private static JButton createEmptyButton() {
        JButton b = new JButton();
        // Zero preferred, minimum and maximum size keeps the layout from giving the arrows any
        // room.
        Dimension zero = new Dimension(0, 0);
        b.setPreferredSize(zero);
        b.setMinimumSize(zero);
        b.setMaximumSize(zero);
        return b;
    }

    @Override
    public Dimension getPreferredSize(JComponent c) {
        Dimension d = super.getPreferredSize(c);
        // Only the cross size is fixed and the length follows the superclass, so a vertical bar is
        // 9 pixels wide at its preferred height.
        return scrollbar.getOrientation() == javax.swing.JScrollBar.VERTICAL
                ? new Dimension(THICKNESS, d.height) : new Dimension(d.width, THICKNESS);
    }

    @Override
    protected void paintTrack(Graphics g, JComponent c, Rectangle r) {
        g.setColor(trackColor);
        g.fillRect(r.x, r.y, r.width, r.height);
    }

    @Override
    protected void paintThumb(Graphics g, JComponent c, Rectangle r) {
        // An empty thumb rectangle or a disabled bar draws no thumb; the track still shows.
        if (r.isEmpty() || !scrollbar.isEnabled()) {
            return;
        }
        // While being dragged, the thumb takes the look and feel's dark shadow colour.
        g.setColor(isDragging ? thumbDarkShadowColor : thumbColor);
        // Inset by one pixel on each side with 6-pixel rounded corners, so the thumb never touches
        // the edges of the bar.
        g.fillRoundRect(r.x + 1, r.y + 1, r.width - 2, r.height - 2, 6, 6);
    }
}
