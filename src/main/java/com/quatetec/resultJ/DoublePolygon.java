/*
 * Stores an outline as float coordinate arrays whose first npoints entries are used, together with
 * a type (polygon, polyline or points), optional hole polygons and drawing style. Shapes are built
 * from ImageJ rois or through addPoint, and getRoi turns them back into rois. Containment, overlap
 * and intersection go through the even-odd path of the outline and its holes, while length, area,
 * resampling, curvature and projection read the arrays directly. Transforms change the points in
 * place, holes included, so callers duplicate first when the original must stay as it is. The
 * transient stroke and style are not serialized.
 */
package com.quatetec.resultJ;

import ij.IJ;
import ij.gui.Line;
import ij.gui.PointRoi;
import ij.gui.PolygonRoi;
import ij.gui.Roi;
import ij.process.FloatPolygon;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Rectangle2D;
import java.io.Serializable;
import java.util.Arrays;

/**
 * A polygon, polyline or point set with float coordinates, optional holes and drawing style. The
 * type follows the Roi constants: POLYGON (2), POLYLINE (6) or POINT (10).
 */
public class DoublePolygon implements FloatShape, Serializable {

    /**
     * The number of used entries; the arrays may be longer, so every loop stops at npoints and
     * never at the array length.
     */
    public int npoints;
    public float[] xpoints;
    public float[] ypoints;
    /**
     * One of Roi.POLYGON, POLYLINE or POINT; it decides closing, filling and containment, and how
     * overlap and length are measured.
     */
    private int type;
    /**
     * 0: no tip, 1: the first end of a polyline is extended when it is intersected, 2: both ends.
     */
    private int tipMode;
    /**
     * Inner outlines cut out of the shape. Entries may be null and are skipped everywhere; the
     * path, containment, area, crossing and transforms use the holes, but getRoi and sub do not.
     */
    private DoublePolygon[] holes;
    private String name;
    private Color color, fillColor;
    private float strokeWidth = 1;
    /**
     * Not serialized. While it is null, getStroke builds a BasicStroke from strokeWidth, so a
     * deserialized polygon keeps its width.
     */
    private transient Stroke stroke;
    private boolean active = true;
    private int axisMode;
    /**
     * Not serialized, so after reading back it stays null until it is set again.
     */
    private transient Object style;
    private static final long serialVersionUID = 1L;

    public DoublePolygon() {
        this(Roi.POLYGON);
    }

    public DoublePolygon(int type) {
        this.type = type;
        xpoints = new float[10];
        ypoints = new float[10];
    }

    public DoublePolygon(DoublePolygon source) {
        type = source.type;
        npoints = source.npoints;
        // The copied arrays are at least one entry long even for an empty source.
        xpoints = Arrays.copyOf(source.xpoints, Math.max(npoints, 1));
        ypoints = Arrays.copyOf(source.ypoints, Math.max(npoints, 1));
        tipMode = source.tipMode;
        if (source.holes != null) {
            holes = new DoublePolygon[source.holes.length];
            // Holes are copied through duplicate, so changing a copied hole leaves the source
            // untouched.
            for (int i = 0; i < holes.length; i++) holes[i] = source.holes[i] != null ? source.holes[i].duplicate() : null;
        }
        name = source.name;
        color = source.color;
        fillColor = source.fillColor;
        strokeWidth = source.strokeWidth;
        // The stroke and style objects are shared with the source by reference, not copied.
        stroke = source.stroke;
        active = source.active;
        axisMode = source.axisMode;
        style = source.style;
    }

    /**
     * Line selections become polylines, point selections points and every other roi a polygon.
     */
    public DoublePolygon(Roi roi) {
        this(roi, getType(roi));
    }

    public DoublePolygon(Roi roi, int type) {
        this.type = type;
        // A null roi gives an empty FloatPolygon, so the result has no points and the default
        // style.
        FloatPolygon fp = getFloatPolygon(roi);
        npoints = fp.npoints;
        xpoints = Arrays.copyOf(fp.xpoints, Math.max(npoints, 1));
        ypoints = Arrays.copyOf(fp.ypoints, Math.max(npoints, 1));
        if (roi != null) {
            name = roi.getName();
            color = roi.getStrokeColor();
            fillColor = roi.getFillColor();
            strokeWidth = roi.getStrokeWidth();
            // Holes of a ContourRoi always become polygons, whatever type was chosen for the
            // outline.
            if (roi instanceof ContourRoi && ((ContourRoi) roi).getHoles() != null) {
                ContourRoi[] h = ((ContourRoi) roi).getHoles();
                holes = new DoublePolygon[h.length];
                for (int i = 0; i < h.length; i++) holes[i] = h[i] != null ? new DoublePolygon(h[i], Roi.POLYGON) : null;
            }
        }
    }

