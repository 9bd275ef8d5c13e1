/*
 * Paints a gray hint over an empty field: the base class draws the field first, then, only while
 * the document holds no characters, the hint is drawn in the field's font, centred in the inner
 * height.
 */
package com.quatetec.resultJ.ui;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.JTextField;
import javax.swing.plaf.basic.BasicTextFieldUI;
import javax.swing.text.JTextComponent;

/**
 * Text field look that shows a gray hint (such as "Criteria") while the field is empty.
 */
public class MicrobeJTextHintUI extends BasicTextFieldUI {

    private static final Color HINT_COLOR = Color.GRAY;
    private final String hint;

    public MicrobeJTextHintUI(String hint) {
        this.hint = hint;
    }

    @Override
    protected void paintSafely(Graphics g) {
        super.paintSafely(g);
        JTextComponent c = getComponent();
        if (hint != null && c.getDocument().getLength() == 0) {
            Insets in = c.getInsets();
            g.setFont(c.getFont());
            FontMetrics fm = g.getFontMetrics();
            int inner = c.getHeight() - in.top - in.bottom;
            // With height 24, insets 2 and 2, font height 16 and ascent 12: y = 2 + (20 - 16) / 2
            // + 12 = 16, the baseline.
            int y = in.top + (inner - fm.getHeight()) / 2 + fm.getAscent();
            int x = in.left;
            // Right-aligned fields get the hint against the right inset; every other alignment
            // starts it at the left inset.
            if (c instanceof JTextField && ((JTextField) c).getHorizontalAlignment() == JTextField.RIGHT) {
                x = c.getWidth() - in.right - fm.stringWidth(hint);
            }
            g.setColor(HINT_COLOR);
            g.drawString(hint, x, y);
        }
    }
}
