/*
 * Stores a pixel size and unit so that distances can be converted between pixels and the
 * calibrated unit, in a form that survives Java serialisation. The fields start at 1 and "pixel",
 * and set only overwrites them when it is given a scaled calibration. As a result, setImage and
 * update keep an earlier calibration when the image is missing, cannot be loaded or is
 * uncalibrated.
 */
package com.quatetec.resultJ;

import ij.ImagePlus;
import ij.measure.Calibration;

import java.io.Serializable;

/**
 * Pixel size and unit of an image, kept in a serialisable form (ij.measure.Calibration is not).
 * A new calibration is 1 pixel per pixel.
 */
public class ImCalibration implements Serializable {

    private static final long serialVersionUID = 1L;

    private double pixelSize = 1;
    private String unit = "pixel";

    public ImCalibration() {
    }

    public ImCalibration(Calibration cal) {
        set(cal);
    }

    /**
     * Only the horizontal pixel width is taken. A null or unscaled calibration leaves both fields
     * unchanged.
     */
    private void set(Calibration cal) {
        if (cal != null && cal.scaled()) {
            pixelSize = cal.pixelWidth;
            unit = cal.getUnit();
        }
    }

    /**
     * Takes the image's pixel size when the image is calibrated; an uncalibrated image keeps the
     * calibration set here (e.g. one stored in the settings).
     */
    public void setImage(ImPlus image) {
        ImagePlus imp = image != null ? image.getImagePlus() : null;
        if (imp != null) {
            set(imp.getCalibration());
        }
    }

    /**
     * Same as setImage, called when the image of a settings set changes.
     */
    public void update(ImPlus image) {
        setImage(image);
    }

    /**
     * A distance in pixels converted to the calibrated unit.
     */
    public double getDistance(double pixels) {
        // Example: with pixelSize 0.5, getDistance(10) gives 5, and getRawDistance(5) gives 10
        // back.
        return pixels * pixelSize;
    }

    public float[] getDistance(float[] pixels) {
        float[] d = new float[pixels.length];
        for (int i = 0; i < d.length; i++) {
            d[i] = (float) (pixels[i] * pixelSize);
        }
        return d;
    }

    /**
     * A distance in the calibrated unit converted to pixels.
     */
    public double getRawDistance(double distance) {
        return distance / pixelSize;
    }

    /**
     * The unit as labels show it: "p" for pixels, "µm" for microns.
     */
    public String getFormattedUnit() {
        // Null, empty, or any unit that starts with "pixel" (such as "pixels") all collapse to
        // "p". Units that are not recognised are returned as they are.
        if (unit == null || unit.isEmpty() || unit.startsWith("pixel")) {
            return "p";
        }
        if ("micron".equals(unit) || "um".equals(unit) || "microns".equals(unit)) {
            return "\u00b5m";
        }
        return unit;
    }

    @Override
    public String toString() {
        return pixelSize + " " + unit;
    }
}
