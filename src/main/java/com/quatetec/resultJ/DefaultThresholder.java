/*
 * Produces a 0/255 mask from an image. threshold may first shrink a copy of the image, then picks
 * one of four ways to cut by mode, applies the treatment, and enlarges the mask again. Global and
 * local levels come from the same path: a 256-bin histogram, outliers removed, ImageJ's
 * AutoThresholder, and then the bin turned back into a grey level. init must run before the slices
 * are thresholded if one stack-wide histogram should apply. The histogram it leaves in the
 * instance fields is then reused by every later global cut until the next init.
 */
package com.quatetec.resultJ;

import ij.ImagePlus;
import ij.ImageStack;
import ij.plugin.filter.EDM;
import ij.plugin.filter.RankFilters;
import ij.process.AutoThresholder;
import ij.process.ByteProcessor;
import ij.process.FloatProcessor;
import ij.process.FloodFiller;
import ij.process.ImageProcessor;

import java.io.Serializable;

/**
 * The thresholder of every mode but the deep-learning and conda ones. It turns an image into a
 * binary mask (objects 255, background 0):
 * <ul>
 * <li>mode 1: the image is already binary: objects are the pixels above its minimum on a dark
 * background, below its maximum on a light one;</li>
 * <li>"Local &lt;method&gt;": ImageJ's automatic method computed on overlapping blocks of twice
 * the local radius, interpolated between block centres;</li>
 * <li>the auto-local methods ("Auto Local Bernsen", Contrast, Mean, Median, MidGrey, Niblack,
 * Sauvola, Phansalkar) on a window of the local radius, with the two local parameters; the
 * auto-local Otsu as the local methods do, on blocks;</li>
 * <li>otherwise ImageJ's automatic method on the histogram of the image (or of the whole stack,
 * see init), the outliers left out, moved away from the background by the offset.</li>
 * </ul>
 * A scale above 1 thresholds a reduced copy and brings the mask back to full size. The
 * treatment (a list of "fill holes", "erode", "dilate", "open", "close", "watershed") is then
 * applied to the mask.
 */
public class DefaultThresholder implements Thresholder, Serializable {

    private static final long serialVersionUID = 1L;

    private static final int BINS = 256;

    private final ThresholdParameter parameter;
    /**
     * Transient, so it is null after deserialization until init runs again.
     */
    private transient int[] stackHistogram;
    private transient double stackMin, stackMax;

    public DefaultThresholder(ThresholdParameter parameter) {
        this.parameter = parameter;
    }

    /**
     * With a stack histogram (or a projection) the threshold of every slice comes from one
     * histogram over the whole stack, so all slices are cut at the same level.
     */
    @Override
    public void init(ImagePlus image) {
        // Cleared first so that a single image never reuses the histogram of an earlier stack.
        stackHistogram = null;
        if (image != null && image.getStackSize() > 1
                && (parameter.isStackHistogram() || parameter.isProjectionActive())) {
            ImageStack stack = image.getStack();
            stackMin = Double.MAX_VALUE;
            stackMax = -Double.MAX_VALUE;
            // Stack slices are numbered from 1.
            for (int i = 1; i <= stack.getSize(); i++) {
                ImageProcessor ip = stack.getProcessor(i);
                ip.resetMinAndMax();
                // The range covers every slice, so no slice's pixels fall outside the shared
                // histogram.
                stackMin = Math.min(stackMin, ip.getMin());
                stackMax = Math.max(stackMax, ip.getMax());
            }
            stackHistogram = new int[BINS];
            for (int i = 1; i <= stack.getSize(); i++) {
                addHistogram(stack.getProcessor(i), stackMin, stackMax, stackHistogram);
            }
        }
    }

