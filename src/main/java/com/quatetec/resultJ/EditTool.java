/*
 * Describes one toolbar tool and builds its Swing button. A tool whose max exceeds its min is
 * indexed: it holds a current value that wraps within min..max. An indexed tool gets the
 * multi-button UI, a wheel listener that steps the value, and an icon, tooltip and text recomputed
 * from the value. Values change through setIndex, which refreshes only the button made by the last
 * getButton call.
 */
package com.quatetec.resultJ;

import com.quatetec.resultJ.ui.MicrobeJButtonUI;
import com.quatetec.resultJ.ui.MicrobeJMultiButtonUI;

import java.awt.Insets;
import java.awt.event.ActionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.SwingConstants;

/**
 * One tool of an edit panel's toolbar: its icon, tooltip and one-key shortcut. A tool with a range
 * of values (for example the event number 1 to 6) keeps its current value in index; the mouse
 * wheel over its button steps through the range, and the button shows the value.
 */
public class EditTool {

    /**
     * The shortcut, as KeyEvent.getKeyText gives it (for example "E"); empty for none.
     */
    public String key;
    /**
     * The current value of a tool with a range, min when it has none.
     */
    public int index;

    private final ImageIcon icon;
    private final String tip;
    private final String indexIcons;
    private final int min;
    private final int max;
    private JButton button;

    public EditTool(String icon, String tip, String key) {
        this(RJ.getIcon(icon), tip, key, null, 0, 0);
    }

    /**
     * A tool with a value from min to max; indexIcons + value names the icon of each value.
     */
    public EditTool(String icon, String tip, String key, String indexIcons, int min, int max) {
        this(RJ.getIcon(icon), tip, key, indexIcons, min, max);
    }

    public EditTool(ImageIcon icon, String tip, String key) {
        this(icon, tip, key, null, 0, 0);
    }

    private EditTool(ImageIcon icon, String tip, String key, String indexIcons, int min, int max) {
        this.icon = icon;
        this.tip = tip != null ? tip : "";
        this.key = key != null ? key : "";
        this.indexIcons = indexIcons;
        this.min = min;
        // A max below min is raised to min, which makes the tool plain (not indexed).
        this.max = Math.max(min, max);
        this.index = min;
    }

    public ImageIcon getIcon() {
        // The icon name is indexIcons followed by the value, for example "ev" and 3 give "ev3".
        return isIndexed() && indexIcons != null ? RJ.getIcon(indexIcons + index) : icon;
    }

    public String getToolTip() {
        if (!isIndexed()) {
            return tip;
        }
        // For example, an empty tip, value 2, key "E" and range 1 to 6 give "Event 2 (E), wheel:
        // 1-6".
        return (tip.isEmpty() ? "Event" : tip) + " " + index
                + (key.isEmpty() ? "" : " (" + key + ")") + ", wheel: " + min + "-" + max;
    }

    /**
     * True for a tool with a range of values.
     */
    private boolean isIndexed() {
        // min equal to max, the case of the three-argument constructors, means no range.
        return max > min;
    }

    /**
     * Sets the value, wrapped around the range.
     */
    public void setIndex(int value) {
        // n is the number of values, for example 6 for the range 1 to 6.
        int n = max - min + 1;
        // Java's % keeps the sign of the dividend, so n is added before the second %. For the
        // range 1 to 6, value 0 gives 1 + ((-1 % 6) + 6) % 6 = 6, and value 7 gives 1.
        index = min + (((value - min) % n) + n) % n;
        updateButton();
    }

    /**
     * The toolbar button of the tool in the given slot (0-based): its name is the tool number,
     * slot + 1, which the listener hands on as the tool id.
     */
    public JButton getButton(int slot, ActionListener listener) {
        // Each call makes a new button, and only the latest one is kept and refreshed by setIndex.
        button = new JButton();
        button.setName(Integer.toString(slot + 1));
        button.setFocusable(false);
        button.setMargin(new Insets(0, 0, 0, 0));
        button.setHorizontalTextPosition(SwingConstants.CENTER);
        button.setUI(isIndexed() ? new MicrobeJMultiButtonUI() : new MicrobeJButtonUI());
        if (listener != null) {
            button.addActionListener(listener);
        }
        if (isIndexed()) {
            button.addMouseWheelListener(new MouseWheelListener() {
                @Override
                public void mouseWheelMoved(MouseWheelEvent e) {
                    // Each wheel notch moves the value by one, wrapping at either end.
                    setIndex(index + e.getWheelRotation());
                }
            });
        }
        updateButton();
        return button;
    }

    private void updateButton() {
        // No button exists before getButton, and then only the value changes.
        if (button != null) {
            button.setIcon(getIcon());
            button.setToolTipText(getToolTip());
            // The button also shows the value of a tool with a range, or else its shortcut.
            button.setText(isIndexed() ? Integer.toString(index) : key);
        }
    }
}
