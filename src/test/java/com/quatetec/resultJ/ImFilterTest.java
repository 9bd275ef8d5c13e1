/*
 * Runs each ImFilter type on a synthetic float image and checks where its output lands: rank
 * filters on a salt pixel, blur and sharpen on a spot peak, background removal on a ramp,
 * Savitzky-Golay and LoG/DoG responses. It also checks that the source pixels never change. A
 * second test checks the Savitzky-Golay kernel by the polynomials it must reproduce. A third
 * checks that ImFiltered caches filtered images per filter instance, masks per threshold setting
 * and levels per method, and that cropping works without a mask.
 */
package com.quatetec.resultJ;

import static org.junit.Assert.*;

import ij.process.AutoThresholder;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;

import org.junit.Test;

public class ImFilterTest {

    /** 64x64: a ramp background 20 + x/2, a Gaussian spot (peak +100) at (40,30), a salt pixel at (10,50). */
    private static FloatProcessor drawImage() {
        FloatProcessor fp = new FloatProcessor(64, 64);
        for (int y = 0; y < 64; y++) {
            for (int x = 0; x < 64; x++) {
                // Squared distance from the spot centre; with sigma 2.5 the exponent is -d2 /
                // 12.5, so the spot is negligible ten or more pixels away.
                double d2 = (x - 40) * (x - 40) + (y - 30) * (y - 30);
                fp.setf(x, y, (float) (20 + x / 2.0 + 100 * Math.exp(-d2 / (2 * 2.5 * 2.5))));
            }
        }
        // Against a ramp value of 20 + 10 / 2 = 25 at x = 10, 250 is a strong single-pixel
        // outlier.
        fp.setf(10, 50, 250);
        return fp;
    }

    private static ImageProcessor run(int type, double radius, ImageProcessor ip) {
        return new ImFilter(type, radius).get(ip, false);
    }

    @Test
    public void everyFilterTypeOnAnImage() {
        FloatProcessor ip = drawImage();
        // Cloned before any filtering, so the end of the test can prove no filter wrote into the
        // source.
        float[] before = ((float[]) ip.getPixels()).clone();
        // (10, 48) is two rows above the salt pixel on the same ramp column, so it holds about 25.
        double salt = ip.getf(10, 50), flatNeighbour = ip.getf(10, 48);
        // rank filters
        assertEquals(flatNeighbour, run(1, 1, ip).getf(10, 50), 1.5);
        // Type 2 averages the outlier into its neighbourhood, so it must land strictly between 25
        // and 250.
        double mean = run(2, 1, ip).getf(10, 50);
        assertTrue(mean < salt && mean > flatNeighbour);
        // Type 3 pulls the salt pixel below 30, close to its surroundings.
        assertTrue(run(3, 1, ip).getf(10, 50) < 30);
        // Type 4 spreads the outlier, so its right-hand neighbour reads 250.
        assertEquals(salt, run(4, 1, ip).getf(11, 50), 1e-3);
        ImageProcessor var = run(5, 1, ip);
        // Near (5, 5) the ramp changes by only 0.5 per pixel, so the local spread is well under 1;
        // the salt pixel drives it past 1000.
        assertEquals(0, var.getf(5, 5), 1);
        assertTrue(var.getf(10, 50) > 1000);
        // Gaussian blur lowers the spot peak, sharpen raises it
        assertTrue(run(6, 2, ip).getf(40, 30) < ip.getf(40, 30) - 10);
        assertTrue(run(7, 0, ip).getf(40, 30) > ip.getf(40, 30) + 5);
        // rolling ball removes the ramp but keeps the spot
        ImageProcessor rb = run(8, 10, ip);
        // At (55, 10) only the ramp remains, so after removal the value is within 2 of zero.
        assertEquals(0, rb.getf(55, 10), 2);
        assertTrue(rb.getf(40, 30) > 80);
        // Savitzky-Golay residual: ~0 on the ramp, large on the salt pixel
        ImageProcessor sg = run(9, 3, ip);
        // A linear ramp is fitted exactly by the local polynomial, so the residual there is near
        // zero.
        assertEquals(0, sg.getf(25, 10), 0.5);
        assertTrue(sg.getf(10, 50) > 10);
        // LoG (16-bit, scaled): maximum on the spot centre
        ImageProcessor log = run(10, 2.5, ip);
        // The LoG result comes back as a 16-bit image, not the float type of the input.
        assertTrue(log instanceof ij.process.ShortProcessor);
        assertArrayEquals(new int[]{40, 30}, argMax(log));
        // DoG with pre-blur 1 and post-blur 1 from the settings: spot positive, ramp ~0
        Property p = new Property();
        p.set("FILTER_TYPE", 11);
        p.set("FILTER_SIZE", 6.0);
        p.set("FILTER_OPTION", "1");
        p.set("FILTER_OPTION_2", "1");
        ImageProcessor dog = new ImFilter(p).get(ip, false);
        assertArrayEquals(new int[]{40, 30}, argMax(dog));
        // (20, 8) is about 30 pixels from the spot, so only the ramp is seen and the response is
        // near zero.
        assertEquals(0, dog.getf(20, 8), 1);
        // hidden 15: Laplacian then blur, flat areas go to ~0
        assertEquals(0, run(15, 1, ip).getf(25, 10), 0.5);
        // the source is never changed; type 0 hands it back
        assertArrayEquals(before, (float[]) ip.getPixels(), 0f);
        // Type 0 hands back the very same object, not a copy.
        assertSame(ip, run(0, 3, ip));
    }