    private static int getType(Roi roi) {
        if (roi == null) return Roi.POLYGON;
        // PointRoi is tested before isLine, so point selections are never taken as polylines.
        if (roi instanceof PointRoi) return Roi.POINT;
        if (roi.isLine()) return Roi.POLYLINE;
        return Roi.POLYGON;
    }

    public DoublePolygon duplicate() {
        return new DoublePolygon(this);
    }

    public void addPoint(FloatPoint p) {
        addPoint(p.x, p.y);
    }

    public void addPoint(double x, double y) {
        if (npoints == xpoints.length) {
            // The arrays grow to 2n+1 entries, e.g. 10 to 21, so repeated adds cost amortized
            // constant time and even a zero-length array grows.
            xpoints = Arrays.copyOf(xpoints, npoints * 2 + 1);
            ypoints = Arrays.copyOf(ypoints, npoints * 2 + 1);
        }
        xpoints[npoints] = (float) x;
        ypoints[npoints] = (float) y;
        npoints++;
    }

    public boolean isPolygon() {
        return type == Roi.POLYGON;
    }

    public boolean isPolyline() {
        return type == Roi.POLYLINE;
    }

    public boolean isPoint() {
        return type == Roi.POINT;
    }

    public int getTipMode() {
        return tipMode;
    }

    public boolean containsHoles() {
        return holes != null && holes.length > 0;
    }

    public DoublePolygon[] getHoles() {
        return holes;
    }

    public void setHoles(DoublePolygon[] holes) {
        this.holes = holes;
    }

    /* ---------------------------------------------------------------- style */

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setColor(Color color) {
        this.color = color;
    }

    public Color getColor() {
        return color;
    }

    public void setFillColor(Color fillColor) {
        this.fillColor = fillColor;
    }

    public Color getFillColor() {
        return fillColor;
    }

    public void setStroke(Stroke stroke) {
        this.stroke = stroke;
        // Only a BasicStroke updates strokeWidth; any other stroke leaves the stored width, which
        // point radii and getRoi still use.
        if (stroke instanceof BasicStroke) strokeWidth = ((BasicStroke) stroke).getLineWidth();
    }

    public Stroke getStroke() {
        // Without a stored stroke, a new BasicStroke of strokeWidth is built on each call.
        return stroke != null ? stroke : new BasicStroke(strokeWidth);
    }

    public void setStrokeWidth(float width) {
        strokeWidth = width;
        // Clearing the stroke makes getStroke build one with the new width.
        stroke = null;
    }

