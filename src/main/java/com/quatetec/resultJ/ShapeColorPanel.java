/*
 * Puts a color button and a shape button in a small white panel and reports any change to either
 * one as a single shape-and-color event. The two buttons are a ColorSelector and a ShapeSelector,
 * and the panel registers itself as a listener on both. When one button changes, the panel reads
 * the other button's current value, so each ShapeColorListener always receives the full pair.
 * Listeners are called in the order they were added.
 */
package com.quatetec.resultJ;

import java.awt.Color;
import java.awt.Insets;
import java.util.ArrayList;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JPanel;

public class ShapeColorPanel extends JPanel implements ColorSelectorListener, ShapeSelectorListener {

    /**
     * Marked transient, so registered listeners are left out if the panel is serialized.
     */
    private final transient ArrayList<ShapeColorListener> listeners;
    /**
     * Declared as JButton but only ever assigned a ColorSelector in initComponents, which the
     * casts elsewhere rely on.
     */
    private JButton cbColor;
    private JButton cbShape;

    public ShapeColorPanel(int shape, Color color) {
        listeners = new ArrayList<ShapeColorListener>();
        // Must run before the casts below, because the two buttons are only created here.
        initComponents();
        ((ColorSelector) cbColor).setColor(color);
        ((ColorSelector) cbColor).setAutoColorActive(true);
        ((ColorSelector) cbColor).addColorSelectorListener(this);
        ((ShapeSelector) cbShape).setShape(shape);
        ((ShapeSelector) cbShape).addShapeSelectorListener(this);
    }

    public void addShapeColorListener(ShapeColorListener listener) {
        listeners.add(listener);
    }

    public void removeShapeColorListener(ShapeColorListener listener) {
        listeners.remove(listener);
    }


    @Override
    public void selectColor(Color color) {
        for (ShapeColorListener listener : listeners) {
            // The shape is read from the shape button at the moment of the call, so picking a
            // color while shape 12 is shown reports (12, color).
            listener.handleShapeColor(
                    ((ShapeSelector) cbShape).getShapeIndex(), color);
        }
    }

    @Override
    public void selectShape(int shape) {
        for (ShapeColorListener listener : listeners) {
            // Mirrors selectColor: the color is read from the color button as it is now.
            listener.handleShapeColor(shape, ((ColorSelector) cbColor).getColor());
        }
    }

    private void initComponents() {

        cbColor = new ColorSelector();
        cbShape = new ShapeSelector();

        setBackground(new Color(255, 255, 255));

        cbColor.setBackground(new Color(255, 255, 255));
        cbColor.setMargin(new Insets(0, 0, 0, 0));

        cbShape.setBackground(new Color(255, 255, 255));
        cbShape.setMargin(new Insets(0, 0, 0, 0));

        GroupLayout layout = new GroupLayout(this);
        setLayout(layout);
        // Lays the buttons out in one row, with 5-pixel gaps around and between them; each button
        // is 25 pixels wide and 20 high.
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                                .addGap(5, 5, 5)
                                .addComponent(cbColor, GroupLayout.PREFERRED_SIZE, 25, GroupLayout.PREFERRED_SIZE)
                                .addGap(5, 5, 5)
                                .addComponent(cbShape, GroupLayout.PREFERRED_SIZE, 25, GroupLayout.PREFERRED_SIZE)
                                .addGap(5, 5, 5))
        );
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                                .addGap(5, 5, 5)
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                        .addComponent(cbShape, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
                                        .addComponent(cbColor, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE))
                                .addGap(5, 5, 5))
        );
    }
}