    @Override
    public ImageProcessor threshold(ImageProcessor ip, double scale) {
        if (ip == null) {
            return null;
        }
        int width = ip.getWidth();
        int height = ip.getHeight();
        // The scale is rounded: 2.6 gives 3, and anything below 1.5 gives 1.
        int s = Math.max(1, (int) Math.round(scale));
        ImageProcessor src = ip;
        // Shrinks only when both reduced sides stay above 1. A 5 x 100 image at scale 3 would be 1
        // pixel wide, so it is thresholded at full size with s reset to 1.
        if (s > 1 && width / s > 1 && height / s > 1) {
            src = ip.duplicate();
            src.setInterpolationMethod(ImageProcessor.BILINEAR);
            src = src.resize(width / s, height / s, true);
        } else {
            s = 1;
        }
        ByteProcessor mask;
        // Tested in priority order: mode 1 first, then the local methods, then the auto-local Otsu
        // (routed to the block method), then the other auto-local methods, and the global cut
        // last.
        if (parameter.getMode() == 1) {
            mask = binary(src, parameter.darkBackground);
        } else if (parameter.isLocal()) {
            mask = local(src, getMethod());
        } else if ("Otsu".equals(getAutoLocalName())) {
            mask = local(src, AutoThresholder.Method.Otsu);
        } else if (getAutoLocalName() != null) {
            mask = autoLocal(src, getAutoLocalName());
        } else {
            mask = global(src);
        }
        if (parameter.isTreatmentActive()) {
            // The treatment runs on the reduced mask, before it is enlarged.
            treat(mask, parameter.treatment);
        }
        if (s > 1) {
            mask.setInterpolationMethod(ImageProcessor.BILINEAR);
            ImageProcessor big = mask.resize(width, height);
            // Bilinear enlarging gives grey edges, so the mask is cut at 127 to bring it back to 0
            // and 255.
            mask = (ByteProcessor) big.convertToByte(false);
            mask.threshold(127);
        }
        return mask;
    }

    /**
     * The ImageJ method to use: the parameter's, or the one its default name gives, or Default.
     */
    public AutoThresholder.Method getMethod() {
        AutoThresholder.Method m = parameter.method;
        if (m == null && parameter.defaultMethod != null) {
            m = ThresholdParameter.getMethod(parameter.defaultMethod);
        }
        return m != null ? m : AutoThresholder.Method.Default;
    }

    /**
     * The auto-local method ("Auto Local Sauvola" gives "Sauvola"), or null for the others.
     */
    private String getAutoLocalName() {
        int i = parameter.autoLocalIndex;
        // An index outside the method list gives null, and thresholding then falls through to the
        // global cut.
        return parameter.isAutoLocal() && i >= 0 && i < ImProcessor.AUTO_LOCAL_METHODS.length
                ? ImProcessor.AUTO_LOCAL_METHODS[i] : null;
    }

    public static ByteProcessor binary(ImageProcessor ip, boolean darkBackground) {
        int w = ip.getWidth(), h = ip.getHeight();
        ByteProcessor mask = new ByteProcessor(w, h);
        ip.resetMinAndMax();
        double min = ip.getMin(), max = ip.getMax();
        // A flat image has no objects, so the mask stays all 0.
        if (max > min) {
            for (int i = 0; i < w * h; i++) {
                float v = ip.getf(i);
                // On a dark background any pixel above the minimum is an object; on a light one,
                // any pixel below the maximum.
                if (darkBackground ? v > min : v < max) {
                    mask.set(i, 255);
                }
            }
        }
        return mask;
    }

    /**
     * Adds the pixels of ip to a 256-bin histogram spanning min to max.
     */
    private static void addHistogram(ImageProcessor ip, double min, double max, int[] histogram) {
        double binSize = (max - min) / BINS;
        int n = ip.getWidth() * ip.getHeight();
        for (int i = 0; i < n; i++) {
            float v = ip.getf(i);
            if (!Float.isNaN(v)) {
                // With min 0 and max 512, a bin spans 2, so a value of 511 goes in bin 255. A
                // value equal to max gives 256 and is clamped to 255. When min equals max, every
                // pixel goes in bin 0.
                int b = binSize > 0 ? (int) ((v - min) / binSize) : 0;
                histogram[Math.max(0, Math.min(BINS - 1, b))]++;
            }
        }
    }