    public float getStrokeWidth() {
        return strokeWidth;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isActive() {
        return active;
    }

    public void setAxisMode(int axisMode) {
        this.axisMode = axisMode;
    }

    public int getAxisMode() {
        return axisMode;
    }

    /**
     * The chart style of this polygon, as the chart that shows it gives it.
     */
    public void setStyle(Object style) {
        this.style = style;
    }

    public Object getStyle() {
        return style;
    }

    /* ------------------------------------------------------------- geometry */

    public Rectangle2D.Float getFloatBounds() {
        // With no points the bounds are a zero rectangle at the origin.
        if (npoints == 0) return new Rectangle2D.Float();
        // The maximum starts at -Float.MAX_VALUE because Float.MIN_VALUE is the smallest positive
        // float, not the most negative one.
        float xmin = Float.MAX_VALUE, ymin = Float.MAX_VALUE, xmax = -Float.MAX_VALUE, ymax = -Float.MAX_VALUE;
        for (int i = 0; i < npoints; i++) {
            xmin = Math.min(xmin, xpoints[i]);
            xmax = Math.max(xmax, xpoints[i]);
            ymin = Math.min(ymin, ypoints[i]);
            ymax = Math.max(ymax, ypoints[i]);
        }
        return new Rectangle2D.Float(xmin, ymin, xmax - xmin, ymax - ymin);
    }

    /**
     * The smallest integer rectangle that encloses the points.
     */
    public Rectangle getBounds() {
        return getFloatBounds().getBounds();
    }

    /**
     * The outline as a path; holes are added as sub-paths under the even-odd rule.
     */
    public Path2D.Double getPath() {
        // Under the even-odd rule a hole sub-path inside the outline is left out when the path is
        // filled or turned into an Area.
        Path2D.Double path = new Path2D.Double(Path2D.WIND_EVEN_ODD);
        appendTo(path);
        if (holes != null) for (DoublePolygon hole : holes) if (hole != null) hole.appendTo(path);
        return path;
    }

    private void appendTo(Path2D path) {
        if (npoints > 0) {
            path.moveTo(xpoints[0], ypoints[0]);
            for (int i = 1; i < npoints; i++) path.lineTo(xpoints[i], ypoints[i]);
            // Only polygons are closed, so a polyline's path ends at its last point.
            if (isPolygon()) path.closePath();
        }
    }

    private Area getAreaShape() {
        return new Area(getPath());
    }

    /**
     * Inside the outline (even-odd rule) and outside every hole. Only polygons contain points.
     */
    public boolean contains(float x, float y) {
        // Fewer than three points enclose nothing; a point inside any hole is outside the shape.
        if (!isPolygon() || npoints < 3 || !contains(xpoints, ypoints, npoints, x, y)) return false;
        if (holes != null) {
            for (DoublePolygon hole : holes) {
                if (hole != null && contains(hole.xpoints, hole.ypoints, hole.npoints, x, y)) return false;
            }
        }
        return true;
    }

    private static boolean contains(float[] xp, float[] yp, int n, double x, double y) {
        boolean inside = false;
        for (int i = 0, j = n - 1; i < n; j = i++) {
            // This is ray casting: each edge that straddles the point's y and crosses to the left
            // of x flips the state, and an odd count means inside. Division by zero cannot happen
            // because straddling edges never have equal y values, and the && skips the division
            // otherwise.
            if (((yp[i] >= y) != (yp[j] >= y)) && (x > (xp[j] - xp[i]) * (y - yp[i]) / (yp[j] - yp[i]) + xp[i])) inside = !inside;
        }
        return inside;
    }

    /**
     * Whether the rectangle between (x1, y1) and (x2, y2) meets this shape: its area for a polygon
     * (a rectangle lying inside a hole does not), one of its segments for a polyline, one of its
     * points for a point set.
     */
    public boolean overlaps(double x1, double y1, double x2, double y2) {
        // The corners may be given in any order; e.g. (5, 1) and (2, 4) give the rectangle at (2,
        // 1), 3 wide and 3 high.
        Rectangle2D r = new Rectangle2D.Double(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1));
        if (npoints == 0) return false;
        switch (type) {
            case Roi.POINT:
                for (int i = 0; i < npoints; i++) if (r.contains(xpoints[i], ypoints[i])) return true;
                return false;
            case Roi.POLYLINE:
                // A one-point polyline has no segment, so only its point is tested.
                if (npoints == 1) return r.contains(xpoints[0], ypoints[0]);
                for (int i = 1; i < npoints; i++) {
                    if (r.intersectsLine(xpoints[i - 1], ypoints[i - 1], xpoints[i], ypoints[i])) return true;
                }
                return false;
            default:
                // The Area is built from the even-odd path, so a rectangle lying wholly in a hole
                // leaves an empty intersection.
                Area a = getAreaShape();
                a.intersect(new Area(r));
                return !a.isEmpty();
        }
    }

    /**
     * Whether the roi meets this shape. Two areas overlap when their intersection is not empty; a
     * line overlaps when one of its segments crosses the other shape or lies inside it.
     */
    public boolean overlaps(Roi roi) {
        if (roi == null) return false;
        // The roi is converted through the constructor, so its kind follows getType.
        return overlaps(new DoublePolygon(roi));
    }

    public boolean overlaps(DoublePolygon dp) {
        if (dp == null || npoints == 0 || dp.npoints == 0) return false;
        // Two polygons are compared by area, so holes are respected and touching edges alone do
        // not count.
        if (isPolygon() && dp.isPolygon()) {
            Area a = getAreaShape();
            a.intersect(dp.getAreaShape());
            return !a.isEmpty();
        }
        // The non-polygon side is walked point by point; when neither side is a polygon, this one
        // is walked against dp.
        DoublePolygon lines = isPolygon() ? dp : this;
        DoublePolygon other = isPolygon() ? this : dp;
        for (int i = 0; i < lines.npoints; i++) {
            // A vertex inside the polygon counts even when no edge crosses, e.g. a polyline lying
            // wholly inside.
            if (other.isPolygon() && other.contains(lines.xpoints[i], lines.ypoints[i])) return true;
            if (lines.isPolyline() && i > 0 && other.crosses(lines.xpoints[i - 1], lines.ypoints[i - 1], lines.xpoints[i], lines.ypoints[i])) return true;
        }
        // Points and lines without area can only meet at identical coordinates, compared exactly.
        if (lines.isPoint() && !other.isPolygon()) {
            for (int i = 0; i < lines.npoints; i++) {
                for (int j = 0; j < other.npoints; j++) if (lines.xpoints[i] == other.xpoints[j] && lines.ypoints[i] == other.ypoints[j]) return true;
            }
        }
        return false;
    }

