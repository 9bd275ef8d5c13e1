/*
 * A button that shows the current marker shape as its icon and lets the user change it. Clicking
 * opens a ShapeSwatch in a popup, and turning the mouse wheel steps through the indices. Both
 * routes store the new index, redraw the icon and then notify every ShapeSelectorListener, whereas
 * setShape and set change the index and icon without notifying anyone. The icon is drawn in black,
 * or light gray when the button is disabled.
 */
package com.quatetec.resultJ;

import com.quatetec.resultJ.ui.MicrobeJButtonUI;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JPopupMenu;
import javax.swing.SwingConstants;

public class ShapeSelector extends JButton implements ShapeListener, ActionListener, MouseWheelListener, FocusListener {

    private static final int ICON_MARGIN = 2;

    private int shape;
    private JPopupMenu popup;
    private ArrayList<ShapeSelectorListener> listeners;

    public ShapeSelector() {
        this(0);
    }

    public ShapeSelector(int index) {
        this.shape = index;
        this.listeners = new ArrayList<ShapeSelectorListener>();

        setUI(new MicrobeJButtonUI());
        setHorizontalTextPosition(SwingConstants.LEFT);
        updateShape();
        setOpaque(false);
        setMargin(new Insets(0, 0, 0, 0));
        addActionListener(this);
        addMouseWheelListener(this);
        addFocusListener(this);

    }

    @Override
    public void actionPerformed(ActionEvent ae) {
        // A new popup and swatch are built on each click, and the swatch reports back through
        // handleShape.
        popup = new JPopupMenu();
        popup.setOpaque(false);
        ShapeSwatch swatch = new ShapeSwatch(shape);
        swatch.addShapeListener(this);
        popup.add(swatch);
        popup.show(this, 0, getHeight());
    }

    @Override
    public void focusGained(FocusEvent fe) {
        updateShape();
    }

    @Override
    public void focusLost(FocusEvent fe) {
    }

    @Override
    public void mouseWheelMoved(MouseWheelEvent mwe) {
        if (isEnabled()) {
            // Adds the wheel rotation and stops at 0 but has no upper limit: shape 0 turned by -1
            // stays 0, and shape 5 turned by 2 becomes 7.
            int shape = this.shape + mwe.getWheelRotation();
            if (shape < 0)
                shape = 0;
            setShape(shape);
            for (ShapeSelectorListener ssl : listeners) {
                ssl.selectShape(shape);
            }
        }
    }

    @Override
    public void handleShape(int shape) {
        setShape(shape);
        if (this.popup != null) {
            // Closes the popup before the listeners run.
            popup.setVisible(false);
        }
        for (ShapeSelectorListener ssl : listeners) {
            ssl.selectShape(shape);
        }
    }

    public void addShapeSelectorListener(ShapeSelectorListener listener) {
        this.listeners.add(listener);
    }

    public void removeShapeSelectorListener(ShapeSelectorListener listener) {
        this.listeners.remove(listener);
    }

    public int getShapeIndex() {
        return this.shape;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        updateShape();
    }

    public void set(int shape) {
        setShape(shape);
    }

    public void setShape(int shape) {
        this.shape = shape;
        updateShape();
    }

    public final void updateShape() {
        // The icon is sized from the button's current size minus the margin, so it only follows a
        // resize when this runs again, for example on focus gain or setEnabled.
        Dimension d = getSize();
        Color c = isEnabled() ? Color.BLACK : Color.LIGHT_GRAY;
        setIcon(new ShapeIcon(shape, c, d.width - ICON_MARGIN, d.height - ICON_MARGIN));
    }

}
