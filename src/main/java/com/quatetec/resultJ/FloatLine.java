/*
 * Represents a straight line through two points. Its type constant decides which part counts: the
 * whole infinite line, the segment, or a ray or an end-only ray in either direction. Positions
 * along it are measured by a parameter r that is 0 at t1 and 1 at t2. The static getIntersections
 * turns the type into an allowed r range and tests it against the polygon's edges, plus the
 * closing edge of a closed polygon, the extended end edges of a tipped polyline, and any holes.
 * The single-result getIntersection methods then choose from that list the point nearest a
 * reference point.
 */
package com.quatetec.resultJ;

import ij.gui.Roi;

import java.awt.Color;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;

public class FloatLine implements Serializable, FloatShape {
    public final FloatPoint t1;
    public final FloatPoint t2;
    /**
     * Selects the r range used by getIntersections; LINE and any value outside the listed
     * constants are treated as unbounded on both sides.
     */
    public int type;
    /**
     * May stay null; getColor then reports black.
     */
    public Color color;
    /**
     * Allowed r ranges: LINE unbounded, SEGMENT 0 to 1, BACKWARD up to 1 (the segment plus
     * everything behind t1), FORWARD from 0 on, BACKWARD_ONLY up to 0 (only behind t1),
     * FORWARD_ONLY from 1 on (only past t2).
     */
    public static final int LINE = 0;
    public static final int SEGMENT = 1;
    public static final int BACKWARD = 2;
    public static final int FORWARD = 3;
    public static final int BACKWARD_ONLY = 4;
    public static final int FORWARD_ONLY = 5;
    private static final long serialVersionUID = 1;

    /**
     * Both endpoints get NaN coordinates, so the new line reports isEmpty until they are set.
     */
    public FloatLine() {
            this(new FloatPoint(), new FloatPoint());
    }

    /**
     * Uses type 0, LINE, so intersection searches run along the whole infinite line.
     */
    public FloatLine(FloatPoint t1, FloatPoint t2) {
            this(t1, t2, 0);
    }

    public FloatLine(FloatPoint t1, FloatPoint t2, int type) {
            this.t1 = t1;
            this.t2 = t2;
            this.type = type;
    }

    public FloatLine(float x1, float y1, float x2, float y2) {
            this(x1, y1, x2, y2, 0);
    }

    public FloatLine(float x1, float y1, float x2, float y2, int type) {
            t1 = new FloatPoint(x1, y1);
            t2 = new FloatPoint(x2, y2);
            this.type = type;
    }

    public FloatLine(double x1, double y1, double x2, double y2) {
            this(x1, y1, x2, y2, 0);
    }

    public FloatLine(double x1, double y1, double x2, double y2, int type) {
            t1 = new FloatPoint(x1, y1);
            t2 = new FloatPoint(x2, y2);
            this.type = type;
    }

    /**
     * True when either endpoint has a NaN x or y.
     */
    public boolean isEmpty() {
        return t1.isEmpty() || t2.isEmpty();
    }

    public double getLength() {
            return Geometry.getDist(t1, t2);
    }

    public void setColor(Color _color) {
        color = _color;
    }

    public Color getColor() {
        return color != null ? color : Color.BLACK;
    }

    /**
     * Exchanges the x, y and z values of the two endpoint objects, since the final fields cannot
     * be swapped; point colours and active flags stay where they were, and a null t2 leaves the
     * line unchanged because switchCoord ignores null.
     */
    public void reverse() {
        if (t1 != null) {
            t1.switchCoord(t2);
        }
    }

    /**
     * Builds a new two-vertex open polyline on each call.
     */
    public DoublePolygon getPolygon() {
        DoublePolygon poly = new DoublePolygon(Roi.POLYLINE);
        poly.addPoint(t1);
        poly.addPoint(t2);
        return poly;
    }

    public DoublePolygon interpolate(double interval) {
            DoublePolygon poly = getPolygon();
            poly.interpolate(interval);
            return poly;
    }

    /**
     * Returns the line's own endpoint objects, not copies, so changing them moves this line.
     */
    public FloatPoint[] getShapePoints() {
            FloatPoint[] s = new FloatPoint[2];
            s[0] = t1;
            s[1] = t2;
            return s;
    }

    public DoublePolygon getShapePolygon() {
            DoublePolygon poly = new DoublePolygon(Roi.POLYLINE);
            poly.addPoint(t1);
            poly.addPoint(t2);
            return poly;
    }

