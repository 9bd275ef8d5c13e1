/*
 * Builds small binary and label masks and checks how ListOfRoi traces them into ContourRois: holes
 * are kept, objects on the border can be dropped, and touching labels stay separate. It also
 * covers hit tests at a stack position, overlay copying, index-based set and remove, Java
 * serialization, and scaling an ROI.
 */
package com.quatetec.resultJ;

import static org.junit.Assert.*;

import ij.gui.OvalRoi;
import ij.gui.Overlay;
import ij.gui.Roi;
import ij.process.ByteProcessor;

import java.awt.Rectangle;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.junit.Test;

public class ListOfRoiTest {

    /**
     * Fills a rectangle with value v through the processor's ROI, then clears the ROI so later
     * fills are not clipped.
     */
    private static void rect(ByteProcessor ip, int x, int y, int w, int h, int v) {
        ip.setValue(v);
        ip.setRoi(x, y, w, h);
        ip.fill();
        ip.resetRoi();
    }

    /** A ring with a dot inside its hole, and a square on the left edge. */
    private static ByteProcessor mask() {
        ByteProcessor ip = new ByteProcessor(60, 60);
        // A 30 x 30 square with a 20 x 20 hole makes a ring; the 4 x 4 dot sits inside the hole.
        rect(ip, 10, 10, 30, 30, 255);
        rect(ip, 15, 15, 20, 20, 0);
        rect(ip, 23, 23, 4, 4, 255);
        // This square starts at x = 0, so it touches the image border.
        rect(ip, 0, 45, 8, 8, 255);
        return ip;
    }

    @Test
    public void contoursKeepHolesAndDropEdgeObjects() {
        ByteProcessor ip = mask();
        ContourRoi[] all = ListOfRoi.getContourRoi(ip, false, true);
        // ring, dot in its hole, edge square: each traced once
        assertEquals(3, all.length);
        ContourRoi[] kept = ListOfRoi.getContourRoi(ip, true, true);
        // With the first flag set, the square on the border is dropped.
        assertEquals(2, kept.length);
        // The order of the two results is not relied on; the ring is picked by its 30-pixel width.
        ContourRoi ring = kept[0].getBounds().width == 30 ? kept[0] : kept[1];
        assertEquals(new Rectangle(10, 10, 30, 30), ring.getBounds());
        assertEquals(1, ring.getHoles().length);
        assertEquals(new Rectangle(15, 15, 20, 20), ring.getHoles()[0].getBounds());
        // The hole is subtracted from the area: 900 - 400 = 500.
        assertEquals(30 * 30 - 20 * 20, new DoublePolygon(ring).getArea(), 1e-6);
        // the source image is left as it was
        assertEquals(255, ip.get(10, 10));
    }

    @Test
    public void touchingLabelsStayApart() {
        ByteProcessor ip = new ByteProcessor(50, 30);
        rect(ip, 10, 5, 10, 10, 1);
        // Labels 1 and 2 meet at x = 20 but come back as separate 10 x 10 objects.
        rect(ip, 20, 5, 10, 10, 2);
        rect(ip, 0, 20, 5, 5, 3);
        ContourRoi[] rois = ListOfRoi.getRoiFromLabelMask(ip, false, false);
        assertEquals(3, rois.length);
        assertEquals(new Rectangle(10, 5, 10, 10), rois[0].getBounds());
        assertEquals(new Rectangle(20, 5, 10, 10), rois[1].getBounds());
        // Label 3 touches the left border and is the one dropped.
        assertEquals(2, ListOfRoi.getRoiFromLabelMask(ip, true, false).length);
    }

    private static ListOfRoi sample() {
        Roi a = new Roi(10, 10, 20, 20);
        // Positions 1 and 2 let the hit tests tell the two ROIs apart.
        a.setPosition(1);
        Roi b = new OvalRoi(50, 50, 10, 10);
        b.setPosition(2);
        return new ListOfRoi(new Roi[]{a, b});
    }

    @Test
    public void hitTestsAtPosition() {
        ListOfRoi list = sample();
        assertTrue(list.contains(15, 15, 1));
        assertFalse(list.contains(15, 15, 2));
        // Position -1 matches an ROI at any position, here the oval.
        assertTrue(list.contains(55, 55, -1));
        DoublePolygon dp = new DoublePolygon(new Roi(25, 25, 10, 10));
        // The 10 x 10 box at (25, 25) overlaps the square, which reaches 30.
        assertTrue(list.overlaps(dp, 1));
        assertFalse(list.overlaps(dp, 2));
        assertFalse(list.overlaps(0, 0, 5, 5, -1));
    }

    @Test
    public void overlayCopiesAtAPosition() {
        ListOfRoi list = sample();
        Overlay overlay = list.getOverlay();
        // The overlay holds the list's own ROI objects, not copies.
        assertSame(list.get(0), overlay.get(0));
        Overlay copy = new Overlay();
        ListOfRoi.copyOverlay(copy, overlay, 2, 3, 4);
        assertEquals(2, copy.size());
        // copyOverlay adds clones, so the source overlay keeps position 1 while the copy takes Z
        // position 3.
        assertNotSame(overlay.get(0), copy.get(0));
        assertEquals(3, copy.get(0).getZPosition());
        assertEquals(1, overlay.get(0).getPosition());
    }

    @Test
    public void removeByIndexTakesThatEntry() {
        ListOfRoi list = sample();
        Roi c = new Roi(0, 0, 5, 5);
        // Index 3 on a two-entry list; the assertions show index 2 becomes a null entry and c
        // lands at index 3.
        list.set(3, c);
        // Removing index 2 returns that null entry and shifts c down into its place.
        assertNull(list.remove(2));
        assertSame(c, list.get(2));
        list.add(list.get(0));
        // The same ROI object now sits at 0 and 3; removing by index returns the entry at 3 and
        // leaves index 1 as the oval.
        assertSame(list.get(0), list.remove(3));
        assertEquals(OvalRoi.class, list.get(1).getClass());
    }

    @Test
    public void javaSerialisationKeepsTheListAndItsRois() throws Exception {
        ListOfRoi list = sample();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new ObjectOutputStream(bytes).writeObject(list);
        // Writing the list does not change it.
        assertEquals(2, list.size());
        ListOfRoi back = (ListOfRoi) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        assertEquals(2, back.size());
        assertEquals(1, back.get(0).getPosition());
        assertEquals(2, back.get(1).getPosition());
        // The oval comes back as an oval, not a plain rectangle.
        assertEquals(Roi.OVAL, back.get(1).getType());
    }

    @Test
    public void ovalScalesFromItsCorner() {
        Roi r = ListOfRoi.getRoi(new OvalRoi(10, 20, 30, 40), 0, 0, 2);
        // Scaling by 2 about the origin doubles the corner and the size: (10, 20, 30, 40) becomes
        // (20, 40, 60, 80).
        assertEquals(new Rectangle(20, 40, 60, 80), r.getBounds());
    }
}
