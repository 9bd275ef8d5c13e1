/*
 * Derives a particle's medial axis from its outline polygon once, at construction: compute takes
 * the area moments of the outline, finds the principal direction, and slices the outline across it
 * every pixel with cut, keeping each slice's midpoint and length. After that the medial points and
 * widths are only read by the getters, apart from flipPoles and flipSides. The same cut routine
 * measures widths across any given line and builds cross-section polygons. The medial line is also
 * the frame for getRelativePosition, and getProfile uses the axis width for its running-median
 * window.
 */
package com.quatetec.microbeJ;

import com.quatetec.resultJ.DoublePolygon;
import com.quatetec.resultJ.FloatPoint;
import com.quatetec.resultJ.Geometry;
import com.quatetec.resultJ.ImCalibration;
import com.quatetec.resultJ.ImPosition;
import com.quatetec.resultJ.RelativePosition;

import ij.gui.Roi;
import ij.process.FloatPolygon;

import java.io.Serializable;
import java.util.Arrays;

/**
 * The medial axis of a particle. The principal direction comes from the second moments of the
 * outline; the outline is cut across that direction every pixel, and the middle of each cut makes
 * the medial line, which ends on the outline at both poles. The length of each cut is the width
 * there.
 * <p>
 * get(0) is the medial line, get(1) and get(2) the two sides of the outline (pole 1 to pole 2 on
 * the left, and back on the right), get(5) the outline itself. Positions are pixels; lengths and
 * widths are converted with the parent's calibration where a method says so.
 */
