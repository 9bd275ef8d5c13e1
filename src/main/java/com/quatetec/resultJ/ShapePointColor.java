/*
 * A ShapePoint variant that is stored under its own XML tag and can swap an automatic color for a
 * derived one.
 */
package com.quatetec.resultJ;

import java.awt.Color;
import java.io.Serializable;

import org.w3c.dom.Element;

public class ShapePointColor extends ShapePoint implements Serializable, Xmlable {

    public ShapePointColor(int value, Color color) {
        super(value);
        this.color = color;
    }

    public ShapePointColor(Element element) {
        // The inherited constructor checks the tag through the overridden getElementTitle, so it
        // reads only shapePointColor elements.
        super(element);
    }

    public void setColors(Color color) {
        if (this.color instanceof AutoColor)
            this.color = ((AutoColor) this.color).getColorAlpha(color);
    }

    public Object getObject(Element element) {
        return new ShapePointColor(element);
    }

    public String getElementTitle() {
        return "shapePointColor";
    }

    public String toString() {
        return "shapePointColor(" + value + ";" + color + ")";
    }

}
