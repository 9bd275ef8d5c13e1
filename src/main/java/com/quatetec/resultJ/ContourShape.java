/*
 * Builds comparable cell outlines and combines them. The constructor normalizes a straightened and
 * a raw polygon into one frame of NPOINTS points; getContourStat combines such shapes into a
 * statistic outline with an optional radial band. getPolygon and fold turn an outline into full,
 * half or quarter polygons, and getPoints carries coordinates from their own cells onto the
 * outline. getMap2D averages the channel images of the source cells over the outline's bounds.
 * contours and errors are read by mode, and a statistic keeps its sources so its map comes from
 * their channels.
 */
package com.quatetec.resultJ;

import com.quatetec.resultJ.chart.AbstractMap2D;
import com.quatetec.resultJ.value.PolarCoordinateValue;

import ij.gui.PolygonRoi;
import ij.gui.Roi;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;

/**
 * The outline of one cell in its own frame, or the statistic (mean, median...) of many outlines.
 * Each outline is kept twice, straightened (mode 0) and as seen (mode 1), centred on the origin
 * with the cell axis along y, and resampled to NPOINTS points that start at the pole of lowest y
 * and go counter-clockwise. Point i of every cell is thus the same place on the cell, so outlines
 * are combined point by point.
 */
public class ContourShape extends ScorableShape {

    /**
     * fold and getContourStat index outlines point by point up to this count; fold copies any
     * outline with another count unchanged.
     */
    public static final int NPOINTS = 64;
    public static final int STRAIGHT = 0;
    public static final int RAW = 1;
    /**
     * Shapes for getPolygon(mode, pole, shape): the whole outline, the half with x >= 0 (both
     * sides folded together), the half with y >= 0 (both poles folded together), or the quarter.
     */
    public static final int SHAPE_FULL = 0;
    public static final int SHAPE_HALF_X = 1;
    public static final int SHAPE_HALF_Y = 2;
    public static final int SHAPE_QUARTER = 3;

    /**
     * Indexed by mode, STRAIGHT at 0 and RAW at 1; both slots can hold the same object.
     */
    private final DoublePolygon[] contours = new DoublePolygon[2];
    /**
     * Band polygons of a statistic, null unless it has a band; each outer ring holds the inner
     * ring as its hole.
     */
    private final DoublePolygon[] errors = new DoublePolygon[2];
    private ImShapeChannel shapeChannel;
    /**
     * For a statistic, the outlines it was made from (their channels make its maps).
     */
    private transient ContourShape[] sources;
    private static final long serialVersionUID = 1L;

    /**
     * Used only by getContourStat, which fills the contours itself.
     */
    private ContourShape() {
    }

    /**
     * raw may be null, in which case the straightened outline stands for both. Each outline is
     * turned so its long axis lies along y; the pole nearest the outline's first point goes to
     * negative y.
     */
    public ContourShape(DoublePolygon straight, DoublePolygon raw, ImShapeChannel shapeChannel) {
        contours[STRAIGHT] = normalize(straight);
        // Without a raw outline the same object fills both slots, so a change through one mode
        // shows in the other.
        contours[RAW] = raw != null ? normalize(raw) : contours[STRAIGHT];
        this.shapeChannel = shapeChannel;
    }

    public ImShapeChannel getShapeChannel() {
        return shapeChannel;
    }

    public void setShapeChannel(ImShapeChannel shapeChannel) {
        this.shapeChannel = shapeChannel;
    }

    public boolean isEmpty() {
        // An input of fewer than 3 points normalizes to an empty polygon, so it counts as empty
        // here.
        return contours[STRAIGHT] == null || contours[STRAIGHT].npoints == 0;
    }

    @Override
    public DoublePolygon getContour(int mode) {
        return contours[mode == RAW ? RAW : STRAIGHT];
    }

    /**
     * The pole to pole extent of the straightened outline.
     */
    @Override
    public double getLength() {
        // Bounds height serves as length because normalize puts the long axis on y; points
        // spanning y from -10 to 12 give 22.
        return isEmpty() ? Double.NaN : contours[STRAIGHT].getFloatBounds().getHeight();
    }

    /* ------------------------------------------------------------- normalize */