    /**
     * Leaves out the bins further than outliersFactor standard deviations from the mean.
     */
    private void removeOutliers(int[] histogram) {
        double f = parameter.outliersFactor;
        if (f > 0) {
            // The mean and standard deviation are those of the bin index weighted by pixel count,
            // so they are measured in bins.
            double n = 0, sum = 0, sum2 = 0;
            for (int i = 0; i < histogram.length; i++) {
                n += histogram[i];
                sum += (double) i * histogram[i];
                sum2 += (double) i * i * histogram[i];
            }
            if (n > 1) {
                double mean = sum / n;
                // Sample variance with n - 1. For example, a mean of 100, an sd of 10 and a factor
                // of 2 zero every bin outside 80 to 120. Only the histogram changes, not the
                // image.
                double sd = Math.sqrt(Math.max(0, (sum2 - sum * sum / n) / (n - 1)));
                for (int i = 0; i < histogram.length; i++) {
                    if (Math.abs(i - mean) > f * sd) {
                        histogram[i] = 0;
                    }
                }
            }
        }
    }

    private static int countBins(int[] histogram) {
        int c = 0;
        for (int h : histogram) {
            if (h > 0) {
                c++;
            }
        }
        return c;
    }

    /**
     * The grey level that separates objects from background, or NaN when the histogram holds a
     * single level (no contrast: nothing to find).
     */
    private double getLevel(ImageProcessor ip) {
        double min, max;
        int[] histogram;
        if (stackHistogram != null) {
            // Cloned because removeOutliers changes the histogram in place, and the stack
            // histogram must stay whole for the next slice.
            histogram = stackHistogram.clone();
            min = stackMin;
            max = stackMax;
        } else {
            ip.resetMinAndMax();
            min = ip.getMin();
            max = ip.getMax();
            histogram = new int[BINS];
            addHistogram(ip, min, max, histogram);
        }
        return getLevel(histogram, min, max);
    }

    private double getLevel(int[] histogram, double min, double max) {
        return getLevel(histogram, min, max, getMethod());
    }

    private double getLevel(int[] histogram, double min, double max, AutoThresholder.Method method) {
        removeOutliers(histogram);
        // Fewer than two filled bins leaves nothing to separate.
        if (max <= min || countBins(histogram) < 2) {
            return Double.NaN;
        }
        int level = new AutoThresholder().getThreshold(method, histogram);
        // ImageJ keeps the bins above the level as objects on a dark background and the bins up to
        // it on a light one; the cut is at the upper edge of the level's bin.
        double binSize = (max - min) / BINS;
        // With min 0, max 256 and a level of 99, the bin size is 1 and the cut is at 100.
        return min + (level + 1) * binSize;
    }

    private ByteProcessor global(ImageProcessor ip) {
        double level = getLevel(ip);
        ByteProcessor mask = new ByteProcessor(ip.getWidth(), ip.getHeight());
        if (!Double.isNaN(level)) {
            // No map is given, so every pixel is cut at the same level.
            cut(ip, mask, level, null, 0, 0, 0);
        }
        return mask;
    }

