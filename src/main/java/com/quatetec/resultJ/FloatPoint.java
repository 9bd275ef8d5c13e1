/*
 * Holds one mutable point with float coordinates, where a NaN z marks a two-dimensional point and
 * a NaN x or y marks an empty one. Distance, array conversion and string output all switch between
 * 2D and 3D forms on that z test. The static helpers turn point arrays into coordinate rows and
 * order points by a single axis. As a FloatShape it reports itself as a single-point shape, and it
 * also carries an optional colour and an active flag.
 */
package com.quatetec.resultJ;

import ij.IJ;
import ij.gui.PointRoi;
import ij.gui.Roi;

import java.awt.Color;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Comparator;

public class FloatPoint implements Serializable, FloatShape {
    public float x;
    public float y;
    public float z;
    public Color c;
    /**
     * Starts true whichever constructor is used.
     */
    public boolean active = true;
    private static final long serialVersionUID = 1L;

    /**
     * All three coordinates are NaN, so isEmpty is true.
     */
    public FloatPoint() {
        this.x = Float.NaN;
        this.y = Float.NaN;
        this.z = Float.NaN;
    }

    /**
     * z stays NaN, which marks the point as 2D for getDist, toArray and toString.
     */
    public FloatPoint(double x, double y) {
        this.x = (float) x;
        this.y = (float) y;
        this.z = Float.NaN;
    }

    public FloatPoint(double x, double y, double z) {
        this.x = (float) x;
        this.y = (float) y;
        this.z = (float) z;
    }

    /**
     * Copies coordinates only; colour and active stay as they were, and a null argument is
     * ignored.
     */
    public void set(FloatPoint newPoint) {
        if (newPoint != null) {
            x = newPoint.x;
            y = newPoint.y;
            z = newPoint.z;
        }
    }

    public boolean isActive() {
        return this.active;
    }

    public void setActive(boolean a) {
        this.active = a;
    }

    public FloatPoint duplicate() {
        return new FloatPoint(x, y, z);
    }

    /**
     * Exchanges coordinate values, not objects, so references held elsewhere keep pointing at the
     * same instances; FloatLine.reverse relies on this.
     */
    public void switchCoord(FloatPoint other) {
        if (other != null) {
            float xi = x;
            float yi = y;
            float zi = z;
            x = other.x;
            y = other.y;
            z = other.z;
            other.x = xi;
            other.y = yi;
            other.z = zi;
        }
    }

    /**
     * Shifts only x and y; z is left as it is.
     */
    public void translate(double vx, double vy) {
            this.x = (float) (x + vx);
            this.y = (float) (y + vy);
    }

    public boolean isEmpty() {
        return Float.isNaN(x) || Float.isNaN(y);
    }

    public double getDist(double x1, double y1) {
        return Geometry.getDist(x, y, x1, y1);
    }

    public double getDist(int x, int y) {
        return Geometry.getDist(this.x, this.y, x, y);
    }

    /**
     * Uses the 2D form only when both z values are NaN; if just one is NaN, the 3D form receives
     * that NaN coordinate.
     */
    public double getDist(FloatPoint p) {
        if (Float.isNaN(z) && Float.isNaN(p.z))
            return Geometry.getDist(x, y, p.x, p.y);
        return Geometry.getDist(x, y, z, p.x, p.y, p.z);
    }

    public void log() {
        IJ.log(x + "\t " + y);
    }

    /**
     * Prints a line that reads as a Java statement recreating the point, for example FloatPoint a
     * = new FloatPoint(1.0,2.0);
     */
    public void log(String name) {
        IJ.log("FloatPoint " + name + " = new FloatPoint(" + x + "," + y + ");");
    }

    @Override
    public String toString() {
        if (Float.isNaN(z)) {
            return "[x=" + x + " y=" + y + "]";
        }
        return "[x=" + x + " y=" + y + " z=" + z + "]";
    }

