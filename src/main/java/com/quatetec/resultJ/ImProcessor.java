/*
 * Serialises a named ImageJ processor by writing its bit depth, size and pixel array, then
 * rebuilding a processor of the matching type on read. It also gathers static helpers for
 * thresholding, contrast and cropping. Threshold names are mapped to AutoThresholder methods, with
 * Auto Local names recognised by their prefix and kept apart. getThreshold restores the
 * processor's own threshold afterwards, getEnhanceContrastRange measures on a duplicate, and
 * cropProcessor builds a new processor. Only setEnhanceContrastRange changes the given ip's
 * display range.
 */
package com.quatetec.resultJ;

import ij.ImagePlus;
import ij.plugin.ContrastEnhancer;
import ij.process.AutoThresholder;
import ij.process.ByteProcessor;
import ij.process.ColorProcessor;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;
import ij.process.ShortProcessor;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * A named image that survives Java serialisation (the pixels travel, the ImageProcessor is
 * rebuilt), plus static helpers on ImageJ processors: threshold method names, contrast ranges,
 * crops and display.
 */
public class ImProcessor implements Serializable {

    /**
     * Methods of ImageJ's Auto Local Threshold, written with AUTO_LOCAL_PREFIX before them (e.g.
     * "Auto Local Phansalkar") so they never clash with the global AutoThresholder names.
     */
    public static final String[] AUTO_LOCAL_METHODS = {"Bernsen", "Contrast", "Mean", "Median", "MidGrey", "Niblack", "Otsu", "Phansalkar", "Sauvola"};
    public static final String AUTO_LOCAL_PREFIX = "Auto Local ";
    public static final String DEFAULT_METHOD = AutoThresholder.Method.Default.name();

    private static final long serialVersionUID = 1L;

    private final String name;
    /**
     * Transient, so default serialisation skips it and writeObject and readObject carry its pixels
     * instead.
     */
    private transient ImageProcessor ip;

    public ImProcessor(String name, ImageProcessor ip) {
        this.name = name;
        this.ip = ip;
    }

    public String getName() {
        return name;
    }

    public ImageProcessor getProcessor() {
        return ip;
    }

    public void flipHorizontal() {
        if (ip != null) {
            ip.flipHorizontal();
        }
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        // A depth of 0 marks a missing processor. readObject stops after reading it and leaves ip
        // null.
        if (ip == null) {
            out.writeInt(0);
            return;
        }
        out.writeInt(ip.getBitDepth());
        out.writeInt(ip.getWidth());
        out.writeInt(ip.getHeight());
        // The pixels go after the size so that readObject can read w and h first. The order of
        // these writes must match the reads in readObject exactly.
        out.writeObject(ip.getPixels());
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        int depth = in.readInt();
        if (depth == 0) {
            return;
        }
        int w = in.readInt();
        int h = in.readInt();
        Object pixels = in.readObject();
        // Bit depths 8, 16 and 24 give byte, short and RGB processors; every other depth is
        // rebuilt as a float processor.
        switch (depth) {
            case 8:
                ip = new ByteProcessor(w, h, (byte[]) pixels);
                break;
            case 16:
                ip = new ShortProcessor(w, h, (short[]) pixels, null);
                break;
            case 24:
                ip = new ColorProcessor(w, h, (int[]) pixels);
                break;
            default:
                ip = new FloatProcessor(w, h, (float[]) pixels);
                break;
        }
        // The display range is recomputed from the pixels, because the original min and max are
        // not serialised.
        ip.resetMinAndMax();
    }

    /**
     * The global AutoThresholder method a threshold name stands for ("Local " removed), or
     * DEFAULT_METHOD for names that are not one (auto local methods, deep-learning names...).
     */
    public static String getDefaultMethod(String methodName) {
        // Example: "Local Otsu" becomes "Otsu", which AutoThresholder knows, so "Otsu" is
        // returned. "Auto Local Otsu" is caught by isAutoLocal and gives DEFAULT_METHOD. replace
        // removes every "Local " in the name, not just the first.
        String m = methodName != null ? methodName.replace("Local ", "") : null;
        return (!isAutoLocal(methodName) && getAutoThresholderMethod(m) != null) ? m : DEFAULT_METHOD;
    }

    public static boolean isAutoLocal(String methodName) {
        return getAutoLocalIndex(methodName) >= 0;
    }

    /**
     * Index in AUTO_LOCAL_METHODS of a name like "Auto Local Sauvola", or -1.
     */
    public static int getAutoLocalIndex(String methodName) {
        if (methodName != null && methodName.startsWith(AUTO_LOCAL_PREFIX)) {
            return Geometry.findIndex(AUTO_LOCAL_METHODS, methodName.substring(AUTO_LOCAL_PREFIX.length()));
        }
        return -1;
    }

    /**
     * The AutoThresholder method of that exact name, or null.
     */
    public static AutoThresholder.Method getAutoThresholderMethod(String methodName) {
        return ThresholdParameter.getMethod(methodName);
    }

