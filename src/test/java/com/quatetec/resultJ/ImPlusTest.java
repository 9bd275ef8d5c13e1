/*
 * Builds an 8-bit 2 x 3 x 2 hyperstack whose pixels equal their stack index, so any processor read
 * back names the plane it came from. With it the tests check ImPlus position counting (slices
 * times frames, channels excluded), zero-based ImPosition values taken from images and ROIs,
 * channel lookup and calibration. Further tests cover Profile sampling across a polyline with and
 * without a clipping boundary, rotated and straight crops, and a position that survives Java
 * serialization by reloading its image from a saved TIFF.
 */
package com.quatetec.resultJ;

import static org.junit.Assert.*;

import ij.IJ;
import ij.ImagePlus;
import ij.gui.Roi;
import ij.process.ByteProcessor;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.junit.Test;

public class ImPlusTest {

    /** 2 channels x 3 slices x 2 frames, 8x8, every pixel of stack image i holds i. */
    private static ImagePlus hyperstack() {
        // Arguments are width, height, channels, slices, frames and bit depth: 12 planes of 8 x 8.
        ImagePlus imp = IJ.createHyperStack("h", 8, 8, 2, 3, 2, 8);
        for (int i = 1; i <= imp.getStackSize(); i++) {
            // Stack indices run from 1, so plane i is filled with the value i.
            imp.getStack().getProcessor(i).set(i);
        }
        // 0.1 units per pixel, so 5 pixels measure 0.5.
        imp.getCalibration().pixelWidth = 0.1;
        imp.getCalibration().pixelHeight = 0.1;
        imp.getCalibration().setUnit("micron");
        return imp;
    }

    @Test
    public void positionsSkipChannelsAndFindTheirChannels() {
        ImagePlus imp = hyperstack();
        ImPlus im = new ImPlus(imp);
        // 3 slices times 2 frames gives 6; the 2 channels do not add positions.
        assertEquals(6, im.getNPositions());
        assertFalse(im.isChannelStack());
        ImPlus.setPosition(imp, 5);
        assertEquals(5, ImPlus.getPosition(imp));
        ImPosition pos = ImPlus.getImPosition(imp);
        // The one-based position 5 becomes zero-based 4, and 4 = 1 * 3 + 1 gives slice 1 and frame
        // 1 over 3 slices.
        assertEquals(4, pos.getPosition());
        assertEquals(1, pos.getSlice());
        assertEquals(1, pos.getFrame());
        ImChannel channels = im.getImChannel(pos);
        assertEquals(2, channels.count());
        // channel 2 at slice 2, frame 2 is stack image (2-1)*6 + (2-1)*2 + 2 = 10
        assertEquals(imp.getStackIndex(1, 2, 2), channels.getProcessor(0).get(0, 0));
        assertEquals(10, channels.getProcessor(1).get(0, 0));
        assertEquals(0.5, im.getImCalibration().getDistance(5), 1e-9);
        // The unit "micron" is formatted with the micro sign.
        assertEquals("\u00b5m", im.getImCalibration().getFormattedUnit());
    }

    @Test
    public void positionFromARoiIsZeroBased() {
        Roi roi = new Roi(1, 1, 3, 3);
        // A one-based ROI position of 3 becomes zero-based 2.
        roi.setPosition(3);
        ImPosition pos = ImPosition.getImPosition(roi);
        assertEquals(2, pos.getPosition());
        assertTrue(pos.isRoiActive(roi));
        Roi hyper = new Roi(1, 1, 3, 3);
        // Channel 2, slice 3, frame 1 map to the zero-based 1, 2 and 0.
        hyper.setPosition(2, 3, 1);
        pos = ImPosition.getImPosition(hyper);
        assertEquals(1, pos.getChannel());
        assertEquals(2, pos.getSlice());
        assertEquals(0, pos.getFrame());
        assertTrue(pos.isRoiActive(hyper));
    }

