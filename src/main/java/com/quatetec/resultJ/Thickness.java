/*
 * Holds a line width as a float and turns it into a stroke, an icon, or an XML element named
 * tickness with a value attribute; getObject and the Element constructor read that element back. A
 * negative width yields a NoStroke, and any other width a BasicStroke of that width.
 */
package com.quatetec.resultJ;

import java.awt.BasicStroke;
import java.awt.Stroke;
import java.io.Serializable;

import javax.swing.Icon;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class Thickness implements Serializable, Xmlable {

    public Thickness() {
        this(0);
    }

    public Thickness(double value) {
        this.value = (float) value;
    }

    /**
     * Only a BasicStroke carries a width; any other stroke leaves the value at 0.
     */
    public Thickness(Stroke stroke) {
        if (stroke instanceof BasicStroke) {
            value = (stroke instanceof BasicStroke) ? ((BasicStroke) stroke).getLineWidth() : 0;
        }
    }

    /**
     * A null element or one with a different name leaves the value at 0; a non-numeric value
     * attribute makes Float.parseFloat throw NumberFormatException.
     */
    public Thickness(Element e) {
        if (e != null && e.getNodeName().equals("tickness")) {
            value = Float.parseFloat(e.getAttribute("value"));
        }
    }

    public double getValue() {
        return value;
    }

    public void setValue(double value) {
        this.value = (float) value;
    }

    public Stroke getStroke() {
        if (value < 0) {
            return new NoStroke();
        } else {
            return new BasicStroke(value);
        }
    }

    public Icon getIcon() {
        return new ThicknessIcon(value);
    }

    public Element getElement(Document d) {
        Element e = d.createElement("tickness");
        e.setAttribute("value", Float.toString(value));
        return e;
    }

    public Object getObject(Element e) {
        return new Thickness(e);
    }

    private float value;
    private static final long serialVersionUID = 1L;
}
