/*
 * Round-trips chart settings through an XML file. Each setting is turned into an element under one
 * root, the document is written to a temporary file and read back, and every element is rebuilt
 * both by the generic XmlParser.getObject and by the setting's own getObject. The local assertSame
 * compares what each type exposes, including the exact colour class.
 */
package com.quatetec.resultJ;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.awt.BasicStroke;
import java.awt.Color;
import java.io.File;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class XmlSettingsTest {

    /**
     * Chart settings written to one file and read back, each through the generic reader and
     * through its own prototype.
     */
    @Test
    public void settingsWrittenToFileReadBackEqual() throws Exception {
        // The list covers an automatic colour, a plain colour with alpha, a dashed and a plain
        // stroke, a label with no colour, and an inactive category label.
        Xmlable[] written = {
            new ShapePoint(23),
            new ShapePointColor(37, new AutoColor(100)),
            new ShapePointColor(5, new Color(10, 20, 30, 40)),
            new Thickness(2.5),
            new StrokeLineColor(0, new AutoColor()),
            new SafeStroke(new BasicStroke(3f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_BEVEL, 4f, new float[]{2f, 1f}, 0.5f)),
            new SafeStroke(new BasicStroke(1.5f)),
            new ColoredLabel(4, "WT", null),
            inactive(new CategoryLabel(2, "mutant", new Color(200, 0, 0, 128))),
        };
        XmlParser parser = new XmlParser();
        Document doc = parser.getDocument();
        Element root = doc.createElement("settings");
        doc.appendChild(root);
        for (Xmlable x : written) {
            root.appendChild(XmlParser.getElement(doc, x));
        }
        File file = File.createTempFile("settings", ".xml");
        file.deleteOnExit();
        parser.write(file.getPath());

        Element read = XmlParser.read(file.getPath());
        // There must be one child per setting; any text node between the elements would break the
        // sibling walk below, which casts every node to Element.
        assertEquals(written.length, read.getChildNodes().getLength());
        Node node = read.getFirstChild();
        for (Xmlable x : written) {
            Element el = (Element) node;
            assertSame(x, XmlParser.getObject(el));
            // The second call uses the written instance only as a prototype for reading the
            // element.
            assertSame(x, x.getObject(el));
            node = node.getNextSibling();
        }
    }

    private static CategoryLabel inactive(CategoryLabel label) {
        label.setActive(false);
        return label;
    }

    private static void assertSame(Object expected, Object actual) {
        // Comparing classes catches a reader that builds, for example, a ShapePoint where a
        // ShapePointColor was written.
        assertEquals(expected.getClass(), actual.getClass());
        if (expected instanceof ShapePoint) {
            ShapePoint e = (ShapePoint) expected, a = (ShapePoint) actual;
            assertEquals(e.getValue(), a.getValue());
            assertColor(e.getColor(), a.getColor());
        } else if (expected instanceof StrokeLineColor) {
            StrokeLineColor e = (StrokeLineColor) expected, a = (StrokeLineColor) actual;
            assertEquals(e.getValue(), a.getValue(), 0);
            assertColor(e.getColor(), a.getColor());
        } else if (expected instanceof Thickness) {
            assertEquals(((Thickness) expected).getValue(), ((Thickness) actual).getValue(), 0);
        } else if (expected instanceof SafeStroke) {
            BasicStroke e = ((SafeStroke) expected).getBasicStroke();
            BasicStroke a = (BasicStroke) ((SafeStroke) actual).getStroke();
            // BasicStroke equality covers width, cap, join, miter limit, dash array and dash
            // phase; the dash array is also compared element by element.
            assertEquals(e, a);
            assertArrayEquals(e.getDashArray(), a.getDashArray(), 0);
        } else if (expected instanceof ColoredLabel) {
            ColoredLabel e = (ColoredLabel) expected, a = (ColoredLabel) actual;
            assertEquals(e.getTitle(), a.getTitle());
            assertEquals(e.getIndex(), a.getIndex());
            assertColor(e.getColor(), a.getColor());
            if (e instanceof CategoryLabel) {
                assertEquals(((CategoryLabel) e).isActive(), ((CategoryLabel) a).isActive());
            }
        }
    }

    private static void assertColor(Color e, Color a) {
        // A setting written without a colour must read back as null.
        if (e == null) {
            assertNull(a);
        } else {
            assertEquals(e.getClass(), a.getClass());
            // The class check tells an AutoColor from a plain Color, and getRGB includes the
            // alpha, such as the 40 and 128 written above.
            assertEquals(e.getRGB(), a.getRGB());
        }
    }
}
