/*
 * Builds masks from a traced outline. getInside rasterises the polygon over its bounding box, and
 * getMask flood-fills the same-value object from that box's leftmost column. getMask then marks
 * every other inside pixel as a hole and, if asked, overwrites the object in the image. The bounds
 * taken in the constructor fix the box that every mask and fill uses. holes keeps the outcome of
 * the last getMask call for containsHoles, and the static fill and erase apply the outline
 * straight to an image.
 */
package com.quatetec.resultJ;

import ij.process.ByteProcessor;
import ij.process.ImageProcessor;
import ij.process.PolygonFiller;

import java.awt.Polygon;
import java.awt.Rectangle;

/**
 * Fills and clears the object traced by a wand outline, and finds its holes.
 */
public class RoiFiller {

    private final Polygon polygon;
    private final Rectangle bounds;
    /**
     * Written only by getMask, so it reads false until getMask has run.
     */
    private boolean holes;

    public RoiFiller(Polygon polygon) {
        this.polygon = polygon;
        this.bounds = polygon.getBounds();
    }

    /**
     * A mask of the outline's bounding box: 255 where a pixel lies inside the outline but is not
     * part of the traced object (its holes), 0 elsewhere. The object is the 4-connected region of
     * one value that the outline encloses, found from its leftmost column, which always belongs
     * to it. With erase true the object's pixels are set to ip's current value, so a scan that
     * traces every object finds each one once.
     */
    public ImageProcessor getMask(ImageProcessor ip, boolean erase) {
        int w = bounds.width, h = bounds.height;
        // The mask is at least 1x1, so an outline with a zero-width or zero-height box still
        // yields an image, all 0 and with no holes.
        ByteProcessor mask = new ByteProcessor(Math.max(w, 1), Math.max(h, 1));
        holes = false;
        if (w == 0 || h == 0) return mask;
        byte[] inside = getInside();
        // The seed is the first inside pixel of the leftmost column.
        int seed = -1;
        // Index y * w is column 0 of row y. With w = 5 and the first inside pixel in row 2, seed =
        // 10.
        for (int y = 0; y < h && seed < 0; y++) if (inside[y * w] != 0) seed = y * w;
        boolean[] object = new boolean[w * h];
        if (seed >= 0) {
            // The object's value is the image pixel under the seed, found by shifting the box
            // coordinates back to image coordinates.
            int value = ip.getPixel(bounds.x, bounds.y + seed / w);
            // Each pixel is marked in object before it is pushed, so it is pushed at most once and
            // w * h slots are always enough.
            int[] stack = new int[w * h];
            int top = 0;
            stack[top++] = seed;
            object[seed] = true;
            while (top > 0) {
                int i = stack[--top];
                int x = i % w, y = i / w;
                // These are the 4-connected neighbours. A neighbour outside the box becomes -1 and
                // is skipped by the j >= 0 test.
                int[] next = {x > 0 ? i - 1 : -1, x < w - 1 ? i + 1 : -1, y > 0 ? i - w : -1, y < h - 1 ? i + w : -1};
                for (int j : next) {
                    // The fill stops at the outline (inside == 0) and at any pixel of another
                    // value, so enclosed regions of other values stay out of object and become
                    // holes.
                    if (j >= 0 && !object[j] && inside[j] != 0 && ip.getPixel(bounds.x + j % w, bounds.y + j / w) == value) {
                        object[j] = true;
                        stack[top++] = j;
                    }
                }
            }
        }
        byte[] pixels = (byte[]) mask.getPixels();
        // This is a separate mask of the object alone, built only when the object is to be erased.
        ByteProcessor objectMask = erase ? new ByteProcessor(w, h) : null;
        for (int i = 0; i < w * h; i++) {
            if (inside[i] != 0 && !object[i]) {
                pixels[i] = (byte) 255;
                holes = true;
            }
            if (object[i] && objectMask != null) objectMask.set(i, 255);
        }
        if (erase) {
            Rectangle roi = ip.getRoi();
            // ImageProcessor.fill(mask) needs a roi of the mask's size, so the roi is set to the
            // box and the caller's roi is put back afterwards.
            ip.setRoi(bounds);
            ip.fill(objectMask);
            ip.setRoi(roi);
        }
        return mask;
    }

    /**
     * Whether the last getMask found pixels inside the outline that are not part of the object.
     */
    public boolean containsHoles() {
        return holes;
    }

    /**
     * Pixels of the bounding box whose centre lies inside the outline are non-zero.
     */
    private byte[] getInside() {
        // The vertices are shifted to the box origin so that index y * width + x of the filler's
        // mask matches the box pixel used in getMask.
        int[] x = new int[polygon.npoints], y = new int[polygon.npoints];
        for (int i = 0; i < polygon.npoints; i++) {
            x[i] = polygon.xpoints[i] - bounds.x;
            y[i] = polygon.ypoints[i] - bounds.y;
        }
        return (byte[]) new PolygonFiller(x, y, polygon.npoints).getMask(bounds.width, bounds.height).getPixels();
    }

    /**
     * Fills the inside of the outline with ip's current value.
     */
    public static void fill(ByteProcessor ip, Polygon polygon) {
        ip.fillPolygon(polygon);
    }

    /**
     * Sets the inside of the outline to 0.
     */
    public static void erase(ImageProcessor ip, Polygon polygon) {
        // An outline with an empty box gives no mask, and the image is then left untouched.
        ImageProcessor mask = new RoiFiller(polygon).getInsideMask();
        Rectangle b = polygon.getBounds();
        if (mask == null) return;
        Rectangle roi = ip.getRoi();
        ip.setRoi(b);
        // The image's drawing value stays 0 after the call.
        ip.setValue(0);
        ip.fill(mask);
        ip.setRoi(roi);
    }

    private ImageProcessor getInsideMask() {
        if (bounds.width == 0 || bounds.height == 0) return null;
        return new ByteProcessor(bounds.width, bounds.height, getInside());
    }
}