    /**
     * Centred on its centroid, turned so the axis of largest spread is y, counter-clockwise and
     * resampled to NPOINTS points from the lowest point.
     */
    static DoublePolygon normalize(DoublePolygon p) {
        // Fewer than 3 points give an empty polygon rather than failing.
        if (p == null || p.npoints < 3) return new DoublePolygon(Roi.POLYGON);
        int n = p.npoints;
        double cx = 0, cy = 0;
        for (int i = 0; i < n; i++) {
            cx += p.xpoints[i];
            cy += p.ypoints[i];
        }
        cx /= n;
        // The centre is the plain mean of the vertices, so densely sampled stretches weigh more
        // than sparse ones.
        cy /= n;
        double sxx = 0, syy = 0, sxy = 0;
        for (int i = 0; i < n; i++) {
            double dx = p.xpoints[i] - cx, dy = p.ypoints[i] - cy;
            sxx += dx * dx;
            syy += dy * dy;
            sxy += dx * dy;
        }
        // Angle of the main axis, which is then turned onto y.
        double theta = 0.5 * Math.atan2(2 * sxy, sxx - syy);
        // theta is the angle of largest spread; rotating by pi/2 - theta lands it on y. A cell
        // lying along x has sxy = 0 and sxx > syy, so theta = 0 and rot = pi/2.
        double rot = Math.PI / 2 - theta;
        double cos = Math.cos(rot), sin = Math.sin(rot);
        DoublePolygon q = new DoublePolygon(Roi.POLYGON);
        for (int i = 0; i < n; i++) {
            double dx = p.xpoints[i] - cx, dy = p.ypoints[i] - cy;
            q.addPoint(dx * cos - dy * sin, dx * sin + dy * cos);
        }
        // The first point's pole goes down.
        if (q.ypoints[0] > 0) rotate180(q);
        // A 180 degree turn keeps the winding, so reversal is tested after it; counter-clockwise
        // order makes point i the same side on every cell.
        if (signedArea(q) < 0) reverse(q);
        return resample(q, NPOINTS);
    }

    private static void rotate180(DoublePolygon q) {
        for (int i = 0; i < q.npoints; i++) {
            q.xpoints[i] = -q.xpoints[i];
            q.ypoints[i] = -q.ypoints[i];
        }
    }

    private static void reverse(DoublePolygon q) {
        for (int i = 0, j = q.npoints - 1; i < j; i++, j--) {
            float x = q.xpoints[i], y = q.ypoints[i];
            q.xpoints[i] = q.xpoints[j];
            q.ypoints[i] = q.ypoints[j];
            q.xpoints[j] = x;
            q.ypoints[j] = y;
        }
    }

    /**
     * Positive for a counter-clockwise outline with y pointing up.
     */
    private static double signedArea(DoublePolygon q) {
        double a = 0;
        // Shoelace sum over each edge from j to i, products taken in double; the triangle (0,0),
        // (1,0), (0,1) gives +0.5.
        for (int i = 0, j = q.npoints - 1; i < q.npoints; j = i++) a += (double) q.xpoints[j] * q.ypoints[i] - (double) q.xpoints[i] * q.ypoints[j];
        return a / 2;
    }

    /**
     * n points equally spaced along the closed outline, starting at the lowest point (the one
     * nearest the axis when several are lowest).
     */
    static DoublePolygon resample(DoublePolygon q, int n) {
        int start = 0;
        for (int i = 1; i < q.npoints; i++) {
            // The lowest vertex starts the walk; ties go to the one with the smaller |x|, nearest
            // the axis.
            if (q.ypoints[i] < q.ypoints[start] || (q.ypoints[i] == q.ypoints[start] && Math.abs(q.xpoints[i]) < Math.abs(q.xpoints[start]))) start = i;
        }
        // cum[k] is the path length from start to the k-th following vertex, wrapping round, so
        // cum[npoints] is the perimeter.
        double[] cum = new double[q.npoints + 1];
        for (int k = 1; k <= q.npoints; k++) {
            int a = (start + k - 1) % q.npoints, b = (start + k) % q.npoints;
            cum[k] = cum[k - 1] + Math.hypot(q.xpoints[b] - q.xpoints[a], q.ypoints[b] - q.ypoints[a]);
        }
        double total = cum[q.npoints];
        DoublePolygon r = new DoublePolygon(Roi.POLYGON);
        int k = 1;
        for (int i = 0; i < n; i++) {
            // Target arc length of output point i; i = 0 gives s = 0, the start vertex itself, and
            // with a perimeter of 64 and n = 64 point i sits at length i.
            double s = total * i / n;
            while (k < q.npoints && cum[k] < s) k++;
            int a = (start + k - 1) % q.npoints, b = (start + k) % q.npoints;
            double seg = cum[k] - cum[k - 1];
            // A zero-length segment, as from repeated vertices or a zero perimeter, gives t = 0
            // instead of dividing by zero.
            double t = seg > 0 ? (s - cum[k - 1]) / seg : 0;
            r.addPoint(q.xpoints[a] + t * (q.xpoints[b] - q.xpoints[a]), q.ypoints[a] + t * (q.ypoints[b] - q.ypoints[a]));
        }
        return r;
    }

