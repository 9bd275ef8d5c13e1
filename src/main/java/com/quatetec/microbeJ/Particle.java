/*
 * Represents one detected object and derives all of its measures from its outline. setRoi wraps
 * the outline in a SafeRoi, then updateShape computes the centre, area, perimeter, circularity,
 * Feret length, width and angle, and updateShapeProperty stores a ShapeValue under "SHAPE" in the
 * properties map. setIntensity adds the mean intensity and its z-score against the whole image.
 * getHeadings and getValue expose the fixed HEADINGS followed by every property key as one row of
 * a table; "KEY.sub" reads a sub-value of a stored value. The same geometry also supplies
 * distances, positions relative to an axis, link curves and overlay drawing.
 */
package com.quatetec.microbeJ;

import com.quatetec.microbeJ.value.AssociationValue;
import com.quatetec.resultJ.ContourShape;
import com.quatetec.resultJ.Coordinate;
import com.quatetec.resultJ.Distance;
import com.quatetec.resultJ.DoublePolygon;
import com.quatetec.resultJ.EditListItem;
import com.quatetec.resultJ.FloatPoint;
import com.quatetec.resultJ.FloatShape;
import com.quatetec.resultJ.ImCalibration;
import com.quatetec.resultJ.ImPosition;
import com.quatetec.resultJ.ListOfAttribute;
import com.quatetec.resultJ.RangeAttribute;
import com.quatetec.resultJ.RelativeDistance;
import com.quatetec.resultJ.RelativePolygon;
import com.quatetec.resultJ.RelativePosition;
import com.quatetec.resultJ.SafeRoi;
import com.quatetec.resultJ.Stat;
import com.quatetec.resultJ.value.AbstractValue;
import com.quatetec.resultJ.value.ShapeValue;

import ij.gui.Overlay;
import ij.gui.Roi;
import ij.gui.ShapeRoi;
import ij.gui.TextRoi;
import ij.process.FloatPolygon;
import ij.process.ImageProcessor;
import ij.process.ImageStatistics;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Rectangle;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One detected object: its id and label, its outline (kept as a SafeRoi), its place in the
 * image, the calibration and the settings it was found with, and its measures. Sizes are
 * calibrated; the centre (getX, getY) is in pixels. The measures and the extra properties are the
 * values of its row in the edit list and the results.
 */
