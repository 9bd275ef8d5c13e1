/*
 * Detects four drawn ellipses with Detector.detect before each case and keeps the list and cells
 * a-d, each found by a point inside it. Each case then edits through a MicrobeJTable, the
 * ListOfBacteria methods or an EditListOfBacteriaPanel. It checks what the list, the table rows,
 * the overlay and the picking by shape show afterwards. The fields are rebuilt before every case,
 * so no edit carries over between cases.
 */
package com.quatetec.microbeJ.panels;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.quatetec.microbeJ.Axis;
import com.quatetec.microbeJ.Detector;
import com.quatetec.microbeJ.Experiment;
import com.quatetec.microbeJ.ListOfBacteria;
import com.quatetec.microbeJ.ListOfParticle;
import com.quatetec.microbeJ.Particle;
import com.quatetec.resultJ.DoublePolygon;
import com.quatetec.resultJ.ImageSelectionEvent;
import com.quatetec.resultJ.ListOfRoi;
import com.quatetec.resultJ.MicrobeJTable;
import com.quatetec.resultJ.Property;

import ij.ImagePlus;
import ij.gui.ImageCanvas;
import ij.gui.Line;
import ij.gui.OvalRoi;
import ij.gui.Roi;
import ij.process.ByteProcessor;

import java.awt.event.KeyEvent;
import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;

/**
 * The edits of the edit window on the cells detected on a drawn image: table selection by
 * criteria, delete, hide, flip poles, segment, join and reset (from the panel), event, and the
 * outlines exported to a zip and read back; the new columns and a key on the image.
 */
public class EditListTest {

    /** x, y, width, height: A long and thin, B upright, C and D side by side with a gap. */
    private static final int[][] CELLS = {{20, 20, 60, 20}, {120, 20, 18, 50}, {30, 110, 40, 16}, {74, 110, 40, 16}};

    private ImagePlus imp;
    private ListOfBacteria list;
    private Particle a, b, c, d;

    @Before
    public void detect() {
        // Ellipses filled at 200. C spans x 30-70 and D spans x 74-114, leaving a gap of 4 px.
        ByteProcessor ip = new ByteProcessor(180, 150);
        ip.setColor(200);
        for (int[] cell : CELLS) {
            ip.fill(new OvalRoi(cell[0], cell[1], cell[2], cell[3]));
        }
        imp = new ImagePlus("cells", ip);
        Property settings = new Property();
        settings.set("BACKGROUND", 0);
        Experiment ex = Detector.detect(imp, settings);
        list = (ListOfBacteria) ex.getLists()[0];
        assertEquals(4, list.size());
        // Each point is an ellipse centre, for A 20 + 60/2 and 20 + 20/2, so a-d are never null if
        // detection found all four.
        a = at(50, 30);
        b = at(129, 45);
        c = at(50, 118);
        d = at(94, 118);
    }

    /**
     * Returns the first particle containing the point, or null when none does.
     */
    private Particle at(double x, double y) {
        for (Particle p : list.getParticles()) {
            if (p.contains((float) x, (float) y)) {
                return p;
            }
        }
        return null;
    }

    @Test
    public void criteriaSelectsTheRowsThatMeetIt() {
        MicrobeJTable table = new MicrobeJTable(list);
        // A is 60 long but 20 wide; C and D are only 40 long. That leaves B, 50 by 18.
        table.setSelectedRows("LENGTH > 45 && WIDTH < 19");
        assertArrayEquals(new Object[]{b}, table.getSelectedObject());
        // A is over 55 long and D matches by name, which gives 2 rows. Inverting leaves B and C,
        // so A must be out.
        table.setSelectedRows("LENGTH > 55 || NAME == '" + d.getName() + "'");
        assertEquals(2, table.getSelectedRowCount());
        table.inverseSelection();
        assertEquals(2, table.getSelectedRowCount());
        assertFalse(contains(table.getSelectedObject(), a));
    }

