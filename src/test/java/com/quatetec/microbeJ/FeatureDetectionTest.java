/*
 * Draws cells, and optionally a second channel, then runs detection with one or more feature
 * Property blocks and inspects the features the saved experiment holds. settings() nests each
 * block as feature_0, feature_1… under FEATURE with NB_FEATURE, and that order sets the index in
 * getFeatures(). run() goes through runAndFlush and Experiment.load, so every check sees the
 * reloaded objects. Cells are found by a point they contain (cellAt), and a cell's features by
 * their parent's name (featuresOf). num unwraps any value to a double before comparing.
 */
package com.quatetec.microbeJ;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.quatetec.resultJ.DoublePolygon;
import com.quatetec.resultJ.EditListItem;
import com.quatetec.resultJ.MicrobeJTable;
import com.quatetec.resultJ.Property;
import com.quatetec.resultJ.value.AbstractValue;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.gui.OvalRoi;
import ij.gui.Roi;
import ij.process.ByteProcessor;
import ij.process.ImageProcessor;

import java.awt.Color;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;

/**
 * Features as detection runs them: a drawn image, settings with a feature type, runAndFlush, and
 * the features, links and cell values in the experiment it wrote.
 */
public class FeatureDetectionTest {

    /**
     * A rod (x 20-90, y 20-40) with a bright patch near its left pole, and a cell with a waist
     * (two discs centred at x 40 and 62, y 100) with a bright patch left of the waist.
     */
    private static File draw() throws Exception {
        // The rod is a 70x20 ellipse (x 20-90, y 20-40). The discs of diameter 24 span x 28-52 and
        // 50-74 and overlap over 2 px, which makes the waist.
        ByteProcessor ip = new ByteProcessor(160, 140);
        ip.setColor(160);
        ip.fill(new OvalRoi(20, 20, 70, 20));
        ip.fill(new OvalRoi(28, 88, 24, 24));
        ip.fill(new OvalRoi(50, 88, 24, 24));
        for (int y = 0; y < ip.getHeight(); y++) {
            for (int x = 0; x < ip.getWidth(); x++) {
                boolean rodPatch = x >= 24 && x <= 32 && y >= 24 && y <= 36;
                boolean waistPatch = x >= 32 && x <= 38 && y >= 96 && y <= 104;
                // Only pixels already at 160, inside a cell, are raised to 255, so the patches
                // never reach the background.
                if ((rodPatch || waistPatch) && ip.get(x, y) == 160) {
                    ip.set(x, y, 255);
                }
            }
        }
        File dir = Files.createTempDirectory("features").toFile();
        File file = new File(dir, "cells.tif");
        IJ.saveAsTiff(new ImagePlus("cells", ip), file.getPath());
        return file;
    }

    /** The centres (x) of the spots drawn on each rod by drawSpots. */
    private static final int[][] SPOTS = {{45, 95}, {}, {70}, {40, 70, 100}};

    /**
     * Four rods (channel 1, y 20-40, 70-90, 120-140, 170-190) with 2, 0, 1 and 3 blurred spots
     * along their axis (channel 2).
     */
    private static File drawSpots() throws Exception {
        // Rod i is a 100x20 ellipse at y 20 + 50i. Its spots are 6x6 ellipses from y 27 + 50i,
        // centred at y 30 + 50i, the rod's axis.
        ByteProcessor cells = new ByteProcessor(160, 220), spots = new ByteProcessor(160, 220);
        cells.setColor(160);
        spots.setColor(220);
        for (int i = 0; i < SPOTS.length; i++) {
            cells.fill(new OvalRoi(20, 20 + 50 * i, 100, 20));
            for (int x : SPOTS[i]) {
                spots.fill(new OvalRoi(x - 3, 27 + 50 * i, 6, 6));
            }
        }
        // The blur runs once, after all spots are drawn, so each spot has a soft peak rather than
        // a flat top.
        spots.blurGaussian(1.5);
        return saveChannels("spots", cells, spots);
    }

    /** The images as the channels of one TIFF, name.tif in a new folder. */
    static File saveChannels(String name, ImageProcessor... channels) throws Exception {
        // The stack takes its size from the first image, so at least one image is needed and all
        // must share that size.
        ImageStack stack = new ImageStack(channels[0].getWidth(), channels[0].getHeight());
        for (ImageProcessor c : channels) {
            stack.addSlice(c);
        }
        ImagePlus imp = new ImagePlus(name, stack);
        // Declares the slices as channels, not z positions, so the settings can name them "Channel
        // 1", "Channel 2".
        imp.setDimensions(channels.length, 1, 1);
        File file = new File(Files.createTempDirectory(name).toFile(), name + ".tif");
        IJ.saveAsTiff(imp, file.getPath());
        return file;
    }