public class Particle implements Boundary, EditListItem, Cloneable, Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Key under which updateShapeProperty stores the morphology ShapeValue.
     */
    public static final String SHAPE = "SHAPE";

    /**
     * Fixed columns, in table order; each has a case in getValue, and getHeadings appends property
     * keys after them.
     */
    public static final String[] HEADINGS = {"NAME", "TYPE", "POSITION", "CHANNEL", "SLICE", "FRAME", "X", "Y",
        "AREA", "LENGTH", "WIDTH", "PERIMETER", "CIRCULARITY", "ANGLE", "INTENSITY", "ZSCORE", "RELEVANT", "PARENT"};

    public int id;
    protected String name;
    protected SafeRoi roi;
    protected ImPosition position;
    protected ImCalibration calibration;
    protected Parameter parameters;
    protected ListOfAxis skeleton;
    protected Particle parent;
    /**
     * Particles start as accepted until a filter or the user clears this.
     */
    protected boolean relevant = true;
    /**
     * Index of this particle's ShapeFilter within the parameters (getShape).
     */
    protected int shapeIndex;
    protected Color color;
    /**
     * Contour centroid in pixels, not calibrated.
     */
    protected double x, y;
    protected double area, length, width, perimeter, circularity, angle;
    /**
     * NaN until setIntensity runs; getAttributes skips NaN values, so the filter does not test
     * them.
     */
    protected double intensity = Double.NaN, zscore = Double.NaN;
    protected Stat widthStat;
    /**
     * Insertion order is kept, so extra headings appear in the order the properties were first
     * set.
     */
    protected final LinkedHashMap<String, Object> properties = new LinkedHashMap<>();

    public Particle() {
        // Leaves roi and calibration null; getCalibration fills calibration on first use.
        position = new ImPosition();
    }

    public Particle(int id, String name, Roi roi, ImPosition position, ImCalibration calibration, Parameter parameters) {
        this.id = id;
        this.name = name;
        this.position = position != null ? position : new ImPosition();
        this.parameters = parameters;
        // Calibration comes from the argument, else the parameters, else a default ImCalibration.
        this.calibration = calibration != null ? calibration
                : parameters != null ? parameters.getCalibration() : new ImCalibration();
        // Must come last: measuring uses the calibration set just above.
        setRoi(roi);
    }

    /**
     * Keeps the outline and measures it again.
     */
    public void setRoi(Roi roi) {
        // A null roi leaves the earlier measures as they were, since updateShape returns early,
        // but SHAPE is still rebuilt from them.
        this.roi = roi != null ? new SafeRoi(roi) : null;
        // Measures first, because updateShapeProperty builds SHAPE from them.
        updateShape();
        updateShapeProperty();
    }

    /**
     * Centre, area (less the holes the outline keeps), perimeter, circularity, and length and
     * width as the largest and smallest caliper (Feret) diameters. Subclasses with an axis
     * replace length and width.
     */
    protected void updateShape() {
        Roi r = getRoi();
        if (r == null) {
            return;
        }
        double[] c = r.getContourCentroid();
        x = c[0];
        y = c[1];
        ImCalibration cal = getCalibration();
        // getDistance(1) is used as the calibrated size of one pixel; area scales by its square,
        // so 200 pixels at 0.1 units per pixel give 2.
        double unit = cal.getDistance(1);
        // A line roi encloses nothing, so its area is 0.
        double a = r.isArea() ? roi.getArea() - roi.getHolesArea() : 0;
        area = a * unit * unit;
        perimeter = cal.getDistance(r.getLength());
        // 4πA/P², capped at 1: a 10x10 square gives 4π·100/1600 ≈ 0.785; zero perimeter gives 0.
        circularity = perimeter > 0 ? Math.min(1, 4 * Math.PI * area / (perimeter * perimeter)) : 0;
        // ImageJ Feret values: [0] largest diameter, [1] its angle in degrees, [2] smallest
        // caliper width.
        double[] feret = r.getFeretValues();
        length = cal.getDistance(feret[0]);
        width = cal.getDistance(feret[2]);
        // The angle is kept in degrees and not calibrated.
        angle = feret[1];
    }

    public String getName() {
        return name;
    }

    public Roi getRoi() {
        return roi != null ? roi.getRoi() : null;
    }

    public ImPosition getImPosition() {
        return position;
    }

    public ImCalibration getCalibration() {
        if (calibration == null) {
            // Computed once and cached on first call.
            calibration = parameters != null ? parameters.getCalibration() : new ImCalibration();
        }
        return calibration;
    }

    public Parameter getParameters() {
        return parameters;
    }

    public Particle getParent() {
        return parent;
    }

    public void setParent(Particle parent) {
        this.parent = parent;
    }

    /**
     * Accepted by the shape filter (or enabled by hand).
     */
    public boolean isRelevant() {
        return relevant;
    }

    public void setRelevant(boolean relevant) {
        this.relevant = relevant;
    }

    public void setShapeIndex(int shapeIndex) {
        this.shapeIndex = shapeIndex;
        Object sv = properties.get(SHAPE);
        // Updates the morphology of the stored ShapeValue too, so the results follow the new index
        // without re-measuring.
        if (sv instanceof ShapeValue) {
            ((ShapeValue) sv).setMorphology(shapeIndex);
        }
    }

    public ShapeFilter getShapeFilter() {
        // Without parameters a default ShapeFilter is returned.
        return parameters != null ? parameters.getShape(shapeIndex) : new ShapeFilter();
    }

    public Display getDisplayFilter() {
        return getShapeFilter().display;
    }

    public Axis getAxis() {
        // Only the first axis of the skeleton is used.
        return skeleton != null ? skeleton.getFirst() : null;
    }

    public float getX() {
        return (float) x;
    }

    public float getY() {
        return (float) y;
    }

    public FloatPoint getCenter() {
        return new FloatPoint(x, y);
    }

    @Override
    public double getArea() {
        return area;
    }

    @Override
    public double getWidth() {
        return width;
    }

    @Override
    public double getLength() {
        return length;
    }

    @Override
    public double getIntensity() {
        return intensity;
    }

    @Override
    public double getZscore() {
        return zscore;
    }

    public double getCircularity() {
        return circularity;
    }

    public void setArea(double area) {
        this.area = area;
    }

    public void setWidth(double width) {
        this.width = width;
    }

    public void setLength(double length) {
        this.length = length;
    }

    public void setWidthStat(Stat stat) {
        this.widthStat = stat;
    }

    /**
     * The mean of the image inside the outline and out of its holes, and its z-score against the
     * whole image.
     */
    public void setIntensity(ImageProcessor ip) {
        Roi r = getRoi();
        if (ip == null || r == null) {
            return;
        }
        // Clears any roi so the statistics cover the whole image; these are the reference for the
        // z-score.
        ip.resetRoi();
        ImageStatistics all = ImageStatistics.getStatistics(ip, ImageStatistics.MEAN + ImageStatistics.STD_DEV, null);
        Rectangle b = r.getBounds();
        double mean;
        if (r.isArea() && b.width > 0 && b.height > 0) {
            Roi inside = r;
            // Each hole is cut out in turn with a ShapeRoi NOT, so its pixels do not count in the
            // mean.
            for (Roi hole : roi.getHoles()) {
                inside = new ShapeRoi(inside).not(new ShapeRoi(hole));
            }
            ip.setRoi(inside);
            mean = ImageStatistics.getStatistics(ip, ImageStatistics.MEAN, null).mean;
            // Cleared again so later users of the processor do not inherit this outline.
            ip.resetRoi();
        } else {
            // A line (a feature along the outline or the axis) encloses no pixel: the mean along it,
            // one sample a pixel.
            FloatPolygon line = r.getInterpolatedPolygon(1, false);
            double sum = 0;
            for (int i = 0; i < line.npoints; i++) {
                sum += ip.getInterpolatedValue(line.xpoints[i], line.ypoints[i]);
            }
            // An empty line gives NaN, not a division by zero.
            mean = line.npoints > 0 ? sum / line.npoints : Double.NaN;
        }
        intensity = mean;
        // A mean of 120 on an image with mean 100 and deviation 10 gives 2; a flat image gives 0.
        zscore = all.stdDev > 0 ? (mean - all.mean) / all.stdDev : 0;
    }

    public void setColor(Color color) {
        this.color = color;
        if (roi != null) {
            roi.setStrokeColor(color);
        }
    }

    /**
     * Derived measures after area, length or width were set by hand.
     */
    public void updateShapeProperty() {
        // Perimeter cannot be set by hand, so only area changes here: halving the area halves
        // circularity.
        circularity = perimeter > 0 ? Math.min(1, 4 * Math.PI * area / (perimeter * perimeter)) : 0;
        // Replaces the whole SHAPE value with a fresh ShapeValue.
        setProperty(SHAPE, getShapeValue());
    }

    /**
     * The morphology record of the results ("SHAPE.area", "SHAPE.width.mean"...): the measures,
     * roundness, solidity, aspect ratio, orientation, caliper diameters and the outline in the
     * particle's frame, which the cell charts draw.
     */
    protected ShapeValue getShapeValue() {
        ShapeValue sv = new ShapeValue(shapeIndex);
        sv.setArea((float) area);
        sv.setLength((float) length);
        sv.setCircularity((float) circularity);
        sv.setPerimeter((float) perimeter);
        if (length > 0) {
            // 4A/(πL²) is 1 for a circle of diameter L; an ellipse with axes 20 and 10 (area ≈157)
            // gives 0.5.
            sv.setRoundness((float) (4 * area / (Math.PI * length * length)));
        }
        if (width > 0) {
            // Length 20 and width 10 give 2; zero width leaves the aspect ratio unset.
            sv.setAspectRatio((float) (length / width));
        }
        sv.setOrientation((float) angle);
        // A width profile, when one was set, is used instead of the single width.
        if (widthStat != null) {
            sv.setWidth(widthStat);
        } else {
            sv.setWidth((float) width);
        }
        sv.setConstrictionRatio(Float.NaN);
        Roi r = getRoi();
        if (r != null && r.isArea()) {
            // The roi area and the hull area are both in pixels, so the solidity ratio has no
            // unit; it is capped at 1.
            java.awt.Polygon hull = r.getConvexHull();
            double hullArea = hull != null ? DoublePolygon.getArea(hull) : 0;
            if (hullArea > 0) {
                sv.setSolidity((float) Math.min(1, roi.getArea() / hullArea));
            }
            double[] feret = r.getFeretValues();
            ImCalibration cal = getCalibration();
            // Passed as smallest then largest diameter, both calibrated.
            sv.setFeret((float) cal.getDistance(feret[2]), (float) cal.getDistance(feret[0]));
            sv.setShape(getContourShape());
        }
        return sv;
    }

    /**
     * The outline in calibrated units, for the cell charts (they turn it along its long axis).
     */
    protected ContourShape getContourShape() {
        DoublePolygon p = getPolygon();
        // Fewer than three points outline nothing, so no shape is given to the charts.
        if (p == null || p.npoints < 3) {
            return null;
        }
        // getPolygon builds a new polygon, so scaling it leaves the roi untouched.
        p.scale(getCalibration().getDistance(1));
        return new ContourShape(p, null, null);
    }

    public void setProperty(String key, Object value) {
        properties.put(key, value);
    }

    public Object getProperty(String key) {
        return properties.get(key);
    }

    public Map<String, Object> getProperties() {
        return properties;
    }

    public boolean isSegmentable() {
        return true;
    }

    public String getTitle() {
        return "Particle";
    }

    public boolean contains(float px, float py) {
        Roi r = getRoi();
        // Roi.containsPoint misses points inside the sub-pixel outlines read back from a file.
        return r != null && r.getFloatPolygon().contains(px, py);
    }

    /**
     * The ranges of the filter each measure of the boundary must fall in. An unmeasured intensity
     * is not tested.
     */
    public ListOfAttribute getAttributes(Boundary boundary, ShapeFilter filter, int item) {
        // Attributes are tested against the given boundary, which need not be this particle;
        // filter must not be null when it is set.
        ArrayList<RangeAttribute> attributes = new ArrayList<>();
        if (boundary != null) {
            attributes.add(new RangeAttribute(filter.area, boundary.getArea()));
            attributes.add(new RangeAttribute(filter.length, boundary.getLength()));
            attributes.add(new RangeAttribute(filter.width, boundary.getWidth()));
            // Circularity is only known for particles, not for other boundaries.
            if (boundary instanceof Particle) {
                attributes.add(new RangeAttribute(filter.circularity, ((Particle) boundary).getCircularity()));
            }
            if (!Double.isNaN(boundary.getIntensity())) {
                attributes.add(new RangeAttribute(filter.intensity, boundary.getIntensity()));
            }
            if (!Double.isNaN(boundary.getZscore())) {
                attributes.add(new RangeAttribute(filter.zscore, boundary.getZscore()));
            }
        }
        return new ListOfAttribute(attributes);
    }

    public DoublePolygon getPolygon() {
        Roi r = getRoi();
        // A new polygon on each call, so callers may change it.
        return r != null ? new DoublePolygon(r) : null;
    }

    public DoublePolygon[] getPolygons() {
        DoublePolygon p = getPolygon();
        return p != null ? new DoublePolygon[]{p} : new DoublePolygon[0];
    }

    /**
     * The shapes distances are measured to: the outline.
     */
    public FloatShape[] getReferences() {
        DoublePolygon p = getPolygon();
        return p != null ? new FloatShape[]{p} : new FloatShape[0];
    }

    public Coordinate getCoord(int mode) {
        // The mode is not used here: always the centre.
        return new Coordinate(x, y);
    }

    /**
     * The distance from a point: to the outline for mode 0 (0 inside it), to the centre
     * otherwise (pixels).
     */
    public double getDistWith(double px, double py, int mode) {
        if (mode == 0 && getRoi() != null) {
            // Contains uses the float polygon, so sub-pixel outlines are tested exactly.
            if (contains((float) px, (float) py)) {
                return 0;
            }
            return getNearestPoint(new FloatPoint(px, py)).getDist(px, py);
        }
        return getCoord(mode).getDist(px, py);
    }

    /**
     * The point in the frame of this particle's axis; without an axis only the image position,
     * the distance from the centre and the reference (the centre) are set.
     */
    public RelativePosition getRelativePosition(FloatPoint p, int origin) {
        Axis axis = getAxis();
        if (axis != null && !axis.isEmpty()) {
            return axis.getRelativePosition(p, origin);
        }
        RelativePosition rp = new RelativePosition();
        rp.cart = new FloatPoint(p.x, p.y);
        rp.ref = getCenter();
        ImCalibration cal = getCalibration();
        // Offset from the centre in calibrated units; the origin argument is only used by the
        // axis.
        rp.rel = new FloatPoint(cal.getDistance(p.x - x), cal.getDistance(p.y - y));
        rp.distCenter = cal.getDistance(Math.hypot(p.x - x, p.y - y));
        rp.length = (float) length;
        rp.width = (float) width;
        // Half-length is 1: a point 3 units from the centre of a particle 10 long gives 0.6.
        rp.position = length > 0 ? rp.distCenter / (length / 2) : 0;
        return rp;
    }

    public RelativePolygon getRelativePolygon(DoublePolygon polygon, int origin) {
        RelativePolygon rp = new RelativePolygon();
        for (int i = 0; i < polygon.npoints; i++) {
            rp.add(getRelativePosition(new FloatPoint(polygon.xpoints[i], polygon.ypoints[i]), origin));
        }
        return rp;
    }

    /**
     * The line from this particle's centre to the anchor, bent towards the control point when one
     * is given (a quadratic Bézier curve).
     */
    public DoublePolygon getLinkPolygon(FloatPoint anchor, FloatPoint control) {
        // The link is an open polyline that always starts at the centre.
        DoublePolygon p = new DoublePolygon(Roi.POLYLINE);
        p.addPoint(x, y);
        if (anchor == null) {
            return p;
        }
        if (control != null && !control.isEmpty()) {
            // t runs from 0.05 to 0.95 in 19 steps, and the end points are added separately; at
            // t=0.5 the point is 0.25·centre + 0.5·control + 0.25·anchor.
            int n = 20;
            for (int i = 1; i < n; i++) {
                double t = (double) i / n;
                double bx = (1 - t) * (1 - t) * x + 2 * t * (1 - t) * control.x + t * t * anchor.x;
                double by = (1 - t) * (1 - t) * y + 2 * t * (1 - t) * control.y + t * t * anchor.y;
                p.addPoint(bx, by);
            }
        }
        // An anchor on the centre is not added, so the polyline has no repeated vertex.
        if (anchor.x != x || anchor.y != y) {
            p.addPoint(anchor.x, anchor.y);
        }
        return p;
    }

    public DoublePolygon getLinkPolygon(FloatPoint anchor) {
        return getLinkPolygon(anchor, null);
    }

    /**
     * The orientation of the particle, in degrees.
     */
    public double getPivot() {
        return angle;
    }

    public AssociationValue getParentLabel(Particle child) {
        // Labels with this particle's own name and id, whatever the child; a null name becomes "".
        return new AssociationValue(name != null ? name : "", id);
    }

    /**
     * The distance between two particles in this particle's frame (calibrated): along its axis
     * and across it. Mode 0 measures centre to centre; any other mode from the nearest point of
     * each outline to the other's centre.
     */
    public Distance getRelativeDistance(int mode, Particle p1, Particle p2) {
        // The positions are taken in this particle's frame, even when p1 and p2 are other
        // particles.
        FloatPoint a = mode == 0 ? p1.getCenter() : p1.getNearestPoint(p2.getCenter());
        FloatPoint b = mode == 0 ? p2.getCenter() : p2.getNearestPoint(p1.getCenter());
        return new RelativeDistance(getRelativePosition(a, 0), getRelativePosition(b, 0));
    }

    /**
     * The calibrated distance to another particle: centre to centre (mode 0) or between the
     * nearest outline points.
     */
    public Distance getAbsoluteDistance(int mode, Particle p) {
        FloatPoint a = mode == 0 ? getCenter() : getNearestPoint(p.getCenter());
        FloatPoint b = mode == 0 ? p.getCenter() : p.getNearestPoint(getCenter());
        ImCalibration cal = getCalibration();
        // The x and y components point from a to b, each calibrated.
        return new Distance(cal.getDistance(b.x - a.x), cal.getDistance(b.y - a.y));
    }

    /**
     * The point of the outline nearest to p (the centre when there is no outline).
     */
    public FloatPoint getNearestPoint(FloatPoint p) {
        DoublePolygon poly = getPolygon();
        if (poly == null || poly.npoints == 0) {
            return getCenter();
        }
        // Searches the polygon's shape points; when nothing is found it falls back to the centre.
        FloatPoint n = DoublePolygon.getNearestPoint(p.x, p.y, poly.getShapePoints());
        return n != null ? n : getCenter();
    }

    /**
     * Adds a roi to the overlay, in the particle's colour when it is kept and in the rejected
     * colour otherwise, with the label at its centre when asked.
     */
    public void addToOverlay(Roi r, Overlay overlay, boolean active, boolean label, boolean orientation, BasicStroke stroke, Color rejectedColor) {
        if (r == null || !active) {
            return;
        }
        // The rejected colour wins; otherwise the particle colour is used only when the roi has no
        // stroke colour yet.
        if (!relevant && rejectedColor != null) {
            r.setStrokeColor(rejectedColor);
        } else if (r.getStrokeColor() == null && color != null) {
            r.setStrokeColor(color);
        }
        if (stroke != null) {
            r.setStroke(stroke);
        }
        // The position is set before the roi is added, so the overlay shows it only on this
        // particle's plane.
        setOverlayPosition(r);
        overlay.add(r);
        if (label && name != null) {
            // The label sits at the centre and takes the outline's colour.
            TextRoi t = new TextRoi(x, y, name);
            t.setStrokeColor(r.getStrokeColor());
            setOverlayPosition(t);
            overlay.add(t);
        }
        if (orientation) {
            Axis axis = getAxis();
            // Draws the medial line of the axis, when there is one, as the orientation.
            Roi a = axis != null ? axis.getRoi(Axis.MEDIAL) : null;
            if (a != null) {
                a.setStrokeColor(r.getStrokeColor());
                setOverlayPosition(a);
                overlay.add(a);
            }
        }
    }

    private void setOverlayPosition(Roi r) {
        if (position.isHyperStack()) {
            // On a hyperstack channel 0 means every channel; slice and frame go from 0-based to
            // ImageJ's 1-based numbers.
            r.setPosition(0, position.getSlice() + 1, position.getFrame() + 1);
        } else {
            r.setPosition(position.getPosition() + 1);
        }
    }

    /**
     * The outline of the particle as it is shown on the image.
     */
    public Overlay getOverlayBoundary(boolean label, boolean orientation) {
        Overlay overlay = new Overlay();
        Display display = getDisplayFilter();
        Roi r = getRoi();
        if (r != null) {
            if (color == null) {
                // The display's boundary colour is used only when the particle has no colour of
                // its own.
                r.setStrokeColor(display.boundary.getColor());
            }
            // Rejected particles are drawn even when the boundary display is off, so they show in
            // the rejected colour.
            addToOverlay(r, overlay, display.boundary.isActive() || !relevant, label, orientation,
                    display.boundary.getBasicStroke(), display.rejected.getColor());
        }
        return overlay;
    }

    public String getType() {
        // The settings title when it is set and not empty, else this class's title.
        return parameters != null && parameters.getTitle() != null && !parameters.getTitle().isEmpty()
                ? parameters.getTitle() : getTitle();
    }

    @Override
    public String[] getHeadings() {
        List<String> h = new ArrayList<>();
        for (String s : HEADINGS) {
            h.add(s);
        }
        for (String k : properties.keySet()) {
            // Keys already among the fixed headings are not listed twice.
            if (!h.contains(k)) {
                h.add(k);
            }
        }
        return h.toArray(new String[0]);
    }

    /**
     * The value of a heading: a measure, a place, or a property; "KEY.label" reads the label of
     * the value cell stored under KEY.
     */
    @Override
    public Object getValue(String heading) {
        if (heading == null || heading.isEmpty()) {
            return null;
        }
        switch (heading) {
            case "NAME":
                return name;
            case "TYPE":
                return getType();
            case "POSITION":
                // Positions are stored from 0 and shown from 1.
                return position.getPosition() + 1;
            case "CHANNEL":
                return position.getChannel() + 1;
            case "SLICE":
                return position.getSlice() + 1;
            case "FRAME":
                return position.getFrame() + 1;
            case "X":
                return x;
            case "Y":
                return y;
            case "AREA":
                return area;
            case "LENGTH":
                return length;
            case "WIDTH":
                return width;
            case "PERIMETER":
                return perimeter;
            case "CIRCULARITY":
                return circularity;
            case "ANGLE":
                return angle;
            case "INTENSITY":
                return intensity;
            case "ZSCORE":
                return zscore;
            case "RELEVANT":
                return relevant;
            case "PARENT":
                // The link to the parent (its name, with the PARENT.* values) when there is one.
                if (properties.get("PARENT") != null) {
                    return properties.get("PARENT");
                }
                return parent != null ? parent.getName() : null;
            default:
                // A stored property wins over the dotted lookup, even when its key contains a dot.
                if (properties.containsKey(heading)) {
                    return properties.get(heading);
                }
                int dot = heading.indexOf('.');
                // "SHAPE.area" splits at the first dot: getValue("SHAPE") gives the ShapeValue and
                // get("area") reads from it; a leading dot is not split.
                if (dot > 0) {
                    Object v = getValue(heading.substring(0, dot));
                    if (v instanceof AbstractValue) {
                        return ((AbstractValue) v).get(heading.substring(dot + 1));
                    }
                }
                return null;
        }
    }

    @Override
    public String getItemId() {
        return name;
    }

    @Override
    public String getParentItemId() {
        // The parent is identified by its name, like this particle.
        return parent != null ? parent.getItemId() : null;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Object.clone copies fields shallowly, so the clone shares the properties map, roi,
        // position and parameters with this particle.
        return super.clone();
    }

    @Override
    public String toString() {
        return name;
    }
}
