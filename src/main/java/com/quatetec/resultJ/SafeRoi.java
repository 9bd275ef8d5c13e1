/*
 * Wraps an ImageJ Roi so it can be written by Java serialization and as XML. The live Roi is
 * transient, and its name, stack position, colors, stroke, bounds, points, text and font are
 * copied into plain fields. storeRoi refreshes those fields from the live roi just before
 * writeObject or getElement emits them. On the way back, defaultReadObject or the Element
 * constructor refills the fields, and loadRoi rebuilds a Roi chosen by type. Holes travel as
 * nested SafeRoi objects through Java serialization and turn a polygon back into a ContourRoi; the
 * area and DoublePolygon are computed lazily and reset by setRoi.
 */
package com.quatetec.resultJ;

import ij.gui.EllipseRoi;
import ij.gui.Line;
import ij.gui.OvalRoi;
import ij.gui.PointRoi;
import ij.gui.PolygonRoi;
import ij.gui.Roi;
import ij.gui.TextRoi;
import ij.process.FloatPolygon;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Adaptation of the ImageJ Roi class for serialization
 */

public class SafeRoi implements Serializable, Xmlable {

    /**
     * Not serialized; after reading, loadRoi rebuilds it from the plain fields below.
     */
    private transient Roi roi;
    /**
     * Set to true only by storeRoi when it is given a null roi, so that loadRoi leaves roi null.
     * The XML constructor never sets it, so it stays false there and loadRoi always builds a roi.
     */
    private boolean empty;
    private String name;
    private int type;
    private boolean splineFit;
    private int position, channel, slice, frame;
    private Color strokeColor, fillColor;
    private SafeStroke stroke;
    private int cornerDiameter;
    private String text;
    private Font font;
    /**
     * NaN means the area has not been computed yet; getArea fills it once and setRoi resets it.
     */
    private double area = Double.NaN;
    /**
     * Built on demand by getPolygon and not serialized; setRoi clears it.
     */
    private transient DoublePolygon polygon;

    /**
     * Written by storeRoi from the float bounds; loadRoi needs it to rebuild ovals, rectangles and
     * text rois.
     */
    private Rectangle2D.Double bounds;
    protected SafeRoi[] holes;
    /**
     * storeRoi fills these only for PolygonRoi and Line selections, trimmed to the real point
     * count.
     */
    private float[] xpoints, ypoints;
    private static final long serialVersionUID = 1L;


    public SafeRoi(Roi roi) {
        setRoi(roi);
    }

    /**
     * Keeps both the polygon and its roi; the plain fields stay unset until a write calls
     * storeRoi.
     */
    public SafeRoi(DoublePolygon polygon) {
        this.roi = polygon.getRoi();
        this.polygon = polygon;
    }

    /**
     * A missing attribute comes back from DOM as an empty string, so any absent numeric attribute
     * makes the parse throw NumberFormatException. An element not named roi leaves every field at
     * its default and roi null.
     */
    public SafeRoi(Element rootNode) {
        if (rootNode != null && rootNode.getNodeName().equals("roi")) {
            name = rootNode.getAttribute("name");
            position = Integer.parseInt(rootNode.getAttribute("position"));
            frame = Integer.parseInt(rootNode.getAttribute("frame"));
            slice = Integer.parseInt(rootNode.getAttribute("slice"));
            channel = Integer.parseInt(rootNode.getAttribute("channel"));
            cornerDiameter = Integer.parseInt(rootNode.getAttribute("cornerDiameter"));
            type = Integer.parseInt(rootNode.getAttribute("type"));
            splineFit = Boolean.parseBoolean(rootNode.getAttribute("splineFit"));
            text = rootNode.getAttribute("text");
            bounds = new Rectangle2D.Double(Double.parseDouble(rootNode.getAttribute("x")),
                    Double.parseDouble(rootNode.getAttribute("y")),
                    Double.parseDouble(rootNode.getAttribute("width")),
                    Double.parseDouble(rootNode.getAttribute("height")));
            NodeList children = rootNode.getChildNodes();
            int n = children.getLength();
            // Child elements are matched by their id attribute and unknown ids are ignored. A
            // value of the wrong type falls back to null, or to an empty array for the point
            // lists.
            for (int i = 0; i < n; i++) {
                if (children.item(i).getNodeType() == Node.ELEMENT_NODE) {
                    Element child = (Element) children.item(i);
                    Object value = XmlParser.getObject(child);
                    String id = child.getAttribute("id");
                    if ("font".equals(id))
                        font = value instanceof Font? (Font) value: null;
                    else if ("xpoints".equals(id))
                        xpoints = value instanceof float[]? (float[])value: new float[0];
                    else if ("ypoints".equals(id))
                        ypoints = value instanceof float[]? (float[])value: new float[0];
                    else if ("strokecolor".equals(id))
                        strokeColor= value instanceof Color? (Color) value: null;
                    else if ("fillcolor".equals(id))
                        fillColor= value instanceof Color? (Color) value: null;
                    else if ("stroke".equals(id))
                        stroke = value instanceof SafeStroke? (SafeStroke) value: null;
                }
            }
            // holes is never read from XML, so an XML-loaded polygon always comes back as a plain
            // PolygonRoi.
            loadRoi();
        }
    }