    /**
     * Marks the objects of ip in mask: on a dark background the pixels at or above the level plus
     * the offset, on a light one the pixels below the level minus the offset. With a level map,
     * the level of each pixel is interpolated between the block centres of the map.
     */
    private void cut(ImageProcessor ip, ByteProcessor mask, double level, float[][] map, int step, int x0, int y0) {
        int w = ip.getWidth(), h = ip.getHeight();
        boolean dark = parameter.darkBackground;
        int offset = parameter.offset;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // (x - x0) / step gives map coordinates; pixel 75 with a step of 50 lies halfway
                // between block centres 1 and 2.
                double t = map != null ? interpolate(map, (double) (x - x0) / step, (double) (y - y0) / step) : level;
                if (Double.isNaN(t)) {
                    continue;
                }
                float v = ip.getf(x, y);
                // With a level of 100 and an offset of 5, a dark background needs 105 or more and
                // a light one needs below 95.
                if (dark ? v >= t + offset : v < t - offset) {
                    mask.set(x, y, 255);
                }
            }
        }
    }

    private static double interpolate(float[][] map, double gx, double gy) {
        int nx = map.length, ny = map[0].length;
        // Clamped so that pixels beyond the outer block centres take the edge levels instead of
        // reading outside the map.
        gx = Math.max(0, Math.min(nx - 1, gx));
        gy = Math.max(0, Math.min(ny - 1, gy));
        int ix = Math.min((int) gx, nx - 1), iy = Math.min((int) gy, ny - 1);
        int jx = Math.min(ix + 1, nx - 1), jy = Math.min(iy + 1, ny - 1);
        double fx = gx - ix, fy = gy - iy;
        return (1 - fx) * (1 - fy) * map[ix][iy] + fx * (1 - fy) * map[jx][iy]
                + (1 - fx) * fy * map[ix][jy] + fx * fy * map[jx][jy];
    }

    /**
     * "Local" methods (and the auto-local Otsu): the automatic level of each block of twice the
     * radius, centred every radius pixels; a block without contrast takes the level of the whole
     * image.
     */
    private ByteProcessor local(ImageProcessor ip, AutoThresholder.Method method) {
        int w = ip.getWidth(), h = ip.getHeight();
        // Without a radius, a 200 x 100 image gets max(8, 200 / 4) = 50.
        int r = parameter.localRadius > 0 ? parameter.localRadius : Math.max(8, Math.max(w, h) / 4);
        ip.resetMinAndMax();
        double min = ip.getMin(), max = ip.getMax();
        ByteProcessor mask = new ByteProcessor(w, h);
        int[] whole = new int[BINS];
        addHistogram(ip, min, max, whole);
        double global = getLevel(whole, min, max, method);
        if (Double.isNaN(global)) {
            return mask;
        }
        // Centres lie at 0, r, 2r and so on. For w = 200 and r = 50 that gives 5 columns, at 0 to
        // 200.
        int nx = w / r + 1, ny = h / r + 1;
        float[][] map = new float[nx][ny];
        for (int i = 0; i < nx; i++) {
            for (int j = 0; j < ny; j++) {
                int cx = i * r, cy = j * r;
                // The block of side 2r around the centre is clipped to the image, so the block at
                // centre 0 covers only 0 to r.
                ip.setRoi(Math.max(0, cx - r), Math.max(0, cy - r), Math.min(w, cx + r) - Math.max(0, cx - r), Math.min(h, cy + r) - Math.max(0, cy - r));
                int[] histogram = new int[BINS];
                // The whole image's min and max are used so that block levels share one grey scale
                // with the global level.
                addHistogram(ip.crop(), min, max, histogram);
                double l = getLevel(histogram, min, max, method);
                map[i][j] = (float) (Double.isNaN(l) ? global : l);
            }
        }
        // Removes the block ROI, which may have been set on the caller's own processor when no
        // shrinking took place.
        ip.resetRoi();
        cut(ip, mask, global, map, r, 0, 0);
        return mask;
    }

    /**
     * The auto-local methods, on an 8-bit copy with the objects made bright.
     */
    private ByteProcessor autoLocal(ImageProcessor ip, String method) {
        int w = ip.getWidth(), h = ip.getHeight();
        ImageProcessor b = ip.duplicate();
        b.resetMinAndMax();
        // convertToByte(true) spreads the min-max range just reset over 0 to 255.
        b = b.convertToByte(true);
        if (!parameter.darkBackground) {
            // Inverted on a light background so that objects are always bright and every test
            // below can look for high values.
            b.invert();
        }
        // Without a radius set, 15 is used.
        double radius = parameter.localRadius > 0 ? parameter.localRadius : 15;
        double p1 = parameter.localParameter1;
        double p2 = parameter.localParameter2;
        // Each filter works on its own float copy; all five are computed whatever the method.
        FloatProcessor mean = filter(b, radius, RankFilters.MEAN);
        FloatProcessor var = filter(b, radius, RankFilters.VARIANCE);
        FloatProcessor median = filter(b, radius, RankFilters.MEDIAN);
        FloatProcessor minF = filter(b, radius, RankFilters.MIN);
        FloatProcessor maxF = filter(b, radius, RankFilters.MAX);
        ByteProcessor mask = new ByteProcessor(w, h);
        for (int i = 0; i < w * h; i++) {
            double v = b.get(i);
            double m = mean.getf(i);
            // The variance is clamped at 0 before the square root so that a negative value cannot
            // give NaN.
            double sd = Math.sqrt(Math.max(0, var.getf(i)));
            double lo = minF.getf(i), hi = maxF.getf(i);
            boolean object;
            switch (method) {
                case "Bernsen":
                    double contrast = p1 != 0 ? p1 : 15;
                    double mid = (lo + hi) / 2;
                    // A window whose range is below the contrast is decided as a whole by its
                    // midpoint. With lo 100, hi 110 and contrast 15, the mid of 105 is below 128,
                    // so the pixel is background.
                    object = (hi - lo) < contrast ? mid >= 128 : v >= mid;
                    break;
                case "Contrast":
                    // A pixel is an object when it lies at least as close to the local maximum as
                    // to the local minimum.
                    object = Math.abs(v - hi) <= Math.abs(v - lo);
                    break;
                case "Mean":
                    object = v > m - p1;
                    break;
                case "Median":
                    object = v > median.getf(i) - p1;
                    break;
                case "MidGrey":
                    object = v > (lo + hi) / 2 - p1;
                    break;
                case "Niblack":
                    // k defaults to 0.2, and p2 lowers the cut.
                    object = v > m + (p1 != 0 ? p1 : 0.2) * sd - p2;
                    break;
                case "Sauvola":
                    // k defaults to 0.5 and R to 128. With a mean of 100 and an sd of 64, the cut
                    // is 100 * (1 + 0.5 * (0.5 - 1)) = 75.
                    object = v > m * (1 + (p1 != 0 ? p1 : 0.5) * (sd / (p2 != 0 ? p2 : 128) - 1));
                    break;
                default: // Phansalkar, on values scaled to 0-1
                    double mn = m / 255, sn = sd / 255;
                    // p defaults to 0.25 and q to 0.5; the exp term raises the cut where the local
                    // mean is dark.
                    object = v / 255 > mn * (1 + 2 * Math.exp(-10 * mn) + (p1 != 0 ? p1 : 0.25) * (sn / (p2 != 0 ? p2 : 0.5) - 1));
            }
            if (object) {
                mask.set(i, 255);
            }
        }
        return mask;
    }

    private static FloatProcessor filter(ImageProcessor ip, double radius, int type) {
        FloatProcessor fp = ip.convertToFloatProcessor();
        new RankFilters().rank(fp, radius, type);
        return fp;
    }

    /**
     * Applies each step of the treatment, in order, to the mask.
     */
    public static void treat(ByteProcessor mask, String treatment) {
        // Steps are split on commas or semicolons and matched without regard to case. "Fill holes;
        // erode" fills, then erodes, and unknown steps are skipped.
        for (String t : treatment.split("[,;]")) {
            String s = t.trim().toLowerCase();
            switch (s) {
                case "fill holes":
                    fillHoles(mask);
                    break;
                case "erode":
                    mask.erode(1, 0);
                    break;
                case "dilate":
                    mask.dilate(1, 0);
                    break;
                case "open":
                    mask.erode(1, 0);
                    mask.dilate(1, 0);
                    break;
                case "close":
                    mask.dilate(1, 0);
                    mask.erode(1, 0);
                    break;
                case "watershed":
                    new EDM().toWatershed(mask);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Fills the background not connected to the image border.
     */
    public static void fillHoles(ByteProcessor mask) {
        int w = mask.getWidth(), h = mask.getHeight();
        ByteProcessor outside = (ByteProcessor) mask.duplicate();
        // Background reached from the border is flooded with 128, so only enclosed background is
        // left at 0.
        outside.setValue(128);
        FloodFiller ff = new FloodFiller(outside);
        for (int x = 0; x < w; x++) {
            // Seeds only from pixels still at 0, so areas that were already flooded are not filled
            // twice.
            if (outside.get(x, 0) == 0) ff.fill(x, 0);
            if (outside.get(x, h - 1) == 0) ff.fill(x, h - 1);
        }
        for (int y = 0; y < h; y++) {
            if (outside.get(0, y) == 0) ff.fill(0, y);
            if (outside.get(w - 1, y) == 0) ff.fill(w - 1, y);
        }
        for (int i = 0; i < w * h; i++) {
            // Pixels still at 0 are holes and become objects in the original mask.
            if (outside.get(i) == 0) {
                mask.set(i, 255);
            }
        }
    }
}
