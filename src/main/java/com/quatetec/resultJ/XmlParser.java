/*
 * Converts settings to and from XML with the JDK DOM and transformer APIs. An instance owns one
 * empty document: callers build elements on getDocument with the static getElement overloads,
 * append them and call write. Reading runs the other way: read parses a file into a root element
 * stripped of indentation text, and getObject turns each element back into a float array, Color,
 * Font or Xmlable. The class attribute written by getElement(Xmlable), or the TAGS table for
 * elements without one, decides which class rebuilds an element.
 */
package com.quatetec.resultJ;

import java.awt.Color;
import java.awt.Font;
import java.io.File;
import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Writes and reads settings as XML with the JDK's DOM. An XmlParser holds one new document to
 * fill and write; the static methods turn values (float arrays, colours, fonts, Xmlable objects)
 * into elements and back.
 */
public class XmlParser {

    public static final String FLOAT_ARRAY = "floatArray";
    public static final String COLOR = "color";
    public static final String FONT = "font";
    public static final String CLASS = "class";
    /**
     * Colours that stand for the series colour are written "auto,alpha".
     */
    public static final String AUTO = "auto";

    /**
     * Element names of the Xmlable classes (simple names in this package), for elements written
     * without a class attribute.
     */
    private static final Map<String, String> TAGS = new HashMap<>();

    static {
        // Keys are element tags and values are simple class names; getObject puts the package of
        // XmlParser in front, so "roi" resolves to com.quatetec.resultJ.SafeRoi.
        TAGS.put("shapePoint", "ShapePoint");
        TAGS.put("shapePointColor", "ShapePointColor");
        TAGS.put("tickness", "Thickness");
        TAGS.put("strokeLine", "StrokeLine");
        TAGS.put("strokeLineColor", "StrokeLineColor");
        TAGS.put("stroke", "SafeStroke");
        TAGS.put("coloredLabel", "ColoredLabel");
        TAGS.put("roi", "SafeRoi");
    }

    private final Document document;

    public XmlParser() {
        document = newDocumentBuilder().newDocument();
    }

    public Document getDocument() {
        return document;
    }

    /**
     * Writes the document, indented, to the path. Failures are reported and nothing is thrown.
     */
    public void write(String path) {
        try {
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            // Sets two spaces per level; this key belongs to the transformer bundled with the JDK,
            // and INDENT alone does not fix the width.
            transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
            transformer.transform(new DOMSource(document), new StreamResult(new File(path)));
        } catch (Exception e) {
            // The error goes to RJ.showError and the method returns normally either way.
            RJ.showError("XmlParser.write " + path + ": " + e, e);
        }
    }

    /**
     * The root element of the file, or null when it cannot be read. Text nodes of white space only
     * (the indentation) are dropped, so the first child of an element is its first element.
     */
    public static Element read(String path) {
        try {
            Document doc = newDocumentBuilder().parse(new File(path));
            Element root = doc.getDocumentElement();
            removeBlanks(root);
            return root;
        } catch (Exception e) {
            // Any parse or I/O failure, including a missing file, is reported and gives null, so
            // callers must check for null.
            RJ.showError("XmlParser.read " + path + ": " + e, e);
            return null;
        }
    }

    private static void removeBlanks(Node node) {
        NodeList children = node.getChildNodes();
        // Runs backwards because getChildNodes is live: removing a child shifts the later ones
        // down, and going from the end keeps every unvisited index valid.
        for (int i = children.getLength() - 1; i >= 0; i--) {
            Node child = children.item(i);
            // Text with any non-blank character stays; comments and other node kinds are neither
            // removed nor descended into.
            if (child.getNodeType() == Node.TEXT_NODE && child.getNodeValue().trim().isEmpty()) {
                node.removeChild(child);
            } else if (child.getNodeType() == Node.ELEMENT_NODE) {
                removeBlanks(child);
            }
        }
    }

