/*
 * Models a chart line width that can be turned off, and can be saved to and read back from an XML
 * element. The same object serves as a settings value (through Thickness), as an icon for choosers
 * and as a Stroke to paint with. Painting always delegates to a stroke built from the current
 * width.
 */
package com.quatetec.resultJ;

import java.awt.BasicStroke;
import java.awt.Shape;
import java.awt.Stroke;

import javax.swing.Icon;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A chart line setting: a line width where 0 or less means no line. It is itself a Stroke that
 * strokes with that width, or with nothing.
 */
public class StrokeLine extends Thickness implements Stroke {

    private static final long serialVersionUID = 1L;

    public StrokeLine() {
        // Defaults to width 1, so a new line is visible.
        this(1);
    }

    public StrokeLine(int value) {
        super(value);
    }

    /**
     * A null element or one with another tag leaves the width at 0, i.e. no line.
     */
    public StrokeLine(Element e) {
        // Starts at 0, so an element that does not match leaves the line switched off.
        super(0);
        // getElementTitle can be overridden and is called here, so each subclass accepts only
        // elements with its own tag.
        if (e != null && e.getNodeName().equals(getElementTitle())) {
            setValue(Float.parseFloat(e.getAttribute("value")));
        }
    }

    public boolean isActive() {
        return getValue() > 0;
    }

    @Override
    public Stroke getStroke() {
        // A new stroke is built on every call, so it always reflects the current width.
        return isActive() ? new BasicStroke((float) getValue()) : new NoStroke();
    }

    @Override
    public Shape createStrokedShape(Shape p) {
        // Delegating lets this object be passed to any code that expects a Stroke.
        return getStroke().createStrokedShape(p);
    }

    @Override
    public Icon getIcon() {
        // -1 makes ThicknessIcon draw its no-line mark instead of a line.
        return new ThicknessIcon(isActive() ? (float) getValue() : -1);
    }

    public String getElementTitle() {
        return "strokeLine";
    }

    @Override
    public Element getElement(Document d) {
        Element e = d.createElement(getElementTitle());
        // The width is written as a float, the form the Element constructor parses back.
        e.setAttribute("value", Float.toString((float) getValue()));
        return e;
    }

    @Override
    public Object getObject(Element e) {
        return new StrokeLine(e);
    }

    @Override
    public String toString() {
        return getElementTitle() + "(" + getValue() + ")";
    }
}