    @Test
    public void deleteHideAndShowAgainFollowTableAndOverlay() {
        MicrobeJTable table = new MicrobeJTable(list);
        // what a deleter rectangle over A meets
        DoublePolygon rect = new DoublePolygon(Roi.POLYGON);
        rect.addPoint(10, 10);
        rect.addPoint(10, 45);
        rect.addPoint(90, 45);
        rect.addPoint(90, 10);
        Object[] met = table.getItemsAt(rect, imp);
        assertArrayEquals(new Object[]{a}, met);
        table.selectRows(met);
        // Delete removes A from the list and the table, so the point inside A then meets nothing.
        table.deleteSelection(true);
        assertEquals(3, list.size());
        assertEquals(3, table.getRowCount());
        assertNull(at(50, 30));

        table.selectRow(b);
        // Hide keeps B in the list but drops it from the rows and the overlay, and a click on it
        // picks nothing. resetSelection brings it back.
        table.hideSelection();
        assertEquals(3, list.size());
        assertEquals(2, table.getRowCount());
        assertEquals(2, table.getOverlay(null).size());
        assertEquals(0, table.getItemsAt(point(129, 45), imp).length);
        table.resetSelection();
        assertEquals(3, table.getRowCount());
        assertArrayEquals(new Object[]{b}, table.getItemsAt(point(129, 45), imp));
    }

    private static DoublePolygon point(double x, double y) {
        DoublePolygon p = new DoublePolygon(Roi.POLYLINE);
        p.addPoint(x, y);
        return p;
    }

    @Test
    public void flipPolesReversesTheAxisAndTheProfile() {
        Axis axis = a.getAxis();
        DoublePolygon before = axis.get(Axis.MEDIAL);
        double angle = (Double) a.getValue("ANGLE");
        float[] x = (float[]) a.getValue("PROFILE_X");
        list.flipPoles(new Particle[]{a});
        DoublePolygon after = a.getAxis().get(Axis.MEDIAL);
        // Flipping reverses the medial line, so its first point becomes its last.
        assertEquals(before.xpoints[0], after.xpoints[after.npoints - 1], 1e-6);
        assertEquals(before.ypoints[before.npoints - 1], after.ypoints[0], 1e-6);
        // The angle turns by half a turn.
        assertEquals(180, Math.abs((Double) a.getValue("ANGLE") - angle), 1e-6);
        float[] flipped = (float[]) a.getValue("PROFILE_X");
        // The profile, rising along the old axis, must come back in reverse order.
        assertTrue(x[0] < x[x.length - 1]);
        assertEquals(x[0], flipped[flipped.length - 1], 0);
        assertEquals(x[x.length - 1], flipped[0], 0);
    }

    @Test
    public void segmentWithALineThenCancel() {
        double area = a.getArea();
        // a line that misses the cell leaves it whole, and it comes back rejected
        Particle[] rejected = list.segment(new Particle[]{a}, new Roi[]{new Line(150, 100, 170, 140)}, false);
        assertArrayEquals(new Particle[]{a}, rejected);
        // none selected: the drawn line cuts the cells it meets
        rejected = list.segment(new Particle[0], new Roi[]{new Line(50, 5, 50, 60)}, false);
        assertEquals(0, rejected.length);
        assertEquals(5, list.size());
        Particle left = at(35, 30), right = at(65, 30);
        assertNotSame(left, right);
        // The cut removes some pixels, so the halves add up to a little less than A, but to more
        // than 90% of it, and are equal to within 10%.
        assertTrue(left.getArea() + right.getArea() < area);
        assertTrue(left.getArea() + right.getArea() > 0.9 * area);
        assertEquals(left.getArea(), right.getArea(), 0.1 * area);

        // Cancelling from either half returns the original A object and restores the count of 4.
        Particle[] back = list.cancelSegmentation(new Particle[]{right});
        assertArrayEquals(new Particle[]{a}, back);
        assertEquals(4, list.size());
        assertSame(a, at(35, 30));
    }