    private static DocumentBuilder newDocumentBuilder() {
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder();
        } catch (ParserConfigurationException e) {
            // Wrapped as unchecked so the constructor needs no throws clause; in read it is caught
            // along with the other failures.
            throw new IllegalStateException(e);
        }
    }

    public static Element getElement(Document document, float[] array) {
        Element el = document.createElement(FLOAT_ARRAY);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < array.length; i++) {
            if (i > 0) sb.append(' ');
            // Float.toString keeps enough digits to read the same float back; {1.5f, 2f} is
            // written "1.5 2.0", and an empty array gives an empty attribute.
            sb.append(Float.toString(array[i]));
        }
        el.setAttribute("values", sb.toString());
        return el;
    }

    public static Element getElement(Document document, Color color) {
        Element el = document.createElement(COLOR);
        el.setAttribute("value", toString(color));
        return el;
    }

    public static Element getElement(Document document, Font font) {
        Element el = document.createElement(FONT);
        el.setAttribute("name", font.getName());
        el.setAttribute("style", Integer.toString(font.getStyle()));
        // The size is written as a float so fractional sizes such as 10.5 survive; the style is
        // the Font style bit mask.
        el.setAttribute("size", Float.toString(font.getSize2D()));
        return el;
    }

    /**
     * The object's own element, with a class attribute added when it has none, so getObject can
     * rebuild it whatever its tag.
     */
    public static Element getElement(Document document, Xmlable object) {
        Element el = object.getElement(document);
        if (!el.hasAttribute(CLASS)) {
            // The fully qualified name lets getObject find the class even when the tag is not in
            // TAGS; a class attribute the object set itself is kept.
            el.setAttribute(CLASS, object.getClass().getName());
        }
        return el;
    }

    /**
     * The value an element stands for: a float[], a Color, a Font, or an Xmlable rebuilt by the
     * class named in its class attribute or known by its tag. Null for a null or unknown element.
     */
    public static Object getObject(Element el) {
        if (el == null) {
            return null;
        }
        String tag = el.getNodeName();
        if (FLOAT_ARRAY.equals(tag)) {
            String values = el.getAttribute("values").trim();
            if (values.isEmpty()) {
                // Matches what getElement writes for an empty array; an unparsable number throws
                // NumberFormatException out of this method.
                return new float[0];
            }
            String[] items = values.split("\\s+");
            float[] array = new float[items.length];
            for (int i = 0; i < items.length; i++) {
                array[i] = Float.parseFloat(items[i]);
            }
            return array;
        } else if (COLOR.equals(tag)) {
            return toColor(el.getAttribute("value"));
        } else if (FONT.equals(tag)) {
            // Made at size 1 and then derived to the float size, since the int-sized constructor
            // would round 10.5 to 10.
            return new Font(el.getAttribute("name"), Integer.parseInt(el.getAttribute("style")), 1)
                    .deriveFont(Float.parseFloat(el.getAttribute("size")));
        }
        // A class attribute wins over the tag; a tag found in TAGS gets this package's name in
        // front, and anything else leaves name null, which gives a null result.
        String name = el.hasAttribute(CLASS) ? el.getAttribute(CLASS)
                : TAGS.containsKey(tag) ? XmlParser.class.getPackage().getName() + "." + TAGS.get(tag) : null;
        Class<?> type = null;
        try {
            type = name != null ? Class.forName(name) : null;
        } catch (ClassNotFoundException e) {
            type = null;
        }
        return type != null && Xmlable.class.isAssignableFrom(type) ? getObject(type, el) : null;
    }

    /**
     * Uses an (Element) constructor when there is one; otherwise asks a prototype, made with no
     * argument or with an empty title, to read the element.
     */
    private static Object getObject(Class<?> type, Element el) {
        try {
            try {
                // Tried in order: (Element), then no argument, then (String) with ""; if none
                // exists, the NoSuchMethodException reaches the outer catch.
                Constructor<?> c = type.getConstructor(Element.class);
                return c.newInstance(el);
            } catch (NoSuchMethodException e) {
                Xmlable prototype;
                try {
                    prototype = (Xmlable) type.getConstructor().newInstance();
                } catch (NoSuchMethodException e2) {
                    prototype = (Xmlable) type.getConstructor(String.class).newInstance("");
                }
                return prototype.getObject(el);
            }
        } catch (Exception e) {
            // Reflection errors and exceptions from the constructor or from the prototype's
            // getObject are all reported here and give null.
            RJ.showError("XmlParser.getObject " + type.getName() + ": " + e, e);
            return null;
        }
    }

    /**
     * "r,g,b,a" for a colour, "auto,a" for an AutoColor and "" for null.
     */
    public static String toString(Color color) {
        if (color == null) {
            return "";
        }
        if (color instanceof AutoColor) {
            // Only the alpha is kept for an AutoColor: one with alpha 128 writes "auto,128".
            return AUTO + "," + color.getAlpha();
        }
        // Opaque red writes "255,0,0,255"; the alpha is always written so that toColor restores
        // it.
        return color.getRed() + "," + color.getGreen() + "," + color.getBlue() + "," + color.getAlpha();
    }

    /**
     * Reads what toString(Color) writes, plus "r,g,b" (opaque) and "#rrggbb". An empty, "null" or
     * unreadable text gives null.
     */
    public static Color toColor(String s) {
        if (s == null) {
            return null;
        }
        s = s.trim();
        if (s.isEmpty() || "null".equals(s)) {
            return null;
        }
        try {
            if (s.startsWith("#")) {
                return Color.decode(s);
            }
            String[] p = s.split(",");
            if (AUTO.equals(p[0].trim())) {
                return new AutoColor(p.length > 1 ? Integer.parseInt(p[1].trim()) : 255);
            }
            // Two parts, or five or more, give null through the final return; "10,20,30" gives an
            // opaque colour with alpha 255.
            if (p.length == 3 || p.length == 4) {
                return new Color(Integer.parseInt(p[0].trim()), Integer.parseInt(p[1].trim()),
                        Integer.parseInt(p[2].trim()), p.length == 4 ? Integer.parseInt(p[3].trim()) : 255);
            }
        } catch (IllegalArgumentException e) {
            // Catches both parse errors (NumberFormatException is an IllegalArgumentException) and
            // components outside 0 to 255 that the Color constructor rejects.
            return null;
        }
        return null;
    }

    /**
     * True for "true" (any case), "yes" and "1".
     */
    public static boolean toBoolean(String s) {
        if (s == null) {
            return false;
        }
        s = s.trim();
        // Input is trimmed first, and "yes" matches in any case too; "1" must match exactly, so
        // anything else, including "0" or "", is false.
        return "true".equalsIgnoreCase(s) || "yes".equalsIgnoreCase(s) || "1".equals(s);
    }
}
