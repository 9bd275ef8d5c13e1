/*
 * Builds all state once in a private Builder: it flattens the shapes into weighted points, picks
 * the kernel widths, sizes the area and fills the grid. It then hands area and grid to
 * AbstractMap2D and keeps the points for exact evaluation. getValue recomputes the density from
 * the points and applies the same factor used to scale the grid, so the grid and getValue agree.
 */
package com.quatetec.resultJ;

import com.quatetec.resultJ.chart.AbstractMap2D;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

/**
 * Two-dimensional Gaussian kernel density of shapes: a point counts once; a line or an outline
 * counts once too, spread over its points. The kernel width on each axis is the parameters' one,
 * or Silverman's rule on the points of that axis. The map covers the points widened by three
 * kernel widths, with resolution cells along each axis; getValue evaluates the density itself.
 * With normalize the density is scaled so its peak on the map is 1. NaN points are left out.
 */
public class KernelDensity2D extends AbstractMap2D implements Map2D {

    private final double[] xs, ys, ws;
    private final double hx, hy;
    /**
     * 1 unless the grid was normalized; then the inverse of the grid's peak.
     */
    private final double factor;

    public KernelDensity2D(FloatShape[] shapes, DensityParameters parameters) {
        this(new Builder(shapes, parameters != null ? parameters : new DensityParameters()));
    }

    private KernelDensity2D(Builder b) {
        super(b.area, b.map);
        xs = b.xs;
        ys = b.ys;
        ws = b.ws;
        hx = b.hx;
        hy = b.hy;
        factor = b.factor;
    }

    /**
     * The density at (x, y); 0 without points or for a NaN position.
     */
    @Override
    public double getValue(double x, double y) {
        return density(xs, ys, ws, hx, hy, x, y) * factor;
    }

    private static double density(double[] xs, double[] ys, double[] ws, double hx, double hy, double x, double y) {
        if (xs.length == 0 || Double.isNaN(x) || Double.isNaN(y)) return 0;
        double sum = 0, total = 0;
        for (int i = 0; i < xs.length; i++) {
            double u = (x - xs[i]) / hx, v = (y - ys[i]) / hy;
            sum += ws[i] * Math.exp(-0.5 * (u * u + v * v));
            total += ws[i];
        }
        // Dividing by the total weight, which is the number of shapes with a usable point, and by
        // 2 pi hx hy makes the density integrate to 1 over the plane.
        return sum / (total * 2 * Math.PI * hx * hy);
    }

    private static class Builder {
        double[] xs, ys, ws;
        double hx, hy, factor = 1;
        Rectangle2D area;
        double[][] map;

        Builder(FloatShape[] shapes, DensityParameters p) {
            List<double[]> list = new ArrayList<double[]>();
            if (shapes != null) {
                for (FloatShape s : shapes) {
                    FloatPoint[] points = s != null ? s.getShapePoints() : null;
                    if (points == null) continue;
                    int n = 0;
                    // The first pass counts the usable points so that each of them weighs 1/n and
                    // the whole shape sums to 1; a four-point outline gives four points of weight
                    // 0.25. A shape with no usable point adds nothing.
                    for (FloatPoint fp : points) if (fp != null && !Float.isNaN(fp.x) && !Float.isNaN(fp.y)) n++;
                    for (FloatPoint fp : points) {
                        if (fp != null && !Float.isNaN(fp.x) && !Float.isNaN(fp.y)) list.add(new double[]{fp.x, fp.y, 1d / n});
                    }
                }
            }
            int n = list.size();
            xs = new double[n];
            ys = new double[n];
            ws = new double[n];
            for (int i = 0; i < n; i++) {
                xs[i] = list.get(i)[0];
                ys[i] = list.get(i)[1];
                ws[i] = list.get(i)[2];
            }
            // Without points: unit widths, an empty area and an empty grid; getValue then returns
            // 0 through density.
            if (n == 0) {
                hx = hy = 1;
                area = new Rectangle2D.Double();
                map = new double[0][0];
                return;
            }
            // A fixed bandwidth is the same on both axes; the automatic one is computed separately
            // per axis and stays positive even when an axis has no spread.
            hx = p.isAutoBandwidth() ? KernelDensity1D.getBandwidth(xs) : p.bandwidth;
            hy = p.isAutoBandwidth() ? KernelDensity1D.getBandwidth(ys) : p.bandwidth;
            Range rx = new Range(xs), ry = new Range(ys);
            // Three kernel widths of margin on each side keep the tails of the outermost points on
            // the map.
            area = new Rectangle2D.Double(rx.min - 3 * hx, ry.min - 3 * hy, rx.getAmplitude() + 6 * hx, ry.getAmplitude() + 6 * hy);
            int r = Math.max(2, p.resolution);
            map = new double[r][r];
            double max = 0;
            for (int i = 0; i < r; i++) {
                // Grid positions include both edges: with r = 3 and an area 16 wide starting at 7,
                // the x values are 7, 15 and 23.
                double x = area.getMinX() + i * area.getWidth() / (r - 1);
                for (int j = 0; j < r; j++) {
                    double y = area.getMinY() + j * area.getHeight() / (r - 1);
                    map[i][j] = density(xs, ys, ws, hx, hy, x, y);
                    max = Math.max(max, map[i][j]);
                }
            }
            // The factor is kept so getValue scales the same way; an all-zero grid is left
            // unscaled.
            if (p.normalize && max > 0) {
                factor = 1 / max;
                for (double[] column : map) for (int j = 0; j < column.length; j++) column[j] *= factor;
            }
        }
    }
}