    /**
     * Each SafeRoi in holes runs its own readObject during defaultReadObject, so hole rois already
     * exist when loadRoi converts them.
     */
    private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {
        ois.defaultReadObject();
        loadRoi();
    }


    private void writeObject(ObjectOutputStream out) throws IOException {
        // Refreshes the fields from the current roi first, so edits made to the live Roi after
        // construction are what gets written.
        storeRoi(roi);
        out.defaultWriteObject();
    }

    /**
     * When there is no polygon, the copy gets holes only through setRoi, that is, only when the
     * cloned roi is a ContourRoi.
     */
    public SafeRoi duplicate() {
        if (polygon != null) return new SafeRoi(polygon.duplicate());
        else return new SafeRoi((Roi) roi.clone());
    }

    /**
     * Copies whichever state the roi's subtype exposes. Text, font and splineFit are reset first
     * so values left over from a previous roi of another kind are not written again.
     */
    private void storeRoi(Roi roi) {
        if (roi != null) {
            empty = false;
            name = roi.getName();
            position = roi.getPosition();
            frame = roi.getTPosition();
            slice = roi.getZPosition();
            channel = roi.getCPosition();
            strokeColor = roi.getStrokeColor();
            fillColor = roi.getFillColor();
            stroke = new SafeStroke(roi.getStroke());
            cornerDiameter = roi.getCornerDiameter();
            type = roi.getType();
            bounds = roi.getFloatBounds();
            text = null;
            font = null;
            splineFit = false;
            // TextRoi is checked before PolygonRoi. Ovals and rectangles store only bounds and
            // cornerDiameter.
            if (roi instanceof TextRoi) {
                text = ((TextRoi)roi).getText();
                font = ((TextRoi)roi).getCurrentFont();
            } else if (roi instanceof PolygonRoi) {
                FloatPolygon fp = roi.getFloatPolygon();
                // FloatPolygon arrays can be longer than npoints, so they are trimmed to the real
                // count.
                this.xpoints = Arrays.copyOf(fp.xpoints, fp.npoints);
                this.ypoints = Arrays.copyOf(fp.ypoints, fp.npoints);
                splineFit = ((PolygonRoi)roi).isSplineFit();
            } else if (roi instanceof Line) {
                // The two endpoints stored here are read back by the LINE case in loadRoi.
                FloatPolygon fp = ((Line)roi).getFloatPoints();
                this.xpoints = Arrays.copyOf(fp.xpoints, fp.npoints);
                this.ypoints = Arrays.copyOf(fp.ypoints, fp.npoints);
            }
        } else {
            empty = true;
        }
        this.roi = roi;
    }

    public BasicStroke getStroke() {
        // Without a live roi, falls back to the stored SafeStroke, which gives a zero-width
        // BasicStroke when it holds no BasicStroke.
        return roi != null ? roi.getStroke() : stroke.getBasicStroke();
    }

    /**
     * Holes get the same stroke color recursively, but setFillColor does not touch them. With no
     * live roi nothing changes.
     */
    public void setStrokeColor(Color color) {
        if (roi != null) {
            roi.setStrokeColor(color);
            if (holes != null) {
                for (SafeRoi hole: holes) {
                    if (hole != null) hole.setStrokeColor(color);
                }
            }
        }
    }

    public void setFillColor(Color color) {
        if (roi != null) {
            roi.setFillColor(color);
        }
    }

