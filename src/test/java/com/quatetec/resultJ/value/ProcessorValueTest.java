/*
 * Checks that ProcessorValue makes each channel reachable both by its position label and by its
 * own name, and that a whole multi-channel value keeps pixel data, names and processor types
 * through Java serialization. Both tests build their channels with channels(), whose pixel
 * formulas make any expected value easy to recompute.
 */
package com.quatetec.resultJ.value;

import static org.junit.Assert.*;

import com.quatetec.resultJ.ImProcessor;

import ij.process.ByteProcessor;
import ij.process.FloatProcessor;
import ij.process.ShortProcessor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.junit.Test;

public class ProcessorValueTest {

    /**
     * Each pixel encodes its position, so (5, 3) holds 305 in the short channel and 0.5 * 5 - 3 =
     * -0.5 in the float channel.
     */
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
    public void channelNumbersAndNamesAreBothReachable() {
        ImProcessor[] ips = channels();
        ProcessorValue value = new ProcessorValue(ips);
        // The unnamed channel is labelled by its 1-based position, while the named one keeps its
        // name.
        assertArrayEquals(new String[]{"ch1", "chlorophyll"}, value.getLabels());
        assertSame(ips[0], value.get("ch1"));
        // The positional key still works for a channel that has a name, and a position past the
        // last channel gives null.
        assertSame(ips[1], value.get("ch2"));
        assertSame(ips[1], value.get("chlorophyll"));
        assertNull(value.get("ch3"));
    }

    @Test
    public void survivesJavaSerialisation() throws Exception {
        ByteProcessor mask = new ByteProcessor(3, 2);
        mask.set(2, 1, 255);
        ImProcessor[] ips = channels();
        // With 1 as the first argument, getP and getProcessor both return the second channel, as
        // the asserts below show.
        ProcessorValue value = new ProcessorValue(1, new ImProcessor[]{ips[0], ips[1], new ImProcessor("mask", mask)});
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new ObjectOutputStream(bytes).writeObject(value);
        ProcessorValue copy = (ProcessorValue) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        assertEquals("chlorophyll", copy.getP().getName());
        assertEquals(0.5f * 5 - 3, copy.getProcessor().getf(5, 3), 0);
        // The concrete processor class, not only its pixels, must come back after deserialization.
        assertTrue(copy.getImProcessors()[0].getProcessor() instanceof ShortProcessor);
        assertEquals(305, copy.getImProcessors()[0].getProcessor().get(5, 3));
        assertEquals(255, copy.getImProcessors()[2].getProcessor().get(2, 1));
    }
}