    @Test
    public void joinTwoFromThePanelButton() {
        EditListOfBacteriaPanel panel = new EditListOfBacteriaPanel(list);
        panel.setSelectedObject(new Object[]{c, d});
        panel.getTool(2).doClick(); // the third button: join
        assertEquals(3, list.size());
        Particle joined = at(50, 118);
        assertSame(joined, at(94, 118));
        // The point at x 72 lies in the gap between C and D, so the join must fill it.
        assertSame(joined, at(72, 118)); // the gap is filled
        assertTrue(joined.getArea() > c.getArea() + d.getArea());
        assertArrayEquals(new Object[]{joined}, panel.getSelectedObject());
        // the key of the first tool (enable), typed on the image, acts on the same tool as its
        // button, and only on it: ImageJ's shortcut for it is left out
        panel.setActive(true);
        KeyEvent key = new KeyEvent(new ImageCanvas(imp), KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_E, 'e');
        panel.keyPressed(key);
        assertFalse(joined.isRelevant());
        assertTrue(key.isConsumed());
        // a list set later is the one the reset detects again (an empty table asks nothing)
        ListOfBacteria first = new ListOfBacteria(list.getParameters().duplicate(), list.getImage());
        ListOfBacteria other = new ListOfBacteria(list.getParameters().duplicate(), list.getImage());
        panel = new EditListOfBacteriaPanel(first);
        panel.setList(other);
        panel.reset(0);
        assertEquals(0, first.size());
        assertEquals(4, other.size());
    }

    @Test
    public void typeAndEventShowAsNewColumns() {
        MicrobeJTable table = new MicrobeJTable(list);
        int n = table.getColumnCount();
        // Setting a type and an event adds the CELL_TYPE and EVENT columns to an open table.
        list.setType(new Particle[]{b}, "Rod");
        list.setEvent(new Particle[]{b}, 2);
        assertEquals(n + 2, table.getColumnCount());
        // Rows follow the list's order, so B's row is its index in getParticles().
        int row = list.getParticles().indexOf(b);
        assertEquals("Rod", table.getValueAt(row, table.getColumnModel().getColumnIndex(ListOfParticle.CELL_TYPE)));
        assertEquals(2, table.getValueAt(row, table.getColumnModel().getColumnIndex(ListOfParticle.EVENT)));
    }

    @Test
    public void eventIsSetThenTakenAway() {
        list.setEvent(new Particle[]{b}, 3);
        assertEquals(3, b.getValue(ListOfParticle.EVENT));
        // Setting an event that B already has takes it away, while C, which lacks it, gets it.
        list.setEvent(new Particle[]{b, c}, 3);
        assertNull(b.getValue(ListOfParticle.EVENT));
        assertEquals(3, c.getValue(ListOfParticle.EVENT));
    }

    @Test
    public void exportedRoisLoadBack() throws Exception {
        File zip = new File(Files.createTempDirectory("edit").toFile(), "cells.zip");
        assertTrue(ListOfRoi.storeRoistoZipFile(list.getRois(), zip.getPath(), list.getExportTag()));
        Roi[] back = ListOfRoi.getRoisFromZipFile(zip.getPath());
        assertEquals(list.size(), back.length);
        for (int i = 0; i < back.length; i++) {
            // ROIs come back from the zip in list order with the same bounds.
            assertEquals(list.getParticles().get(i).getRoi().getBounds(), back[i].getBounds());
        }
    }

    @Test
    public void everyListToolHasItsResetFlag() {
        assertTrue(ImageSelectionEvent.isToolReset("Particle deleter"));
        assertFalse(ImageSelectionEvent.isToolReset("Particle outliner"));
        assertFalse(ImageSelectionEvent.isToolReset("Line drawer"));
    }

    /**
     * Compares by identity, not equals.
     */
    private static boolean contains(Object[] array, Object o) {
        for (Object a : array) {
            if (a == o) {
                return true;
            }
        }
        return false;
    }
}
