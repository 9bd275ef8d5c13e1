/*
 * Keeps an index into a fixed array of EditTool and mirrors that tool on a JButton. setCurrent
 * wraps the index and copies the tool's icon and tooltip to the button, a wheel event shifts the
 * index by the rotation, and a click calls the subclass's action with it. The constructor hooks up
 * only the click, so this object must itself be added as the button's wheel listener for wheel
 * steps to arrive.
 */
package com.quatetec.resultJ;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;

import javax.swing.JButton;

/**
 * Makes one button hold several tools: the mouse wheel over it steps through them (the button
 * takes the icon and tooltip of the current one) and a click runs the current one with action.
 */
public abstract class JButtonWheelListener implements MouseWheelListener {

    private final JButton button;
    private final EditTool[] tools;
    private int current;

    public JButtonWheelListener(JButton button, EditTool[] tools) {
        this.button = button;
        // A null array becomes empty, so a click does nothing and setCurrent leaves the button as
        // it was.
        this.tools = tools != null ? tools : new EditTool[0];
        button.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (JButtonWheelListener.this.tools.length > 0) {
                    action(current);
                }
            }
        });
        setCurrent(0);
    }

    /**
     * Makes tool num (wrapped around the tools) the current one.
     */
    public void setCurrent(int num) {
        int n = tools.length;
        if (n == 0) {
            return;
        }
        // Wraps both ways: with 3 tools, -1 gives ((-1 % 3) + 3) % 3 = 2 and 4 gives 1.
        current = ((num % n) + n) % n;
        button.setIcon(tools[current].getIcon());
        // The counter is 1-based, so tool 0 of 3 reads "(wheel: 1/3)"; a single tool gets no
        // suffix.
        button.setToolTipText(tools[current].getToolTip() + (n > 1 ? " (wheel: " + (current + 1) + "/" + n + ")" : ""));
    }

    @Override
    public void mouseWheelMoved(MouseWheelEvent e) {
        if (button.isEnabled()) {
            setCurrent(current + e.getWheelRotation());
        }
    }

    /**
     * Runs tool num (0-based).
     */
    public abstract void action(int num);
}