    /* ------------------------------------------------------------ statistics */

    /**
     * Values, objects holding a ContourShape (through ScorableContainer) or other objects, which
     * give null; the array keeps the length and order of the input.
     */
    public static ContourShape[] toContourShape(Object[] objects) {
        // A null array gives an empty result.
        ContourShape[] shapes = new ContourShape[objects != null ? objects.length : 0];
        for (int i = 0; i < shapes.length; i++) {
            Object o = objects[i];
            // Containers are unwrapped once; what they hold is then tested like any other object.
            if (o instanceof ScorableContainer) o = ((ScorableContainer) o).getScorable();
            shapes[i] = o instanceof ContourShape ? (ContourShape) o : null;
        }
        return shapes;
    }

    public static ContourShape getContourStat(int stat, ContourShape[] shapes) {
        return getContourStat(stat, shapes, 1, 0.0);
    }

    /**
     * The outline made point by point from the shapes with the Geometry statistic: 15 the mean
     * with a mean +- sd band, 17 or 18 the median with a quartile band, any other code that
     * statistic alone. Null and empty shapes are left out. With fewer than minCount shapes the
     * result is empty. A positive length rescales the result to that length.
     */
    public static ContourShape getContourStat(int stat, ContourShape[] shapes, int minCount, double length) {
        ArrayList<ContourShape> list = new ArrayList<ContourShape>();
        if (shapes != null) for (ContourShape s : shapes) if (s != null && !s.isEmpty()) list.add(s);
        ContourShape result = new ContourShape();
        // Sources are set before the count test, so an empty result still lists the shapes that
        // qualified.
        result.sources = list.toArray(new ContourShape[0]);
        // Two usable shapes with minCount 3 give an empty outline shared by both modes and no
        // band.
        if (list.isEmpty() || list.size() < minCount) {
            result.contours[STRAIGHT] = new DoublePolygon(Roi.POLYGON);
            result.contours[RAW] = result.contours[STRAIGHT];
            return result;
        }
        // Any other code leaves upper at -1, so no band is built.
        int code = stat, upper = -1, lower = -1;
        switch (stat) {
            case 15:
                code = Geometry.MEAN;
                upper = Geometry.MEAN_PLUS_STDV;
                lower = Geometry.MEAN_MINUS_STDV;
                break;
            case 17:
            case 18:
                code = Geometry.MEDIAN;
                upper = Geometry.Q3;
                lower = Geometry.Q1;
                break;
        }
        for (int mode = 0; mode < 2; mode++) {
            int m = list.size();
            // Arrays are point-major: row i gathers point i of every shape, which is how the
            // statistic is taken point by point.
            float[][] xs = new float[NPOINTS][m], ys = new float[NPOINTS][m], rs = new float[NPOINTS][m];
            for (int j = 0; j < m; j++) {
                DoublePolygon c = list.get(j).getContour(mode);
                for (int i = 0; i < NPOINTS; i++) {
                    xs[i][j] = c.xpoints[i];
                    ys[i][j] = c.ypoints[i];
                    // rs holds each point's distance from the centre, the quantity the band is
                    // built from.
                    rs[i][j] = (float) Math.hypot(c.xpoints[i], c.ypoints[i]);
                }
            }
            float[] x = Geometry.getStat(code, xs), y = Geometry.getStat(code, ys);
            DoublePolygon central = new DoublePolygon(Roi.POLYGON);
            for (int i = 0; i < NPOINTS; i++) central.addPoint(x[i], y[i]);
            result.contours[mode] = central;
            if (upper >= 0) {
                // The band lies along the direction of each point from the centre: an outer ring
                // at the upper radius with the inner ring as its hole.
                float[] ru = Geometry.getStat(upper, rs), rl = Geometry.getStat(lower, rs);
                DoublePolygon outer = new DoublePolygon(Roi.POLYGON), inner = new DoublePolygon(Roi.POLYGON);
                for (int i = 0; i < NPOINTS; i++) {
                    double r = Math.hypot(x[i], y[i]);
                    // A central point at the origin has no direction, so both band rings collapse
                    // to the origin there.
                    double ux = r > 0 ? x[i] / r : 0, uy = r > 0 ? y[i] / r : 0;
                    // max and min keep the outer ring outside even if the lower statistic exceeds
                    // the upper. A central point (3, 4) has direction (0.6, 0.8); radii 6 and 4
                    // give (3.6, 4.8) outside and (2.4, 3.2) inside.
                    outer.addPoint(ux * Math.max(ru[i], rl[i]), uy * Math.max(ru[i], rl[i]));
                    inner.addPoint(ux * Math.min(ru[i], rl[i]), uy * Math.min(ru[i], rl[i]));
                }
                outer.setHoles(new DoublePolygon[]{inner});
                result.errors[mode] = outer;
            }
        }
        if (length > 0) {
            // The factor comes from the straightened length and is applied to both modes; a wanted
            // length of 20 with a straight length of 16 scales by 1.25.
            double factor = length / result.getLength();
            for (int mode = 0; mode < 2; mode++) {
                // Scaled in place on the result's own polygons.
                result.contours[mode].scale(factor);
                if (result.errors[mode] != null) result.errors[mode].scale(factor);
            }
        }
        return result;
    }