    private boolean crosses(double x1, double y1, double x2, double y2) {
        // For a polygon one extra step wraps b round to 0, so the closing edge from the last point
        // back to the first is tested too.
        int n = isPolygon() ? npoints + 1 : npoints;
        for (int i = 1; i < n; i++) {
            int a = i - 1, b = i % npoints;
            // Line2D.linesIntersect also reports touching and collinear overlapping segments.
            if (Line2D.linesIntersect(x1, y1, x2, y2, xpoints[a], ypoints[a], xpoints[b], ypoints[b])) return true;
        }
        // Hole edges count as crossings, so a segment that enters a hole meets the shape.
        if (holes != null) for (DoublePolygon hole : holes) if (hole != null && hole.crosses(x1, y1, x2, y2)) return true;
        return false;
    }

    /**
     * The common part of two polygons. When it falls apart, the largest piece is returned. Null
     * when they do not meet.
     */
    public DoublePolygon intersection(DoublePolygon dp) {
        // Polylines and points have no area, so they always give null.
        if (dp == null || !isPolygon() || !dp.isPolygon()) return null;
        Area a = getAreaShape();
        a.intersect(dp.getAreaShape());
        if (a.isEmpty()) return null;
        DoublePolygon best = null;
        double bestArea = 0;
        DoublePolygon current = null;
        double[] c = new double[6];
        // Each SEG_MOVETO to SEG_CLOSE run of the Area's path is one closed piece; straight-edged
        // input yields only these segment kinds.
        for (PathIterator it = a.getPathIterator(null); !it.isDone(); it.next()) {
            switch (it.currentSegment(c)) {
                case PathIterator.SEG_MOVETO:
                    current = new DoublePolygon(Roi.POLYGON);
                    current.addPoint(c[0], c[1]);
                    break;
                case PathIterator.SEG_LINETO:
                    if (current != null) current.addPoint(c[0], c[1]);
                    break;
                case PathIterator.SEG_CLOSE:
                    if (current != null) {
                        // getArea of a piece is unsigned, so orientation does not matter; a
                        // strictly larger area is needed, so on ties the first piece is kept.
                        double area = current.getArea();
                        if (area > bestArea) {
                            bestArea = area;
                            best = current;
                        }
                    }
                    current = null;
                    break;
            }
        }
        // The piece is built only from points, so the result carries no holes and none of this
        // polygon's style.
        return best;
    }

    /**
     * The enclosed area minus the holes; 0 for a polyline or points.
     */
    public double getArea() {
        if (!isPolygon()) return 0;
        double area = getArea(xpoints, ypoints, npoints);
        // Holes are subtracted as unsigned areas, whichever way they wind.
        if (holes != null) for (DoublePolygon hole : holes) if (hole != null) area -= getArea(hole.xpoints, hole.ypoints, hole.npoints);
        return area;
    }

    private static double getArea(float[] x, float[] y, int n) {
        double a = 0;
        // This is the shoelace formula with a wrap-around pair. The square (0,0),(2,0),(2,2),(0,2)
        // sums to -8, giving |-8/2| = 4; casting to double before adding keeps float precision.
        for (int i = 0, j = n - 1; i < n; j = i++) a += ((double) x[j] + x[i]) * ((double) y[j] - y[i]);
        return Math.abs(a / 2);
    }

    public static double getArea(Polygon p) {
        if (p == null) return 0;
        double a = 0;
        // Int coordinates are widened to double first, so large polygons do not overflow int.
        for (int i = 0, j = p.npoints - 1; i < p.npoints; j = i++) a += ((double) p.xpoints[j] + p.xpoints[i]) * ((double) p.ypoints[j] - p.ypoints[i]);
        return Math.abs(a / 2);
    }

    /**
     * The area enclosed by the roi's outline (holes not removed); 0 for lines and points.
     */
    public static double getArea(Roi roi) {
        if (roi == null || roi.isLine() || roi instanceof PointRoi) return 0;
        FloatPolygon fp = getFloatPolygon(roi);
        return getArea(fp.xpoints, fp.ypoints, fp.npoints);
    }

    /**
     * With typed true a polygon is measured closed and a polyline open; with false the path is
     * always measured open.
     */
    public double getLength(boolean typed) {
        double length = getLength(0, npoints - 1);
        // The closing edge is added only for a polygon with at least two points; with typed false
        // the closing edge is not added, whatever the type.
        if (typed && isPolygon() && npoints > 1) length += Geometry.getDist(xpoints[npoints - 1], ypoints[npoints - 1], xpoints[0], ypoints[0]);
        return length;
    }

