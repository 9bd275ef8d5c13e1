/*
 * Draws bright shapes at 200 on a zero background, runs detection on them and checks the particles
 * found: count, area, length, width, position on a stack, and how the settings change the outline.
 * Some cases save a TIFF, call Experiment.runAndFlush and read its output back: files[0][0] goes
 * through Experiment.load and files[1] through Result.load. Others build an Experiment around an
 * in-memory image and call run(), which writes nothing. Each case builds its own image and its own
 * Property, so no state is shared between them.
 */
package com.quatetec.microbeJ;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.quatetec.resultJ.Property;
import com.quatetec.resultJ.Result;

import ij.IJ;
import ij.ImagePlus;
import ij.gui.OvalRoi;
import ij.process.ByteProcessor;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;

/**
 * Detection as a batch entry runs it: an image file, the settings, Experiment.runAndFlush, then
 * the .exp and .res files it wrote.
 */
public class ExperimentTest {

    /** x, y, width, height of the drawn ellipses, long axis along x or y. */
    private static final int[][] CELLS = {{20, 20, 60, 20}, {120, 30, 18, 50}, {40, 120, 40, 16}, {150, 150, 12, 8}, {200, 60, 10, 10}};

    /**
     * Fills every CELLS ellipse with 200 on a 240x220 image that starts at zero. With blank set,
     * the image stays all zero. Each call saves to a new temporary folder, so images from
     * different cases never share a path.
     */
    private static File draw(boolean blank) throws Exception {
        ByteProcessor ip = new ByteProcessor(240, 220);
        ip.setColor(200);
        if (!blank) {
            for (int[] c : CELLS) {
                ip.fill(new OvalRoi(c[0], c[1], c[2], c[3]));
            }
        }
        File dir = Files.createTempDirectory("exp").toFile();
        File file = new File(dir, "cells.tif");
        IJ.saveAsTiff(new ImagePlus("cells", ip), file.getPath());
        return file;
    }

    private static Property settings() {
        Property p = new Property();
        p.set("BACKGROUND", 0); // bright cells on a dark background
        return p;
    }

    /**
     * Linear scan by Euclidean distance. It returns null for an empty list, and on a tie it keeps
     * the earlier particle because the comparison is strict.
     */
    private static Particle nearest(List<Particle> list, double x, double y) {
        Particle best = null;
        for (Particle p : list) {
            if (best == null || Math.hypot(p.getX() - x, p.getY() - y) < Math.hypot(best.getX() - x, best.getY() - y)) {
                best = p;
            }
        }
        return best;
    }

    @Test
    public void findsOneCellPerEllipseWithItsSize() throws Exception {
        File[][] files = Experiment.runAndFlush("cells", "", "", draw(false), settings());
        // One image gives exactly one experiment file.
        assertEquals(1, files[0].length);
        Experiment ex = Experiment.load(files[0][0].getPath());
        assertNotNull(ex);
        List<Particle> cells = ex.getLists()[0].getRelevantParticles();
        assertEquals(CELLS.length, cells.size());
        for (int[] c : CELLS) {
            // Looks up the particle nearest each ellipse's centre, x + w/2 and y + h/2. For the
            // first cell that is (50, 30).
            Particle p = nearest(cells, c[0] + c[2] / 2.0, c[1] + c[3] / 2.0);
            assertTrue(p instanceof Bacteria);
            // The ellipse area is π·w·h/4. For 60x20 that is about 942 px, allowing about 75 px;
            // for 12x8 it is about 75 px, allowing about 6.
            double area = Math.PI * c[2] * c[3] / 4;
            assertEquals(area, p.getArea(), 0.08 * area);
            assertEquals(Math.max(c[2], c[3]), p.getLength(), 2.0);
            assertEquals(Math.min(c[2], c[3]), p.getWidth(), 1.5);
        }
        // an array column shows its values in the result table
        javax.swing.table.AbstractTableModel table = Result.load(files[1]).getModel();
        // The cell must read as "[" then a digit and end in "]", a printed list of numbers, not an
        // object reference.
        assertTrue(String.valueOf(table.getValueAt(0, table.findColumn("PROFILE_X"))).matches("\\[\\d.*\\]"));
    }