    /** The spots of the second channel as Patch features. */
    private static Property spots() {
        // Starts from patch() and changes only the source, detection method and threshold. The
        // placement and association settings are kept.
        Property f = patch();
        f.set("FEATURE_SOURCE", "Channel 2");
        f.set("PROFILE_DETECTION_METHOD", 0);
        f.set("FEATURE_THRESHOLD", "50-max");
        return f;
    }

    private static Property patch() {
        Property f = new Property();
        f.set("NAME", "Spot");
        f.set("TITLE", "Spot");
        f.set("FEATURE_TYPE", "Patch");
        f.set("FEATURE_SOURCE", "Channel 1");
        f.set("FEATURE_MODE", 1);                 // along the medial line
        f.set("PROFILE_DETECTION_METHOD", 1);     // relative to the profile mean
        // The patch at 255 on a body at 160 is about 1.6 times the body, above the lower bound of
        // 1.3.
        f.set("FEATURE_THRESHOLD", "1.3-max");
        f.set("PROFILE_THICKNESS", 4);
        f.set("LOCALISATION", true);
        f.set("ASSOCIATION_DISTANCE", true);
        f.set("INSIDE_ASSOCIATION", true);
        return f;
    }

    private static Property section() {
        Property f = new Property();
        f.set("NAME", "Waist");
        f.set("TITLE", "Waist");
        f.set("FEATURE_TYPE", "Section");
        f.set("FEATURE_SOURCE", "Width");
        f.set("PROFILE_DETECTION_METHOD", 4);     // relative to the widest point
        // At the waist, x 51, each disc (radius 12) is 11 px from its centre, so the cell is about
        // 2·√23 ≈ 9.6 px wide. That is 0.4 of the widest 24, under 0.6, and it lies mid-cell.
        f.set("FEATURE_THRESHOLD", "0-0.6");
        f.set("FEATURE_POSITION", "0.25-0.75");
        f.set("LOCALISATION", true);
        f.set("INSIDE_ASSOCIATION", true);
        return f;
    }

    private static Property settings(Property... features) {
        Property p = new Property();
        p.set("BACKGROUND", 0);
        Property f = new Property();
        f.set("NB_FEATURE", features.length);
        for (int i = 0; i < features.length; i++) {
            f.set("feature_" + i, features[i]);
        }
        p.set("FEATURE", f);
        return p;
    }

    private static Experiment run(Property settings) throws Exception {
        return run(settings, draw());
    }

    private static Experiment run(Property settings, File image) throws Exception {
        // Output is written, then loaded back, so features and links are checked as stored.
        File[][] files = Experiment.runAndFlush("cells", "", "", image, settings);
        return Experiment.load(files[0][0].getPath());
    }

    private static Particle cellAt(Experiment ex, double x, double y) {
        for (Particle p : ex.getLists()[0].getRelevantParticles()) {
            // Returns the first relevant particle containing the point. If none does, it fails the
            // case with an AssertionError instead of returning null.
            if (p.contains((float) x, (float) y)) {
                return p;
            }
        }
        throw new AssertionError("no cell at " + x + "," + y);
    }

    private static List<Particle> featuresOf(ListOfParticle list, Particle cell) {
        List<Particle> l = new java.util.ArrayList<Particle>();
        for (Particle f : list.getRelevantParticles()) {
            // Features without a parent are skipped. Matching is by name, not by object identity.
            if (f.getParent() != null && f.getParent().getName().equals(cell.getName())) {
                l.add(f);
            }
        }
        return l;
    }

    private static double num(Object o) {
        return Property.toDouble(o instanceof AbstractValue ? ((AbstractValue) o).get() : o);
    }

