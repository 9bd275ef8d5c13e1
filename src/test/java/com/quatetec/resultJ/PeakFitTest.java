/*
 * Fits one, two and three Gaussian peaks on a baseline to seeded noisy profiles. It checks the
 * quality of the fit, the recovered centres and baseline, and that the fitted curve agrees with
 * the values. Other tests show that a distance threshold deactivates the weaker of two close
 * peaks, with residuals taken from active peaks only, and that a failed fit leaves the fitter
 * inactive with an R-squared of NaN.
 */
package com.quatetec.resultJ;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Random;

import org.junit.Test;

public class PeakFitTest {

    /** 101 points over 0..10: baseline 5 + Gaussians {centre, amplitude, sd}, with a little noise. */
    private static double[][] profile(double[][] peaks) {
        // A fixed seed makes the noise, and so every fit, the same on each run.
        Random random = new Random(7);
        double[] r = new double[101];
        double[] p = new double[101];
        for (int i = 0; i < r.length; i++) {
            r[i] = i / 10.0;
            // Baseline 5 with Gaussian noise of standard deviation 0.2.
            p[i] = 5 + 0.2 * random.nextGaussian();
            for (double[] pk : peaks) {
                p[i] += pk[1] * Math.exp(-0.5 * Math.pow((r[i] - pk[0]) / pk[2], 2));
            }
        }
        return new double[][]{r, p};
    }

    private static double[] activeCentres(PeakFit fit) {
        // The array is sized from the count of active peaks, so inactive peaks are left out.
        double[] c = new double[PeakFit.getActivePeakPoints(fit.getPeakPoints())];
        int n = 0;
        for (PeakPoint p : fit.getPeakPoints()) {
            if (p.isActive()) {
                c[n++] = p.position;
            }
        }
        // Sorted so the centres can be compared with the peak table in order, whatever order the
        // fit returns them in.
        Arrays.sort(c);
        return c;
    }

    @Test
    public void fitsOneTwoAndThreePeaks() {
        double[][] peaks = {{2, 40, 0.5}, {5, 25, 0.6}, {8, 30, 0.4}};
        for (int mode : PeakFit.getPeakFitModes(PeakFit.MODE_AUTO)) {
            // Each mode is used as a peak count, taking the first that many peaks.
            double[][] rp = profile(Arrays.copyOf(peaks, mode));
            PeakFit fit = new PeakFit(mode);
            double[] params = fit.doFit(rp[0], rp[1], 0.5, 20000);
            // One baseline value plus centre, amplitude and width for each peak; params[0] is
            // checked against the baseline of 5.
            assertEquals(1 + 3 * mode, params.length);
            assertTrue("mode " + mode + " R2 " + fit.getRsquared(), fit.getRsquared() > 0.99);
            assertTrue(fit.isActive());
            double[] c = activeCentres(fit);
            assertEquals(mode, c.length);
            for (int j = 0; j < mode; j++) {
                assertEquals(peaks[j][0], c[j], 0.05);
            }
            assertEquals(5, params[0], 0.3);
            assertEquals(rp[0].length, fit.getCurve().npoints);
            // The fitted curve has one point per input sample, and its y values match getValues.
            assertEquals(fit.getValues()[50], fit.getCurve().ypoints[50], 1e-3);
        }
    }

    @Test
    public void distanceThresholdDropsTheWeakerOfTwoClosePeaks() {
        // The centres are 1.2 apart and the second peak is half as tall.
        double[][] rp = profile(new double[][]{{4.4, 40, 0.4}, {5.6, 20, 0.4}});
        PeakFit near = new PeakFit(PeakFit.MODE_BI);
        near.doFit(rp[0], rp[1], 0.5, 20000);
        assertEquals(2, activeCentres(near).length);
        PeakFit far = new PeakFit(PeakFit.MODE_BI);
        far.setDistanceThreshold(2);
        far.doFit(rp[0], rp[1], 0.5, 20000);
        // With a distance threshold of 2, only the stronger peak at 4.4 stays active.
        assertArrayEquals(new double[]{4.4}, activeCentres(far), 0.05);
        // Deactivating a peak leaves R-squared as it was.
        assertEquals(near.getRsquared(), far.getRsquared(), 1e-3);
        // residuals and peak values use the active peaks only
        double ss = 0;
        double[] v = far.getValuesPeaks();
        for (int i = 0; i < v.length; i++) {
            ss += (rp[1][i] - v[i]) * (rp[1][i] - v[i]);
        }
        // The residual sum is recomputed from getValuesPeaks, which uses only the active peaks.
        assertEquals(ss, far.getResiduals(), 1e-9);
        assertTrue(far.getResiduals() > 10 * near.getResiduals());
    }

    @Test
    public void tooFewEvaluationsKeepsThePreviousFit() {
        double[][] rp = profile(new double[][]{{3, 40, 0.5}});
        PeakFit fit = new PeakFit(PeakFit.MODE_MONO);
        assertFalse(fit.isActive());
        // The fit fails here and returns an empty parameter array instead of throwing.
        assertEquals(0, fit.doFit(rp[0], rp[1], 0.5, 3).length);
        assertFalse(fit.isActive());
        // With no successful fit, R-squared is NaN.
        assertTrue(Double.isNaN(fit.getRsquared()));
    }
}
