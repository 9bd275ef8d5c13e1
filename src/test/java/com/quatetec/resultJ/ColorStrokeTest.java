/*
 * Covers the colour, point-shape and line-stroke types: a colour field holding AutoColor or
 * DefaultColor takes the series colour passed to setColors, while a plain Color is kept as the
 * same object. ShapePoint bounds must follow value changes. For widths of zero or less, StrokeLine
 * draws nothing, while Thickness still draws at zero.
 */
package com.quatetec.resultJ;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Shape;
import java.awt.geom.Line2D;

import org.junit.Test;

public class ColorStrokeTest {

    /**
     * A series field's "auto" colour, picked from the swatch or set by default, becomes the series
     * colour with its own alpha; a plain colour stays.
     */
    @Test
    public void autoColourTakesSeriesColourWithItsAlpha() {
        Color red = new Color(255, 0, 0);
        // AutoColor(100) keeps red's RGB with an alpha of 100; DefaultColor below keeps it opaque
        // at 255.
        ShapePointColor auto = new ShapePointColor(3, new AutoColor(100));
        auto.setColors(red);
        assertEquals(new Color(255, 0, 0, 100), auto.getColor());
        ShapePointColor picked = new ShapePointColor(3, new DefaultColor());
        picked.setColors(red);
        assertEquals(new Color(255, 0, 0, 255), picked.getColor());
        Color blue = new Color(0, 0, 255, 50);
        ShapePointColor fixed = new ShapePointColor(3, blue);
        fixed.setColors(red);
        // assertSame, not assertEquals: a fixed colour is returned as the very object that was
        // given.
        assertSame(blue, fixed.getColor());
        StrokeLineColor line = new StrokeLineColor(1, new AutoColor(10));
        line.setColors(red);
        assertEquals(new Color(255, 0, 0, 10), line.getColor());
    }

    @Test
    public void shapePointRedrawsAfterItsValueChanges() {
        ShapePoint point = new ShapePoint(0);
        // Bounds are computed once before setValue, so setValue must drop them. Otherwise the size
        // computed for value 0 would be returned.
        point.getBounds();
        point.setValue(4);
        assertEquals(new ShapePoint(4).getBounds(), point.getBounds());
    }

    @Test
    public void lineOfZeroOrLessDrawsNothing() {
        Shape segment = new Line2D.Double(0, 0, 10, 0);
        // A width of 2 on a horizontal segment gives a stroke one unit each side, 2 high; a width
        // of 0 gives an empty shape.
        assertTrue(new StrokeLine(0).createStrokedShape(segment).getBounds2D().isEmpty());
        assertEquals(2, new StrokeLine(2).createStrokedShape(segment).getBounds2D().getHeight(), 1e-6);
        // a Thickness draws its thinnest line at 0 and none below
        assertFalse(new Thickness(0).getStroke() instanceof NoStroke);
        assertTrue(new Thickness(-1).getStroke() instanceof NoStroke);
    }
}