    /**
     * Shape code 1 for a line; FloatPoint reports 0.
     */
    public int getShapeType() {
            return 1;
    }

    /**
     * The reference point is t1 for backward types, t2 for forward types and the midpoint for
     * LINE, SEGMENT or unknown types, so when several crossings are allowed the one nearest the
     * end the open side starts from is chosen.
     */
    public FloatPoint getIntersection(DoublePolygon poly) {
        FloatPoint point;
        switch (type) {
            case BACKWARD:
            case BACKWARD_ONLY:
                point = t1;
                break;
            case FORWARD:
            case FORWARD_ONLY:
                point = t2;
                break;
            default:
                point = new FloatPoint((t1.x + t2.x) / 2, (t1.y + t2.y) / 2);
                break;
            }
            return getIntersection(poly, point);
    }

    public FloatPoint getIntersection(DoublePolygon poly, FloatPoint pRef) {
        return getIntersection(poly, pRef.x, pRef.y);
    }

    /**
     * Nearest to (x, y) among all crossings kept for this line's type.
     */
    public FloatPoint getIntersection(DoublePolygon poly, double x, double y) {
        FloatPoint[] inter = getIntersections(poly);
        return DoublePolygon.getNearestPoint(x, y, inter);
    }

    public FloatPoint[] getIntersections(DoublePolygon poly) {
            return getIntersections(t1, t2, poly, type);
    }

    /**
     * Unlike the instance form, always measures nearness from t1, whatever the type.
     */
    public static FloatPoint getIntersection(FloatPoint t1, FloatPoint t2,
        DoublePolygon poly, int type) {
            FloatPoint[] inter = getIntersections(t1, t2, poly, type);
            return DoublePolygon.getNearestPoint(t1.x, t1.y, inter);
    }

    public static FloatPoint[] getIntersections(FloatPoint t1, FloatPoint t2,
            DoublePolygon poly, int type) {
            return getIntersections(t1.x, t1.y, t2.x, t2.y, poly, type);
    }

    public static FloatPoint[] getIntersections(double x1, double y1,
        double x2, double y2, DoublePolygon poly) {
        return getIntersections(x1, y1, x2, y2, poly, 0);
    }