    /**
     * The length along the points from index start to index end. For a polygon, a start after the
     * end goes round through the last point.
     */
    public double getLength(int start, int end) {
        double length = 0;
        if (npoints < 2) return 0;
        // Indices are clamped into range, so out-of-range values measure to the nearest end and
        // never throw.
        start = Math.max(0, Math.min(start, npoints - 1));
        end = Math.max(0, Math.min(end, npoints - 1));
        int i = start;
        while (i != end) {
            int next = i + 1;
            if (next >= npoints) {
                // A polyline stops at its last point.
                if (!isPolygon()) break;
                next = 0;
            }
            // For a polyline a start after the end measures nothing, and the result is 0; for a
            // polygon with 5 points, start 3 and end 1 walk 3→4→0→1.
            if (start > end && !isPolygon()) break;
            length += Geometry.getDist(xpoints[i], ypoints[i], xpoints[next], ypoints[next]);
            i = next;
        }
        return length;
    }

    /**
     * The points from a to b, inclusive, as a polyline. When a is after b it goes round the end,
     * through the last point back to the first.
     */
    public DoublePolygon sub(int a, int b) {
        // The result is always a polyline, even when taken from a polygon.
        DoublePolygon p = new DoublePolygon(Roi.POLYLINE);
        if (npoints == 0) return p;
        a = Math.max(0, Math.min(a, npoints - 1));
        b = Math.max(0, Math.min(b, npoints - 1));
        int i = a;
        while (true) {
            p.addPoint(xpoints[i], ypoints[i]);
            if (i == b) break;
            // The index wraps for every type, so with 5 points, a 3 and b 1 give the points 3, 4,
            // 0 and 1; a equal to b gives one point.
            i = (i + 1) % npoints;
        }
        // The fill colour and holes are not carried over.
        p.name = name;
        p.color = color;
        p.strokeWidth = strokeWidth;
        return p;
    }

    /**
     * Resamples the outline in place with points spaced by interval along it. A polyline keeps
     * both end points; a polygon starts at its first point and goes round.
     */
    public void interpolate(double interval) {
        // Fewer than two points, or an interval of zero, below zero or NaN, leave the polygon
        // unchanged.
        if (npoints < 2 || !(interval > 0)) return;
        boolean closed = isPolygon();
        int n = closed ? npoints + 1 : npoints;
        // The estimate has room for all samples plus both ends; at least 16 entries, and doubling
        // below if it falls short.
        float[] nx = new float[Math.max(16, (int) (getLength(true) / interval) + 3)];
        float[] ny = new float[nx.length];
        int count = 0;
        nx[count] = xpoints[0];
        ny[count++] = ypoints[0];
        // remain is the distance left before the next sample and is carried over segment ends. For
        // a polyline (0,0),(1.5,0),(3,0) with interval 1, the first segment leaves 0.5 over, so
        // the second samples at x = 2 and 3, giving 0, 1, 2, 3.
        double remain = interval;
        for (int i = 1; i < n; i++) {
            double x0 = xpoints[i - 1], y0 = ypoints[i - 1];
            double x1 = xpoints[i % npoints], y1 = ypoints[i % npoints];
            double seg = Geometry.getDist(x0, y0, x1, y1);
            double pos = 0;
            // The small tolerance lets a sample land exactly on a segment end despite rounding.
            while (seg - pos >= remain - 1e-9) {
                pos += remain;
                // A zero-length segment takes no samples, because remain stays above the tolerance
                // after every step.
                double r = seg > 0 ? pos / seg : 0;
                if (count == nx.length) {
                    nx = Arrays.copyOf(nx, count * 2);
                    ny = Arrays.copyOf(ny, count * 2);
                }
                nx[count] = (float) (x0 + r * (x1 - x0));
                ny[count++] = (float) (y0 + r * (y1 - y0));
                remain = interval;
            }
            // Distance used on this segment after its last sample counts toward the next one.
            remain -= seg - pos;
        }
        if (closed) {
            // The last sample falls on the first point when the length is a multiple of interval.
            if (count > 1 && Geometry.getDist(nx[count - 1], ny[count - 1], nx[0], ny[0]) < interval * 1e-3) count--;
        } else if (Geometry.getDist(nx[count - 1], ny[count - 1], xpoints[npoints - 1], ypoints[npoints - 1]) > interval * 1e-3) {
            if (count == nx.length) {
                nx = Arrays.copyOf(nx, count + 1);
                ny = Arrays.copyOf(ny, count + 1);
            }
            nx[count] = xpoints[npoints - 1];
            ny[count++] = ypoints[npoints - 1];
        }
        xpoints = nx;
        ypoints = ny;
        npoints = count;
    }

