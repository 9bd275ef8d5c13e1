/*
 * Decides whether a point falls inside the allowed regions of an image. The constructor turns
 * every area string of four comma-separated numbers into a rectangle once; every other string is
 * kept only as a ROI name. contains() tries the allowed-everything case first, then those
 * rectangles, then the named ROIs of the current ROI Manager, and returns on the first match.
 */
package com.quatetec.microbeJ;

import com.quatetec.resultJ.Property;

import ij.gui.Roi;
import ij.plugin.frame.RoiManager;

import java.awt.geom.Rectangle2D;
import java.io.Serializable;
import java.util.ArrayList;

/**
 * Where particles may be found. Each area is a rectangle "x,y,width,height" in pixels or the name
 * of a ROI in the ROI Manager. Without any area the whole image is allowed.
 */
public class Location implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String[] areas;
    private final Rectangle2D.Double[] rectangles;

    public Location() {
        this(new String[0]);
    }

    public Location(String[] areas) {
        // A null array is treated like an empty one, so contains() then allows every point.
        this.areas = areas != null ? areas : new String[0];
        ArrayList<Rectangle2D.Double> list = new ArrayList<>();
        for (String a : this.areas) {
            // A null entry splits to nothing, so it fails the length test and never becomes a
            // rectangle.
            String[] s = a != null ? a.split(",") : new String[0];
            // "10, 20, 30, 40" gives four trimmed numbers, so it becomes a rectangle at (10,20) of
            // size 30x40; a name such as "cell" gives one part and stays only a ROI name.
            if (s.length == 4 && Property.isNumeric(s[0].trim()) && Property.isNumeric(s[1].trim())
                    && Property.isNumeric(s[2].trim()) && Property.isNumeric(s[3].trim())) {
                list.add(new Rectangle2D.Double(Property.toDouble(s[0].trim()), Property.toDouble(s[1].trim()),
                        Property.toDouble(s[2].trim()), Property.toDouble(s[3].trim())));
            }
        }
        // The rectangles are parsed once, so contains() does no string parsing per point.
        rectangles = list.toArray(new Rectangle2D.Double[0]);
    }

    /**
     * True when the point lies in one of the areas, or when there is none. A named area missing
     * from the ROI Manager holds no point.
     */
    public boolean contains(double x, double y) {
        // Only an empty areas array allows every point; an array holding only nulls allows none.
        if (areas.length == 0) {
            return true;
        }
        for (Rectangle2D.Double r : rectangles) {
            // Rectangle2D.contains takes the left and top edges but not the right and bottom ones,
            // so (40,20) is outside 10,20,30,30; a rectangle of zero width or height holds no
            // point.
            if (r.contains(x, y)) {
                return true;
            }
        }
        // The ROI Manager is read on every call, so renaming or deleting ROIs changes the result
        // without rebuilding this object.
        RoiManager rm = RoiManager.getInstance();
        if (rm != null) {
            for (Roi roi : rm.getRoisAsArray()) {
                for (String a : areas) {
                    // Every ROI is compared with every area name, so when several ROIs share a
                    // name any one of them can hold the point.
                    if (a != null && a.equals(roi.getName()) && roi.containsPoint(x, y)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