    public String getName() {
        return roi != null ? roi.getName() : "";
    }

    public Color getStrokeColor() {
        return roi != null ? roi.getStrokeColor() : Color.GREEN;
    }

    public DoublePolygon getPolygon() {
        // Built once and cached. Each hole's polygon is built recursively and attached, so the
        // holes' own caches are filled too.
        if (polygon == null && roi != null) {
            // a polyline for line selections, a polygon otherwise
            int mode = isPolyLine(roi) ? Roi.POLYLINE : Roi.POLYGON;
            polygon = new DoublePolygon(roi, mode);
            if (holes != null) {
                DoublePolygon[] p = new DoublePolygon[holes.length];
                for (int i=0; i<holes.length; i++){
                    p[i] = holes[i].getPolygon();
                }
                polygon.setHoles(p);
            }
        }
        return polygon;
    }

    public Rectangle getBounds() {
        // With no roi this returns a zero-size rectangle at the origin.
        return roi != null ? roi.getBounds() : new Rectangle();
    }

    public boolean isEmpty () {
        // Depends only on the live roi, not on the empty flag.
        return roi == null;
    }

    public boolean isPolyLine () {
        return isPolyLine(roi);
    }

    /**
     * Clears the cached bounds, polygon and area so they follow the new roi. Holes are replaced
     * only for a ContourRoi; for any other type the earlier holes array stays.
     */
    public void setRoi(Roi roi) {
        this.roi = roi;
        bounds = null;
        polygon = null;
        area = Double.NaN;
        if (roi instanceof ContourRoi) {
            holes = toArray(((ContourRoi)roi).getHoles());
        }
    }

    public Roi[] getHoles() {
        return toArray(holes);
    }

    public int getHolesCount() {
        return holes != null ? holes.length: 0;
    }

    public Roi getRoi() {
        return roi;
    }

    public Roi cloneRoi() {
        return roi != null ? (Roi) roi.clone() : null;
    }

    /**
     * A null array gives an empty array. Each entry is the live roi of the wrapper, not a copy.
     */
    public static Roi[] toArray(SafeRoi[] src) {
        if (src != null) {
            Roi[] dst = new Roi[src.length];
            for (int i = 0; i < src.length; i++)
                dst[i] = src[i].getRoi();
            return dst;
        } else
            return new Roi[0];
    }

    public static SafeRoi[] toArray(Roi[] src) {
        if (src != null) {
            SafeRoi[] dst = new SafeRoi[src.length];
            for (int i = 0; i < src.length; i++)
                dst[i] = new SafeRoi(src[i]);
            return dst;
        } else
            return new SafeRoi[0];
    }

    public double getArea() {
        // Computed once through DoublePolygon.getArea and cached until setRoi. This does not
        // subtract getHolesArea; callers combine the two themselves.
        if (roi != null) {
            if (Double.isNaN(area)) area = DoublePolygon.getArea(roi);
            return area;
        } else return 0;
    }

    public double getHolesArea() {
        double area = 0;
        if (holes != null && holes.length > 0) {
            // Sums each hole's cached area; holes of holes are not visited here.
            for (SafeRoi hole: holes) area += hole.getArea();
        }
        return area;
    }