    /**
     * A spline through the points with samples about one unit apart, as ImageJ builds for
     * straightening.
     */
    public DoublePolygon fitSplineForStraightening() {
        DoublePolygon p = new DoublePolygon(this);
        if (npoints >= 2) {
            // ImageJ's PolygonRoi does the fitting on trimmed copies of the arrays; the result
            // keeps this polygon's type, style and holes.
            PolygonRoi roi = new PolygonRoi(Arrays.copyOf(xpoints, npoints), Arrays.copyOf(ypoints, npoints), npoints, isPolygon() ? Roi.POLYGON : Roi.POLYLINE);
            roi.fitSplineForStraightening();
            FloatPolygon fp = roi.getFloatPolygon();
            p.npoints = fp.npoints;
            p.xpoints = Arrays.copyOf(fp.xpoints, Math.max(1, fp.npoints));
            p.ypoints = Arrays.copyOf(fp.ypoints, Math.max(1, fp.npoints));
        }
        return p;
    }

    /**
     * The spline resampled with points spaced by interval.
     */
    public DoublePolygon fitSplineForStraightening(double interval) {
        DoublePolygon p = fitSplineForStraightening();
        // The spline from ImageJ is already spaced about one unit apart, so interval 1 skips
        // resampling.
        if (interval > 0 && interval != 1) p.interpolate(interval);
        return p;
    }

    /**
     * The signed turning angle at each point between the directions from delta points before and
     * to delta points after it (ends clamped). With perLength the angle is divided by the path
     * length between these two points, which gives the curvature.
     */
    public double[] getSignedCurvature(double delta, boolean perLength) {
        double[] c = new double[npoints];
        // The neighbour offset is rounded and at least 1, so delta 0.3 still compares neighbouring
        // points.
        int d = Math.max(1, (int) Math.round(delta));
        for (int i = 0; i < npoints; i++) {
            int a = Math.max(0, i - d), b = Math.min(npoints - 1, i + d);
            // Because d is at least 1, only the first and last points get 0; points near the ends
            // use the clamped neighbours.
            if (a == i || b == i) {
                c[i] = 0;
                continue;
            }
            double a1 = Math.atan2(ypoints[i] - ypoints[a], xpoints[i] - xpoints[a]);
            double a2 = Math.atan2(ypoints[b] - ypoints[i], xpoints[b] - xpoints[i]);
            double angle = a2 - a1;
            while (angle > Math.PI) angle -= 2 * Math.PI;
            while (angle < -Math.PI) angle += 2 * Math.PI;
            // The length runs along the points from a to b, e.g. a quarter turn over a path length
            // of 2 gives π/4.
            double length = perLength ? getLength(a, b) : 1;
            c[i] = length > 0 ? angle / length : 0;
        }
        return c;
    }

    /**
     * The point of the outline nearest to p, with its distance.
     */
    public Projection getProjectionOrthogonal(FloatPoint p) {
        Projection best = new Projection();
        // NaN marks "no projection" for an empty polygon or a null point.
        best.projection = Double.NaN;
        if (npoints == 0 || p == null) return best;
        if (npoints == 1) {
            best.x = xpoints[0];
            best.y = ypoints[0];
            best.projection = Geometry.getDist(p.x, p.y, xpoints[0], ypoints[0]);
            return best;
        }
        // For a polygon the closing edge, from the last point to point 0, is tested too.
        int n = isPolygon() ? npoints + 1 : npoints;
        double min = Double.MAX_VALUE;
        for (int i = 1; i < n; i++) {
            int a = i - 1, b = i % npoints;
            double dx = xpoints[b] - xpoints[a], dy = ypoints[b] - ypoints[a];
            double l2 = dx * dx + dy * dy;
            // r is the clamped position of the foot of the perpendicular; for the segment
            // (0,0)-(10,0) and the point (3,4), r is 0.3, the point is (3,0) and the distance is
            // 4. A zero-length segment uses its start.
            double r = l2 > 0 ? ((p.x - xpoints[a]) * dx + (p.y - ypoints[a]) * dy) / l2 : 0;
            r = Math.max(0, Math.min(1, r));
            double x = xpoints[a] + r * dx, y = ypoints[a] + r * dy;
            double dist = Geometry.getDist(p.x, p.y, x, y);
            // A strict comparison keeps the first segment when two are equally near.
            if (dist < min) {
                min = dist;
                best.x = (float) x;
                best.y = (float) y;
                best.index = a;
                best.r = r;
                best.projection = dist;
            }
        }
        return best;
    }

