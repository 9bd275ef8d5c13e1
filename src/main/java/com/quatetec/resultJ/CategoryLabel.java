/*
 * A colored, indexed category label with an active flag that converts to and from a Property and
 * an XML element. getProperty writes the INDEX, COLOR, TITLE and ACTIVE keys that the Property
 * constructor reads back. getElement adds an active attribute to the superclass element, and
 * getObject rebuilds a new label from those attributes.
 */
package com.quatetec.resultJ;

import java.awt.Color;
import java.io.Serializable;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class CategoryLabel extends ColoredLabel implements Serializable, Cloneable, Xmlable {

	private static final long serialVersionUID = 1L;
	public boolean active;
	
	public CategoryLabel(String label) {
		// A label from text alone gets index 0 and white.
		this(0, label, Color.WHITE);
	}

	public CategoryLabel(Property p) {
		// Missing keys give index 1, black, an empty title and an active label.
		super(p.getI("INDEX", 1), p.getS("TITLE", ""), p.getC("COLOR", Color.BLACK));
		active = p.getB("ACTIVE", true);
	}

	public CategoryLabel(Object label) {
		// The color is kept only when the object is a color; otherwise it is null.
		this(0, Property.toString(label), Property.isColor(label) ? Property.toColor(label) : null);
	}

	public CategoryLabel(int index, String label, Color color) {
		super(index, label, color);
		active = true;
	}

	public Property getProperty() {
		Property p = new Property();
		p.set("INDEX", index);
		p.set("COLOR", color);
		p.set("TITLE", title);
		p.set("ACTIVE", Boolean.valueOf(active));
		return p;
	}

	@Override
	public Element getElement(Document document) {
        Element e = super.getElement(document);
        e.setAttribute("active", Boolean.toString(active));
		return e;
	}
	
    @Override
	public Object getObject(Element xml) {
		Object object = null;
		if (xml != null) {
			// Integer.parseInt throws NumberFormatException if the index attribute is empty or not
			// an integer.
			CategoryLabel label = new CategoryLabel(Integer.parseInt(xml.getAttribute("index")), 
                    xml.getAttribute("title")
                    ,  XmlParser.toColor(xml.getAttribute("color")));
            label.setActive(XmlParser.toBoolean(xml.getAttribute("active")));
			object = label;
        }		
		return object;
	}
    
    public void setActive(boolean b) { active = b; }
    public boolean isActive() { return active; }
}