    @Test
    public void patchesAndSectionsAreFoundPerCellWithTheirLinks() throws Exception {
        Experiment ex = run(settings(patch(), section()));
        assertEquals(2, ex.getFeatures().length);
        ListOfFeature spots = ex.getFeatures()[0];
        ListOfFeature waists = ex.getFeatures()[1];
        Particle rod = cellAt(ex, 55, 30);
        Particle waisted = cellAt(ex, 51, 100);

        // one patch near the rod's pole, placed at its end of the cell and in the pole
        List<Particle> rodSpots = featuresOf(spots, rod);
        assertEquals(1, rodSpots.size());
        Particle spot = rodSpots.get(0);
        double rp = ((Feature) spot).getRelativePosition();
        // The axis may run either way, so the patch only needs to lie within a quarter of either
        // end. Its x 24-32 on a rod spanning 20-90 is about 0.1 from the left.
        assertTrue("position " + rp, Math.min(rp, 1 - rp) < 0.25);
        assertEquals(rod.getName(), String.valueOf(spot.getValue("PARENT")));
        assertEquals(Boolean.TRUE, spot.getValue("PARENT.localization.polar"));
        assertEquals(Boolean.TRUE, spot.getValue("PARENT.localization.inside"));
        // The rod's centre is x 55 (20 + 70/2), so the distance is the patch's offset from it
        // along x, within 2 px.
        assertEquals(55 - spot.getX(), num(spot.getValue("PARENT.distance.center")), 2);
        assertEquals(1, num(rod.getValue("Spot")), 0);
        assertEquals(1, num(rod.getValue("Spot.polar")), 0);
        // The first affiliation list on the cell holds its one patch.
        assertEquals(1, ((Bacteria) rod).affiliation.get(0).size());

        // one section at the waist, mid-cell
        assertEquals(0, featuresOf(waists, rod).size());
        List<Particle> cuts = featuresOf(waists, waisted);
        assertEquals(1, cuts.size());
        Particle cut = cuts.get(0);
        // The waisted cell spans x 28-74, so its middle is at 51.
        assertEquals(0.5, ((Feature) cut).getRelativePosition(), 0.15);
        assertEquals(51, cut.getX(), 4);
        assertEquals(Boolean.TRUE, cut.getValue("PARENT.localization.midcell"));
        assertEquals(Boolean.TRUE, cut.getValue("PARENT.localization.midmost"));
        assertEquals(0, num(cut.getValue("PARENT.location.normalized.x")), 0.3);
    }

    @Test
    public void aMultiSectionTakesTheValueOfItsOwnChannel() throws Exception {
        // a rod in channel 1, its right half brighter in channel 2
        ByteProcessor c1 = new ByteProcessor(160, 80), c2 = new ByteProcessor(160, 80);
        c1.setColor(200);
        c1.fill(new OvalRoi(20, 20, 100, 20));
        c2.setColor(250);
        c2.fill(new OvalRoi(20, 20, 100, 20));
        c2.setColor(0);
        // Zeroes channel 2 left of x 70, so only its right half is bright.
        c2.fill(new Roi(0, 0, 70, 80));
        Property f = section();
        f.set("FEATURE_TYPE", "MultiSection");
        f.set("FEATURE_SOURCE", "Channels");
        f.set("PROFILE_DETECTION_METHOD", 0);
        f.set("FEATURE_THRESHOLD", "190-max");
        f.set("FEATURE_POSITION", "0.1-0.9");
        f.set("PROFILE_THICKNESS", 4);
        Experiment ex = run(settings(f), saveChannels("bands", c1, c2));
        List<Particle> cuts = featuresOf(ex.getFeatures()[0], cellAt(ex, 70, 30));
        assertEquals(2, cuts.size());
        for (Particle cut : cuts) {
            // Expects one cut per channel, each carrying its own channel's value: 200 left of x 70
            // (channel 1) and 250 right of it (channel 2).
            assertEquals(cut.getX() < 70 ? 200 : 250, ((Feature) cut).getRatio(), 10);
        }
    }

    @Test
    public void patchesSitOnTheDrawnSpots() throws Exception {
        Experiment ex = run(settings(spots()), drawSpots());
        for (int i = 0; i < SPOTS.length; i++) {
            // The point (70, 30 + 50i) is the centre of rod i.
            List<Particle> found = featuresOf(ex.getFeatures()[0], cellAt(ex, 70, 30 + 50 * i));
            assertEquals(SPOTS[i].length, found.size());
            for (int k = 0; k < SPOTS[i].length; k++) {
                // Patches must come in increasing x, in the order SPOTS lists them, each within
                // 0.2 px of the drawn centre.
                assertEquals(SPOTS[i][k], found.get(k).getX(), 0.2);
            }
        }
    }

