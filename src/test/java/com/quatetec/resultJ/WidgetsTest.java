/*
 * Drives three pickers with synthetic events: a colour swatch that reports a chosen cell to a
 * selector and its listeners, a text field that completes the word after the last separator, and a
 * marker-shape swatch inside a shape and colour panel. Presses are sent straight to each
 * component, so nothing has to be shown on screen.
 */
package com.quatetec.resultJ;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.awt.Color;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

import org.junit.Test;

public class WidgetsTest {

    /**
     * Dispatches a left-button press at (x, y) in the component's own coordinates, with no window
     * needed.
     */
    private static void press(javax.swing.JComponent swatch, int x, int y) {
        swatch.dispatchEvent(new MouseEvent(swatch, MouseEvent.MOUSE_PRESSED, 0, 0, x, y, 1, false,
                MouseEvent.BUTTON1));
    }

    @Test
    public void emptyCellOrMarginChangesNothing() {
        ColorSelector selector = new ColorSelector();
        selector.setColor(Color.BLUE);
        final List<Color> told = new ArrayList<Color>();
        selector.addColorSelectorListener(new ColorSelectorListener() {
            @Override
            public void selectColor(Color color) {
                told.add(color);
            }
        });
        // The swatch with the DefaultColor row: its cells after the first are empty.
        ColorSwatch swatch = new ColorSwatch(Color.BLUE, true);
        swatch.addColorListener(selector);
        int rows = swatch.getColors().length;
        // Coordinates follow a 2-pixel margin and 16-pixel cells, with 5 added to land inside a
        // cell. This press hits column 1 of the last row, which is an empty cell.
        press(swatch, 2 + 16 + 5, 2 + 16 * (rows - 1) + 5);
        // The far press misses the swatch and (1, 1) falls in the margin; none of these presses
        // may change the colour or notify anyone.
        press(swatch, 1000, 1000);
        press(swatch, 1, 1);
        assertEquals(Color.BLUE, selector.getColor());
        assertEquals(0, told.size());

        // A colour cell is picked and told.
        press(swatch, 2 + 5, 2 + 16 + 5);
        assertEquals(1, told.size());
        // The press on column 0 of row 1 picks getColors()[1][0], so the array is indexed by row,
        // then column.
        assertEquals(swatch.getColors()[1][0], selector.getColor());
        assertEquals(told.get(0), selector.getColor());
    }

    @Test
    public void completesTheWordBeingTyped() throws Exception {
        final AutoTextField field = new AutoTextField();
        ArrayList<String> words = new ArrayList<String>();
        words.add("LENGTH");
        words.add("WIDTH");
        field.set(words, new Character[]{' ', '>', '&'});
        field.setText("LENGTH>2&wi");
        assertEquals("LENGTH>2&wi", field.getText());
        field.getDocument().insertString(field.getDocument().getLength(), "d", null);
        // Only the text after the last separator, "wid", is matched against the words. The rest of
        // WIDTH is appended in the word's case, while the typed letters keep theirs. setText alone
        // triggered no completion.
        assertEquals("LENGTH>2&widTH", field.getText());
        // Once selected, Enter keeps the completion and puts the caret after it (an unshown field
        // gets no key events, so its listeners are called).
        SwingUtilities.invokeAndWait(new Runnable() {
            @Override
            public void run() {
                // The listeners are called directly, and on the event thread, as Swing components
                // expect.
                for (KeyListener l : field.getKeyListeners()) {
                    l.keyPressed(new KeyEvent(field, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_ENTER,
                            KeyEvent.CHAR_UNDEFINED));
                }
                field.replaceSelection(">90");
            }
        });
        assertEquals("LENGTH>2&widTH>90", field.getText());
        // When nothing is typed after the last separator, there is no completion.
        assertNull(field.getCompletion("LENGTH>2&", 9));
    }

    @Test
    public void pickAMarkerShape() {
        ShapeColorPanel panel = new ShapeColorPanel(3, Color.RED);
        final List<Object> told = new ArrayList<Object>();
        panel.addShapeColorListener(new ShapeColorListener() {
            @Override
            public void handleShapeColor(int shape, Color color) {
                told.add(shape);
                told.add(color);
            }
        });
        ShapeSelector selector = null;
        for (java.awt.Component c : panel.getComponents()) {
            if (c instanceof ShapeSelector) {
                selector = (ShapeSelector) c;
            }
        }
        ShapeSwatch swatch = new ShapeSwatch(selector.getShapeIndex());
        // Shape cells are 17 pixels with the same 2-pixel margin. A press on row 0 beyond its
        // first column selects nothing.
        swatch.addShapeListener(selector);
        // Row 0 holds only the inactive entry; row 2 is type 1 (square), column 4 its 5th size.
        press(swatch, 2 + 17 + 5, 2 + 5);
        assertEquals(0, told.size());
        press(swatch, 2 + 17 * 4 + 5, 2 + 17 * 2 + 5);
        assertEquals(14, selector.getShapeIndex());
        assertEquals(14, told.get(0));
        // The listener gets the chosen index and the colour the panel was built with.
        assertEquals(Color.RED, told.get(1));
        press(swatch, 2 + 5, 2 + 5);
        // Column 0 of row 0 is the inactive entry, which sets the index to -1.
        assertEquals(-1, selector.getShapeIndex());
    }
}
