/*
 * Marks the field with a red outline when its text stops matching an optional regular expression.
 * A document listener calls check() on every insert and removal, check() recomputes the flag and
 * repaints only when it flips, and paintBorder draws the outline over the normal border while the
 * flag is false.
 */
package com.quatetec.resultJ.ui;

import java.awt.Color;
import java.awt.Graphics;
import java.util.regex.Pattern;

import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Text field with an optional input pattern (a regular expression the whole text must match).
 * Text that does not match is flagged with a red outline, never blocked, so intermediate input
 * such as the lone "-" typed on the way to "-1" stays possible. An empty field is not flagged.
 */
public class MicrobeJTextField extends JTextField {

    private static final Color INVALID_COLOR = Color.RED;
    private final Pattern pattern;
    private boolean valid = true;

    public MicrobeJTextField() {
        this(null);
    }

    public MicrobeJTextField(String regex) {
        super();
        // A null or empty regex turns checking off; an invalid one makes Pattern.compile throw
        // here, in the constructor.
        this.pattern = (regex != null && !regex.isEmpty()) ? Pattern.compile(regex) : null;
        getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                check();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                check();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
            }
        });
    }

    private void check() {
        String text = getText();
        // matches() needs the whole text to match: with "-?[0-9]+", "-" gives false and the
        // outline turns red, while "-1" gives true and clears it.
        boolean v = pattern == null || text.isEmpty() || pattern.matcher(text).matches();
        if (v != valid) {
            valid = v;
            repaint();
        }
    }

    @Override
    protected void paintBorder(Graphics g) {
        super.paintBorder(g);
        if (!valid) {
            g.setColor(INVALID_COLOR);
            // The minus one keeps the rectangle inside the component, since drawRect covers width
            // plus one pixels.
            g.drawRect(0, 0, getWidth() - 1, getHeight() - 1);
        }
    }
}
