package com.quatetec.microbeJ;

import static org.junit.Assert.*;

import com.quatetec.resultJ.ContourShape;
import com.quatetec.resultJ.EditListItem;
import com.quatetec.resultJ.Property;
import com.quatetec.resultJ.Result;
import com.quatetec.resultJ.value.PolarCoordinateValue;
import com.quatetec.resultJ.value.ShapeValue;

import ij.IJ;
import ij.ImagePlus;
import ij.gui.OvalRoi;
import ij.process.ByteProcessor;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * What detection gives the cell charts: each cell's outline with its straightened image, its
 * profile along the axis, and the cell outline behind each spot's cell coordinate.
 */
public class CellChartValuesTest {

    @Test
    public void detectedCellsAndSpotsCarryWhatTheCellChartsRead() throws Exception {
        // a rod 60 px long and 16 wide, brighter at its left pole
        ByteProcessor ip = new ByteProcessor(120, 60);
        ip.setColor(160);
        ip.fill(new OvalRoi(20, 20, 60, 16));
        for (int y = 24; y <= 31; y++) for (int x = 24; x <= 31; x++) if (ip.get(x, y) == 160) ip.set(x, y, 255);
        File file = new File(Files.createTempDirectory("cellchart").toFile(), "rod.tif");
        IJ.saveAsTiff(new ImagePlus("rod", ip), file.getPath());
        Property f = new Property();
        f.set("NAME", "Spot");
        f.set("FEATURE_TYPE", "Patch");
        f.set("FEATURE_SOURCE", "Channel 1");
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
        Result r = Result.load(Experiment.runAndFlush("rod", "", "", file, p)[1]);
        // the selectors and criteria words offer the PARENT sub-headings after PARENT
        List<String> headings = Arrays.asList(r.getModel().getHeadings(Association.getListProperty()));
        assertTrue(headings.indexOf("PARENT.location.cylindrical") > headings.indexOf("PARENT"));

        ContourShape cell = null;
        PolarCoordinateValue spot = null;
        float[] profile = null;
        for (int i = 0; i < r.getModel().getItemCount(); i++) {
            EditListItem item = r.getModel().getItem(i);
            if ("Bacteria".equals(String.valueOf(item.getValue("TYPE")))) {
                cell = ((ShapeValue) item.getValue("SHAPE")).getShape();
                profile = (float[]) item.getValue("PROFILE");
                assertEquals(profile.length, ((float[]) item.getValue("PROFILE_X")).length);
            } else if (item.getValue("PARENT.location.cylindrical") instanceof PolarCoordinateValue) {
                spot = (PolarCoordinateValue) item.getValue("PARENT.location.cylindrical");
            }
        }
        assertEquals(60, cell.getLength(), 3);
        assertNotNull(cell.getShapeChannel().getProcessor(0));
        assertSame(cell, spot.shape);
        // the profile is brighter at one end (the patch) than in the middle
        float end = 0;
        for (int i = 0; i < profile.length / 5; i++) end = Math.max(end, Math.max(profile[i], profile[profile.length - 1 - i]));
        assertEquals(255, end, 1);
        assertEquals(160, profile[profile.length / 2], 1);
    }
}