    /**
     * Auto threshold level of ip by method (Default when null), in pixel values: the lowest
     * object value for a dark background, the highest one otherwise, moved by offset. The
     * processor's own threshold is left as it was.
     */
    public static int getThreshold(ImageProcessor ip, AutoThresholder.Method method, double offset, boolean darkBackground) {
        // The current threshold is saved first because setAutoThreshold overwrites it. Afterwards
        // it is restored, or cleared when there was none.
        double min = ip.getMinThreshold();
        double max = ip.getMaxThreshold();
        ip.setAutoThreshold(method != null ? method : AutoThresholder.Method.Default, darkBackground, ImageProcessor.NO_LUT_UPDATE);
        // With a dark background the objects are the bright pixels, so the lower bound of the
        // thresholded range is the object level; otherwise the upper bound is.
        double level = darkBackground ? ip.getMinThreshold() : ip.getMaxThreshold();
        if (min == ImageProcessor.NO_THRESHOLD) {
            ip.resetThreshold();
        } else {
            ip.setThreshold(min, max, ImageProcessor.NO_LUT_UPDATE);
        }
        // The offset is added before rounding. For example, a level of 120 with offset -2.4 gives
        // round(117.6) = 118.
        return (int) Math.round(level + offset);
    }

    /**
     * Sets the display range of ip so that saturated percent of its pixels fall outside it.
     */
    public static void setEnhanceContrastRange(ImageProcessor ip, double saturated) {
        new ContrastEnhancer().stretchHistogram(ip, saturated);
    }

    /**
     * The display range setEnhanceContrastRange would give, without changing ip.
     */
    public static Range getEnhanceContrastRange(ImageProcessor ip, double saturated) {
        // Works on a duplicate with a reset display range. The result therefore does not depend on
        // ip's current min and max, and ip is left unchanged.
        ImageProcessor dup = ip.duplicate();
        dup.resetMinAndMax();
        setEnhanceContrastRange(dup, saturated);
        return new Range(dup.getMin(), dup.getMax());
    }

    /**
     * Same as getEnhanceContrastRange(ImageProcessor, double) for a map indexed [x][y].
     */
    public static Range getEnhanceContrastRange(double[][] map, double saturated) {
        int w = map.length;
        // The height is taken from the first column only. An empty map, or one with empty columns,
        // gives a default Range.
        int h = w > 0 ? map[0].length : 0;
        if (w == 0 || h == 0) {
            return new Range();
        }
        FloatProcessor fp = new FloatProcessor(w, h);
        for (int x = 0; x < w; x++) {
            for (int y = 0; y < h; y++) {
                fp.setf(x, y, (float) map[x][y]);
            }
        }
        return getEnhanceContrastRange(fp, saturated);
    }

    /**
     * Bilinear resize of a map indexed [x][y] to width x height.
     */
    public static float[][] resize(float[][] map, int width, int height) {
        // FloatProcessor(float[][]) reads the array as [x][y], and getFloatArray returns the same
        // layout, so the result is also indexed [x][y].
        FloatProcessor fp = new FloatProcessor(map);
        fp.setInterpolationMethod(ImageProcessor.BILINEAR);
        return fp.resize(width, height).getFloatArray();
    }

    public static void show(String title, ImageProcessor ip) {
        new ImagePlus(title, ip).show();
    }

    /**
     * A width x height crop of ip whose box has its top-left corner at (x, y) before being turned
     * by rotation degrees about its centre: the crop's x axis runs along (cos, sin) of the angle in
     * image coordinates. Binary images are sampled at the nearest pixel, others bilinearly; pixels
     * outside ip are 0. A null ip gives null.
     */
    public static ImageProcessor cropProcessor(ImageProcessor ip, int x, int y, int width, int height, double rotation) {
        if (ip == null) {
            return null;
        }
        ImageProcessor out = ip.createProcessor(width, height);
        // Without rotation (0 or NaN), the source is inserted shifted by (-x, -y), so crop pixels
        // outside ip keep the new processor's zero fill.
        if (rotation == 0 || Double.isNaN(rotation)) {
            out.insert(ip, -x, -y);
            return out;
        }
        double a = Math.toRadians(rotation);
        double cos = Math.cos(a), sin = Math.sin(a);
        // (cx, cy) is the centre of the box in source coordinates. Each output pixel centre is
        // offset from it by (dx, dy), rotated, and shifted back by 0.5 into pixel-index space.
        double cx = x + width / 2.0, cy = y + height / 2.0;
        // Nearest-pixel sampling keeps binary images at their two values, where bilinear sampling
        // would create intermediate levels along edges.
        boolean nearest = ip.isBinary();
        for (int j = 0; j < height; j++) {
            for (int i = 0; i < width; i++) {
                double dx = i + 0.5 - width / 2.0;
                double dy = j + 0.5 - height / 2.0;
                // Example: width 4, height 2, rotation 90 (cos 0, sin 1), box at (10, 20), centre
                // (12, 21). Output pixel (0, 0) has dx -1.5 and dy -0.5, so sx = 12 + 0.5 - 0.5 =
                // 12 and sy = 21 - 1.5 - 0.5 = 19.
                double sx = cx + dx * cos - dy * sin - 0.5;
                double sy = cy + dx * sin + dy * cos - 0.5;
                if (nearest) {
                    int px = (int) Math.round(sx), py = (int) Math.round(sy);
                    if (px >= 0 && py >= 0 && px < ip.getWidth() && py < ip.getHeight()) {
                        out.set(i, j, ip.get(px, py));
                    }
                } else {
                    out.putPixel(i, j, ip.getPixelInterpolated(sx, sy));
                }
            }
        }
        return out;
    }
}