    /**
     * A point of an outline: the segment starts at index, r is the position along it (0 to 1) and
     * projection the distance from the projected point.
     */
    public static class Projection extends FloatPoint {
        public double projection;
        public int index;
        public double r;
        private static final long serialVersionUID = 1L;
    }

    /* ------------------------------------------------------------ transform */

    public void translate(double dx, double dy) {
        for (int i = 0; i < npoints; i++) {
            xpoints[i] = (float) (xpoints[i] + dx);
            ypoints[i] = (float) (ypoints[i] + dy);
        }
        // Holes move with the outline, so they stay aligned.
        if (holes != null) for (DoublePolygon hole : holes) if (hole != null) hole.translate(dx, dy);
    }

    public void translate(int dx, int dy) {
        translate((double) dx, (double) dy);
    }

    public static Polygon translate(Polygon p, int dx, int dy) {
        // The arrays are trimmed copies, so the given Polygon is left unchanged.
        Polygon t = new Polygon(Arrays.copyOf(p.xpoints, p.npoints), Arrays.copyOf(p.ypoints, p.npoints), p.npoints);
        t.translate(dx, dy);
        return t;
    }

    /**
     * Scales about the origin.
     */
    public void scale(double factor) {
        for (int i = 0; i < npoints; i++) {
            xpoints[i] = (float) (xpoints[i] * factor);
            ypoints[i] = (float) (ypoints[i] * factor);
        }
        // Holes scale with the outline; a negative factor mirrors through the origin.
        if (holes != null) for (DoublePolygon hole : holes) if (hole != null) hole.scale(factor);
    }

    /**
     * Moves the proportion's centre to the origin and scales by its factor.
     */
    public void scale(Proportion proportion) {
        // Translating before scaling puts the proportion's centre exactly at the origin, whatever
        // the factor.
        translate(-proportion.x, -proportion.y);
        scale(proportion.scale);
    }

    /**
     * A copy mirrored about the y axis (x becomes -x).
     */
    public DoublePolygon getReversedXPolygon() {
        DoublePolygon p = duplicate();
        for (int i = 0; i < p.npoints; i++) p.xpoints[i] = -p.xpoints[i];
        // Holes are mirrored too, so they stay inside the mirrored outline.
        if (p.holes != null) for (DoublePolygon hole : p.holes) if (hole != null) for (int i = 0; i < hole.npoints; i++) hole.xpoints[i] = -hole.xpoints[i];
        return p;
    }

    /* ---------------------------------------------------------------- export */

    public FloatPolygon getFloatPolygon() {
        // Trimmed copies, so the FloatPolygon's arrays are exactly npoints long and independent of
        // this polygon.
        return new FloatPolygon(Arrays.copyOf(xpoints, npoints), Arrays.copyOf(ypoints, npoints), npoints);
    }

    /**
     * The roi's points: the end points for a straight line, the outline for any other roi.
     */
    public static FloatPolygon getFloatPolygon(Roi roi) {
        if (roi == null) return new FloatPolygon();
        // A straight Line gives its two end points rather than its outline; the result is always a
        // copy trimmed to npoints.
        FloatPolygon fp = (roi instanceof Line) ? ((Line) roi).getFloatPoints() : roi.getFloatPolygon();
        return new FloatPolygon(Arrays.copyOf(fp.xpoints, fp.npoints), Arrays.copyOf(fp.ypoints, fp.npoints), fp.npoints);
    }

    /**
     * A PolygonRoi of the same type (a PointRoi for points), with this polygon's name and style.
     */
    public Roi getRoi() {
        // Holes and the stroke object are not carried into the roi; only the name, colours and
        // stroke width are.
        Roi roi;
        float[] x = Arrays.copyOf(xpoints, npoints), y = Arrays.copyOf(ypoints, npoints);
        switch (type) {
            case Roi.POINT:
                roi = new PointRoi(x, y, npoints);
                break;
            case Roi.POLYLINE:
                roi = new PolygonRoi(x, y, npoints, Roi.POLYLINE);
                break;
            default:
                roi = new PolygonRoi(x, y, npoints, Roi.POLYGON);
                break;
        }
        roi.setName(name);
        // Null colours are skipped, so the roi keeps its own defaults.
        if (color != null) roi.setStrokeColor(color);
        if (fillColor != null) roi.setFillColor(fillColor);
        roi.setStrokeWidth(strokeWidth);
        return roi;
    }

    public FloatPoint[] getShapePoints() {
        FloatPoint[] p = new FloatPoint[npoints];
        for (int i = 0; i < npoints; i++) p[i] = new FloatPoint(xpoints[i], ypoints[i]);
        return p;
    }

