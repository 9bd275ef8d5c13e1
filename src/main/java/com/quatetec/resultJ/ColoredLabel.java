/*
 * Pairs a title with a colour and an index, compares and matches labels mostly by title, and
 * writes or reads itself as a coloredLabel XML element using XmlParser's colour conversion.
 * titleRaw keeps the constructor's title while setTitle changes only the displayed one, and
 * getIndex tries the raw title before the displayed one.
 */
package com.quatetec.resultJ;

import java.awt.Color;
import java.io.Serializable;

import javax.swing.Icon;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ColoredLabel implements Serializable, Cloneable, Comparable, Xmlable {

    public String title;
    public String titleRaw;
    public Color color;
    public int index;

    public static String DEFAULT_TITLE = "";
    public static Color DEFAULT_COLOR = Color.WHITE;

    private static final long serialVersionUID = 1L;

    public ColoredLabel() {
        this(0, DEFAULT_TITLE, DEFAULT_COLOR);
    }

    public ColoredLabel(String title, Color color) {
        this(0, title, color);
    }

    public ColoredLabel(int index, String title, Color color) {
        this.title = title;
        // setTitle leaves titleRaw alone, so getRawTitle keeps returning the title given here
        // unless the public field is set directly.
        this.titleRaw = title;
        this.color = color;
        this.index = index;
    }

    public Color getColor() {
        return getColor(255);
    }

    public Color getColor(int alpha) {
        // Alpha 255 returns the stored instance itself; any other value builds a new Color with
        // the same RGB, which requires color to be non-null.
        return (alpha != 255) ? new Color(color.getRed(), color.getGreen(), color.getBlue(), alpha): color;
    }

    public String getTitle() {
        return title;
    }

    public String getRawTitle() {
        return (titleRaw != null) ? titleRaw : title;
    }

    public int getIndex() {
        return index;
    }

    public void setColor(Color color) {
        this.color = color;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public Icon getIcon(int w, int h) {
        return new ColorIcon(color, w, h);
    }

    public int getIndex(Comparable[] list) {
        // Tries the raw title first and the displayed title only when that finds nothing; returns
        // -1 if neither matches.
        int i = findIndex(getRawTitle(), list);
        if (i < 0) {
            i = findIndex(getTitle(), list);
        }
        return i;
    }

    /**
     * Returns the first entry whose toString, or for a SeriesTitle whose getValue, equals str; a
     * null str gives -1.
     */
    public static int findIndex(String str, Object[] list) {
        if (str != null) {
            for (int i = 0; i < list.length; i++) {
                if (str.equals(list[i].toString())) {
                    return i;
                } else {
                    if ((list[i] instanceof SeriesTitle) && str.equals(((SeriesTitle) list[i]).getValue())) {
                        return i;
                    }
                }
            }
        }
        return -1;
    }

    public boolean equals(Object o) {
        if (o instanceof ColoredLabel) {
            final ColoredLabel lb = (ColoredLabel) o;
            // Two labels are equal when either their titles or their colours match, with two nulls
            // counting as a match, so labels A and B that are both red are equal.
            return (title != null && title.equals(lb.title)
                    || title == null && lb.title == null) ||
                    (color != null && color.equals(lb.color))
                    || color == null && lb.color == null;
        } else if (o instanceof String) {
            return title != null && title.equals(o);
        } else if (o instanceof Color) {
            return color != null && color.equals(o);
        } else {
            return false;
        }
    }

    public int compareTo(Object o) {
        if (o instanceof ColoredLabel) {
            final ColoredLabel lb = (ColoredLabel) o;
            if (title != null && lb.title != null) {
                return title.compareTo(lb.title);
            }
        }
        // Reached for non-labels and whenever either title is null, so those cases always sort
        // first.
        return -1;
    }

    public String toString() {
        // Starts from Object's default text, then strips the Color class name from the colour's
        // text.
        return super.toString() + " " + ((color != null) ?
                title + " " + color.toString().replace("java.awt.Color", "") :
                title + " [null]");
    }

    public Element getElement(Document document) {
        Element el = document.createElement("coloredLabel");
        el.setAttribute("title", title);
        el.setAttribute("index", Integer.toString(index));
        el.setAttribute("color", XmlParser.toString(color));
        return el;
    }

    public Object getObject(Element el) {
        // Builds a new label rather than filling this one; a null element gives null, and the
        // loaded title also becomes the raw title.
        return (el != null) ?
                new ColoredLabel(Integer.parseInt(el.getAttribute("index")), el.getAttribute("title"),
                        XmlParser.toColor(el.getAttribute("color"))) : null;
    }

}
