/*
 * Defines the two calls XmlParser uses to write an object as an element and to rebuild one from
 * it.
 */
package com.quatetec.resultJ;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * An object written to and read back from an XML element. getObject works on a prototype: it
 * reads nothing from the receiver and builds a new object from the element.
 */
public interface Xmlable {

    Element getElement(Document document);

    Object getObject(Element element);
}
