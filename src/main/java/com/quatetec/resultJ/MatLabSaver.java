/*
 * Converts ImageJ images to jmatio arrays and writes a collection of arrays to one file. The
 * writer does all its work in its constructor.
 */
package com.quatetec.resultJ;

import java.io.IOException;
import java.util.Collection;

import com.jmatio.io.MatFileWriter;
import com.jmatio.types.MLArray;
import com.jmatio.types.MLDouble;
import com.jmatio.types.MLSingle;

import ij.process.ColorProcessor;
import ij.process.ImageProcessor;

/**
 * Writes named arrays to a MATLAB (.mat) file with jmatio.
 */
public class MatLabSaver {

    /**
     * The image as a height x width single array (row y, column x). Colour images give their
     * luminance. A null image gives an empty 0 x 0 double array.
     */
    public static MLArray getMLArray(String name, ImageProcessor ip) {
        if (ip == null) {
            return new MLDouble(name, new int[]{0, 0});
        }
        final int w = ip.getWidth();
        final int h = ip.getHeight();
        // The dimensions are rows then columns, so height comes first and each set call passes y
        // before x.
        final MLSingle array = new MLSingle(name, new int[]{h, w}, MLArray.mxSINGLE_CLASS, 0);
        final boolean rgb = ip instanceof ColorProcessor;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // getPixelValue turns a colour pixel into one grey value; getf on the other types
                // gives the stored value.
                array.set(rgb ? ip.getPixelValue(x, y) : ip.getf(x, y), y, x);
            }
        }
        return array;
    }

    public static void save(String path, Collection<MLArray> arrays) throws IOException {
        // The file is written by the MatFileWriter constructor; the object is not needed
        // afterwards.
        new MatFileWriter(path, arrays);
    }
}