    private void loadRoi() {
        // Runs only when no roi is present and storeRoi did not record an empty one; the stored
        // type picks the Roi subclass to build.
        if (roi == null && !empty) {
            switch (type) {
                case Roi.POLYLINE:
                case Roi.FREELINE:
                case Roi.POLYGON:
                case Roi.FREEROI:
                case Roi.TRACED_ROI:
                case Roi.ANGLE:
                    // Holes read back with the roi make it a ContourRoi again.
                    roi = getHolesCount() > 0 ? new ContourRoi(xpoints, ypoints, xpoints.length, type) : new PolygonRoi(xpoints, ypoints, type);
                    // Each hole is rebuilt as a ContourRoi polygon by toContourRoi.
                    if (roi instanceof ContourRoi) ((ContourRoi) roi).setHoles(toContourRoi(holes));
                    // Re-applies spline fitting, since only the raw vertices were stored.
                    if (splineFit) ((PolygonRoi) roi).fitSpline();
                    break;
                case Roi.OVAL: roi = new OvalRoi(bounds.x, bounds.y, bounds.width, bounds.height);
                    break;
                case Roi.LINE:
                    // Missing endpoints become NaN coordinates. For example, xpoints {3, 8} and
                    // ypoints {1, 5} give Line(3, 1, 8, 5).
                    double x1 = xpoints.length > 0 ? xpoints[0] : Double.NaN;
                    double x2 = xpoints.length > 1 ? xpoints[1] : Double.NaN;
                    double y1 = ypoints.length > 0 ? ypoints[0] : Double.NaN;
                    double y2 = ypoints.length > 1 ? ypoints[1] : Double.NaN;
                    roi = new Line(x1, y1, x2, y2);
                    break;
                case Roi.POINT: roi = new PointRoi(xpoints, ypoints);
                    break;
                default:
                    // Non-empty text gives a TextRoi at the bounds origin with the stored font.
                    // Otherwise a rectangle is built with the stored corner diameter; an XML text
                    // attribute that was never written arrives as empty and also lands here.
                    if (text != null && !text.isEmpty()) roi = new TextRoi(bounds.x, bounds.y, text, font);
                    else roi = new Roi(bounds.x, bounds.y, bounds.width, bounds.height, cornerDiameter);
                    break;
            }
            if (roi != null) {
                roi.setName(name);
                // A positive single stack position wins. Otherwise the hyperstack position is
                // used; for example, position 0 with channel 2, slice 5 and frame 1 calls
                // setPosition(2, 5, 1).
                if (position > 0) {
                    roi.setPosition(position);
                } else {
                    roi.setPosition(channel, slice, frame);
                }
                roi.setStrokeColor(strokeColor);
                roi.setFillColor(fillColor);
                // A null stroke leaves the new roi's default stroke in place.
                if (stroke != null) roi.setStroke(stroke.getBasicStroke());
            }
        }
    }

    /**
     * A null wrapper or a wrapper without a roi leaves a null slot. Every other hole becomes a
     * POLYGON-type ContourRoi from its float polygon, trimmed to npoints.
     */
    private static ContourRoi[] toContourRoi(SafeRoi[] src) {
        ContourRoi[] dst = new ContourRoi[src.length];
        for (int i = 0; i < src.length; i++) {
            Roi r = src[i] != null ? src[i].getRoi() : null;
            if (r != null) {
                FloatPolygon fp = r.getFloatPolygon();
                dst[i] = new ContourRoi(Arrays.copyOf(fp.xpoints, fp.npoints), Arrays.copyOf(fp.ypoints, fp.npoints), fp.npoints, Roi.POLYGON);
            }
        }
        return dst;
    }

    public static boolean isPoint (Roi roi) {
        return roi instanceof PointRoi;
    }

    public static boolean isPolyLine (Roi roi) {
        // A null roi maps to type 0, which matches none of the three line types, so it gives
        // false.
        int type = roi != null ? roi.getType() : 0;
        return type == Roi.POLYLINE || type == Roi.FREELINE || type == Roi.LINE;
    }

    public static boolean isEllipse (Roi roi) {
        return roi instanceof EllipseRoi;
    }


    public Element getElement(Document document) {

        // Refreshes the fields from the live roi. Holes, area and polygon are not written to XML.
        if (roi != null) storeRoi(roi);

        Element rootNode = document.createElement("roi");

        rootNode.setAttribute("name", name);
        rootNode.setAttribute("type", Integer.toString(type));
        rootNode.setAttribute("position", Integer.toString(position));
        rootNode.setAttribute("channel", Integer.toString(channel));
        rootNode.setAttribute("slice", Integer.toString(slice));
        rootNode.setAttribute("frame", Integer.toString(frame));
        rootNode.setAttribute("cornerDiameter", Integer.toString(cornerDiameter));
        // Omitted when null; the reader then sees an empty string, which loadRoi treats as no
        // text.
        if (text != null) rootNode.setAttribute("text", text);
        rootNode.setAttribute("splineFit", Boolean.toString(splineFit));
        if (bounds != null) {
            rootNode.setAttribute("x", Double.toString(bounds.x));
            rootNode.setAttribute("y", Double.toString(bounds.y));
            rootNode.setAttribute("width", Double.toString(bounds.width));
            rootNode.setAttribute("height", Double.toString(bounds.height));
        }
        // Each child carries the id that the Element constructor looks for.
        if (xpoints != null) {
            Element child = XmlParser.getElement(document, xpoints);
            child.setAttribute("id", "xpoints");
            rootNode.appendChild(child);
        }
        if (ypoints != null) {
            Element child = XmlParser.getElement(document, ypoints);
            child.setAttribute("id", "ypoints");
            rootNode.appendChild(child);
        }
        if (font != null) {
            Element child = XmlParser.getElement(document, font);
            child.setAttribute("id", "font");
            rootNode.appendChild(child);
        }
        if (strokeColor != null) {
            Element child = XmlParser.getElement(document, strokeColor);
            child.setAttribute("id", "strokecolor");
            rootNode.appendChild(child);
        }
        if (fillColor != null) {
            Element child = XmlParser.getElement(document, fillColor);
            child.setAttribute("id", "fillcolor");
            rootNode.appendChild(child);
        }
        if (stroke != null) {
            Element child = XmlParser.getElement(document, stroke);
            child.setAttribute("id", "stroke");
            rootNode.appendChild(child);
        }

        return rootNode;
    }

