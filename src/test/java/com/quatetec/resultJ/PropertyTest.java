/*
 * Round-trips a Property through a text file with every kind of value it stores: text with
 * separators, escapes and a line break, numbers, booleans, colours with alpha, arrays with null
 * and empty entries, NaN, and nested and listed Property objects. Other tests check that typed
 * getters parse stored text and fall back to defaults, that number conversion uses a decimal point
 * under a comma locale, and that set calls updateProperty unless silent mode is on.
 */
package com.quatetec.resultJ;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.io.File;
import java.util.Locale;

import org.junit.Test;

public class PropertyTest {

    @Test
    public void saveAndLoadKeepEachKindOfValue() throws Exception {
        Property nested = new Property("inner");
        // Holds '=', ',', a backslash and a newline at once, so the file format must escape all of
        // them.
        nested.set("KEY", "a=b, c\\d\nnext line");
        nested.set("N", 3);
        Property p = new Property("settings");
        p.set("TEXT", "Channel 1");
        p.set("INT", 7);
        p.set("DOUBLE", 0.25);
        p.set("BOOL", true);
        p.set("COLOR", new Color(10, 20, 30, 40));
        // A null and an empty string in one array must stay distinct.
        p.set("TITLES", new String[]{"a,b", null, "", "x=y"});
        p.set("COLORS", new Color[]{Color.RED, null});
        p.set("EMPTY", new String[0]);
        // NaN must survive the write and the read.
        p.set("KERNEL", new double[]{1.5, -2, Double.NaN});
        p.set("NESTED", nested);
        p.set("LIST", new Property[]{nested, new Property("second")});

        File file = File.createTempFile("property", ".txt");
        file.deleteOnExit();
        p.save(file);
        // The constructor taking a File loads what save wrote.
        Property q = new Property(file);

        assertEquals("settings", q.getName());
        assertEquals("Channel 1", q.get("TEXT"));
        // Compared as objects, so the value must come back as an Integer, not as text or a Double.
        assertEquals(7, q.get("INT"));
        assertEquals(0.25, q.getD("DOUBLE", 0), 0);
        assertTrue(q.getB("BOOL", false));
        assertEquals(new Color(10, 20, 30, 40), q.getC("COLOR", null));
        assertArrayEquals(new String[]{"a,b", null, "", "x=y"}, (String[]) q.get("TITLES", null));
        assertArrayEquals(new Color[]{Color.RED, null}, (Color[]) q.get("COLORS", null));
        assertEquals(0, ((String[]) q.get("EMPTY", null)).length);
        assertArrayEquals(new double[]{1.5, -2, Double.NaN}, q.getArrayD("KERNEL", null), 0);
        Property n = q.getP("NESTED");
        assertEquals("a=b, c\\d\nnext line", n.getS("KEY"));
        assertEquals(3, n.getI("N"));
        Property[] list = q.getArrayP("LIST");
        assertEquals(2, list.length);
        assertEquals("second", list[1].getName());
        assertEquals(3, list[0].getI("N", 0));
    }

    @Test
    public void typedGettersParseStoredText() {
        Property p = new Property();
        // Surrounding spaces are trimmed before parsing.
        p.set("D", " 0.75 ");
        p.set("I", "12");
        p.set("B", "TRUE");
        // Colours can also be parsed from hex text.
        p.set("C", "#ff0000");
        p.set("BAD", "abc");
        assertEquals(0.75, p.getD("D", 0), 0);
        assertEquals(12, p.getI("I", 0));
        assertTrue(p.getB("B", false));
        assertEquals(Color.RED, p.getC("C", null));
        // Text that does not parse yields the given default.
        assertEquals(4.5, p.getD("BAD", 4.5), 0);
        // A missing key gives 0 from getI and an empty string from getS.
        assertEquals(0, p.getI("MISSING"));
        assertEquals("", p.getS("MISSING"));
        assertNull(p.getC("BAD", null));
    }

    @Test
    public void convertersUseAPointWhateverTheLocale() {
        Locale saved = Locale.getDefault();
        // The French locale uses a comma decimal, so any locale-dependent formatting would fail
        // here.
        Locale.setDefault(Locale.FRANCE);
        try {
            assertEquals("0.00012", Property.toString(0.00012, 5));
            // Trailing zeros are dropped: 3.0 at 2 places prints "3".
            assertEquals("3", Property.toString(3.0, 2));
            assertEquals("0.5", Property.toString(0.5));
        } finally {
            Locale.setDefault(saved);
        }
        assertTrue(Double.isNaN(Property.toDouble("")));
        assertTrue(Double.isNaN(Property.toDouble((Object) null)));
        // Parsing also accepts a comma as the decimal mark.
        assertEquals(1.5, Property.toDouble("1,5"), 0);
        // 2.9 is truncated to 2, not rounded.
        assertEquals(2, Property.toInt("2.9"));
        // An exponent marker with no digits after it is not numeric.
        assertFalse(Property.isNumeric("1e"));
        assertTrue(Property.isNumeric("-1.5e3"));
    }

    @Test
    public void setCallsUpdateUnlessSilent() {
        final int[] updates = {0};
        Property p = new Property() {
            @Override
            public void updateProperty() {
                updates[0]++;
            }
        };
        p.set("A", 1);
        // setSilent returns the previous flag, so callers can restore it afterwards.
        boolean old = p.setSilent(true);
        p.set("B", 2);
        assertFalse(old);
        assertTrue(p.setSilent(old));
        // Only the set made before silent mode called updateProperty.
        assertEquals(1, updates[0]);
    }
}