    public DoublePolygon getShapePolygon() {
        return this;
    }

    public int getShapeType() {
        return 2;
    }

    /* ----------------------------------------------------------------- draw */

    /**
     * Fills with the fill colour, then outlines with the colour and stroke; a null colour skips
     * that step.
     */
    public void draw(Graphics2D g) {
        draw(g, color, getStroke(), fillColor);
    }

    /**
     * Outline paint first, fill paint last (as SuperPlotRenderer draws its violin).
     */
    public void draw(Graphics2D g, Paint outline, Stroke stroke, Paint fill) {
        if (npoints == 0) return;
        // The graphics context's paint and stroke are saved here and restored at the end, so the
        // caller's settings survive.
        Paint paint = g.getPaint();
        Stroke s = g.getStroke();
        if (isPoint()) {
            // Each point is a disc of radius strokeWidth, at least 1, filled with the outline
            // paint or, without one, the fill paint.
            double r = Math.max(1, strokeWidth);
            for (int i = 0; i < npoints; i++) {
                Shape dot = new Ellipse2D.Double(xpoints[i] - r, ypoints[i] - r, 2 * r, 2 * r);
                if (outline != null || fill != null) {
                    g.setPaint(outline != null ? outline : fill);
                    g.fill(dot);
                }
            }
        } else {
            Path2D path = getPath();
            // Only polygons are filled; the path is filled before it is stroked, so the outline
            // lies on top.
            if (fill != null && isPolygon()) {
                g.setPaint(fill);
                g.fill(path);
            }
            if (outline != null) {
                g.setPaint(outline);
                if (stroke != null) g.setStroke(stroke);
                g.draw(path);
            }
        }
        g.setPaint(paint);
        g.setStroke(s);
    }

    /**
     * Draws the polygon centred in the box (x, y, w, h) at the scale's proportion, in the current
     * colour when it has none, and returns the drawn bounds.
     */
    public Shape draw(Graphics2D g, int x, int y, int w, int h, Scale2D scale, boolean scaleBar) {
        // The proportion is worked out from this polygon's own bounds and the box size.
        Proportion proportion = scale.getProportion(getFloatBounds(), w, h, scaleBar);
        // The drawing works on a copy, so this polygon's points and colour stay as they are.
        DoublePolygon p = duplicate();
        p.scale(proportion);
        // Integer division places the centre at the lower whole pixel, e.g. a box 5 wide centres 2
        // from x.
        p.translate(x + w / 2, y + h / 2);
        // Without its own colour the outline is drawn in the graphics context's current colour.
        if (p.color == null) p.setColor(g.getColor());
        p.draw(g);
        return p.getFloatBounds();
    }

    /* --------------------------------------------------------------- statics */

    /**
     * The point nearest (x, y), or null for an empty array.
     */
    public static FloatPoint getNearestPoint(double x, double y, FloatPoint[] points) {
        FloatPoint nearest = null;
        double min = Double.MAX_VALUE;
        if (points != null) {
            for (FloatPoint p : points) {
                // Null points and points reporting isEmpty are skipped; a strict comparison keeps
                // the first of equally near points.
                if (p != null && !p.isEmpty()) {
                    double d = Geometry.getDist(x, y, p.x, p.y);
                    if (d < min) {
                        min = d;
                        nearest = p;
                    }
                }
            }
        }
        return nearest;
    }

    /**
     * The mean of the points, NaN coordinates left out.
     */
    public static FloatPoint getMeanPosition(float[] x, float[] y) {
        double sx = 0, sy = 0;
        int n = 0;
        // Only pairs up to the shorter array are used, and a pair is dropped when either
        // coordinate is NaN.
        for (int i = 0; i < Math.min(x.length, y.length); i++) {
            if (!Float.isNaN(x[i]) && !Float.isNaN(y[i])) {
                sx += x[i];
                sy += y[i];
                n++;
            }
        }
        // With no usable pair the result is a FloatPoint made with no argument.
        return n > 0 ? new FloatPoint(sx / n, sy / n) : new FloatPoint();
    }

    public static void log(float[] values) {
        if (values != null) {
            StringBuilder s = new StringBuilder();
            // The values go to the ImageJ log as one tab-separated line; a null array logs
            // nothing.
            for (int i = 0; i < values.length; i++) s.append(i > 0 ? "\t" : "").append(values[i]);
            IJ.log(s.toString());
        }
    }

    @Override
    public String toString() {
        return "DoublePolygon[type=" + type + " npoints=" + npoints + (name != null ? " name=" + name : "") + "]";
    }
}