    public Object getObject(Element item) {
        // Ignores this instance and builds a new wrapper from the element.
        return new SafeRoi(item);
    }

    /**
     * Builds a document with a rois root holding one roi element per input, writes it to path, and
     * returns path unchanged.
     */
    public static String exportToXml(String path, Roi[] roiList) {
        XmlParser parser = new XmlParser();
        Document xmlDoc = parser.getDocument();
        Element rootNode =  xmlDoc.createElement("rois");
        xmlDoc.appendChild(rootNode);

        for (Roi roi: roiList) {
            rootNode.appendChild(new SafeRoi(roi).getElement(xmlDoc));
        }
        parser.write(path);
        return path;
    }

    public static Roi[] importFromXml(String path) {
        Element root = XmlParser.read(path);
        ArrayList<Roi> roiList = new ArrayList<>();
        // A missing root or one not named rois gives an empty array. An element child not named
        // roi adds a null entry.
        if (root != null && root.getNodeName().equals("rois")) {
            NodeList rois = root.getChildNodes();
            for (int i = 0; i < rois.getLength(); i++) {
                if (rois.item(i).getNodeType() == Node.ELEMENT_NODE) {
                    SafeRoi roi = new SafeRoi((Element) rois.item(i));
                    roiList.add(roi.getRoi());
                }
            }
        }
        return roiList.toArray(new Roi[0]);
    }

    public static Roi toPolygonRoi(Roi roi) {
        // A null roi or one already of type POLYGON is returned as the same object; any other roi
        // gets a new PolygonRoi.
        if (roi != null && roi.getType() != Roi.POLYGON) {
            Roi targetRoi;
            FloatPolygon fp = roi.getFloatPolygon();
            // A single point has no area as a polygon, so it becomes a 1x1 pixel square.
            if (fp.npoints == 1) {
                targetRoi = getPolygonRoi(fp.xpoints[0], fp.ypoints[0]);
            } else {
                float[] xpoints = Arrays.copyOf(fp.xpoints, fp.npoints);
                float[] ypoints = Arrays.copyOf(fp.ypoints, fp.npoints);
                targetRoi = new PolygonRoi(xpoints, ypoints, Roi.POLYGON);
            }
            // Copies the same position, name, colors and stroke that loadRoi restores.
            if (roi.getPosition() > 0) {
                targetRoi.setPosition(roi.getPosition());
            } else {
                targetRoi.setPosition(roi.getCPosition(), roi.getZPosition(), roi.getTPosition());
            }
            targetRoi.setName(roi.getName());
            targetRoi.setStrokeColor(roi.getStrokeColor());
            targetRoi.setFillColor(roi.getFillColor());
            targetRoi.setStroke(roi.getStroke());
            return targetRoi;
        } else return roi;
    }

    public static Roi getPolygonRoi(float x, float y) {
        // Corners run clockwise in image coordinates; for example, x = 4 and y = 7 give (4,7),
        // (5,7), (5,8), (4,8).
        float[] xPoly = new float[4], yPoly = new float[4];
        xPoly[0] = x; yPoly[0] = y;
        xPoly[1] = x+1; yPoly[1] = y;
        xPoly[2] = x+1; yPoly[2] = y+1;
        xPoly[3] = x; yPoly[3] = y+1;
        return new PolygonRoi(xPoly, yPoly, Roi.POLYGON);
    }
}
