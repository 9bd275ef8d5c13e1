/*
 * Tracks the smallest box around pixels that arrive one at a time. The constructor starts a 1x1
 * box at the first pixel, and update stretches it to take in each further pixel, with inclusive
 * pixel extents.
 */
package com.quatetec.resultJ;

import java.io.Serializable;

/**
 * The bounding box of a set of pixels, grown one pixel at a time: a single pixel (x, y) gives a
 * 1x1 box.
 */
public class Bound implements Serializable {

    public int x;
    public int y;
    public int width;
    public int height;
    private static final long serialVersionUID = 1L;

    public Bound(int x, int y) {
        this.x = x;
        this.y = y;
        this.width = 1;
        this.height = 1;
    }

    /**
     * Grows the box so that it holds the pixel (px, py).
     */
    public void update(int px, int py) {
        // A pixel left of the box moves x and widens the box by the gap: x 5, width 1 and px 3
        // give x 3, width 3. A pixel at 9 then gives width 9 - 3 + 1 = 7. Pixels already inside
        // change nothing, and y works the same way.
        if (px < x) {
            width += x - px;
            x = px;
        } else if (px >= x + width) {
            width = px - x + 1;
        }
        if (py < y) {
            height += y - py;
            y = py;
        } else if (py >= y + height) {
            height = py - y + 1;
        }
    }

    @Override
    public String toString() {
        return "Bound[" + x + "," + y + "," + width + "," + height + "]";
    }
}