    /**
     * Index 0, 1 and 2 give x, y and z; any other index falls back to x.
     */
    public double get(int i) {
        switch (i) {
        case 0:
            return x;
        case 1:
            return y;
        case 2:
            return z;
        }
        return x;
    }
 
    /**
     * Length 2 for a 2D point, 3 otherwise.
     */
    public double[] toArray() {
        double[] array = Float.isNaN(z) ? new double[2] : new double[3];
        array[0] = x;
        array[1] = y;
        if (!Float.isNaN(z))
            array[2] = z;
        return array;
    }
 
    /**
     * Returns three rows (x, y, z), skipping points whose x or y is NaN and trimming each row to
     * the kept count: three points with an empty middle one give rows of length 2. z values are
     * copied as they are, so 2D points leave NaN in the z row.
     */
    public static float[][] toArray(FloatPoint[] pts) {
        int npoints = pts.length;
        float[][] array = new float[3][npoints];
        int n = 0;
        for (int i = 0; i < npoints; i++) {
            if (!Double.isNaN(pts[i].x) && !Double.isNaN(pts[i].y)) {
                array[0][n] = pts[i].x;
                array[1][n] = pts[i].y;
                array[2][n] = pts[i].z;
                n++;
            }
        }
        for (int i = 0; i < array.length; i++)
            array[i] = Arrays.copyOf(array[i], n);
        return array;
    }

    /**
     * Same filtering and layout as toArray, with double rows.
     */
    public static double[][] toDoubleArray(FloatPoint[] pts) {
        int npoints = pts.length;
        double[][] array = new double[3][npoints];
        int n = 0;
        for (int i = 0; i < npoints; i++) {
            if (!Double.isNaN(pts[i].x) && !Double.isNaN(pts[i].y)) {
                array[0][n] = pts[i].x;
                array[1][n] = pts[i].y;
                array[2][n] = pts[i].z;
                n++;
            }
        }
        for (int i = 0; i < array.length; i++)
            array[i] = Arrays.copyOf(array[i], n);
        return array;
    }

    public FloatPoint[] getShapePoints() {
            FloatPoint[] s = new FloatPoint[1];
            s[0] = this;
            return s;
    }

    public DoublePolygon getShapePolygon() {
            DoublePolygon poly = new DoublePolygon(Roi.POINT);
            poly.addPoint(this);
            return poly;
    }

    public int getShapeType() {
            return 0;
    }

    /**
     * Uses only x and y, so the midpoint is 2D even for 3D inputs.
     */
    public static FloatPoint getMidPoint(FloatPoint t1, FloatPoint t2) {
        return new FloatPoint((t1.x + t2.x) / 2, (t1.y + t2.y) / 2);
    }

    /**
     * Orders by x through Double.compare, which places NaN after every number; YComparator and
     * ZComparator do the same for their axes.
     */
    public static Comparator<FloatPoint> XComparator = new Comparator<FloatPoint>() {
        public int compare(FloatPoint p1, FloatPoint p2) {
            return Double.compare(p1.x, p2.x);
        }
    };

    public static Comparator<FloatPoint> YComparator = new Comparator<FloatPoint>() {
        public int compare(FloatPoint p1, FloatPoint p2) {
            return Double.compare(p1.y, p2.y);
        }
    };

    public static Comparator<FloatPoint> ZComparator = new Comparator<FloatPoint>() {
        public int compare(FloatPoint p1, FloatPoint p2) {
            return Double.compare(p1.z, p2.z);
        }
    };

    public Roi getRoi() {
            return new PointRoi(x, y);
    }

    /**
     * Overwrites each coordinate with its calibrated distance, so calling this twice converts
     * values that were already converted.
     */
    public void setCalibration(ImCalibration calibration) {
        x = (float) calibration.getDistance(x);
        y = (float) calibration.getDistance(y);
        z = (float) calibration.getDistance(z);
    }

    public void setColor(Color c) {
        this.c = c;
    }

    /**
     * May return null, unlike FloatLine.getColor, which falls back to black.
     */
    public Color getColor() {
        return c;
    }

}