    /* -------------------------------------------------------------- polygons */

    public static int getShape(boolean absX, boolean absY) {
        // The flags add up: both true gives 1 + 2 = 3, SHAPE_QUARTER.
        return (absX ? SHAPE_HALF_X : 0) + (absY ? SHAPE_HALF_Y : 0);
    }

    public CellPolygon getPolygon(int mode) {
        return getPolygon(mode, 0, SHAPE_FULL);
    }

    /**
     * The outline of the mode as a CellPolygon carrying its band, if any, as error polygon. Pole 1
     * turns it upside down. The shape folds it (see SHAPE_*).
     */
    public CellPolygon getPolygon(int mode, int pole, int shape) {
        DoublePolygon c = getContour(mode);
        // The band is looked up with the same mode mapping as getContour.
        DoublePolygon e = errors[mode == RAW ? RAW : STRAIGHT];
        CellPolygon polygon = new CellPolygon(fold(c, shape, pole));
        if (e != null) {
            DoublePolygon error = fold(e, shape, pole);
            // fold copies only points, so the inner ring is folded on its own and reattached as
            // the hole.
            if (e.containsHoles()) error.setHoles(new DoublePolygon[]{fold(e.getHoles()[0], shape, pole)});
            polygon.setErrorPolygon(error);
        }
        return polygon;
    }

    /**
     * The half with x >= 0, both sides averaged: from the lower pole to the upper one, closed
     * along the axis.
     */
    public DoublePolygon getHalfCellPolygon(int mode) {
        return fold(getContour(mode), SHAPE_HALF_X, 0);
    }

    /**
     * The quarter with x >= 0 and y >= 0, both sides and both poles averaged, closed at the
     * centre.
     */
    public DoublePolygon getQuarterCellPolygon(int mode) {
        return fold(getContour(mode), SHAPE_QUARTER, 0);
    }