    @Test
    public void aClickPicksAPatchAndDeletingOrHidingItLowersItsCellsCount() throws Exception {
        Experiment ex = run(settings(patch()));
        ListOfFeature spots = ex.getFeatures()[0];
        Particle rod = cellAt(ex, 55, 30);
        Particle waisted = cellAt(ex, 51, 100);
        Particle spot = featuresOf(spots, rod).get(0);
        // a patch is a line: a click a pixel and a half beside it picks it
        assertFalse(spot.getRoi().isArea());
        DoublePolygon click = new DoublePolygon(Roi.POLYLINE);
        // A point 1.5 px below the patch's centre.
        click.addPoint(spot.getX(), spot.getY() + 1.5);
        assertArrayEquals(new Object[]{spot}, new MicrobeJTable(spots).getItemsAt(click, null));

        // Deleting the patch must lower its parent's Spot count from 1 to 0.
        spots.delete(new EditListItem[]{spot});
        assertEquals(0, num(rod.getValue("Spot")), 0);
        EditListItem[] other = {featuresOf(spots, waisted).get(0)};
        // Hiding the waisted cell's patch drops its count to 0; showing it again brings the count
        // back to 1.
        spots.setHidden(other, true);
        assertEquals(0, num(waisted.getValue("Spot")), 0);
        spots.setHidden(other, false);
        assertEquals(1, num(waisted.getValue("Spot")), 0);
    }

    @Test
    public void colocalizationGivesTheDistanceUnderTheThreshold() throws Exception {
        Property spot = patch();
        spot.set("COLOCALIZATION", true);
        // Index 1 points at the second feature list, the sections, so each patch is paired with a
        // cut; the check below expects the cut's name.
        spot.set("COLOCALIZATION_INDEX", 1);
        Experiment ex = run(settings(spot, section()));
        Particle waisted = cellAt(ex, 51, 100);
        Particle s = featuresOf(ex.getFeatures()[0], waisted).get(0);
        Particle cut = featuresOf(ex.getFeatures()[1], waisted).get(0);
        double expected = Math.hypot(s.getX() - cut.getX(), s.getY() - cut.getY());
        // The patch lies near x 35 and the waist near x 51, about 16 px apart.
        assertEquals(16, expected, 4);
        assertEquals(expected, num(s.getValue("COLOCALIZATION")), 1e-3);
        assertEquals(cut.getName(), s.getValue("COLOCALIZATION_NAME"));

        // relative to the cell: along its axis; the rod has no section, so its patch has none
        spot.set("COLOCALIZATION_MODE", 2);
        ex = run(settings(spot, section()));
        s = featuresOf(ex.getFeatures()[0], cellAt(ex, 51, 100)).get(0);
        // Measured along the axis, the value's magnitude is the x gap to within 1.5 px.
        assertEquals(Math.abs(s.getX() - cut.getX()), Math.abs(num(s.getValue("COLOCALIZATION"))), 1.5);
        Particle rodSpot = featuresOf(ex.getFeatures()[0], cellAt(ex, 55, 30)).get(0);
        assertTrue(Double.isNaN(num(rodSpot.getValue("COLOCALIZATION"))));

        // under a threshold smaller than the distance, the patch colocalizes with nothing
        spot.set("COLOCALIZATION_MODE", 0);
        // Half the distance: the only cut is too far, so the value is NaN.
        spot.set("COLOCALIZATION_THRESHOLD", expected / 2);
        ex = run(settings(spot, section()));
        s = featuresOf(ex.getFeatures()[0], cellAt(ex, 51, 100)).get(0);
        assertTrue(Double.isNaN(num(s.getValue("COLOCALIZATION"))));
    }

