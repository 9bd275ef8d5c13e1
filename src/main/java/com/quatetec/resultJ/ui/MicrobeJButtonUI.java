/*
 * Paints buttons flat: installDefaults turns off the standard border, focus ring and fill, and
 * paint draws its own background and outline before the basic UI paints the text and icon on top.
 */
package com.quatetec.resultJ.ui;

import java.awt.Color;
import java.awt.Graphics;

import javax.swing.AbstractButton;
import javax.swing.ButtonModel;
import javax.swing.JComponent;
import javax.swing.plaf.basic.BasicButtonUI;

/**
 * Flat look for small icon buttons (also set on JToggleButton): no raised bevel, a light fill
 * while the pointer is over the button, a darker one while pressed or selected. The outline is
 * drawn always, or only under the pointer when the UI is built with false.
 */
public class MicrobeJButtonUI extends BasicButtonUI {

    protected static final Color BORDER = new Color(204, 204, 204);
    protected static final Color ROLLOVER = new Color(232, 232, 232);
    protected static final Color PRESSED = new Color(200, 200, 200);

    private final boolean border;

    public MicrobeJButtonUI() {
        this(true);
    }

    public MicrobeJButtonUI(boolean border) {
        this.border = border;
    }

    @Override
    protected void installDefaults(AbstractButton b) {
        super.installDefaults(b);
        // Rollover must be on, or model.isRollover never turns true and the hover fill never
        // shows.
        b.setRolloverEnabled(true);
        b.setFocusPainted(false);
        // With border and content fill off, only the fills drawn in paint appear.
        b.setBorderPainted(false);
        b.setContentAreaFilled(false);
    }

    @Override
    public void paint(Graphics g, JComponent c) {
        AbstractButton b = (AbstractButton) c;
        ButtonModel model = b.getModel();
        int w = c.getWidth();
        int h = c.getHeight();
        // A press counts only while armed, so dragging off a held button drops the dark fill,
        // while selected toggles stay dark; disabled buttons get no fill.
        boolean active = b.isEnabled() && (model.isPressed() && model.isArmed() || model.isSelected());
        if (active) {
            g.setColor(PRESSED);
            g.fillRect(0, 0, w, h);
        } else if (b.isEnabled() && model.isRollover()) {
            g.setColor(ROLLOVER);
            g.fillRect(0, 0, w, h);
        }
        // For example, with border false an idle button shows no outline but a hovered one does.
        if (border || (b.isEnabled() && (model.isRollover() || active))) {
            paintOutline(g, w, h);
        }
        // Called last so the text and icon sit above the fills.
        super.paint(g, c);
    }

    /**
     * Draws the outline of a w x h button.
     */
    protected void paintOutline(Graphics g, int w, int h) {
        g.setColor(BORDER);
        // Minus one keeps the right and bottom edges inside the w x h area.
        g.drawRect(0, 0, w - 1, h - 1);
    }
}
