/*
 * Wraps ROIs in SafeRoi and checks that Java serialization, done twice, keeps position, stroke
 * colour and holes, with the holes subtracted from the area. Further checks cover that the area
 * follows setRoi and that a null ROI counts as empty. It also exports text, polygon and traced
 * ROIs to XML and reads them back with font, stroke, fill, position, point count and type intact.
 */
package com.quatetec.resultJ;

import static org.junit.Assert.*;

import ij.gui.PolygonRoi;
import ij.gui.Roi;
import ij.gui.TextRoi;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.junit.Test;

public class SafeRoiTest {

    /**
     * Writes and reads through an in-memory stream; applied twice, it shows a restored object can
     * itself be serialized again.
     */
    private static SafeRoi copy(SafeRoi s) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new ObjectOutputStream(bytes).writeObject(s);
        return (SafeRoi) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
    }

    @Test
    public void javaSerialisationKeepsPositionAndHoles() throws Exception {
        // A 10 x 10 square with a 2 x 2 hole: area 100, hole area 4.
        ContourRoi roi = new ContourRoi(new int[]{0, 10, 10, 0}, new int[]{0, 0, 10, 10}, 4, Roi.POLYGON);
        roi.setHoles(new ContourRoi[]{new ContourRoi(new int[]{2, 4, 4, 2}, new int[]{2, 2, 4, 4}, 4, Roi.POLYGON)});
        roi.setPosition(1);
        roi.setStrokeColor(Color.RED);
        SafeRoi s = new SafeRoi(roi);
        assertEquals(1, s.getHolesCount());
        SafeRoi back = copy(copy(s));
        assertEquals(1, back.getRoi().getPosition());
        assertEquals(Color.RED, back.getRoi().getStrokeColor());
        assertEquals(1, back.getHolesCount());
        assertEquals(100 - 4, back.getArea() - back.getHolesArea(), 1e-6);
        assertFalse(back.isEmpty());
        assertTrue(new SafeRoi((Roi) null).isEmpty());
    }

    @Test
    public void areaFollowsTheRoi() {
        SafeRoi s = new SafeRoi(new Roi(0, 0, 10, 10));
        assertEquals(100, s.getArea(), 1e-6);
        // Replacing the ROI changes the area to 2 x 3 = 6.
        s.setRoi(new Roi(0, 0, 2, 3));
        assertEquals(6, s.getArea(), 1e-6);
    }

    @Test
    public void xmlRoundTripKeepsFontStrokeAndPosition() throws Exception {
        File f = File.createTempFile("rois", ".xml");
        f.deleteOnExit();
        TextRoi text = new TextRoi(5, 6, "cell", new Font("SansSerif", Font.BOLD, 17));
        text.setPosition(3);
        PolygonRoi poly = new PolygonRoi(new float[]{1, 8, 4}, new float[]{1, 2, 9}, 3, Roi.POLYGON);
        poly.setStroke(new BasicStroke(3f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_BEVEL));
        // The fill colour has alpha 40, which must survive the XML.
        poly.setFillColor(new Color(10, 20, 30, 40));
        PolygonRoi traced = new PolygonRoi(new int[]{0, 6, 6, 3}, new int[]{0, 0, 6, 6}, 4, Roi.TRACED_ROI);
        SafeRoi.exportToXml(f.getPath(), new Roi[]{text, poly, traced});
        Roi[] back = SafeRoi.importFromXml(f.getPath());
        assertEquals(3, back.length);
        assertEquals(text.getText(), ((TextRoi) back[0]).getText());
        assertEquals(17, ((TextRoi) back[0]).getCurrentFont().getSize());
        assertEquals(3, back[0].getPosition());
        assertEquals(3f, back[1].getStroke().getLineWidth(), 0);
        assertEquals(BasicStroke.CAP_ROUND, back[1].getStroke().getEndCap());
        assertEquals(new Color(10, 20, 30, 40), back[1].getFillColor());
        assertEquals(3, back[1].getFloatPolygon().npoints);
        assertEquals(Roi.TRACED_ROI, back[2].getType());
        // The traced shape is a trapezoid with parallel sides 6 and 3 and height 6: (6 + 3) / 2 *
        // 6 = 27 pixels.
        assertEquals(27, back[2].getStatistics().pixelCount);
    }
}
