/*
 * Writes a result row that holds two channel images to a MAT file through ResultWindow and
 * MatLabSaver, then reads it back with jmatio. The checks cover the struct layout, the image
 * orientation and the pixel values, and that a null value is stored as an empty array.
 */
package com.quatetec.resultJ;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jmatio.io.MatFileReader;
import com.jmatio.types.MLArray;
import com.jmatio.types.MLNumericArray;
import com.jmatio.types.MLStructure;
import com.quatetec.resultJ.value.ProcessorValue;

import ij.process.ByteProcessor;
import ij.process.FloatProcessor;

import java.io.File;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class MatLabTest {

    /**
     * The channel images of a result row written as a MATLAB struct and read back by jmatio: row y,
     * column x, values kept.
     */
    @Test
    public void imageValuesWrittenAndReadBack() throws Exception {
        // Pixels are row-major, so row 1 holds 3.5, 4 and 5.
        FloatProcessor ch1 = new FloatProcessor(3, 2, new float[]{0, 1, 2, 3.5f, 4, 5});
        // A different pixel type from ch1, so both float and 8-bit values are written.
        ByteProcessor ch2 = new ByteProcessor(3, 2);
        // x = 2, y = 1 is read back at MATLAB row 1, column 2.
        ch2.set(2, 1, 200);
        ProcessorValue value = new ProcessorValue(new ImProcessor[]{new ImProcessor("gfp", ch1), new ImProcessor("dapi", ch2)});
        ResultItem row = new ResultItem("r0", null);
        row.put("cell", value);
        // The arrays are built from the table model of a one-row Result, not from the row
        // directly.
        List<MLArray> arrays = ResultWindow.getMLArrays(new Result("t", Collections.singletonList(row)).getModel());
        // A null value is passed to show it can still be saved and read back as empty.
        arrays.add(MatLabSaver.getMLArray("empty", null));
        File file = File.createTempFile("values", ".mat");
        file.deleteOnExit();
        MatLabSaver.save(file.getPath(), arrays);

        MatFileReader reader = new MatFileReader();
        reader.read(file, MatFileReader.HEAP_BYTE_BUFFER);
        // The value in column "cell" is stored under the name "cell_1".
        MLStructure cell = (MLStructure) reader.getMLArray("cell_1");
        MLStructure channels = (MLStructure) cell.getField("ch");
        // One struct element per channel, so 2 rows.
        assertEquals(2, channels.getM());
        MLNumericArray<?> gfp = (MLNumericArray<?>) channels.getField("pixel", 0);
        // Rows equal the image height (2) and columns the width (3).
        assertEquals(2, gfp.getM());
        assertEquals(3, gfp.getN());
        assertEquals(3.5, gfp.get(1, 0).doubleValue(), 0);
        assertEquals(5, gfp.get(1, 2).doubleValue(), 0);
        MLNumericArray<?> dapi = (MLNumericArray<?>) channels.getField("pixel", 1);
        assertEquals(200, dapi.get(1, 2).doubleValue(), 0);
        assertTrue(reader.getMLArray("empty").isEmpty());
    }
}
