/*
 * Adds a colour to the line width. The colour is saved to the XML element next to the width and
 * read back from it. When the colour is an AutoColor, it is resolved against the series colour
 * once setColors is called.
 */
package com.quatetec.resultJ;

import java.awt.Color;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A line setting with its colour. An AutoColor stands for the series colour and is replaced by
 * setColors.
 */
public class StrokeLineColor extends StrokeLine {

    /**
     * Public and mutable, so it can change without going through setColors.
     */
    public Color color;
    private static final long serialVersionUID = 1L;

    public StrokeLineColor(int value, Color color) {
        super(value);
        this.color = color;
    }

    public StrokeLineColor(Element e) {
        super(e);
        // The colour is read only when the tag matches. Otherwise it stays null and the width
        // stays 0.
        if (e != null && e.getNodeName().equals(getElementTitle())) {
            color = XmlParser.toColor(e.getAttribute("color"));
        }
    }

    public Color getColor() {
        return color;
    }

    /**
     * Only an AutoColor is replaced, by the series colour with the AutoColor's alpha.
     */
    public void setColors(Color color) {
        if (this.color instanceof AutoColor) {
            // After this replacement the colour is no longer an AutoColor, so later calls leave it
            // unchanged.
            this.color = ((AutoColor) this.color).getColorAlpha(color);
        }
    }

    @Override
    public String getElementTitle() {
        return "strokeLineColor";
    }

    @Override
    public Element getElement(Document d) {
        // super.getElement calls the overridden getElementTitle, so the element is tagged
        // strokeLineColor and already holds the width.
        Element e = super.getElement(d);
        e.setAttribute("color", XmlParser.toString(color));
        return e;
    }

    @Override
    public Object getObject(Element e) {
        return new StrokeLineColor(e);
    }

    @Override
    public String toString() {
        return getElementTitle() + "(" + getValue() + ";" + color + ")";
    }
}
