/*
 * Runs a full detection on a saved two-channel image with one spot feature and loads the result.
 * It then walks the items to pick the cell's shape and profile and the spot's cylindrical
 * location, and checks the straightened maps and the profile against the drawn intensities.
 */
package com.quatetec.microbeJ;

import static org.junit.Assert.*;

import com.quatetec.resultJ.ContourShape;
import com.quatetec.resultJ.EditListItem;
import com.quatetec.resultJ.Map2D;
import com.quatetec.resultJ.Property;
import com.quatetec.resultJ.Result;
import com.quatetec.resultJ.value.PolarCoordinateValue;
import com.quatetec.resultJ.value.ShapeValue;

import ij.gui.OvalRoi;
import ij.process.ByteProcessor;

import java.awt.geom.Rectangle2D;
import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * What detection gives the cell charts: each cell's outline with its straightened images, its
 * profile along the axis, and the cell outline behind each spot's cell coordinate.
 */
public class CellChartValuesTest {

    @Test
    public void detectedCellsAndSpotsCarryWhatTheCellChartsRead() throws Exception {
        // a rod 60 px long and 16 wide in channel 1, a spot at its left pole in channel 2
        ByteProcessor ip = new ByteProcessor(120, 60);
        ip.setColor(160);
        ip.fill(new OvalRoi(20, 20, 60, 16));
        ByteProcessor spots = new ByteProcessor(120, 60);
        // Sets the rod's pixels inside the 8 by 8 box at (24, 24) to 255, so the spot lies within
        // the rod outline at its left end and nowhere else.
        for (int y = 24; y <= 31; y++) for (int x = 24; x <= 31; x++) if (ip.get(x, y) == 160) spots.set(x, y, 255);
        File file = FeatureDetectionTest.saveChannels("rod", ip, spots);
        Property f = new Property();
        f.set("NAME", "Spot");
        f.set("FEATURE_TYPE", "Patch");
        f.set("FEATURE_SOURCE", "Channel 2");
        f.set("FEATURE_MODE", 1);
        f.set("PROFILE_DETECTION_METHOD", 1);
        f.set("FEATURE_THRESHOLD", "1.3-max");
        f.set("INSIDE_ASSOCIATION", true);
        Property features = new Property();
        features.set("NB_FEATURE", 1);
        features.set("feature_0", f);
        Property p = new Property();
        p.set("BACKGROUND", 0);
        p.set("FEATURE", features);
        // Element 1 of the returned files is the one loaded as the result.
        Result r = Result.load(Experiment.runAndFlush("rod", "", "", file, p)[1]);
        // the selectors and criteria words offer the PARENT sub-headings after PARENT
        List<String> headings = Arrays.asList(r.getModel().getHeadings(Association.getListProperty()));
        assertTrue(headings.indexOf("PARENT.location.cylindrical") > headings.indexOf("PARENT"));

        ContourShape cell = null;
        PolarCoordinateValue spot = null;
        float[] profile = null;
        for (int i = 0; i < r.getModel().getItemCount(); i++) {
            EditListItem item = r.getModel().getItem(i);
            // TYPE is compared as a string, so the check holds whatever object type the column
            // stores.
            if ("Bacteria".equals(String.valueOf(item.getValue("TYPE")))) {
                cell = ((ShapeValue) item.getValue("SHAPE")).getShape();
                profile = (float[]) item.getValue("PROFILE");
                // PROFILE_X must have one entry per profile value.
                assertEquals(profile.length, ((float[]) item.getValue("PROFILE_X")).length);
            } else if (item.getValue("PARENT.location.cylindrical") instanceof PolarCoordinateValue) {
                spot = (PolarCoordinateValue) item.getValue("PARENT.location.cylindrical");
            }
        }
        // The rod spans x 20 to 80, so its length must be 60 within 3 px.
        assertEquals(60, cell.getLength(), 3);
        // assertSame needs the spot's shape to be the very object the cell item holds, not a copy.
        assertSame(cell, spot.shape);
        // one straightened image per channel: the spot shows at a pole of channel 2's map only
        assertEquals(160, cell.getShapeChannel().getProcessor(0).getStatistics().max, 1);
        Map2D map = cell.getMap2D(0, 1, false, null);
        Rectangle2D a = map.getArea();
        // The point one eighth of the height from the map's minimum y lies at the pole holding the
        // spot and reads 255. The map centre, in the rod's middle, reads 0 because channel 2 is
        // empty there.
        assertEquals(255, map.getValue(a.getCenterX(), a.getMinY() + a.getHeight() / 8), 1);
        assertEquals(0, map.getValue(a.getCenterX(), a.getCenterY()), 1);
        // the profile of the symmetric rod reads alike at both poles, 160 in its middle
        assertEquals(profile[0], profile[profile.length - 1], 1);
        assertEquals(160, profile[profile.length / 2], 1);
    }
}