    @Test
    public void peakFitFindsThePatchOnTheProfile() throws Exception {
        Property spot = patch();
        spot.set("PROFILE_DETECTION_METHOD", 0);
        spot.set("FEATURE_POSITION", "0.05-0.95"); // the profile inside the cell
        Property p = settings(spot);
        p.set("PEAK_FIT", true);
        // Type 0 is auto, as described in the next case.
        p.set("PEAK_FIT_TYPE", 0);
        p.set("PEAK_FIT_RSQUARED", "0.8");
        Experiment ex = run(p);
        Particle rod = cellAt(ex, 55, 30);
        Particle found = featuresOf(ex.getFeatures()[0], rod).get(0);
        double rp = ((Feature) found).getRelativePosition();
        assertTrue(num(rod.getValue("Spot_PEAK_COUNT")) >= 1);
        assertTrue(num(rod.getValue("Spot_PEAK_RSQUARED")) >= 0.8);
        // the strongest peak sits on the patch, at the same end of the profile
        double peak = num(rod.getValue("Spot_PEAK_POSITION"));
        // Compared by distance from the nearer end, since the profile may run from either pole.
        assertEquals(Math.min(rp, 1 - rp), Math.min(peak, 1 - peak), 0.1);

        // no fit reaches an R² of 1.01
        p.set("PEAK_FIT_RSQUARED", "1.01");
        ex = run(p);
        assertEquals(0, num(cellAt(ex, 55, 30).getValue("Spot_PEAK_COUNT")), 0);
    }

    private static double peaks(Experiment ex, int cell) {
        // Reads the Spot_PEAK_COUNT of rod `cell` (0-3) through its centre (70, 30 + 50·cell).
        return num(cellAt(ex, 70, 30 + 50 * cell).getValue("Spot_PEAK_COUNT"));
    }

    @Test
    public void peakFitCountsTheSpotsAlongEachCell() throws Exception {
        File image = drawSpots();
        Property p = settings(spots());
        p.set("PEAK_FIT", true);
        p.set("PEAK_FIT_RSQUARED", "0.8");
        // auto: the fewest peaks that reach the R² minimum
        p.set("PEAK_FIT_TYPE", 0);
        Experiment ex = run(p, image);
        for (int i = 0; i < 4; i++) {
            // The counts follow SPOTS: 2, 0, 1 and 3 spots.
            assertEquals(new int[]{2, 0, 1, 3}[i], peaks(ex, i), 0);
        }
        p.set("PEAK_FIT_TYPE", 2);
        // With type 2, the rod with two spots shows 2 peaks; with type 3, the rod with three spots
        // shows 3.
        assertEquals(2, peaks(run(p, image), 0), 0);
        p.set("PEAK_FIT_TYPE", 3);
        assertEquals(3, peaks(run(p, image), 3), 0);
        // one peak already reaches a low minimum on the cell with two spots
        p.set("PEAK_FIT_TYPE", 0);
        p.set("PEAK_FIT_RSQUARED", "0.3");
        assertEquals(1, peaks(run(p, image), 0), 0);
    }

    @Test
    public void eventCriterionMarksTheCellsThatMeetIt() throws Exception {
        Property p = settings();
        Property event = new Property();
        event.set("ACTIVE", true);
        // Criteria are tried in order and the first one met sets EVENT to its 1-based index. TITLE
        // and COLOR go with each criterion.
        event.set("CRITERIUM", new String[]{"LENGTH > 60", "LENGTH > 30"});
        event.set("TITLE", new String[]{"long", ""});
        event.set("COLOR", new Color[]{Color.RED, Color.BLUE});
        event.set("COLOR_OUTPUT", 1);
        p.set("EVENT", event);
        Experiment ex = run(p);
        Particle rod = cellAt(ex, 55, 30);
        Particle waisted = cellAt(ex, 51, 100);
        // The rod is 70 px long, over 60, so it meets the first criterion.
        assertEquals(1, rod.getValue("EVENT"));
        assertEquals("long", rod.getValue("EVENT_TITLE"));
        assertEquals(Color.RED, rod.getOverlayBoundary(false, false).get(0).getStrokeColor());
        // the first criterion it meets is the second one, which has no title
        assertEquals(2, waisted.getValue("EVENT"));
        assertEquals("Flag 2", waisted.getValue("EVENT_TITLE"));

        event.set("ACTIVE", false);
        ex = run(p);
        // With ACTIVE off, no cell gets an EVENT value.
        assertEquals(null, cellAt(ex, 55, 30).getValue("EVENT"));

        // on a feature count: the cells with two spots or more
        Property q = settings(spots());
        event.set("ACTIVE", true);
        event.set("CRITERIUM", new String[]{"Spot >= 2"});
        q.set("EVENT", event);
        ex = run(q, drawSpots());
        for (int i = 0; i < 4; i++) {
            // Only rods 0 and 3, with 2 and 3 spots, reach Spot >= 2.
            assertEquals(i == 0 || i == 3 ? 1 : null, cellAt(ex, 70, 30 + 50 * i).getValue("EVENT"));
        }
    }
}