    private static DoublePolygon fold(DoublePolygon c, int shape, int pole) {
        DoublePolygon p = new DoublePolygon(Roi.POLYGON);
        // Outlines of another point count, such as an empty one, are copied unchanged, though pole
        // 1 still flips them.
        if (c == null || c.npoints != NPOINTS) {
            if (c != null) for (int i = 0; i < c.npoints; i++) p.addPoint(c.xpoints[i], c.ypoints[i]);
        } else {
            // With 64 points, h = 32 is halfway round from the lower pole and q = 16 a quarter of
            // the way, on the right side since the order is counter-clockwise.
            int n = NPOINTS, h = n / 2, q = n / 4;
            switch (shape) {
                case SHAPE_HALF_X:
                    // Point i (right side) pairs with n - i (left side).
                    for (int i = 0; i <= h; i++) {
                        int k = (n - i) % n;
                        // x is half the gap between the pair and y their mean; the poles at 0 and
                        // h go onto the axis. Points (5, 2) and (-3, 2) give (4, 2).
                        double x = (i == 0 || i == h) ? 0 : (c.xpoints[i] - c.xpoints[k]) / 2;
                        p.addPoint(x, (c.ypoints[i] + c.ypoints[k]) / 2);
                    }
                    break;
                case SHAPE_HALF_Y:
                    // Point i (upper half) pairs with h - i (lower half).
                    for (int i = q; i <= h + q; i++) {
                        // Adding n keeps h - i in range when it is negative: i = 40 gives k = 56.
                        int k = ((h - i) % n + n) % n;
                        // The two ends, i = q and i = h + q, are put on y = 0 so the half closes
                        // along the x axis.
                        double y = (i == q || i == h + q) ? 0 : (c.ypoints[i % n] - c.ypoints[k]) / 2;
                        p.addPoint((c.xpoints[i % n] + c.xpoints[k]) / 2, y);
                    }
                    break;
                case SHAPE_QUARTER:
                    // Point i of the upper right quarter pairs with its three mirror images.
                    p.addPoint(0, 0);
                    for (int i = q; i <= h; i++) {
                        // The point, its left mirror, its pole mirror and its reflection through
                        // the centre; absolute values fold all four into the quadrant. i = 20 uses
                        // 20, 44, 12 and 52.
                        int[] k = {i, (n - i) % n, ((h - i) % n + n) % n, (h + i) % n};
                        double x = 0, y = 0;
                        for (int j : k) {
                            x += Math.abs(c.xpoints[j]);
                            y += Math.abs(c.ypoints[j]);
                        }
                        // The ends are pinned onto the axes, and with the leading origin the
                        // quarter closes at the centre.
                        p.addPoint(i == h ? 0 : x / 4, i == q ? 0 : y / 4);
                    }
                    break;
                default:
                    for (int i = 0; i < n; i++) p.addPoint(c.xpoints[i], c.ypoints[i]);
                    break;
            }
        }
        // Pole 1 mirrors y after folding, so a folded half or quarter lands below the x axis.
        if (pole == 1) for (int i = 0; i < p.npoints; i++) p.ypoints[i] = -p.ypoints[i];
        return p;
    }

    /* ------------------------------------------------------------ placement */

    /**
     * Places each coordinate on this outline: its position along its own cell (orth.x, from the
     * centre, over half its length) and across it (orth.y over its cell's half width there) is
     * carried to the same relative place here. With absX or absY the point is folded like the
     * shape.
     */
    public FloatObjectPoint[] getPoints(PolarCoord[] coords, boolean absX, boolean absY, int mode) {
        ArrayList<FloatObjectPoint> points = new ArrayList<FloatObjectPoint>();
        DoublePolygon target = getContour(mode);
        double length = getLength();
        // Missing coordinates or an empty outline give an empty array.
        if (coords == null || target == null || target.npoints == 0) return new FloatObjectPoint[0];
        for (PolarCoord pc : coords) {
            if (pc == null || pc.value == null || pc.value.orth == null) continue;
            PolarCoordinateValue v = pc.value;
            // along runs from -1 at one pole to 1 at the other: orth.x = 5 on a cell of length 20
            // gives 0.5, placed at y = 0.5 * length / 2 here.
            double along = v.length > 0 ? v.orth.x / (v.length / 2d) : Double.NaN;
            double y = along * length / 2d;
            // The source cell's half width at the same relative height, read from the same mode.
            double sourceHalf = v.shape != null ? getHalfWidth(v.shape.getContour(mode), along * v.shape.getLength() / 2d) : Double.NaN;
            double x;
            // The point keeps its fraction of the half width: orth.y = 2 where the source half
            // width is 4 and this one's is 6 gives x = 3.
            if (sourceHalf > 0) x = v.orth.y / sourceHalf * getHalfWidth(target, y);
            else x = v.length > 0 ? v.orth.y * length / v.length : Double.NaN;
            // Points with no valid position, such as from a cell of zero length, are dropped.
            if (Double.isNaN(x) || Double.isNaN(y)) continue;
            points.add(new FloatObjectPoint(absX ? Math.abs(x) : x, absY ? Math.abs(y) : y, pc.z, pc.item));
        }
        return points.toArray(new FloatObjectPoint[0]);
    }

    /**
     * Half the width of the outline at height y (0 outside it).
     */
    static double getHalfWidth(DoublePolygon c, double y) {
        if (c == null) return 0;
        double min = Double.MAX_VALUE, max = -Double.MAX_VALUE;
        for (int i = 0, j = c.npoints - 1; i < c.npoints; j = i++) {
            double y1 = c.ypoints[j], y2 = c.ypoints[i];
            // Every edge spanning height y adds its crossing x; a horizontal edge at y adds both
            // its ends. A square from -2 to 2 gives 2 at y = 0.
            if ((y1 <= y && y <= y2) || (y2 <= y && y <= y1)) {
                double x = y1 == y2 ? Math.max(c.xpoints[i], c.xpoints[j]) : c.xpoints[j] + (y - y1) / (y2 - y1) * (c.xpoints[i] - c.xpoints[j]);
                min = Math.min(min, y1 == y2 ? Math.min(c.xpoints[i], c.xpoints[j]) : x);
                max = Math.max(max, x);
            }
        }
        // With no crossing min stays above max, giving 0.
        return max >= min ? (max - min) / 2d : 0;
    }

