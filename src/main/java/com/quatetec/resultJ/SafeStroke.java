/*
 * Wraps a java.awt.Stroke so it can be written by Java serialization and as XML. The live stroke
 * is transient; capture copies a BasicStroke's width, join, cap, miter limit, dash array and phase
 * into plain fields before writeObject or getElement. readObject and getObject rebuild a
 * BasicStroke from those fields. Stroke drawing is passed through to the live stroke, and width,
 * cap and join can be copied to and from a Property.
 */
package com.quatetec.resultJ;

import java.awt.BasicStroke;
import java.awt.Shape;
import java.awt.Stroke;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class SafeStroke implements Serializable, Stroke, Xmlable {

    /**
     * Not serialized; rebuilt from the captured fields when read back.
     */
    public transient Stroke stroke;
    /**
     * -1 means capture has not yet seen a BasicStroke, and then no stroke is rebuilt on read.
     */
    float width = -1;
    int join;
    int cap;
    float miterlimit;
    float[] dash;
    float dash_phase;
    private static final long serialVersionUID = 1L;



    public SafeStroke() {
        // Starts as a zero-width BasicStroke, which getObject then replaces.
        this.stroke = new BasicStroke(0);
    }

    public SafeStroke(Stroke stroke) {
        this.stroke = stroke;
    }

    @Override
    public Shape createStrokedShape(Shape p) {
        // Returns null when there is no stroke to delegate to.
        return stroke != null ? stroke.createStrokedShape(p) : null;
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        capture();
        out.defaultWriteObject();
    }

    private void capture() {
        // Only a BasicStroke exposes these values; for any other stroke the fields keep their
        // earlier values, including width -1.
        if (stroke != null && stroke instanceof BasicStroke) {
            this.width = ((BasicStroke) stroke).getLineWidth();
            this.join = ((BasicStroke) stroke).getLineJoin();
            this.cap = ((BasicStroke) stroke).getEndCap();
            this.miterlimit = ((BasicStroke) stroke).getMiterLimit();
            this.dash = ((BasicStroke) stroke).getDashArray();
            this.dash_phase = ((BasicStroke) stroke).getDashPhase();
        }
    }

    private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {
        ois.defaultReadObject();
        // A negative width gives a null stroke. The other fields are passed to BasicStroke as
        // captured, with a null dash meaning a solid line.
        this.stroke = this.width >= 0 ? new BasicStroke(this.width, this.cap, this.join, this.miterlimit, this.dash, this.dash_phase) : null;
    }

    public Stroke getStroke () {
        return stroke;
    }

    public BasicStroke getBasicStroke () {
        // The fallback is a new zero-width stroke each call and is not stored.
        return stroke instanceof BasicStroke ? (BasicStroke) stroke : new BasicStroke(0);
    }

    public void setTo(Property property) {
        // Only width, cap and join are written; miter limit and dash are not.
        if (stroke != null && stroke instanceof BasicStroke) {
            property.set("STROKE_WIDTH", ((BasicStroke) stroke).getLineWidth());
            property.set("STROKE_CAP", ((BasicStroke) stroke).getEndCap());
            property.set("STROKE_JOIN", ((BasicStroke) stroke).getLineJoin());
        }
    }

    public static BasicStroke getBasicStroke (Property property) {
        // Missing keys default to 0, which BasicStroke reads as zero width, CAP_BUTT and
        // JOIN_MITER.
        return new BasicStroke(
                property.getF("STROKE_WIDTH", 0),
                property.getI("STROKE_CAP", 0),
                property.getI("STROKE_JOIN", 0)
        );
    }

    @Override
    public Element getElement(Document document) {
        // Refreshes the fields first; a non-BasicStroke with nothing captured writes width -1,
        // which getObject turns into a null stroke.
        capture();
        Element rootNode = document.createElement("stroke");
        rootNode.setAttribute("width", Float.toString(this.width));
        rootNode.setAttribute("join", Integer.toString(this.join));
        rootNode.setAttribute("cap", Integer.toString(this.cap));
        rootNode.setAttribute("miterlimit", Float.toString(this.miterlimit));
        rootNode.setAttribute("dash_phase", Float.toString(this.dash_phase));
        if (this.dash != null) {
            Element child = XmlParser.getElement(document, this.dash);
            child.setAttribute("id", "dash");
            rootNode.appendChild(child);
        }
        rootNode.setAttribute("class", getClass().getName());
        return rootNode;
    }

    @Override
    public Object getObject(Element item) {
        SafeStroke object = null;
        if (item != null) {
            object = new SafeStroke();
            object.width = Float.parseFloat(item.getAttribute("width"));
            object.miterlimit = Float.parseFloat(item.getAttribute("miterlimit"));
            object.dash_phase = Float.parseFloat(item.getAttribute("dash_phase"));
            object.join = Integer.parseInt(item.getAttribute("join"));
            object.cap = Integer.parseInt(item.getAttribute("cap"));
            // The dash array is read from the first child. When that child is absent or not a
            // float array, dash is null (a solid line).
            Object o = item.getFirstChild() != null ? XmlParser.getObject(((Element) item.getFirstChild())) : null;
            object.dash = o instanceof float[]? (float[]) o: null;
            // The same rule as readObject: a negative width gives no stroke.
            object.stroke = object.width >= 0 ? new BasicStroke(object.width, object.cap, object.join, object.miterlimit, object.dash, object.dash_phase) : null;
        }
        return object;
    }
}