    @Test
    public void profileSamplesAcrossThePolygon() {
        // value = 10 * y, so a horizontal line at y = 5 reads 50 whatever the width, max grows with it
        FloatProcessor fp = new FloatProcessor(20, 20);
        for (int y = 0; y < 20; y++) {
            for (int x = 0; x < 20; x++) {
                fp.setf(x, y, 10 * y);
            }
        }
        DoublePolygon line = new DoublePolygon(Roi.POLYLINE);
        for (int x = 2; x <= 16; x += 2) {
            line.addPoint(x, 5);
        }
        // A width of 5 around y = 5 spans rows 3 to 7, so mode 0 averages 30..70 to 50 and mode 1
        // takes 70.
        double[] mean = Profile.getProfile(fp, line, 5, 0);
        // One sample per polygon vertex.
        assertEquals(line.npoints, mean.length);
        assertEquals(50, mean[3], 1e-6);
        assertEquals(70, Profile.getProfile(fp, line, 5, 1)[3], 1e-6);
        // a boundary keeping y <= 5.5 leaves the samples at 3, 4 and 5
        DoublePolygon boundary = new DoublePolygon(Roi.POLYGON);
        boundary.addPoint(0, 0);
        boundary.addPoint(20, 0);
        boundary.addPoint(20, 5.5);
        boundary.addPoint(0, 5.5);
        // Rows 3, 4 and 5 average to (30 + 40 + 50) / 3 = 40.
        assertEquals(40, Profile.getProfile(fp, line, 5, 0, boundary)[3], 1e-6);
    }

    @Test
    public void rotatedCropFollowsTheAngle() {
        ByteProcessor ip = new ByteProcessor(20, 20);
        ip.setValue(255);
        ip.fillRect(10, 4, 1, 12); // a vertical bar x = 10, y = 4..15
        // an 11 x 3 box centred on (10.5, 9.5), turned 90 degrees, lies along the bar
        ImageProcessor crop = ImProcessor.cropProcessor(ip, 5, 8, 11, 3, 90);
        // The crop keeps the requested width after rotation.
        assertEquals(11, crop.getWidth());
        for (int x = 0; x < 11; x++) {
            // The middle row of the 3-row crop runs along the bar; the row beside it is blank.
            assertEquals(255, crop.get(x, 1));
            assertEquals(0, crop.get(x, 0));
        }
        ImageProcessor straight = ImProcessor.cropProcessor(ip, 8, -2, 4, 8, 0);
        // The crop starts at y = -2, so row 1 is y = -1, outside the image and read as 0.
        assertEquals(0, straight.get(2, 1));
        // Row 6 is y = 4 and column 2 is x = 10, the top of the bar.
        assertEquals(255, straight.get(2, 6));
    }

    @Test
    public void savedPositionReopensItsImage() throws Exception {
        File file = File.createTempFile("stack", ".tif");
        file.deleteOnExit();
        IJ.saveAsTiff(hyperstack(), file.getAbsolutePath());
        ImagePlus imp = ImPlus.loadImagePlus(file.getAbsolutePath());
        // An ImPosition built on the image loaded from the file, so it can be written to a stream
        // and reopened.
        ImPosition pos = new ImPosition(new ImPlus(imp), 0, 0, 2, 1);
        assertTrue(pos.isHyperStack());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new ObjectOutputStream(bytes).writeObject(pos);
        ImPosition copy = (ImPosition) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        // The copy reopens the file into a new ImagePlus instead of sharing the original.
        assertNotSame(imp, copy.getParent().getImagePlus());
        // Channel 2 of the last slice and frame is plane 1*6 + 2*2 + 2 = 12, the value read back.
        assertEquals(imp.getStackIndex(2, 3, 2), copy.getChannels().getProcessor(1).get(3, 3));
        // A path with no file yields null instead of an exception.
        assertNull(ImPlus.loadImagePlus(file.getAbsolutePath() + ".missing"));
    }
}