    /* ------------------------------------------------------------------ maps */

    public Map2D getMap2D(int mode, int channel, boolean normalize, Range range) {
        return getMap2D(mode, channel, normalize, range, 0.0);
    }

    /**
     * The mean intensity of a channel over the outline. Each cell's straightened channel image
     * (its axis along x) is turned so the axis lies along y like the outline, resized to a common
     * size and, with normalize, scaled to [0, 1] by the given range or by its own range. The
     * background is subtracted from the mean. The map covers the outline's bounds and is masked by
     * it.
     */
    public Map2D getMap2D(int mode, int channel, boolean normalize, Range range, double background) {
        DoublePolygon c = getContour(mode);
        Rectangle2D.Float b = c != null ? c.getFloatBounds() : new Rectangle2D.Float();
        // A single shape maps its own channel; a statistic maps its sources' channels.
        ContourShape[] shapes = sources != null ? sources : new ContourShape[]{this};
        ArrayList<ImageProcessor> list = new ArrayList<ImageProcessor>();
        int w = 0, h = 0;
        for (ContourShape s : shapes) {
            ImageProcessor ip = s.shapeChannel != null ? s.shapeChannel.getProcessor(channel) : null;
            if (ip != null) {
                list.add(ip);
                // Width and height are swapped because rotateLeft turns each image a quarter turn;
                // the sums become mean sizes below.
                w += ip.getHeight();
                h += ip.getWidth();
            }
        }
        // No channel image or a flat outline gives a map without a processor.
        if (list.isEmpty() || b.width <= 0 || b.height <= 0) return new AbstractMap2D(b, (ImageProcessor) null, 0);
        // Mean size after rotation: images of 100x20 and 80x30 give w = 25 and h = 90.
        w = Math.max(1, w / list.size());
        h = Math.max(1, h / list.size());
        float[] sum = new float[w * h];
        for (ImageProcessor ip : list) {
            ImageProcessor t = ip.convertToFloat().rotateLeft();
            t.setInterpolationMethod(ImageProcessor.BILINEAR);
            t = t.resize(w, h);
            float[] px = (float[]) t.getPixels();
            double min = 0, scale = 1;
            if (normalize) {
                // A given range with positive amplitude scales every image alike, so their
                // intensities stay comparable.
                if (range != null && range.getAmplitude() > 0) {
                    min = range.min;
                    scale = 1d / range.getAmplitude();
                } else {
                    t.resetMinAndMax();
                    min = t.getMin();
                    // An image with a single value keeps scale 1 and so becomes all zeros.
                    scale = t.getMax() > min ? 1d / (t.getMax() - min) : 1;
                }
            }
            // Each image adds its pixels, after its offset and scaling, into the same w by h grid.
            for (int i = 0; i < sum.length; i++) sum[i] += (float) ((px[i] - min) * scale);
        }
        // Divides by the number of images to get the mean, then subtracts the background.
        for (int i = 0; i < sum.length; i++) sum[i] = (float) (sum[i] / list.size() - background);
        // rotateLeft puts the first pole at the bottom row; rows are flipped so row 0 is the
        // lowest y, as the map indexes y upwards.
        FloatProcessor fp = new FloatProcessor(w, h, sum);
        fp.flipVertical();
        float[] xs = new float[c.npoints], ys = new float[c.npoints];
        for (int i = 0; i < c.npoints; i++) {
            // Outline coordinates map linearly onto pixels over the bounds: x = b.x lands on
            // column 0 and b.x + b.width on column w.
            xs[i] = (float) ((c.xpoints[i] - b.x) / b.width * w);
            ys[i] = (float) ((c.ypoints[i] - b.y) / b.height * h);
        }
        // The outline set as the processor's roi is the mask over the map.
        fp.setRoi(new PolygonRoi(xs, ys, c.npoints, Roi.POLYGON));
        return new AbstractMap2D(new Rectangle2D.Double(b.x, b.y, b.width, b.height), fp, 0);
    }
}
