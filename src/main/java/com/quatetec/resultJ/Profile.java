/*
 * Builds an intensity profile along a polygon. For each point, the tangent is taken from its two
 * neighbours, and the normal to that tangent sets the direction of a short line of bilinear
 * samples. The samples that are kept are reduced to one number by the chosen method. The entry
 * point without a boundary delegates to the full one, and reduce works on a trimmed copy of the
 * samples.
 */
package com.quatetec.resultJ;

import ij.process.ImageProcessor;

import java.util.Arrays;

/**
 * Intensity along a polygon: at each point, the image is sampled across the polygon (along its
 * normal) over a given width and the samples are reduced to one value.
 */
public class Profile {

    public static double[] getProfile(ImageProcessor ip, DoublePolygon polygon, int width, int method) {
        return getProfile(ip, polygon, width, method, null);
    }

    /**
     * One value per polygon point: the samples of ip (bilinear, pixel i read at i, so that a run
     * of samples a to b - 1 stands for the outline from a to b) taken one pixel apart on the normal
     * through the point, width of them centred on it (a single sample for width 1 or less), reduced
     * by method (1 max, 2 min, 3 median, 4 sum, mean for other values). When boundary is given,
     * samples outside it are dropped; a point with no sample left gets the value on the polygon
     * itself.
     */
    public static double[] getProfile(ImageProcessor ip, DoublePolygon polygon, int width, int method, DoublePolygon boundary) {
        int n = polygon.npoints;
        double[] profile = new double[n];
        int w = Math.max(1, width);
        double[] samples = new double[w];
        boolean closed = polygon.isPolygon();
        for (int i = 0; i < n; i++) {
            // Neighbours for the tangent: a closed polygon wraps, so point 0 uses n - 1 and 1. An
            // open one uses the point itself at each end, so the end tangent runs along the first
            // or last segment.
            int a = i > 0 ? i - 1 : (closed ? n - 1 : 0);
            int b = i < n - 1 ? i + 1 : (closed ? 0 : n - 1);
            double tx = polygon.xpoints[b] - polygon.xpoints[a];
            double ty = polygon.ypoints[b] - polygon.ypoints[a];
            double len = Math.sqrt(tx * tx + ty * ty);
            // unit normal; a point with no direction is sampled on itself only
            double nx = len > 0 ? -ty / len : 0;
            double ny = len > 0 ? tx / len : 0;
            int count = 0;
            for (int k = 0; k < w; k++) {
                // Offsets are centred on the point: width 3 gives -1, 0, 1 and width 4 gives -1.5,
                // -0.5, 0.5, 1.5.
                double d = k - (w - 1) / 2.0;
                double x = polygon.xpoints[i] + d * nx;
                double y = polygon.ypoints[i] + d * ny;
                if (boundary == null || boundary.contains((float) x, (float) y)) {
                    samples[count++] = ip.getInterpolatedValue(x, y);
                }
            }
            if (count == 0) {
                profile[i] = ip.getInterpolatedValue(polygon.xpoints[i], polygon.ypoints[i]);
            } else {
                // samples is reused for every point, so only its first count entries, the ones
                // filled for this point, are reduced.
                profile[i] = reduce(Arrays.copyOf(samples, count), method);
            }
        }
        return profile;
    }

    private static double reduce(double[] v, int method) {
        switch (method) {
            case 1:
                return Arrays.stream(v).max().getAsDouble();
            case 2:
                return Arrays.stream(v).min().getAsDouble();
            case 3:
                Arrays.sort(v);
                // An even count averages the two middle values: 2, 5, 7, 9 gives 6.
                return v.length % 2 == 1 ? v[v.length / 2] : (v[v.length / 2 - 1] + v[v.length / 2]) / 2;
            case 4:
                return Arrays.stream(v).sum();
            default:
                return Arrays.stream(v).average().getAsDouble();
        }
    }
}
