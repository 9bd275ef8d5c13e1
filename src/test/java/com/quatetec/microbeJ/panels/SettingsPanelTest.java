/*
 * Drives the settings panel the way a user would: parameters go in through setParameters, widgets
 * are located by walking the Swing component tree with the recursive find helpers, and buttons are
 * clicked by their label. The round-trip test saves the panel to a temporary file and loads it
 * into a fresh panel. It then compares the text form of both parameter sets and reads the result
 * back through PeakFitParameters and EventParameter. The other tests cover name completion in the
 * event row and the filter preview, which runs with ImageJ's batch mode switched on and restored
 * afterwards.
 */
package com.quatetec.microbeJ.panels;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.quatetec.microbeJ.EventParameter;
import com.quatetec.microbeJ.PeakFitParameters;
import com.quatetec.resultJ.AutoTextField;
import com.quatetec.resultJ.ColorEvent;
import com.quatetec.resultJ.ColorSelector;
import com.quatetec.resultJ.ImPlus;
import com.quatetec.resultJ.Property;

import ij.ImagePlus;
import ij.WindowManager;
import ij.macro.Interpreter;
import ij.process.ByteProcessor;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.event.MouseWheelEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JTabbedPane;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SettingsPanelTest {

    /**
     * JUnit creates a fresh folder before each test and deletes it afterwards, so the saved
     * settings file never outlives the test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Walks the tree depth first and collects matching descendants of c, but not c itself. A
     * matching child is added before its own children are searched, so results follow on-screen
     * nesting order, and callers rely on that order when they pick get(0) or get(1).
     */
    private static <T> List<T> find(Container c, Class<T> type, List<T> found) {
        for (Component child : c.getComponents()) {
            if (type.isInstance(child)) {
                found.add(type.cast(child));
            }
            if (child instanceof Container) {
                find((Container) child, type, found);
            }
        }
        return found;
    }

    private static <T> List<T> find(Container c, Class<T> type) {
        return find(c, type, new ArrayList<T>());
    }

    /**
     * Matches the label exactly and returns the first hit in tree order. Throwing AssertionError
     * makes a missing widget fail the test here instead of as a NullPointerException later.
     */
    private static AbstractButton button(Container c, String text) {
        for (AbstractButton b : find(c, AbstractButton.class)) {
            if (text.equals(b.getText())) {
                return b;
            }
        }
        throw new AssertionError("no button " + text);
    }

    @Test
    public void settingsComeBackThroughTheFile() throws Exception {
        Property p = new Property();
        p.set("CHANNEL", 2);
        p.set("BACKGROUND", 0);
        p.set("FILTER_TYPE", 1);
        p.set("FILTER_SIZE", "3");
        p.set("PEAK_FIT", true);
        p.set("PEAK_FIT_TYPE", 2);
        p.set("PEAK_FIT_RSQUARED", "0.7");
        p.set("DIRECTION", true);
        p.set("DIRECTION_CHANNEL", 1);
        p.set("DIRECTION_CHANNEL_MASK", true);
        p.setRange("SHIFT_FIRST_POSITION_MIN", "SHIFT_FIRST_POSITION_MAX", "2-5");
        p.set("SHIFT_COLOR", Color.BLUE);
        SettingsPanel sp = new SettingsPanel();
        sp.setParameters(p);
        // Looking the page up by its tab title means the "Active" button clicked is the one on the
        // Shift page, not another page's button with the same label. That click is what makes
        // SHIFT read true at the end of the test.
        JTabbedPane tabs = find(sp, JTabbedPane.class).get(0);
        button((Container) tabs.getComponentAt(tabs.indexOfTab("Shift")), "Active").doClick();

        // Events: one blank row, two added, one removed, then edited through the rows' widgets.
        EventPanel ev = find(sp, EventPanel.class).get(0);
        // One starting row, plus two, minus one, leaves two rows, hence the two criteria fields
        // asserted next.
        button(ev, "+").doClick();
        button(ev, "+").doClick();
        button(ev, "-").doClick();
        List<AutoTextField> criteria = find(ev, AutoTextField.class);
        assertEquals(2, criteria.size());
        criteria.get(0).setText("LENGTH>2");
        criteria.get(1).setText("WIDTH<1");
        // Index 1 is the second row's selector, which reappears below as events.getColor(1).
        ColorSelector second = find(ev, ColorSelector.class).get(1);
        second.handleColor(new ColorEvent(Color.MAGENTA, null));
        // Two wheel notches down: alpha 255 - 2 * 25.
        second.mouseWheelMoved(new MouseWheelEvent(second, MouseWheelEvent.MOUSE_WHEEL, 0, 0, 0, 0, 0,
                false, MouseWheelEvent.WHEEL_UNIT_SCROLL, 1, -2));

        File file = tmp.newFile("settings.txt");
        // Saving and loading into a new panel sends every key through the file, and comparing
        // toText checks all of them, not only the few asserted afterwards.
        sp.save(file);
        SettingsPanel loaded = new SettingsPanel();
        loaded.load(file);

        Property saved = sp.getParameters();
        Property back = loaded.getParameters();
        assertEquals(saved.toText(), back.toText());
        assertEquals(2, find(find(loaded, EventPanel.class).get(0), AutoTextField.class).size());
        // CHANNEL was set to 2 and is shown as "Channel 3", so the stored index is zero-based and
        // the display is one-based.
        assertEquals("Channel 3", loaded.getSource());
        // BACKGROUND 0 in the settings reads back as a dark background.
        assertTrue(loaded.isDarkBackground());
        assertTrue(back.getB("SHIFT", false));

        // What the readers make of it.
        assertTrue(new PeakFitParameters(back).isActive());
        // Event settings sit in a nested Property under the EVENT key rather than at the top
        // level.
        EventParameter events = new EventParameter(back.getP("EVENT"));
        assertTrue(events.isActive());
        assertEquals(2, events.getCriteria().length);
        // Magenta from handleColor with the alpha left by the two wheel notches.
        assertEquals(new Color(255, 0, 255, 205), events.getColor(1));
        assertEquals(Color.BLUE, back.getC("SHIFT_COLOR", null));
        // "0" and "max" are only the defaults; the stored "2-5" must come back unchanged.
        assertEquals("2-5", back.getRange("SHIFT_FIRST_POSITION_MIN", "SHIFT_FIRST_POSITION_MAX", "0", "max"));
    }

    @Test
    public void theShownEventsRowCompletesTheWordsOfADetection() throws Exception {
        SettingsPanel sp = new SettingsPanel();
        AutoTextField row = find(find(sp, EventPanel.class).get(0), AutoTextField.class).get(0);
        // What a detection hands on: the measurement names.
        sp.setAutoTextField(new ArrayList<String>(Arrays.asList("AREA", "LENGTH", "WIDTH")));
        // Typing one letter into the document is enough; LENGTH is the only offered name starting
        // with L, so the field completes to it.
        row.getDocument().insertString(0, "L", null);
        assertEquals("LENGTH", row.getText());
    }

    @Test
    public void filterTestRunsOnTheImageAndDoesNothingWithoutOne() {
        // batchMode is static ImageJ state shared by every test in the JVM, so it is saved here
        // and restored in finally.
        boolean batch = Interpreter.batchMode;
        Interpreter.batchMode = true;
        try {
            SettingsPanel sp = new SettingsPanel();
            // With no image open, testFilter must return without creating one, which the next two
            // assertions check.
            assertNull(WindowManager.getCurrentImage());
            FilterPanel filter = find(sp, FilterPanel.class).get(0);
            filter.testFilter();
            assertNull(WindowManager.getCurrentImage());

            // A 20 by 20 black image with a single white pixel at (10, 10).
            ByteProcessor ip = new ByteProcessor(20, 20);
            ip.set(10, 10, 255);
            Property p = new Property();
            p.set("FILTER_TYPE", 1);
            p.set("FILTER_SIZE", "2");
            // The parameters are set before setImage and testFilter, because the preview uses the
            // panel's current filter settings. Type 1 with size 2 gives the title asserted below.
            sp.setParameters(p);
            sp.setImage(new ImPlus(new ImagePlus("cells", ip)));
            filter.testFilter();
            ImagePlus shown = WindowManager.getCurrentImage();
            assertEquals("Filter: median(2)", shown.getTitle());
            // The median removes the single bright pixel.
            assertEquals(0, shown.getProcessor().getStatistics().max, 0);
            // Closing the preview stops it from staying the current image for later tests.
            shown.close();
        } finally {
            Interpreter.batchMode = batch;
        }
    }
}