    /**
     * Row-major scan starting from (0, 0); the strict comparison keeps the first of equal maxima.
     */
    private static int[] argMax(ImageProcessor ip) {
        int[] best = {0, 0};
        for (int y = 0; y < ip.getHeight(); y++) {
            for (int x = 0; x < ip.getWidth(); x++) {
                if (ip.getf(x, y) > ip.getf(best[0], best[1])) {
                    best = new int[]{x, y};
                }
            }
        }
        return best;
    }

    @Test
    public void savitzkyGolayKernelFitsQuadraticsExactly() {
        // A half-width of 3 gives a 7 x 7 kernel, indexed k[x][y].
        double[][] k = SavitzkyGolayFilter.getKernel(3, 4);
        assertEquals(7, k.length);
        double sum = 0, q = 0;
        for (int x = 0; x < 7; x++) {
            for (int y = 0; y < 7; y++) {
                sum += k[x][y];
                // With u = x - 3 and v = y - 3, the test polynomial is 1 + u^2 + 2uv, which is 1
                // at the centre; a kernel that fits quadratics exactly must return 1.
                q += k[x][y] * (1 + (x - 3) * (x - 3) + 2 * (x - 3) * (y - 3));
            }
        }
        // Weights summing to 1 preserve a constant image.
        assertEquals(1, sum, 1e-9);
        assertEquals(1, q, 1e-9);
        // an order above what a 3x3 window can fit is lowered instead of failing
        assertEquals(3, SavitzkyGolayFilter.getKernel(1, 4).length);
    }

    @Test
    public void filteredCachesByFilterInstance() {
        FloatProcessor ip = drawImage();
        // A one-channel ImChannel; get(0) returns the ImFiltered that holds its caches.
        ImChannel channel = new ImChannel(new ImageProcessor[]{ip});
        ImFiltered f = channel.get(0);
        ImFilter blur = new ImFilter(6, 2);
        ImageProcessor a = f.getFilteredProcessor(blur, false);
        // Asking through the channel with the same filter instance returns the cached processor.
        assertSame(a, channel.getFilteredProcessor(0, blur, false));
        // An equal but separate filter is a cache miss, so the cache is keyed by instance, not by
        // parameters.
        assertNotSame(a, f.getFilteredProcessor(new ImFilter(6, 2), false));
        ImFilter off = new ImFilter(6, 2);
        off.setActive(false);
        // An inactive filter returns the unfiltered source itself.
        assertSame(ip, f.getFilteredProcessor(off, false));
        // one mask per threshold setting, whatever filter comes later; one level per method
        ThresholdParameter otsu = new ThresholdParameter("Otsu", 0, true, "");
        ImageProcessor m = f.getFilteredMaskProcessor(blur, otsu, false);
        // The spot centre, at 140, is inside the Otsu mask.
        assertEquals(255, m.get(40, 30));
        // A different, inactive filter still returns the same mask object, because masks are
        // cached per threshold setting.
        assertSame(m, f.getFilteredMaskProcessor(off, otsu, false));
        int level = f.getThreshold(AutoThresholder.Method.Otsu);
        // The image runs from the ramp minimum of 20 to the peak of 140, so a sensible level lies
        // between them.
        assertTrue(level > 20 && level < 140);
        // Computing the level leaves no threshold set on the source processor.
        assertEquals(ImageProcessor.NO_THRESHOLD, ip.getMinThreshold(), 0);
        assertEquals(level, f.getThreshold(AutoThresholder.Method.Otsu));
        // crop without a mask keeps working; its mask processor falls back to the cropped source
        ImFiltered c = f.crop(35, 25, 10, 10, 0);
        assertEquals(ip.getf(40, 30), c.getMaskProcessor().getf(5, 5), 0);
        // A null source crops to null instead of throwing.
        assertNull(ImProcessor.cropProcessor(null, 0, 0, 4, 4, 30));
    }
}