public class Axis implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final int MEDIAL = 0;
    public static final int SIDE_1 = 1;
    public static final int SIDE_2 = 2;
    public static final int CONTOUR = 5;

    /**
     * The particle this axis belongs to; it may be null, and then position and calibration fall
     * back to new default objects.
     */
    private final Particle parent;
    /**
     * Outline vertices trimmed to the polygon's point count; they never change after construction,
     * and every cut is measured against them.
     */
    private final float[] cx, cy;
    /**
     * Parallel arrays of one length, together with widths: index 0 and the last index are the
     * poles, the ones between are the smoothed slice midpoints, each with its width in pixels. All
     * are empty when the outline has no area, which makes isEmpty true.
     */
    private float[] mx, my;
    private float[] widths;
    /**
     * The principal direction in radians as compute leaves it (within -pi/2 to pi/2), moved by pi
     * on each flipPoles; it stays 0 for an empty axis.
     */
    private double angle;
    /**
     * Only getSide reads this; toggling it swaps which half of the outline is returned as SIDE_1
     * and which as SIDE_2.
     */
    private boolean sidesFlipped;

    public Axis(Particle parent, Roi roi) {
        this.parent = parent;
        FloatPolygon fp = roi.getFloatPolygon();
        cx = Arrays.copyOf(fp.xpoints, fp.npoints);
        cy = Arrays.copyOf(fp.ypoints, fp.npoints);
        // compute runs only here and nothing recomputes the axis later, so a changed outline needs
        // a new Axis.
        compute();
    }

    /**
     * Moments of the outline polygon (Green's theorem), its principal direction, then one cut
     * every pixel along it.
     */
    private void compute() {
        int n = cx.length;
        double a = 0, sx = 0, sy = 0, sxx = 0, syy = 0, sxy = 0;
        for (int i = 0; i < n; i++) {
            double x0 = cx[i], y0 = cy[i], x1 = cx[(i + 1) % n], y1 = cy[(i + 1) % n];
            // c is the cross product of consecutive vertices. Summed it gives twice the signed
            // area, and the weighted sums below give the first and second area moments; the vertex
            // order flips only their sign, which the divisions by a cancel.
            double c = x0 * y1 - x1 * y0;
            a += c;
            sx += (x0 + x1) * c;
            sy += (y0 + y1) * c;
            sxx += (x0 * x0 + x0 * x1 + x1 * x1) * c;
            syy += (y0 * y0 + y0 * y1 + y1 * y1) * c;
            sxy += (x0 * y1 + 2 * x0 * y0 + 2 * x1 * y1 + x1 * y0) * c;
        }
        a /= 2;
        // Fewer than three vertices or a near-zero area would make the divisions below blow up, so
        // the axis is left empty instead.
        if (n < 3 || Math.abs(a) < 1e-9) {
            mx = new float[0];
            my = new float[0];
            widths = new float[0];
            return;
        }
        // The centroid, then the central second moments (the variances and the covariance) of the
        // filled area.
        double mxC = sx / (6 * a), myC = sy / (6 * a);
        double uxx = sxx / (12 * a) - mxC * mxC;
        double uyy = syy / (12 * a) - myC * myC;
        double uxy = sxy / (24 * a) - mxC * myC;
        // Half of atan2 of the moment terms is the direction of largest spread, within -pi/2 to
        // pi/2; (nx, ny) is that direction turned by 90 degrees, along which the cuts run.
        angle = 0.5 * Math.atan2(2 * uxy, uxx - uyy);
        double ux = Math.cos(angle), uy = Math.sin(angle);
        double nx = -uy, ny = ux;
        // Projecting every vertex on the direction gives the particle's extent along it, tMin to
        // tMax, measured from the centroid.
        double tMin = Double.MAX_VALUE, tMax = -Double.MAX_VALUE;
        for (int i = 0; i < n; i++) {
            double t = (cx[i] - mxC) * ux + (cy[i] - myC) * uy;
            tMin = Math.min(tMin, t);
            tMax = Math.max(tMax, t);
        }
        // One cut per whole pixel of extent, each in the middle of its pixel: an extent of 10.3
        // gives 10 cuts at tMin + 0.5 to tMin + 9.5. The two extra slots hold the poles.
        int count = (int) Math.floor(tMax - tMin);
        float[] px = new float[count + 2], py = new float[count + 2], pw = new float[count + 2];
        // k is the next free slot. It starts at 1 because slot 0 is kept for the first pole, and a
        // cut that misses the outline takes no slot, so k - 1 cuts landed.
        int k = 1;
        for (int j = 0; j < count; j++) {
            double t = tMin + 0.5 + j;
            double ox = mxC + t * ux, oy = myC + t * uy;
            double[] s = cut(ox, oy, nx, ny);
            if (s != null) {
                // The midpoint lies halfway between the two crossings along the normal, and the
                // width is the distance between them.
                px[k] = (float) (ox + (s[0] + s[1]) / 2 * nx);
                py[k] = (float) (oy + (s[0] + s[1]) / 2 * ny);
                pw[k] = (float) (s[1] - s[0]);
                k++;
            }
        }
        // k < 2 means no cut landed.
        if (k < 2) {
            // too small to cut: one line through the centre along the direction
            double[] s = cut(mxC, myC, ux, uy);
            double[] w = cut(mxC, myC, nx, ny);
            s = s != null ? s : new double[]{0, 0};
            mx = new float[]{(float) (mxC + s[0] * ux), (float) (mxC + s[1] * ux)};
            my = new float[]{(float) (myC + s[0] * uy), (float) (myC + s[1] * uy)};
            float wd = w != null ? (float) (w[1] - w[0]) : 0;
            widths = new float[]{wd, wd};
            return;
        }
        // smooth the middles, then close both ends on the outline (the poles)
        smooth(px, py, 1, k - 1);
        // Each pole is found by cutting from the end midpoint outward along the direction; s[1] of
        // a cut along -u is the distance back to the outline, so px[0] = px[1] - s0[1] * ux. A
        // missed cut leaves the pole on the end midpoint.
        double[] s0 = cut(px[1], py[1], -ux, -uy);
        double[] s1 = cut(px[k - 1], py[k - 1], ux, uy);
        px[0] = (float) (px[1] - (s0 != null ? s0[1] : 0) * ux);
        py[0] = (float) (py[1] - (s0 != null ? s0[1] : 0) * uy);
        px[k] = (float) (px[k - 1] + (s1 != null ? s1[1] : 0) * ux);
        py[k] = (float) (py[k - 1] + (s1 != null ? s1[1] : 0) * uy);
        // The poles get zero width, which getRawWidths leaves out and which cannot raise
        // getMaxWidth.
        pw[0] = 0;
        pw[k] = 0;
        // Trims to the k + 1 used slots: ten landed cuts give k = 11 and twelve points.
        mx = Arrays.copyOf(px, k + 1);
        my = Arrays.copyOf(py, k + 1);
        widths = Arrays.copyOf(pw, k + 1);
    }

    private static void smooth(float[] x, float[] y, int from, int to) {
        // With fewer than three points there is no inner point to smooth. The range from..to is
        // inclusive, and its two end points are left as they are.
        if (to - from < 2) {
            return;
        }
        // The averages are written to the copies and read from the originals, so each point uses
        // its neighbours' unsmoothed values.
        float[] sx = Arrays.copyOf(x, x.length), sy = Arrays.copyOf(y, y.length);
        for (int i = from + 1; i < to; i++) {
            sx[i] = (x[i - 1] + x[i] + x[i + 1]) / 3;
            sy[i] = (y[i - 1] + y[i] + y[i + 1]) / 3;
        }
        // Copies back from..to inclusive, to - from + 1 points, and leaves the rest of the arrays
        // untouched.
        System.arraycopy(sx, from, x, from, to - from + 1);
        System.arraycopy(sy, from, y, from, to - from + 1);
    }

    /**
     * Where the line through (ox, oy) with direction (dx, dy) meets the outline: {s-, s+}, the
     * nearest crossings behind and ahead (s in pixels along the direction), or null when the
     * line misses it on either side.
     */
    private double[] cut(double ox, double oy, double dx, double dy) {
        int n = cx.length;
        double back = -Double.MAX_VALUE, ahead = Double.MAX_VALUE;
        for (int i = 0; i < n; i++) {
            double ax = cx[i], ay = cy[i];
            double ex = cx[(i + 1) % n] - ax, ey = cy[(i + 1) % n] - ay;
            // Solves o + s*d = a + r*e for the crossing with the edge from a to a + e; den is the
            // cross product of d and e, near zero for a parallel edge, which is skipped. s is in
            // units of the direction vector, which is pixels because every caller passes a unit
            // vector.
            double den = dx * ey - dy * ex;
            if (Math.abs(den) < 1e-12) {
                continue;
            }
            double wx = ax - ox, wy = ay - oy;
            double s = (wx * ey - wy * ex) / den;
            double r = (wx * dy - wy * dx) / den;
            // r in [0, 1) puts each vertex on one edge only, so a crossing through a vertex is
            // counted once. A crossing at s = 0 counts both ahead and behind.
            if (r >= 0 && r < 1) {
                if (s >= 0 && s < ahead) {
                    ahead = s;
                }
                if (s <= 0 && s > back) {
                    back = s;
                }
            }
        }
        if (ahead == Double.MAX_VALUE || back == -Double.MAX_VALUE) {
            return null;
        }
        return new double[]{back, ahead};
    }

    /**
     * Makes the medial line run from the other pole: the first pole becomes the last.
     */
    public void flipPoles() {
        reverse(mx);
        reverse(my);
        reverse(widths);
        // Turning by pi points the angle at the new first pole, and the sign test keeps it within
        // -pi to pi: 0.3 becomes 0.3 - pi, and 0 becomes pi.
        angle = angle > 0 ? angle - Math.PI : angle + Math.PI;
    }

    private static void reverse(float[] a) {
        for (int i = 0, j = a.length - 1; i < j; i++, j--) {
            float t = a[i];
            a[i] = a[j];
            a[j] = t;
        }
    }

    /**
     * Swaps the two sides (SIDE_1 and SIDE_2).
     */
    public void flipSides() {
        sidesFlipped = !sidesFlipped;
    }

    public Particle getParent() {
        return parent;
    }

    public ImPosition getImPosition() {
        return parent != null ? parent.getImPosition() : new ImPosition();
    }

    /**
     * The 0-based channel of the parent's position (0 for a binary layer).
     */
    public int getChannel() {
        // A negative channel from the position is clamped to 0.
        return Math.max(0, getImPosition().getChannel());
    }

    public ImCalibration getCalibration() {
        return parent != null ? parent.getCalibration() : new ImCalibration();
    }

    /**
     * The direction of the axis, in radians from the x axis (y down).
     */
    public double getAngle() {
        return angle;
    }

    public boolean isEmpty() {
        return mx.length < 2;
    }

    /**
     * Any index other than MEDIAL, SIDE_1, SIDE_2 and CONTOUR, 3 and 4 included, gives null, which
     * getRoi turns into a null Roi.
     */
    public DoublePolygon get(int index) {
        switch (index) {
            case MEDIAL:
                return polygon(mx, my, mx.length, Roi.POLYLINE);
            case SIDE_1:
            case SIDE_2:
                return getSide(index == SIDE_1);
            case CONTOUR:
                return polygon(cx, cy, cx.length, Roi.POLYGON);
            default:
                return null;
        }
    }

    private static DoublePolygon polygon(float[] x, float[] y, int n, int type) {
        DoublePolygon p = new DoublePolygon(type);
        for (int i = 0; i < n; i++) {
            p.addPoint(x[i], y[i]);
        }
        return p;
    }

    /**
     * The outline from one pole to the other: the left side (first) or the right side.
     */
    private DoublePolygon getSide(boolean first) {
        DoublePolygon p = new DoublePolygon(Roi.POLYLINE);
        if (isEmpty()) {
            return p;
        }
        // a and b are the outline vertices nearest the first and last medial points. Both sides
        // share them as end points, and when they are the same vertex a side is that one point.
        int a = nearestContour(mx[0], my[0]);
        int b = nearestContour(mx[mx.length - 1], my[my.length - 1]);
        int n = cx.length;
        // the side whose middle lies left of the axis direction
        int i = a;
        boolean left = side(a, b);
        // Side 1 wants the left half (the right one when flipped) and side 2 the other. If the
        // forward walk from a to b is the wanted half it is taken as it is; otherwise the wanted
        // half is the forward walk from b to a, which is reversed below, so every side returned
        // runs from a to b.
        boolean forward = (first != sidesFlipped) == left;
        int from = forward ? a : b, to = forward ? b : a;
        i = from;
        while (true) {
            p.addPoint(cx[i], cy[i]);
            if (i == to) {
                break;
            }
            // Wraps past the last vertex to 0 to follow the closed outline.
            i = (i + 1) % n;
        }
        if (!forward) {
            DoublePolygon r = new DoublePolygon(Roi.POLYLINE);
            for (int j = p.npoints - 1; j >= 0; j--) {
                r.addPoint(p.xpoints[j], p.ypoints[j]);
            }
            return r;
        }
        return p;
    }

    /**
     * True when the outline going forward from a to b passes left of the axis.
     */
    private boolean side(int a, int b) {
        int n = cx.length;
        // count is the number of forward steps from a to b around the closed outline, and mid the
        // vertex halfway along that walk, which stands for the whole half.
        int count = (b - a + n) % n;
        int mid = (a + count / 2) % n;
        double ux = Math.cos(angle), uy = Math.sin(angle);
        // The cross product of the direction with the vector from the first pole to mid. With y
        // pointing down, a negative value means left: for direction (1, 0), a mid 3 pixels above
        // the pole gives -3.
        double cross = ux * (cy[mid] - my[0]) - uy * (cx[mid] - mx[0]);
        return cross < 0;
    }

    private int nearestContour(double x, double y) {
        int best = 0;
        double d = Double.MAX_VALUE;
        for (int i = 0; i < cx.length; i++) {
            // Squared distances are enough to compare, and the first vertex wins a tie.
            double dd = (cx[i] - x) * (cx[i] - x) + (cy[i] - y) * (cy[i] - y);
            if (dd < d) {
                d = dd;
                best = i;
            }
        }
        return best;
    }

    public Roi getRoi(int index) {
        DoublePolygon p = get(index);
        return p != null && p.npoints > 0 ? p.getRoi() : null;
    }

    public DoublePolygon getBoundary() {
        return get(CONTOUR);
    }

    /**
     * The length of the medial line, pole to pole, in pixels.
     */
    public double getRawLength() {
        double l = 0;
        // The sum of the segment lengths, which is 0 for an empty axis.
        for (int i = 1; i < mx.length; i++) {
            l += Math.hypot(mx[i] - mx[i - 1], my[i] - my[i - 1]);
        }
        return l;
    }

    public double getLength() {
        return getCalibration().getDistance(getRawLength());
    }

    /**
     * The widths along the medial line (pixels), poles left out.
     */
    public float[] getRawWidths() {
        // With more than two entries, slot 0 and the last slot are the zero-width poles; the
        // two-point straight fallback holds the centre width twice and is returned whole. The
        // result is always a new array.
        return widths.length > 2 ? Arrays.copyOfRange(widths, 1, widths.length - 1) : Arrays.copyOf(widths, widths.length);
    }

    /**
     * The largest width, in pixels.
     */
    public double getMaxWidth() {
        // Starts at 0, so an empty axis gives 0, and the zero pole widths never raise it.
        double m = 0;
        for (float w : widths) {
            m = Math.max(m, w);
        }
        return m;
    }

    /**
     * The mean width over the middle half of the axis, in pixels.
     */
    public double getWidth() {
        float[] w = getRawWidths();
        if (w.length == 0) {
            return 0;
        }
        // Drops a quarter at each end: 10 widths give a = 2 and b = 8, the mean of w[2] to w[7].
        // The max keeps at least one value, so a single width is returned as it is.
        int a = w.length / 4, b = Math.max(a + 1, w.length - w.length / 4);
        double s = 0;
        for (int i = a; i < b; i++) {
            s += w[i];
        }
        return s / (b - a);
    }

    /**
     * The width of the particle across the given line at each of its points, in pixels.
     */
    public double[] getWidths(DoublePolygon line) {
        double[] w = new double[line.npoints];
        for (int i = 0; i < line.npoints; i++) {
            double[] s = getCut(i, line);
            // A cut that misses the outline gives a width of 0 at that point.
            w[i] = s != null ? s[1] - s[0] : 0;
        }
        return w;
    }

    public double[] getWidths(DoublePolygon line, ImCalibration calibration) {
        double[] w = getWidths(line);
        for (int i = 0; i < w.length; i++) {
            w[i] = calibration.getDistance(w[i]);
        }
        return w;
    }

    /**
     * The unit normal of the line at point i (its tangent turned by 90 degrees).
     */
    private static double[] normal(int i, DoublePolygon line) {
        // A central difference over the neighbours, one-sided at the two ends.
        int a = Math.max(0, i - 1), b = Math.min(line.npoints - 1, i + 1);
        double tx = line.xpoints[b] - line.xpoints[a], ty = line.ypoints[b] - line.ypoints[a];
        double l = Math.hypot(tx, ty);
        // Coincident neighbours give no tangent, so the fixed normal (0, 1) is used, pointing down
        // in image coordinates.
        if (l == 0) {
            return new double[]{-Math.sin(0), Math.cos(0)};
        }
        return new double[]{-ty / l, tx / l};
    }

    private double[] getCut(int i, DoublePolygon line) {
        if (line.npoints == 0) {
            return null;
        }
        double[] nrm = normal(i, line);
        return cut(line.xpoints[i], line.ypoints[i], nrm[0], nrm[1]);
    }

    /**
     * The cut across the particle at point i of the line, as a two-point polyline.
     */
    public DoublePolygon getTranservalAxis(int i, DoublePolygon line) {
        DoublePolygon p = new DoublePolygon(Roi.POLYLINE);
        // Clamps i to the line. A cut that misses gives two copies of the line point, a
        // zero-length cut.
        i = Math.max(0, Math.min(i, line.npoints - 1));
        double[] nrm = normal(i, line);
        double[] s = getCut(i, line);
        if (s == null) {
            s = new double[]{0, 0};
        }
        p.addPoint(line.xpoints[i] + s[0] * nrm[0], line.ypoints[i] + s[0] * nrm[1]);
        p.addPoint(line.xpoints[i] + s[1] * nrm[0], line.ypoints[i] + s[1] * nrm[1]);
        return p;
    }

    /**
     * The part of the particle between the cuts at points start and end of the line.
     */
    public SectorRoi getTranservalSectionRoi(int start, int end, DoublePolygon line) {
        start = Math.max(0, Math.min(start, line.npoints - 1));
        // After clamping, end is kept at or after start.
        end = Math.max(start, Math.min(end, line.npoints - 1));
        int m = end - start + 1;
        // The first m points are the back ends of the cuts from start to end, and the last m are
        // their front ends in reverse, which closes the ring: start 2 and end 4 give back ends 2,
        // 3, 4 and then front ends 4, 3, 2.
        float[] x = new float[2 * m], y = new float[2 * m];
        for (int i = start; i <= end; i++) {
            DoublePolygon c = getTranservalAxis(i, line);
            x[i - start] = c.xpoints[0];
            y[i - start] = c.ypoints[0];
            x[2 * m - 1 - (i - start)] = c.xpoints[1];
            y[2 * m - 1 - (i - start)] = c.ypoints[1];
        }
        return new SectorRoi(x, y, 2 * m);
    }

    /**
     * A profile rescaled by one of Feature.PROFILE_DETECTION_METHOD: as it is, divided by its
     * mean, median, min, max, first or third quartile, divided by its running median (a window of
     * the axis width), its derivative (signed or absolute), or its z-score. One value per input
     * value.
     */
    public double[] getProfile(double[] v, int method) {
        int n = v.length;
        // The result is always a copy; an empty input or an unknown method returns it unchanged.
        double[] p = Arrays.copyOf(v, n);
        if (n == 0) {
            return p;
        }
        double ref;
        switch (method) {
            case 1:
                ref = Geometry.getStat(Geometry.MEAN, v);
                break;
            case 2:
                ref = Geometry.getStat(Geometry.MEDIAN, v);
                break;
            case 3:
                ref = Geometry.getStat(Geometry.MIN, v);
                break;
            case 4:
                ref = Geometry.getStat(Geometry.MAX, v);
                break;
            case 5:
                ref = Geometry.getStat(Geometry.Q1, v);
                break;
            case 6:
                ref = Geometry.getStat(Geometry.Q3, v);
                break;
            case 7: {
                // The half window is half the mean axis width in pixels, at least 1: a width of 6
                // gives h = 3 and a window of seven values, clipped at the ends. A zero median
                // gives NaN at that point.
                int h = Math.max(1, (int) Math.round(getWidth() / 2));
                for (int i = 0; i < n; i++) {
                    double m = Geometry.getStat(Geometry.MEDIAN, Arrays.copyOfRange(v, Math.max(0, i - h), Math.min(n, i + h + 1)));
                    p[i] = m != 0 ? v[i] / m : Double.NaN;
                }
                return p;
            }
            case 8:
            case 9:
                for (int i = 0; i < n; i++) {
                    // The difference is divided by its index span: (v[i+1] - v[i-1]) / 2 inside,
                    // one step at the ends, and 0 for a single value.
                    double d = (v[Math.min(n - 1, i + 1)] - v[Math.max(0, i - 1)]) / Math.max(1, Math.min(n - 1, i + 1) - Math.max(0, i - 1));
                    p[i] = method == 9 ? Math.abs(d) : d;
                }
                return p;
            case 10: {
                double m = Geometry.getStat(Geometry.MEAN, v);
                // A single value or a zero standard deviation gives 0 at every point.
                double sd = n > 1 ? Geometry.getStat(Geometry.STDV, v) : 0;
                for (int i = 0; i < n; i++) {
                    p[i] = sd > 0 ? (v[i] - m) / sd : 0;
                }
                return p;
            }
            default:
                return p;
        }
        for (int i = 0; i < n; i++) {
            // A zero reference makes every point NaN.
            p[i] = ref != 0 ? v[i] / ref : Double.NaN;
        }
        return p;
    }

    /**
     * The point in the frame of this axis. distCenter is measured along the medial line from its
     * middle (positive towards the first pole), rel.y across it (positive on the left). rel.x is
     * counted from the middle (origin 0), from the first pole (1) or from the second (2). Lengths
     * are calibrated; cart and ref (the foot of the point on the medial line) are pixels.
     */
    public RelativePosition getRelativePosition(FloatPoint p, int origin) {
        RelativePosition rp = new RelativePosition();
        rp.cart = new FloatPoint(p.x, p.y);
        if (isEmpty()) {
            return rp;
        }
        ImCalibration cal = getCalibration();
        // best is the distance to the nearest foot so far, bestS its arc length from the first
        // pole, bestSide +1 for left or -1 for right, and along the running length of the medial
        // line. The foot and angle start at the first pole and the axis direction, and stay there
        // if every segment has zero length.
        double best = Double.MAX_VALUE, bestS = 0, bestSide = 0, along = 0;
        double fx = mx[0], fy = my[0], fAngle = angle;
        for (int i = 1; i < mx.length; i++) {
            double ax = mx[i - 1], ay = my[i - 1];
            double ex = mx[i] - ax, ey = my[i] - ay;
            double l = Math.hypot(ex, ey);
            if (l == 0) {
                continue;
            }
            // r projects the point on the segment and is clamped so the foot stays on it. Only a
            // strictly smaller distance replaces the best, so the first of equally near segments
            // wins.
            double r = ((p.x - ax) * ex + (p.y - ay) * ey) / (l * l);
            r = Math.max(0, Math.min(1, r));
            double qx = ax + r * ex, qy = ay + r * ey;
            double d = Math.hypot(p.x - qx, p.y - qy);
            if (d < best) {
                best = d;
                bestS = along + r * l;
                // The same left test as in side(): in y-down coordinates a negative cross product
                // means left.
                bestSide = ex * (p.y - ay) - ey * (p.x - ax) < 0 ? 1 : -1;
                fx = qx;
                fy = qy;
                fAngle = Math.atan2(ey, ex);
            }
            along += l;
        }
        double length = cal.getDistance(along);
        double width = cal.getDistance(getMaxWidth());
        double s = cal.getDistance(bestS);
        rp.ref = new FloatPoint(fx, fy);
        rp.length = (float) length;
        rp.width = (float) width;
        rp.angle = (float) Math.toDegrees(fAngle);
        // distCenter grows towards the first pole. For a length of 4 with the foot 1 from the
        // first pole, distCenter = 1 and position = 0.5, and rel.x is 1 from the middle, 1 from
        // pole 1 and 3 from pole 2.
        rp.distCenter = length / 2 - s;
        rp.position = length > 0 ? rp.distCenter / (length / 2) : 0;
        double x = origin == 1 ? s : origin == 2 ? length - s : rp.distCenter;
        double y = bestSide * cal.getDistance(best);
        rp.rel = new FloatPoint(x, y);
        rp.norm = new FloatPoint(length > 0 ? rp.distCenter / (length / 2) : 0, width > 0 ? y / (width / 2) : 0);
        rp.axisId = 0;
        if (rp.isPolar()) {
            // Treats each end as a cap of radius half the width: cap is the distance from the
            // middle to where the cap starts, and the polar values are taken from that point. For
            // length 4 and width 1, cap = 1.5; a point at distCenter 1.8 and y 0.2 gives dx = 0.3
            // and r of about 0.36.
            double cap = (length - width) / 2;
            double dx = Math.abs(rp.distCenter) - cap;
            rp.polar.r = Math.hypot(dx, y);
            rp.polar.a = Math.atan2(y, dx);
        }
        return rp;
    }
}