    public static FloatPoint[] getIntersections(double x1, double y1,
        double x2, double y2, DoublePolygon poly, int type) {
        ArrayList<FloatPoint> array = new ArrayList<FloatPoint>();
        if (poly != null && poly.npoints > 0) {
            // A closed polygon needs one extra pass so that the edge from the last vertex back to
            // vertex 0 is tested; with 4 vertices i runs 1 to 4 and i = 4 tests vertices 0 and 3.
            int npoints = poly.isPolygon() ? poly.npoints + 1 : poly.npoints;
            FloatIntersection inter;
            double dist = Geometry.getDist(x1, y1, x2, y2);
            double rmin, rmax;
            switch (type) {
                case SEGMENT:
                    rmin = 0;
                    rmax = 1;
                    break;
                case BACKWARD:
                    rmin = -Double.MAX_VALUE;
                    rmax = 1;
                    break;
                case FORWARD:
                    rmin = 0;
                    rmax = Double.MAX_VALUE;
                    break;
                case BACKWARD_ONLY:
                    rmin = -Double.MAX_VALUE;
                    rmax = 0;
                    break;
                case FORWARD_ONLY:
                    rmin = 1;
                    rmax = Double.MAX_VALUE;
                    break;
                default:
                    rmin = -Double.MAX_VALUE;
                    rmax = Double.MAX_VALUE;
                    break;
                }
                int polyType = poly.getTipMode();
                boolean isPolyline = poly.isPolyline();
                for (int i = 1; i < npoints; i++) {
                        // i1 is vertex i, wrapping to 0 on the closing pass; i2 is the vertex
                        // before it.
                        int i1 = i < poly.npoints ? i : i - poly.npoints;
                        int i2 = (i - 1 < poly.npoints) ? i - 1 : i - 1 - poly.npoints;
                        inter = getIntersection(x1, y1, x2, y2, poly.xpoints[i1],
                            poly.ypoints[i1], poly.xpoints[i2], poly.ypoints[i2]);
                        // isOnSegment only checks that the crossing lies inside the polygon edge's
                        // bounding box; whether it lies on the allowed part of this line is
                        // decided by r.
                        if (inter.isOnSegment()) {
                                // r is the projection of the crossing onto t1->t2 divided by its
                                // squared length: for t1 = (0,0), t2 = (2,0) and a crossing at
                                // (4,0), r = (0*0 - (-4)*2) / 4 = 2, kept by FORWARD and
                                // FORWARD_ONLY but not by SEGMENT.
                                inter.r = ((y1 - inter.y) * (y1 - y2) - (x1 - inter.x) * (x2 - x1))
                                        / (dist * dist);
                                if (inter.r >= rmin && inter.r <= rmax) {
                                        array.add(inter);
                                }
                        } else if (isPolyline && (i == 1 || i == npoints - 1)
                            && (polyType == 2 || polyType == 1)) {
                                // the end segments of a tipped polyline are extended beyond the polyline
                                double distSeg = Geometry.getDist(poly.xpoints[i1], poly.ypoints[i1],
                                        poly.xpoints[i2], poly.ypoints[i2]);
                                // rSeg is measured along the polygon edge: 0 at vertex i1 and 1
                                // at vertex i2. inter.r stays the position along t1->t2, which
                                // must lie in the range of the query type as above.
                                double rSeg = ((poly.ypoints[i1] - inter.y) * (poly.ypoints[i1] - poly.ypoints[i2]) - (poly.xpoints[i1] - inter.x)
                                        * (poly.xpoints[i2] - poly.xpoints[i1])) / (distSeg * distSeg);
                                inter.r = ((y1 - inter.y) * (y1 - y2) - (x1 - inter.x) * (x2 - x1))
                                        / (dist * dist);
                                boolean inRange = inter.r >= rmin && inter.r <= rmax;
                                // On the first edge i2 is vertex 0, so rSeg >= 1 lies beyond the
                                // first point. On the last edge i1 is the final vertex, so rSeg < 0
                                // lies beyond it. Tip mode 1 extends only the first end; mode 2
                                // extends both.
                                if (inRange && i == 1 && rSeg >= 1) {
                                        array.add(inter);
                                } else if (inRange && i == npoints - 1 && polyType == 2
                                    && rSeg < 0) {
                                        array.add(inter);
                                }
                        }
                }
                // Holes are searched recursively with the same type, and their crossings are
                // appended after those of the outer boundary, so the result is ordered by edge,
                // not by r.
                if (poly.containsHoles()) {
                        for (final DoublePolygon hole : poly.getHoles()) {
                                if (hole != null) {
                                        array.addAll(Arrays.asList(getIntersections(x1, y1, x2,
                                            y2, hole, type)));
                                }
                        }
                }
        }
        // A null or vertex-free polygon yields an empty array, never null.
        return array.toArray(new FloatPoint[0]);
    }

    /**
     * Intersects the two infinite lines; the returned on-segment flag refers to l1's segment only.
     */
    public FloatIntersection getIntersection(FloatLine l1) {
        return getIntersection(t1.x, t1.y, t2.x, t2.y, l1.t1.x, l1.t1.y,
            l1.t2.x, l1.t2.y);
    }

    /**
     * Parametric line intersection: ua is the crossing's position along (x1,y1)->(x2,y2) and is
     * not limited, so the first pair acts as an infinite line. For example, (0,0)-(2,0) against
     * (1,-1)-(1,1) gives denom = 2*2 = 4, ua = (0*1 - 2*(0-1)) / 4 = 0.5, and the crossing is
     * (1,0).
     */
    public static FloatIntersection getIntersection(double x1, double y1,
            double x2, double y2, double x3, double y3, double x4,
            double y4) {
            double denom = (y4 - y3) * (x2 - x1) - (x4 - x3) * (y2 - y1);
            // A zero denominator means parallel or coincident lines, which get the no-argument
            // FloatIntersection.
            if (denom != 0) {
                    double ua = ((x4 - x3) * (y1 - y3) - (y4 - y3) * (x1 - x3)) / denom;
                    double x = x1 + ua * (x2 - x1);
                    double y = y1 + ua * (y2 - y1);
                    // The flag tests only the bounding box of the second pair of points.
                    boolean isOnSegment = (x >= Math.min(x3, x4)
                            && x <= Math.max(x3, x4)
                            && y >= Math.min(y3, y4) && y <= Math.max(y3, y4));
                    return new FloatIntersection(x, y, isOnSegment);
            } else {
                    return new FloatIntersection();
            }
    }

    /**
     * Endpoints joined by " - ", each in FloatPoint's bracketed form.
     */
    @Override
    public String toString() {
        return t1.toString() + " - " + t2.toString();
    }

}
