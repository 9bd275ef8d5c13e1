package com.quatetec.resultJ.value;

import static org.junit.Assert.*;

import com.jmatio.io.MatFileReader;
import com.jmatio.types.MLArray;
import com.jmatio.types.MLSingle;
import com.jmatio.types.MLStructure;
import com.quatetec.resultJ.ImProcessor;
import com.quatetec.resultJ.MatLabSaver;

import ij.process.ByteProcessor;
import ij.process.FloatProcessor;
import ij.process.ShortProcessor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Collections;

import org.junit.Test;

public class ProcessorValueTest {

    private static ImProcessor[] channels() {
        ShortProcessor a = new ShortProcessor(6, 4);
        FloatProcessor b = new FloatProcessor(6, 4);
        for (int y = 0; y < 4; y++) {
            for (int x = 0; x < 6; x++) {
                a.set(x, y, 100 * y + x);
                b.setf(x, y, x * 0.5f - y);
            }
        }
        return new ImProcessor[]{new ImProcessor(null, a), new ImProcessor("chlorophyll", b)};
    }

    @Test
    public void writesItsChannelsToAMatlabFile() throws Exception {
        ProcessorValue value = new ProcessorValue(channels());
        File file = File.createTempFile("channels", ".mat");
        file.deleteOnExit();
        MatLabSaver.save(file.getAbsolutePath(), Collections.singletonList(value.getMLArray("cell")));
        MLArray read = new MatFileReader().read(file, MatFileReader.HEAP_BYTE_BUFFER).get("cell");
        MLStructure ch = (MLStructure) ((MLStructure) read).getField("ch");
        assertEquals(2, ch.getSize());
        MLSingle c1 = (MLSingle) ch.getField("pixel", 0);
        MLSingle c2 = (MLSingle) ch.getField("pixel", 1);
        assertArrayEquals(new int[]{4, 6}, c1.getDimensions());
        assertEquals(305f, c1.get(3, 5), 0);
        assertEquals(0.5f * 5 - 3, c2.get(3, 5), 0);
    }

    @Test
    public void channelNumbersAndNamesAreBothReachable() {
        ImProcessor[] ips = channels();
        ProcessorValue value = new ProcessorValue(ips);
        assertArrayEquals(new String[]{"ch1", "chlorophyll"}, value.getLabels());
        assertSame(ips[0], value.get("ch1"));
        assertSame(ips[1], value.get("ch2"));
        assertSame(ips[1], value.get("chlorophyll"));
        assertNull(value.get("ch3"));
    }

    @Test
    public void survivesJavaSerialisation() throws Exception {
        ByteProcessor mask = new ByteProcessor(3, 2);
        mask.set(2, 1, 255);
        ImProcessor[] ips = channels();
        ProcessorValue value = new ProcessorValue(1, new ImProcessor[]{ips[0], ips[1], new ImProcessor("mask", mask)});
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new ObjectOutputStream(bytes).writeObject(value);
        ProcessorValue copy = (ProcessorValue) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        assertEquals("chlorophyll", copy.getP().getName());
        assertEquals(0.5f * 5 - 3, copy.getProcessor().getf(5, 3), 0);
        assertTrue(copy.getImProcessors()[0].getProcessor() instanceof ShortProcessor);
        assertEquals(305, copy.getImProcessors()[0].getProcessor().get(5, 3));
        assertEquals(255, copy.getImProcessors()[2].getProcessor().get(2, 1));
    }
}