    @Test
    public void areaRangeRejectsSmallCells() throws Exception {
        Property p = settings();
        // The areas are about 942, 707, 503, 75 and 79 px. Only the first three reach 300, hence 3
        // relevant particles below.
        p.set("AREA_MIN", 300);
        p.set("THRESHOLD_METHOD", "Otsu");
        File image = draw(false);
        File settingsFile = new File(image.getParentFile(), "settings.txt");
        // The settings are written to disk and read back with new Property(settingsFile), so they
        // must survive that round trip.
        p.save(settingsFile); // read back from the settings file, as the main window loads it
        File[][] files = Experiment.runAndFlush("cells", "small", "", image, new Property(settingsFile));
        Experiment ex = Experiment.load(files[0][0].getPath());
        ListOfParticle list = ex.getLists()[0];
        assertEquals(CELLS.length, list.size()); // rejected cells stay in the list, not kept
        assertEquals(3, list.getRelevantParticles().size());
        for (Particle c : list.getRelevantParticles()) {
            assertTrue(c.getArea() >= 300);
        }
        // The result table lists only the particles that were kept.
        assertEquals(3, Result.load(files[1]).getModel().getItemCount());
    }

    @Test
    public void clusterSegmentationCutsTouchingCells() throws Exception {
        ByteProcessor ip = new ByteProcessor(120, 80);
        ip.setColor(200);
        // The discs span x 10-50 and 42-82, so they overlap by 8 px and form one blob. Each disc
        // is about 1257 px, under AREA_MAX 1500; the joined blob is over it.
        ip.fill(new OvalRoi(10, 20, 40, 40));
        ip.fill(new OvalRoi(42, 20, 40, 40));
        File file = new File(Files.createTempDirectory("exp").toFile(), "pair.tif");
        IJ.saveAsTiff(new ImagePlus("pair", ip), file.getPath());
        Property p = settings();
        p.set("AREA_MAX", 1500);
        Experiment ex = new Experiment("pair", "", "", file, new com.quatetec.resultJ.ImPlus(IJ.openImage(file.getPath())), p);
        ex.run();
        assertEquals(1, ex.getLists()[0].size());
        assertEquals(0, ex.getLists()[0].getRelevantParticles().size()); // one cluster, too large
        p.set("CLUSTER_SEGMENTATION", true);
        // A new Experiment is built to take up the changed settings; the same Property object is
        // reused.
        ex = new Experiment("pair", "", "", file, new com.quatetec.resultJ.ImPlus(IJ.openImage(file.getPath())), p);
        ex.run();
        assertEquals(2, ex.getLists()[0].getRelevantParticles().size());
    }

    @Test
    public void detectsOnThePositionsTheSettingsSelect() throws Exception {
        ImagePlus imp = stack();
        imp.setSlice(2);
        Property p = settings();
        // With no position setting, all slices count: 1 + 2 + 3 = 6.
        assertEquals(6, detect(imp, p));
        p.set("POSITION_RANGE", true);
        p.set("POSITION_MIN", 2);
        p.set("POSITION_MAX", 3);
        // Only slices 2 and 3 count: 2 + 3 = 5.
        assertEquals(5, detect(imp, p));
        p.set("POSITION_RANGE", false);
        p.set("CURRENT_POSITION", true);
        // POSITION_RANGE is switched off first, so only the current slice, set to 2 above, is
        // detected.
        assertEquals(2, detect(imp, p));
    }

    @Test
    public void storedStackKeepsEachCellOnItsSlice() throws Exception {
        File file = new File(Files.createTempDirectory("exp").toFile(), "stack.tif");
        IJ.saveAsTiff(stack(), file.getPath());
        Property p = settings();
        for (boolean hull : new boolean[]{false, true}) {
            p.set("CONVEX_HULL", hull);
            File[][] files = Experiment.runAndFlush("stack", "", "", file, p);
            // Indexed by the ROI position. Slot 0 must stay 0, so no ROI may lack a slice; slice z
            // must hold z cells, with and without CONVEX_HULL.
            int[] count = new int[4];
            for (Particle c : Experiment.load(files[0][0].getPath()).getLists()[0].getParticles()) {
                count[c.getRoi().getPosition()]++;
            }
            assertEquals("[0, 1, 2, 3]", java.util.Arrays.toString(count));
        }
    }

    /** A 3-slice stack with 1, 2 and 3 cells on slices 1, 2 and 3. */
    private static ImagePlus stack() {
        // Ellipses of 20x12 start at x 5, 35 and 65. The last ends at 85, inside the 100 px width.
        ij.ImageStack stack = new ij.ImageStack(100, 60);
        for (int z = 1; z <= 3; z++) {
            ByteProcessor ip = new ByteProcessor(100, 60);
            ip.setColor(200);
            for (int i = 0; i < z; i++) {
                ip.fill(new OvalRoi(5 + 30 * i, 20, 20, 12));
            }
            stack.addSlice(ip);
        }
        return new ImagePlus("stack", stack);
    }

    /**
     * Passes null as the file: the ImagePlus and its current slice are detected straight from
     * memory.
     */
    private static int detect(ImagePlus imp, Property p) {
        Experiment ex = new Experiment("stack", "", "", null, new com.quatetec.resultJ.ImPlus(imp), p);
        ex.run();
        return ex.getLists()[0].getRelevantParticles().size();
    }

    private static List<Particle> run(ByteProcessor ip, Property p) {
        Experiment ex = new Experiment("x", "", "", null, new com.quatetec.resultJ.ImPlus(new ImagePlus("x", ip)), p);
        ex.run();
        return ex.getLists()[0].getRelevantParticles();
    }

    @Test
    public void convexHullReplacesEachOutline() throws Exception {
        ByteProcessor ip = new ByteProcessor(100, 100);
        ip.setColor(200);
        ip.fill(new ij.gui.Roi(30, 30, 40, 10));
        // The hull is the 40x40 box less the empty triangle with legs of 30 (450 px): 1600 - 450 =
        // 1150.
        ip.fill(new ij.gui.Roi(30, 40, 10, 30)); // an L of 700 pixels; its hull holds 1150
        Property p = settings();
        assertEquals(700, run(ip, p).get(0).getArea(), 1);
        p.set("CONVEX_HULL", true);
        assertEquals(1150, run(ip, p).get(0).getArea(), 1);
    }

    @Test
    public void holesNotIncludedAreLeftOutOfAreaAndIntensity() throws Exception {
        ByteProcessor ip = new ByteProcessor(100, 100);
        ip.setColor(200);
        ip.fill(new ij.gui.Roi(30, 30, 40, 40));
        ip.setColor(0);
        ip.fill(new ij.gui.Roi(45, 45, 10, 10)); // a ring: 1600 pixels less a hole of 100
        Property p = settings();
        // By default the hole counts, so the area is the whole square.
        assertEquals(1600, run(ip, p).get(0).getArea(), 1);
        p.set("INCLUDE_HOLES", false);
        Particle ring = run(ip, p).get(0);
        assertEquals(1500, ring.getArea(), 1);
        // Intensity is the mean over counted pixels. Without the zero hole it is exactly 200; the
        // hole would pull it to 187.5.
        assertEquals(200, ring.getIntensity(), 1e-9);
    }

    @Test
    public void toleranceFindsTheAreasAroundMaximaInsteadOfThreshold() throws Exception {
        ByteProcessor ip = new ByteProcessor(200, 120);
        ip.setColor(80);
        ip.fill(new ij.gui.Roi(10, 10, 60, 60)); // dim square
        ip.fill(new ij.gui.Roi(120, 40, 30, 30)); // dim square, alone
        ip.setColor(200);
        ip.fill(new ij.gui.Roi(30, 30, 20, 20)); // bright spot in the first square
        Property p = settings();
        // From each maximum, the area reaches down to 50 below it. The spot at 200 stops at 150
        // and stays within its 20x20 (400 px); the lone square's maximum of 80 covers all of its
        // 30x30 (900 px).
        p.set("TOLERANCE", 50);
        List<Particle> found = run(ip, p);
        assertEquals(2, found.size());
        assertEquals(400, nearest(found, 40, 40).getArea(), 1); // the spot: down to 150 only
        assertEquals(900, nearest(found, 135, 55).getArea(), 1);
    }

    @Test
    public void blankImageGivesNothing() throws Exception {
        // Even an empty image yields an experiment file and a result file, both with no items.
        File[][] files = Experiment.runAndFlush("blank", "", "", draw(true), settings());
        assertEquals(0, Experiment.load(files[0][0].getPath()).getLists()[0].size());
        assertEquals(0, Result.load(files[1]).getModel().getItemCount());
    }
}
